// Stand-in for the Paper/Minecraft host (not the real server): a player is about to attack an entity; cancelling stops the attack.
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PrePlayerAttackEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity attacked;
    private final boolean willAttack;
    private boolean cancelled;

    /** {@code willAttack}: whether the server would let the attack land at all; if not, the event starts cancelled. */
    public PrePlayerAttackEntityEvent(Player player, Entity attacked, boolean willAttack) {
        super(player);
        this.attacked = attacked;
        this.willAttack = willAttack;
        this.cancelled = !willAttack;
    }

    public Entity getAttacked() { return attacked; }
    public boolean willAttack() { return willAttack; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
