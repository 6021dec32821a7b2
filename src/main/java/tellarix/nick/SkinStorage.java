package tellarix.nick;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import tellarix.TellaRix;

/**
 * Skins live as {@code <name>.png} in a skin folder and carry no signature, so a skin is
 * uploaded to MineSkin once; the resulting textures property is cached next to the PNG
 * ({@code <name>.png.tex.json}, stamped with the PNG's SHA-1).
 *
 * <p>A cache hit needs no network; a changed PNG is uploaded again.
 */
public final class SkinStorage {
    /** The nick skin folder. */
    public static final String NICK_DIR = "tellarix_skins";
    /** The team skin folder. */
    public static final String TEAM_DIR = "tellarix_teamskins";

    private static final String MINESKIN_URL = System.getProperty("tellarix.skins.url", "https://api.mineskin.org/generate/upload");
    /**
     * The connect timeout is shared. Each upload request sets its own 60-second overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    private SkinStorage() {}

    public static void ensureFolders(MinecraftServer server) {
        dir(server, NICK_DIR);
        dir(server, TEAM_DIR);
    }

    public static Path dir(MinecraftServer server) { return dir(server, NICK_DIR); }

    public static Path dir(MinecraftServer server, String folder) {
        Path dir = server.getServerDirectory().resolve(folder);
        // Failure is ignored and the path is returned anyway, so later file access fails instead.
        try { Files.createDirectories(dir); } catch (Exception ignored) {}
        return dir;
    }

    public static List<String> list(MinecraftServer server) { return list(server, NICK_DIR); }

    /** Installed skin names (PNG basenames) in the given folder. */
    public static List<String> list(MinecraftServer server, String folder) {
        try (Stream<Path> s = Files.list(dir(server, folder))) {
            return s.map(p -> p.getFileName().toString())
                    .filter(n -> n.toLowerCase().endsWith(".png"))
                    .map(n -> n.substring(0, n.length() - 4))
                    .sorted().toList();
        } catch (Exception e) {
            // Any listing error yields an empty list.
            return List.of();
        }
    }

    /**
     * Resolve a skin to a textures property ([value, signature]), looking in {@link #NICK_DIR};
     * see {@link #getTexture(MinecraftServer, String, String)}.
     */
    public static CompletableFuture<String[]> getTexture(MinecraftServer server, String name) {
        return getTexture(server, NICK_DIR, name);
    }

    /** Resolve a skin to a textures property ([value, signature]), looking for {@code <name>.png}
     *  in {@code folder}. Async; a cache miss uploads to MineSkin and caches the result. */
    public static CompletableFuture<String[]> getTexture(MinecraftServer server, String folder, String name) {
        Path png = dir(server, folder).resolve(name + ".png");
        // A missing file fails at once on the caller's thread with an unwrapped exception.
        if (!Files.isRegularFile(png)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "No skin '" + name + ".png' in " + folder + "/"));
        }
        // Reading, hashing and any upload run on the common pool, off the server thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                byte[] bytes = Files.readAllBytes(png);
                String sha1 = sha1(bytes);
                Path cache = dir(server, folder).resolve(name + ".png.tex.json");
                if (Files.isRegularFile(cache)) {
                    JsonObject j = JsonParser.parseString(Files.readString(cache)).getAsJsonObject();
                    // The cache counts only when its stored hash matches the current PNG bytes. An
                    // edited PNG therefore misses and is uploaded again.
                    if (sha1.equals(j.get("sha1").getAsString())) {
                        return new String[]{ j.get("value").getAsString(), j.get("signature").getAsString() };
                    }
                }
                String[] tex = uploadToMineSkin(name, bytes);
                JsonObject j = new JsonObject();
                j.addProperty("sha1", sha1);
                j.addProperty("value", tex[0]);
                j.addProperty("signature", tex[1]);
                // The cache is overwritten. If writing fails, the future fails even though the
                // upload succeeded.
                Files.writeString(cache, j.toString());
                return tex;
            } catch (RuntimeException e) {
                // Runtime exceptions pass through unchanged. Checked ones are wrapped with the
                // skin name so the message says which skin failed.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException("Skin '" + name + "' failed: " + e.getMessage(), e);
            }
        });
    }

    /** multipart POST to MineSkin; returns [value, signature] or throws. */
    private static String[] uploadToMineSkin(String name, byte[] png) throws Exception {
        // The boundary must not occur inside the PNG bytes, and a time-based suffix makes that
        // unlikely.
        String boundary = "vexbotskin" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + ".png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(png);
        // The closing delimiter ends in "--", which marks the last part.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpRequest req = HttpRequest.newBuilder(URI.create(MINESKIN_URL))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("User-Agent", "TellaRix")
                .timeout(Duration.ofSeconds(60))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status outside 200–299 fails, including rate limiting.
        if (resp.statusCode() / 100 != 2) {
            throw new RuntimeException("MineSkin upload failed (HTTP " + resp.statusCode()
                    + ") — the server needs internet access; try again in a minute if rate-limited");
        }
        // The texture is read from data.texture. A missing field throws, and that fails the
        // future.
        JsonObject data = JsonParser.parseString(resp.body()).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("texture");
        String value = data.get("value").getAsString();
        String sig = data.get("signature").getAsString();
        TellaRix.LOGGER.info("[TellaRix] Skin '{}' uploaded to MineSkin and cached", name);
        return new String[]{ value, sig };
    }

    private static String sha1(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        // "%02x" keeps the leading zero, so each byte gives two hex digits (0x0a gives "0a") and
        // the hash is always 40 characters.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
