// Stand-in for the Paper/Minecraft host (not the real server): a player is about to be kicked, and why.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    private final Component reason;
    private final Cause cause;
    private boolean cancelled;

    public PlayerKickEvent(Player player, Component reason, Cause cause) {
        super(player);
        this.reason = reason;
        this.cause = cause;
    }

    public Component reason() { return reason; }
    public Cause getCause() { return cause; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public enum Cause {
        PLUGIN, KICK_COMMAND, TIMEOUT, DUPLICATE_LOGIN, UNKNOWN
    }
}
