// Stand-in for the Paper/Minecraft host (not the real server): the server finished starting (or reloading) with its plugins enabled.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public class ServerLoadEvent extends Event {
    private final LoadType type;

    public ServerLoadEvent(LoadType type) {
        this.type = type;
    }

    public LoadType getType() {
        return type;
    }

    public enum LoadType {
        STARTUP, RELOAD
    }
}
