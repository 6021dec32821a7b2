package tellarix.bot.ai;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Per-item carry counts, globally or scoped to a team.
 */
public final class RestockPlan {

    private RestockPlan() {}

    /**
     * An item maps to a positive count, or it is absent when not planned.
     */
    private static final Map<Item, Integer> GLOBAL = new ConcurrentHashMap<>();
    /**
     * Team keys are lower-cased, so team names match regardless of case. A team's inner map is
     * created on its first set.
     */
    private static final Map<String, Map<Item, Integer>> TEAMS = new ConcurrentHashMap<>();

    /** How many of the stack's item to carry, team plan first; -1 when no plan covers it. */
    public static int carryTarget(String teamName, ItemStack stack) {
        Item item = stack.getItem();
        // A team entry overrides the global count for that item. Items the team leaves unset fall
        // back to the global plan.
        if (teamName != null && !teamName.isBlank()) {
            Map<Item, Integer> t = TEAMS.get(teamName.toLowerCase(Locale.ROOT));
            if (t != null) {
                Integer v = t.get(item);
                if (v != null) return v;
            }
        }
        Integer g = GLOBAL.get(item);
        return g == null ? -1 : g;
    }

    public static void set(String teamName, Item item, int count) {
        Map<Item, Integer> target = teamName == null || teamName.isBlank()
                ? GLOBAL
                : TEAMS.computeIfAbsent(teamName.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>());

        // A count of zero or below removes the entry, so stored counts stay positive.
        if (count <= 0) target.remove(item);
        else target.put(item, count);
    }

    public static void clear(String teamName) {
        if (teamName == null || teamName.isBlank()) GLOBAL.clear();
        else TEAMS.remove(teamName.toLowerCase(Locale.ROOT));
    }

    /** For display and persistence: item key -&gt; count. */
    public static Map<String, Integer> view(String teamName) {
        Map<Item, Integer> src = teamName == null || teamName.isBlank()
                ? GLOBAL
                : TEAMS.getOrDefault(teamName.toLowerCase(Locale.ROOT), Map.of());
        Map<String, Integer> out = new LinkedHashMap<>();
        src.forEach((item, n) -> out.put(BuiltInRegistries.ITEM.getKey(item).toString(), n));
        return out;
    }

    /** Replaces a scope's plan wholesale from a saved view, skipping unresolvable ids. */
    public static void load(String teamName, Map<String, Integer> saved) {
        // Saved entries with a count of zero or below are dropped by set.
        clear(teamName);
        saved.forEach((id, n) -> {
            Item item = resolve(id);
            if (item != null) set(teamName, item, n);
        });
    }

    /** Resolves a registry key to its item, or null on a malformed id or an unknown item. */
    public static Item resolve(String id) {
        // A bare id gets the minecraft namespace, so "arrow" becomes "minecraft:arrow". A null id
        // throws.
        Identifier key = Identifier.tryParse(id.contains(":") ? id : "minecraft:" + id);
        if (key == null) return null;
        return BuiltInRegistries.ITEM.getOptional(key).orElse(null);
    }

}
