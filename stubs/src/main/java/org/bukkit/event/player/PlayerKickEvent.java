// Stand-in for the Paper/Minecraft host (not the real server): only why a player is kicked (the kick is ServerGamePacketListenerImpl.disconnect).
package org.bukkit.event.player;

public class PlayerKickEvent {
    public enum Cause {
        PLUGIN, UNKNOWN
    }
}
