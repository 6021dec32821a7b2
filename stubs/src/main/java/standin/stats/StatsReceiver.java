// Stand-in for the public TellaRix stats server (not the real one): a loopback HTTP receiver that
// keeps every stats report POSTed to it, in memory and appended to a file, one JSON body a line.
package standin.stats;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Point the plugin at it with {@code -Dtellarix.stats.url=http://127.0.0.1:<port>/stats}.
 * Run alone: {@code java standin.stats.StatsReceiver [port] [file]} (8086, stats-received.jsonl).
 */
public final class StatsReceiver implements AutoCloseable {
    private final HttpServer http;
    private final Path file;
    private final List<String> received = new CopyOnWriteArrayList<>();

    private StatsReceiver(int port, Path file) throws IOException {
        this.file = file;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/stats", ex -> {
            try (ex) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    ex.sendResponseHeaders(405, -1);
                    return;
                }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (this) {
                    received.add(body);
                    Files.writeString(file, body.replace('\n', ' ') + "\n", StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                ex.sendResponseHeaders(204, -1);
            }
        });
        http.start();
    }

    /** Starts on loopback; port 0 picks a free one. */
    public static StatsReceiver start(int port, Path file) throws IOException {
        return new StatsReceiver(port, file);
    }

    public int port() { return http.getAddress().getPort(); }

    /** The URL to give {@code tellarix.stats.url}. */
    public String url() { return "http://127.0.0.1:" + port() + "/stats"; }

    /** Every body received so far, oldest first. */
    public List<String> received() { return List.copyOf(received); }

    public Path file() { return file; }

    @Override public void close() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        Path file = Path.of(args.length > 1 ? args[1] : "stats-received.jsonl");
        StatsReceiver r = start(port, file);
        System.out.println("Stats receiver on " + r.url() + ", appending to " + file.toAbsolutePath());
    }
}
