// Stand-in for the TellaRix extension host (not the real one): a loopback HTTP server that serves
// extensions.json, built from a folder of jars with their SHA-256 computed, and the jars themselves.
package standin.extensions;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * Each {@code <id>-<version>.jar} in the folder is one manifest entry, read again on every request:
 * {@code file}, {@code sha256}, {@code version}, and {@code description} when the jar holds an
 * {@code extension.properties} with a {@code description=} line (it may also set {@code id} and
 * {@code version}). Point the plugin at it with {@code -Dtellarix.extensions.url=http://127.0.0.1:<port>}.
 * Run alone: {@code java standin.extensions.ExtensionsHost [port] [folder]} (8087, extensions).
 */
public final class ExtensionsHost implements AutoCloseable {
    private final HttpServer http;
    private final Path folder;

    private ExtensionsHost(int port, Path folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts on loopback; port 0 picks a free one. */
    public static ExtensionsHost start(int port, Path folder) throws IOException {
        return new ExtensionsHost(port, folder);
    }

    public int port() { return http.getAddress().getPort(); }

    /** The base URL to give {@code tellarix.extensions.url}. */
    public String url() { return "http://127.0.0.1:" + port(); }

    @Override public void close() { http.stop(0); }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String name = ex.getRequestURI().getPath().substring(1);
            byte[] body;
            if (name.equals("extensions.json")) {
                body = new GsonBuilder().setPrettyPrinting().create().toJson(manifest()).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
            } else if (name.endsWith(".jar") && !name.contains("/") && Files.isRegularFile(folder.resolve(name))) {
                body = Files.readAllBytes(folder.resolve(name));
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
    }

    /** The manifest for the jars in the folder now. */
    public JsonObject manifest() throws IOException {
        JsonObject out = new JsonObject();
        List<Path> jars;
        try (Stream<Path> s = Files.isDirectory(folder) ? Files.list(folder) : Stream.empty()) {
            jars = s.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            String file = jar.getFileName().toString();
            String stem = file.substring(0, file.length() - 4);
            int dash = stem.lastIndexOf('-');
            Properties props = properties(jar);
            JsonObject e = new JsonObject();
            e.addProperty("file", file);
            e.addProperty("sha256", sha256(Files.readAllBytes(jar)));
            e.addProperty("version", props.getProperty("version", dash > 0 ? stem.substring(dash + 1) : "?"));
            if (props.containsKey("description")) e.addProperty("description", props.getProperty("description"));
            out.add(props.getProperty("id", dash > 0 ? stem.substring(0, dash) : stem), e);
        }
        return out;
    }

    private static Properties properties(Path jar) {
        Properties p = new Properties();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            var entry = zip.getEntry("extension.properties");
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    p.load(in);
                }
            }
        } catch (IOException e) {
            // not a readable jar: served with what its name says
        }
        return p;
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        Path folder = Path.of(args.length > 1 ? args[1] : "extensions");
        ExtensionsHost h = start(port, folder);
        System.out.println("Extension host on " + h.url() + ", serving the jars in " + folder.toAbsolutePath());
    }
}
