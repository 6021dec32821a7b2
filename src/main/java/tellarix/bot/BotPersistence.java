/*
 * Keeps bots across restarts while BotSettings.botDontLeave is on. On shutdown, save writes each
 * live BotPlayer's dimension, position, rotation, health and non-empty inventory and ender-chest
 * slots to a pretty-printed JSON file in the server directory. On startup, restore reads that
 * file, asks BotManager to queue a spawn for each entry, and parks the entries that were accepted
 * in the shared pending map. Each end-of-tick, onServerTick applies parked gear and health to bots
 * that have connected, then drops their entries. With the setting off, both save and restore
 * delete the file.
 */
package tellarix.bot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

import tellarix.BotSettings;
import tellarix.TellaRix;

/**
 * While the botdontleave setting is on, saves each online bot's state
 * (inventory, ender chest, position, health) to {@code tellarix_bots.json} on
 * shutdown, recreates the bots on startup, then restores each bot's gear once
 * it has connected.
 */
public final class BotPersistence {
    private BotPersistence() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "tellarix_bots.json";
    /**
     * Only inventory indices 0 through 40 are written, and restore skips any saved index outside
     * that range.
     */
    private static final int SLOTS = 41;

    /** Saved inventories waiting to be applied, keyed by bot name. */
    private static final Map<String, JsonObject> pending = new HashMap<>();

    private static Path file(MinecraftServer server) {
        return server.getServerDirectory().resolve(FILE);
    }

    /** Snapshot every online bot's state to disk. Wipes the file when the setting is off. */
    public static void save(MinecraftServer server) {
        // Gear still waiting from startup is discarded, so a stop right after a restore does not
        // re-apply stale entries in the same JVM.
        pending.clear();
        if (!BotSettings.botDontLeave) {
            // Removing the file here means turning the setting off and restarting leaves no roster
            // behind to resurrect later.
            try { Files.deleteIfExists(file(server)); } catch (IOException ignored) {}
            return;
        }

        // Registry-aware ops let the item codec encode registry-backed item data into JSON.
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        JsonArray roster = new JsonArray();
        for (String name : BotManager.getBotNames()) {
            ServerPlayer bot = server.getPlayerList().getPlayerByName(name);
            // Offline, dead and non-BotPlayer entries are skipped, so a real player using a
            // tracked bot name is never saved as a bot.
            if (bot == null || !bot.isAlive() || !(bot instanceof tellarix.fakeplayer.bot.BotPlayer)) continue;

            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("dim", bot.level().dimension().identifier().toString());
            o.addProperty("x", bot.getX());
            o.addProperty("y", bot.getY());
            o.addProperty("z", bot.getZ());
            o.addProperty("yaw", bot.getYRot());
            o.addProperty("pitch", bot.getXRot());
            o.addProperty("health", bot.getHealth());

            JsonObject inv = new JsonObject();
            Inventory inventory = bot.getInventory();
            for (int i = 0; i < SLOTS; i++) {
                ItemStack stack = inventory.getItem(i);
                if (stack.isEmpty()) continue;
                // A stack the codec cannot encode is left out silently; the rest of the bot is
                // still saved.
                JsonElement el = ItemStack.CODEC.encodeStart(ops, stack).result().orElse(null);
                if (el != null) inv.add(String.valueOf(i), el);
            }
            o.add("inv", inv);

            JsonObject ender = new JsonObject();
            PlayerEnderChestContainer ec = bot.getEnderChestInventory();
            // The ender chest is walked by the container's own size rather than the fixed
            // inventory count.
            for (int i = 0; i < ec.getContainerSize(); i++) {
                ItemStack stack = ec.getItem(i);
                if (stack.isEmpty()) continue;
                JsonElement el = ItemStack.CODEC.encodeStart(ops, stack).result().orElse(null);
                if (el != null) ender.add(String.valueOf(i), el);
            }
            o.add("ender", ender);

            roster.add(o);
        }

        try {
            JsonObject root = new JsonObject();
            root.add("bots", roster);
            // The whole file is rewritten each save; an empty roster still produces a file holding
            // an empty "bots" array.
            Files.writeString(file(server), GSON.toJson(root));
            TellaRix.LOGGER.info("[TellaRix] botdontleave: saved {} bot(s) for the next session", roster.size());
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] botdontleave: could not save the bot roster", e);
        }
    }

    /** Recreate the saved bots; their gear is applied as they connect. */
    public static void restore(MinecraftServer server) {
        pending.clear();
        Path path = file(server);
        // No file means there is nothing to restore; pending stays empty and the tick hook returns
        // at once.
        if (!Files.exists(path)) return;
        if (!BotSettings.botDontLeave) {
            try { Files.delete(path); } catch (IOException ignored) {}
            return;
        }

        List<String> queued = new ArrayList<>();
        try {
            JsonObject root = GSON.fromJson(Files.readString(path), JsonObject.class);
            // A file without a "bots" array ends the restore quietly, with nothing logged.
            if (root == null || !root.has("bots")) return;
            for (JsonElement el : root.getAsJsonArray("bots")) {
                JsonObject o = el.getAsJsonObject();
                String name = o.get("name").getAsString();
                boolean ok = BotManager.queueSpawn(server, name,
                        o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble(),
                        o.get("yaw").getAsFloat(), o.get("pitch").getAsFloat(), o.get("dim").getAsString());
                // A refused spawn leaves that bot out of pending, so its saved gear is never
                // applied.
                if (ok) {
                    pending.put(name, o);
                    queued.add(name);
                }
            }
        } catch (Exception e) {
            // A missing field or bad value aborts the remaining entries; bots queued before the
            // failure stay in pending and are still restored, but go unlogged.
            TellaRix.LOGGER.error("[TellaRix] botdontleave: could not read the saved roster", e);
            return;
        }
        if (!queued.isEmpty()) {
            TellaRix.LOGGER.info("[TellaRix] botdontleave: restoring {} bot(s): {}",
                    queued.size(), String.join(", ", queued));
        }
    }

    /** Apply a bot's saved inventory once it has actually connected. */
    public static void onServerTick(MinecraftServer server) {
        // Runs every tick, so the empty case returns before building serialization ops.
        if (pending.isEmpty()) return;
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);

        // Returning true drops an entry; returning false keeps it for the next tick, so a bot that
        // has not joined yet is retried until it connects or stops being tracked.
        pending.entrySet().removeIf(entry -> {
            if (!BotManager.isTrackedBotName(entry.getKey())) return true; // bot is gone — drop
            ServerPlayer bot = server.getPlayerList().getPlayerByName(entry.getKey());
            if (bot == null) return false; // not connected yet — wait
            // Never touch gear on anything but a tellarix BotPlayer: a real player
            // holding the name is a name clash, and they must not get this
            // bot's equipment wiped over their own.
            if (!(bot instanceof tellarix.fakeplayer.bot.BotPlayer)) {
                TellaRix.LOGGER.warn("[TellaRix] botdontleave: '{}' is a real player, not a bot — discarding the saved gear instead of overwriting them.", entry.getKey());
                return true;
            }

            JsonObject o = entry.getValue();
            Inventory inv = bot.getInventory();
            // Clearing first makes the saved layout replace whatever the bot spawned with instead
            // of merging with it.
            inv.clearContent();
            if (o.has("inv")) {
                JsonObject saved = o.getAsJsonObject("inv");
                for (String key : saved.keySet()) {
                    int slot = Integer.parseInt(key);
                    if (slot < 0 || slot >= SLOTS) continue;
                    ItemStack.CODEC.parse(ops, saved.get(key)).result().ifPresent(st -> inv.setItem(slot, st));
                }
            }
            if (o.has("ender")) {
                PlayerEnderChestContainer ec = bot.getEnderChestInventory();
                JsonObject saved = o.getAsJsonObject("ender");
                for (String key : saved.keySet()) {
                    int slot = Integer.parseInt(key);
                    // Slot keys beyond this ender chest's size are ignored rather than written out
                    // of range.
                    if (slot < 0 || slot >= ec.getContainerSize()) continue;
                    ItemStack.CODEC.parse(ops, saved.get(key)).result().ifPresent(st -> ec.setItem(slot, st));
                }
            }
            if (o.has("health")) {
                float hp = o.get("health").getAsFloat();
                // A saved value of zero or less keeps the spawn health; higher values are capped,
                // e.g. a saved 30 with a maximum of 20 sets 20.
                if (hp > 0) bot.setHealth(Math.min(hp, bot.getMaxHealth()));
            }
            TellaRix.LOGGER.info("[TellaRix] botdontleave: restored '{}'", entry.getKey());
            // The entry is removed after one successful application, so gear is never re-applied
            // on later ticks.
            return true;
        });
    }
}
