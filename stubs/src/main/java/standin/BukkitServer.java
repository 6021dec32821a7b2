// Stand-in for the Paper/Minecraft host (not the real server): the running server as Bukkit plugins see it: plugin manager, tick counter, console sender.
package standin;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.PluginManager;

final class BukkitServer implements Server {
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console;
    private int tick;

    BukkitServer() {
        console = () -> "CONSOLE";
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public int getCurrentTick() {
        return tick;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Starts the next tick. */
    void nextTick() {
        tick++;
    }
}
