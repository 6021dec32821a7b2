// Stand-in for the Paper/Minecraft host (not the real server): the running server as plugins see it.
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    /** Ticks run since the server started. */
    int getCurrentTick();

    ConsoleCommandSender getConsoleSender();
}
