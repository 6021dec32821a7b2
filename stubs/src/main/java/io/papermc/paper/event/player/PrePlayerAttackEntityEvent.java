// Stand-in for the Paper/Minecraft host (not the real server): a player is about to attack an entity; it starts cancelled when the attack cannot land.
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PrePlayerAttackEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity attacked;
    private final boolean willAttack;

    /** {@code willAttack}: whether the server would let the attack land at all; if not, the event starts cancelled. */
    public PrePlayerAttackEntityEvent(Player player, Entity attacked, boolean willAttack) {
        super(player);
        this.attacked = attacked;
        this.willAttack = willAttack;
    }

    public Entity getAttacked() { return attacked; }
    /**
     * Fixed by willAttack here, with no way to change it, while in Paper this is a field that
     * starts as !willAttack and setCancelled can change it.
     */
    @Override public boolean isCancelled() { return !willAttack; }
}
