/*
 * Answers whether an item carries a given enchantment at or above a minimum level, by reading the
 * item's enchantment component and matching keys by path only.
 */
package tellarix.util;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Enchantment lookups by the enchantment id's path (e.g. "mending"), namespace ignored. */
public final class EnchantmentUtils {
    private EnchantmentUtils() {}

    /** True when {@code stack} carries the enchantment {@code idPath} at level {@code minLevel} or higher. */
    public static boolean hasEnchantAtLeast(ItemStack stack, String idPath, int minLevel) {
        // Empty stacks and stacks without the enchantments component have no enchantments to
        // match.
        if (stack.isEmpty()) return false;
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments == null) return false;
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            String id = holder.unwrapKey().map(ResourceKey::identifier).map(loc -> loc.getPath()).orElse("");
            // Because only the path is compared, an enchantment from another namespace with the
            // same path also matches. Sharpness III fails a minLevel of 4, and a minLevel of 1 or
            // lower accepts any level.
            if (id.equals(idPath) && enchantments.getLevel(holder) >= minLevel) return true;
        }
        return false;
    }
}
