/*
 * Gives each test a Host started in a JUnit temporary directory with the plugin classes from
 * target/classes. It adds helpers that run console lines, look up players and tick the server
 * until a condition holds. start() must come before any other helper, since they all read host,
 * and @AfterEach stops whatever is running. Both waits test the condition before ticking, so a
 * condition that already holds returns at once without advancing the server.
 */
package tellarix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** A test on the stand-in server, started from the plugin's own classes in a fresh directory and stopped after. */
public abstract class ServerTest {
    @TempDir
    protected Path dir;
    protected Host host;

    /** Starts the server in {@link #dir}; stops the running one first, so a second call is a restart. */
    protected Host start() {
        // A restart reuses the same dir, so anything the first run saved there is still present
        // for the second.
        if (host != null) host.stop();
        host = Host.start(dir, Path.of("target/classes"));
        return host;
    }

    @AfterEach
    void stopServer() {
        // host stays null in a test that never called start().
        if (host != null) host.stop();
    }

    /** Runs each console line in turn and returns all they printed. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(host.run(line));
        return out.toString();
    }

    protected ServerPlayer player(String name) {
        return host.server().getPlayerList().getPlayerByName(name);
    }

    /** Ticks until {@code done} holds, at most {@code ticks} ticks (the AI's moves vary from run to run). */
    protected boolean await(int ticks, BooleanSupplier done) {
        // Example: with ticks=3, at most three ticks run. The check made after the third tick
        // decides the result, and with ticks=0 only the current state is checked.
        for (int t = 0; !done.getAsBoolean(); t++) {
            if (t == ticks) return false;
            host.tick(1);
        }
        return true;
    }

    /** Ticks in real time, at most ten seconds, until {@code done} holds: for answers from other threads (HTTP). */
    protected boolean awaitRealTime(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // 1000 rounds of a 10 ms sleep make the ten-second limit, not counting the time spent
            // ticking.
            if (i == 1000) return false;
            host.tick(1);
            Thread.sleep(10);
        }
        return true;
    }

    /** As {@link #awaitRealTime}, until the output holds {@code text}. */
    protected void awaitOutput(String text) throws InterruptedException {
        // The whole output is the failure message, so a timeout shows what the server did print.
        assertTrue(awaitRealTime(() -> host.output().contains(text)), host.output());
    }

    /** Whom the bot's AI fights, asked of the running plugin (its own class loader). */
    protected String targetOf(String bot) throws ReflectiveOperationException {
        // The player's class is loaded through the plugin's loader, so loading BotManager through
        // that loader reaches the running plugin's static state.
        Class<?> manager = player(bot).getClass().getClassLoader().loadClass("tellarix.bot.BotManager");
        // Called as a static method with a null receiver. The tests read a null result as no
        // target.
        return (String) manager.getMethod("currentTargetName", String.class).invoke(null, bot);
    }
}
