// Stand-in for the Paper/Minecraft host (not the real server): enchantments with levels on a stack.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }

    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return levels.entrySet(); }

    public int getLevel(Holder<Enchantment> e) { return levels.getOrDefault(e, 0); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }

    @Override public int hashCode() { return levels.hashCode(); }

    /** Builds a changed copy. */
    public static final class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new LinkedHashMap<>(from.levels);
        }

        public void set(Holder<Enchantment> e, int level) {
            if (level <= 0) levels.remove(e);
            else levels.put(e, level);
        }

        public void upgrade(Holder<Enchantment> e, int level) {
            if (level > levels.getOrDefault(e, 0)) levels.put(e, level);
        }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(levels); }
    }
}
