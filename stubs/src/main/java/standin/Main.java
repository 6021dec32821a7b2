// Stand-in for the Paper/Minecraft host (not the real server): the server's entry point: runs in the working directory at 20 ticks a second, reading console lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** Arguments: extra plugin locations (jars or class directories) besides {@code plugins/*.jar}. */
public final class Main {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private Main() {}

    public static void main(String[] args) {
        Path[] locations = new Path[args.length];
        for (int i = 0; i < args.length; i++) locations[i] = Path.of(args[i]);
        Host host = Host.start(Path.of(""), System.out::println, locations);

        // the reader thread only queues lines; the game thread runs them at the start of a tick
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.out.println("Console input failed: " + e);
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        int code = 0;
        long next = System.nanoTime();
        try {
            while (!host.isStopped()) {
                host.tickRealTime(lines);
                next += TICK_NANOS;
                long late = System.nanoTime() - next;
                if (late > 0) next += late;  // behind: no catching up in a burst
                else LockSupport.parkNanos(-late);
            }
        } catch (RuntimeException | Error e) {
            System.out.println("The server crashed: " + Host.trace(e));
            host.stop();
            code = 1;
        }
        System.exit(code);
    }
}
