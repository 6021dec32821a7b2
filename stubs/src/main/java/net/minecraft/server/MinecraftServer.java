// Stand-in for the Paper/Minecraft host (not the real server): the server: the overworld, players, commands, ticks and one output sink.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private static volatile MinecraftServer instance;

    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Consumer<String> output = System.out::println;
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer(Path serverDirectory) {
        Bootstrap.bootStrap();
        this.serverDirectory = serverDirectory;
        // Only the overworld is made, so getAllLevels yields one level here, while a Minecraft
        // server also loads the nether and the end.
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        this.playerList = new PlayerList(this);
        instance = this;
    }

    /** The running server, or null before one was made. */
    public static MinecraftServer getServer() { return instance; }

    public Path getServerDirectory() { return serverDirectory; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public ServerScoreboard getScoreboard() { return scoreboard; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public int getTickCount() { return tickCount; }

    /** The console as a command source (permission level 4). */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel o = overworld();
        return new CommandSourceStack(CommandSourceStack.CONSOLE, net.minecraft.world.phys.Vec3.atLowerCornerOf(o.getSharedSpawnPos()),
                o, 4, this, null);
    }

    // ---- output

    /** Every line the server shows (console feedback, chat to players) goes through here. */
    public void print(String line) { output.accept(line); }

    public void setOutput(Consumer<String> sink) { this.output = sink == null ? System.out::println : sink; }

    // ---- threads and ticks

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs now on the server thread; from other threads it waits for the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** One tick: queued tasks, then every level (its entities and players). */
    public void tickServer() {
        // Takes the calling thread as the server thread, unlike Minecraft, whose server thread is
        // fixed when the server starts.
        serverThread = Thread.currentThread();
        Runnable r;
        List<Runnable> now = new ArrayList<>();
        while ((r = tasks.poll()) != null) now.add(r);
        now.forEach(Runnable::run);
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        playerList.tick();
    }
}
