/*
 * Keeps an in-memory, case-insensitive registry of named paths and mirrors it to a JSON file in
 * the server directory. Lookups, creation and deletion touch only the map. save writes each path
 * under its original name as dimension, mode, walk style and a list of [x, y, z] triples, and load
 * rebuilds the map from that file. Nothing here saves on its own, so callers must call save after
 * changes for them to survive a restart.
 */
package tellarix.path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;

/** Owns the named-path registry and persists it to {@code tellarix_paths.json} in the
    server directory. */
public final class PathManager {
    private PathManager() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keys are lower-cased names, while each value keeps its name as given; LinkedHashMap order
     * means save writes paths in creation or load order.
     */
    private static final Map<String, BotPath> PATHS = new LinkedHashMap<>();

    private static Path file(MinecraftServer server) {
        return server.getServerDirectory().resolve("tellarix_paths.json");
    }

    /**
     * Locale.ROOT keeps case folding the same on every server locale, so "Mine" and "MINE" reach
     * one entry.
     */
    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    public static BotPath get(String name) {
        return name == null ? null : PATHS.get(key(name));
    }

    public static boolean exists(String name) { return get(name) != null; }

    /**
     * Returns a copy, so callers can iterate while paths are created or deleted.
     */
    public static List<BotPath> all() { return new ArrayList<>(PATHS.values()); }

    /** Create an empty path. Returns null if the name is already taken. */
    public static BotPath create(String name, String dimension) {
        // The duplicate check ignores case: creating "Route" after "route" returns null and leaves
        // the first path untouched.
        if (exists(name)) return null;
        BotPath p = new BotPath(name, dimension);
        PATHS.put(key(name), p);
        return p;
    }

    public static boolean delete(String name) {
        // Unlike get, this has no null guard, so name must not be null.
        return PATHS.remove(key(name)) != null;
    }

    /** Persist all paths (write to a temp file, then move it over the real one). */
    public static void save(MinecraftServer server) {
        JsonObject root = new JsonObject();
        for (BotPath p : PATHS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("dimension", p.dimension);
            o.addProperty("mode", p.mode.name());
            o.addProperty("walk", p.walk.name());
            JsonArray pts = new JsonArray();
            for (Vec3 v : p.points) {
                JsonArray a = new JsonArray();
                a.add(v.x); a.add(v.y); a.add(v.z);
                pts.add(a);
            }
            o.add("points", pts);
            root.add(p.name, o);
        }
        Path f = file(server);
        // The JSON is written to a sibling .tmp file first, so a crash mid-write leaves the
        // previous file whole.
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        try {
            Files.writeString(tmp, GSON.toJson(root));
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // Falls back to a plain replacing move on file systems that cannot rename
                // atomically.
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // A failed write is only logged; the in-memory paths are unchanged.
            TellaRix.LOGGER.error("[TellaRix] could not save paths", e);
        }
    }

    /** Load all paths. An unreadable entry is skipped and the file is backed up. */
    public static void load(MinecraftServer server) {
        Path f = file(server);
        if (!Files.exists(f)) return;
        try {
            JsonObject root = GSON.fromJson(Files.readString(f), JsonObject.class);
            // An empty file parses to null, and the current paths are kept.
            if (root == null) return;
            Map<String, BotPath> loaded = new LinkedHashMap<>();
            boolean skipped = false;
            for (String name : root.keySet()) {
                try {
                    JsonObject o = root.getAsJsonObject(name);
                    BotPath p = new BotPath(name, o.get("dimension").getAsString());
                    // A missing or unknown mode or walk value keeps the BotPath default instead of
                    // dropping the entry.
                    try { p.mode = BotPath.Mode.valueOf(o.get("mode").getAsString()); } catch (Exception ignored) {}
                    try { p.walk = BotPath.Walk.valueOf(o.get("walk").getAsString()); } catch (Exception ignored) {}
                    for (JsonElement el : o.getAsJsonArray("points")) {
                        JsonArray a = el.getAsJsonArray();
                        p.points.add(new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()));
                    }
                    // If two names in the file differ only in case, the later one replaces the
                    // earlier.
                    loaded.put(key(name), p);
                } catch (Exception e) {
                    skipped = true;
                    TellaRix.LOGGER.error("[TellaRix] skipping unreadable path '{}'", name, e);
                }
            }
            // The backup keeps the skipped entries, which the next save would otherwise drop.
            if (skipped) backup(f);
            PATHS.clear();
            // The map is replaced only after the whole file is parsed, so a read failure leaves
            // the current paths intact.
            PATHS.putAll(loaded);
            TellaRix.LOGGER.info("[TellaRix] loaded {} path(s)", PATHS.size());
        } catch (Exception e) {
            TellaRix.LOGGER.error("[TellaRix] could not read paths", e);
            // On a whole-file failure, such as bad JSON or a read error, the file is copied to
            // .bak and the current paths stay as they were.
            backup(f);
        }
    }

    private static void backup(Path f) {
        try {
            Files.copy(f, f.resolveSibling(f.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] could not back up paths file", e);
        }
    }
}
