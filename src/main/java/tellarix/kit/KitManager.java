/*
 * Saves player inventories as named kits on disk and applies them again. Every public method
 * passes the name through file(), which yields null for names outside the allowed pattern. save
 * encodes each filled slot with the server's registry-aware JSON ops. load parses a file back into
 * a slot-to-stack map, which give and countItems build on. names lists the folder, and delete
 * removes one file.
 */
package tellarix.kit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import tellarix.TellaRix;

/**
 * Kits are saved inventories: {@code <server>/tellarix_kits/<name>.json} holds
 * {@code {"inv":{"<slot>":<stack>}}} for inventory slots 0-40 (hotbar, main, armour, offhand),
 * each stack written with {@code ItemStack.CODEC} as BotPersistence writes a bot's gear.
 */
public final class KitManager {
    /**
     * Resolved against the server directory, so kits are shared by all worlds on the server.
     */
    private static final String DIR = "tellarix_kits";
    /**
     * Covers inventory slots 0-40.
     */
    private static final int SLOTS = 41;

    private KitManager() {}

    /** The kit file, or null for a name that could leave the kit folder. */
    private static Path file(MinecraftServer server, String name) {
        // Only letters, digits, "_" and "-" are allowed, 1 to 64 of them, so no separator or dot
        // can reach the path. For example, "../x" or "a.b" gives null.
        if (name == null || !name.matches("[A-Za-z0-9_-]{1,64}")) return null;
        return server.getServerDirectory().resolve(DIR).resolve(name + ".json");
    }

    private static RegistryOps<JsonElement> ops(MinecraftServer server) {
        // Built from the server's registries so stacks are written and read with registry-bound
        // data.
        return server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
    }

    /** Saves the player's whole inventory as a kit, replacing one of the same name. */
    public static boolean save(MinecraftServer server, ServerPlayer player, String name) {
        Path f = file(server, name);
        if (f == null) return false;
        RegistryOps<JsonElement> ops = ops(server);
        JsonObject inv = new JsonObject();
        Inventory inventory = player.getInventory();
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stack = inventory.getItem(i);
            // Empty slots are not written. give clears the inventory first, so they come back
            // empty.
            if (stack.isEmpty()) continue;
            String slot = String.valueOf(i);
            // A stack that fails to encode is left out without any message.
            ItemStack.CODEC.encodeStart(ops, stack).result().ifPresent(el -> inv.add(slot, el));
        }
        JsonObject root = new JsonObject();
        root.add("inv", inv);
        try {
            // Creates the kit folder on the first save.
            Files.createDirectories(f.getParent());
            // Overwrites an existing kit of the same name.
            Files.writeString(f, root.toString());
            return true;
        } catch (Exception e) {
            TellaRix.LOGGER.error("[TellaRix] could not save kit '{}'", name, e);
            return false;
        }
    }

    /** The kit's stacks by slot, or null when there is no such kit or it can't be read. */
    private static Map<Integer, ItemStack> load(MinecraftServer server, String name) {
        Path f = file(server, name);
        // Null means no kit. An existing file with no stacks gives an empty map instead.
        if (f == null || !Files.isRegularFile(f)) return null;
        try {
            // A root that is not an object throws and is caught below. A missing "inv" leaves inv
            // null, which gives an empty map.
            JsonObject inv = JsonParser.parseString(Files.readString(f)).getAsJsonObject().getAsJsonObject("inv");
            RegistryOps<JsonElement> ops = ops(server);
            Map<Integer, ItemStack> out = new HashMap<>();
            if (inv != null) for (String key : inv.keySet()) {
                // A non-numeric key throws, and the whole kit then reads as null.
                int slot = Integer.parseInt(key);
                // Slots outside 0-40 are skipped.
                if (slot < 0 || slot >= SLOTS) continue;
                // Stacks that fail to parse are skipped. The other slots still load.
                ItemStack.CODEC.parse(ops, inv.get(key)).result().ifPresent(st -> out.put(slot, st));
            }
            return out;
        } catch (Exception e) {
            TellaRix.LOGGER.error("[TellaRix] could not read kit '{}'", name, e);
            return null;
        }
    }

    /** Replaces the player's inventory with the kit; false when the kit doesn't exist. */
    public static boolean give(MinecraftServer server, ServerPlayer player, String name) {
        Map<Integer, ItemStack> kit = load(server, name);
        if (kit == null) return false;
        Inventory inv = player.getInventory();
        // Cleared first, so slots missing from the kit, armour and offhand included, end up empty.
        inv.clearContent();
        kit.forEach((slot, stack) -> inv.setItem(slot, stack.copy()));
        return true;
    }

    /** Items in the kit (stack sizes summed); 0 for a missing kit. */
    public static int countItems(MinecraftServer server, String name) {
        Map<Integer, ItemStack> kit = load(server, name);
        // Slots of 64 and 16 give 80. An empty kit and a missing one both give 0.
        return kit == null ? 0 : kit.values().stream().mapToInt(ItemStack::getCount).sum();
    }

    /** The saved kits' names, sorted ignoring case. */
    public static List<String> names(MinecraftServer server) {
        Path dir = server.getServerDirectory().resolve(DIR);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            // Drops the 5-character ".json" suffix and keeps only names file() accepts, so every
            // listed name works with give and delete.
            return files.map(f -> f.getFileName().toString())
                    .filter(n -> n.endsWith(".json"))
                    .map(n -> n.substring(0, n.length() - 5))
                    .filter(n -> file(server, n) != null)
                    .sorted(String.CASE_INSENSITIVE_ORDER).toList();
        } catch (Exception e) {
            TellaRix.LOGGER.error("[TellaRix] could not list kits", e);
            return List.of();
        }
    }

    public static boolean delete(MinecraftServer server, String name) {
        Path f = file(server, name);
        try {
            // False for a rejected name or a file that wasn't there.
            return f != null && Files.deleteIfExists(f);
        } catch (Exception e) {
            TellaRix.LOGGER.error("[TellaRix] could not delete kit '{}'", name, e);
            return false;
        }
    }
}
