// Stand-in for the Paper/Minecraft host (not the real server): static access to the one running server, which the host sets.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    /** Set by the host when it starts, and again on a restart in the same JVM. */
    public static void setServer(Server server) {
        // Real Bukkit throws on a second call; this stub just replaces the server.
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static int getCurrentTick() {
        return server.getCurrentTick();
    }
}
