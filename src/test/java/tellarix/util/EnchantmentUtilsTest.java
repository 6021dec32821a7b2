/*
 * Checks that EnchantmentUtils.hasEnchantAtLeast finds an enchantment by its id path, accepts only
 * levels at or above the one asked for, and matches nothing on an empty stack.
 */
package tellarix.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.junit.jupiter.api.Test;

class EnchantmentUtilsTest {

    @Test
    void matchesByIdPathAtOrAboveTheLevel() {
        ItemStack trident = new ItemStack(Items.TRIDENT);
        // Enchantments are put on the stack as an immutable ENCHANTMENTS component, built from a
        // mutable copy of the empty set.
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        m.set(Enchantments.RIPTIDE, 2);
        trident.set(DataComponents.ENCHANTMENTS, m.toImmutable());
        assertTrue(EnchantmentUtils.hasEnchantAtLeast(trident, "riptide", 2));
        // Riptide II fails a level-3 request, so the check is at-least and not mere presence.
        assertFalse(EnchantmentUtils.hasEnchantAtLeast(trident, "riptide", 3));
        assertFalse(EnchantmentUtils.hasEnchantAtLeast(trident, "mending", 1));
        assertFalse(EnchantmentUtils.hasEnchantAtLeast(ItemStack.EMPTY, "riptide", 1));
    }
}
