// Stand-in for the Paper/Minecraft host (not the real server): the running server as Bukkit plugins see it: plugin manager, tick counter, console sender.
package standin;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.PluginManager;

final class BukkitServer implements Server {
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console;
    private int tick;

    BukkitServer(Consumer<String> out) {
        console = new ConsoleCommandSender() {
            @Override public void sendMessage(String message) { out.accept(message); }
            @Override public String getName() { return "CONSOLE"; }
        };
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

    /** Starts the next tick and returns its number. */
    int nextTick() {
        return ++tick;
    }
}
