/*
 * Collects named usage counters in a concurrent map and posts them as one JSON batch at intervals.
 * Game code calls inc, add, command, extensionPulled or kill. tick is called once per server tick
 * and triggers send every 6000 calls, and stopping sends a last batch and waits for it. send
 * drains the map into a batch and posts it asynchronously; on any failure, keep merges the batch
 * back so the next send carries it.
 */
package tellarix.stats;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

import tellarix.BotSettings;
import tellarix.TellaRix;
import tellarix.compat.McCompat;

/**
 * Anonymous usage counters for the public stats page (the {@code stats} setting): named counts
 * only, never player names, UUIDs, addresses, coordinates or chat.
 *
 * <p>Every 5 minutes, and once when the server stops, the counts gathered since the last send
 * are POSTed as JSON ({@code {"bots_online":n,"counters":{name:count}}}) to the URL in
 * {@code -Dtellarix.stats.url}; with the property unset nothing is sent. Sending is
 * asynchronous, and a failed send keeps its counts for the next one.
 */
public final class Stats {
    /**
     * 20 ticks a second times 60 times 5 gives 6000 ticks, which is five minutes at the full tick
     * rate.
     */
    private static final int SEND_EVERY_TICKS = 20 * 60 * 5;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Concurrent because keep may run on the HTTP client's completion thread while the server
     * thread keeps incrementing.
     */
    private static final Map<String, Long> COUNTS = new ConcurrentHashMap<>();
    private static int ticks = 0;

    private Stats() {}

    public static boolean enabled() {
        return BotSettings.statsEnabled;
    }

    public static void inc(String key) {
        add(key, 1);
    }

    public static void add(String key, long n) {
        // Counts are dropped while stats are off, and an amount of zero never creates a key.
        if (enabled() && n != 0) COUNTS.merge(key, n, Long::sum);
    }

    /** A {@code /tellarix} subcommand name ("bare" for the root alone). */
    public static void command(String sub) {
        inc("command." + sub);
    }

    public static void extensionPulled(String id) {
        inc("extension." + id);
    }

    /** A kill by a bot: of a player, of another bot, or (both false) of a mob. */
    public static void kill(boolean player, boolean bot) {
        // bot is checked before player, so a kill of a bot that is also reported as a player
        // counts under kills_bots.
        inc(bot ? "kills_bots" : player ? "kills_players" : "kills_mobs");
    }

    /** Drops everything gathered (stats turned off). */
    public static void clear() {
        COUNTS.clear();
    }

    public static void tick(MinecraftServer server) {
        if (++ticks < SEND_EVERY_TICKS) return;
        ticks = 0;
        send(server);
    }

    /** Sends what is left; waits a moment, since the process may exit right after. */
    public static void stopping(MinecraftServer server) {
        try {
            send(server).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            TellaRix.LOGGER.debug("[TellaRix] stats: final send did not finish: {}", e.toString());
        }
    }

    /** Starts one send; completes with whether the receiver took it. */
    static CompletableFuture<Boolean> send(MinecraftServer server) {
        String url = System.getProperty("tellarix.stats.url", "").trim();
        // Returns false without touching the map, so counts already gathered stay for a later
        // send.
        if (url.isEmpty() || !enabled()) return CompletableFuture.completedFuture(false);
        Map<String, Long> batch = new HashMap<>();
        for (String k : COUNTS.keySet()) {
            // Removing key by key means an increment that lands after its key is removed starts a
            // new entry for the next batch instead of being lost.
            Long v = COUNTS.remove(k);
            if (v != null) batch.put(k, v);
        }
        JsonObject body = new JsonObject();
        // Bots are counted by the tellarix tag, and only when a server is passed.
        if (server != null) body.addProperty("bots_online", server.getPlayerList().getPlayers().stream()
                .filter(p -> McCompat.tags(p).contains("tellarix")).count());
        JsonObject counters = new JsonObject();
        batch.forEach(counters::addProperty);
        body.add("counters", counters);
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "TellaRix-Stats")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            return HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding()).handle((resp, err) -> {
                // Only a 2xx status counts as taken: 204 divides to 2 and is treated as sent,
                // while 302 divides to 3 and the batch is merged back.
                boolean ok = err == null && resp.statusCode() / 100 == 2;
                if (!ok) keep(batch);
                return ok;
            });
        } catch (IllegalArgumentException e) {
            // URI.create and newBuilder reject a malformed URL with IllegalArgumentException
            // before anything is sent.
            TellaRix.LOGGER.warn("[TellaRix] stats: bad tellarix.stats.url '{}': {}", url, e.getMessage());
            keep(batch);
            return CompletableFuture.completedFuture(false);
        }
    }

    private static void keep(Map<String, Long> batch) {
        // If stats were turned off while a send was in flight, the failed batch is discarded
        // instead of restored.
        if (enabled()) batch.forEach((k, v) -> COUNTS.merge(k, v, Long::sum));
    }
}
