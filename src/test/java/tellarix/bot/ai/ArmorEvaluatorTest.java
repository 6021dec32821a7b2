/*
 * Checks ArmorEvaluator's slot mapping and scores on plain item stacks, without starting a Host.
 * Elytra rank as a chest piece below every chestplate, and both better material and Protection
 * raise a score. Empty and non-armour stacks get a null slot, no armour flag and a score of
 * exactly zero.
 */
package tellarix.bot.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.junit.jupiter.api.Test;

class ArmorEvaluatorTest {

    @Test
    void elytraIsAChestPieceBelowEveryChestplate() {
        ItemStack elytra = new ItemStack(Items.ELYTRA);
        assertEquals(EquipmentSlot.CHEST, ArmorEvaluator.getSlot(elytra));
        assertTrue(ArmorEvaluator.score(elytra) > 0);
        // Leather is the weakest chestplate, so scoring below it puts the elytra under every
        // chestplate.
        assertTrue(ArmorEvaluator.score(elytra) < ArmorEvaluator.score(new ItemStack(Items.LEATHER_CHESTPLATE)));
    }

    @Test
    void betterMaterialAndProtectionScoreHigher() {
        ItemStack iron = new ItemStack(Items.IRON_CHESTPLATE);
        ItemStack prot = new ItemStack(Items.IRON_CHESTPLATE);
        // Protection IV is set on a mutable copy of the empty enchantment set, then stored as the
        // stack's immutable ENCHANTMENTS component.
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        m.set(Enchantments.PROTECTION, 4);
        prot.set(DataComponents.ENCHANTMENTS, m.toImmutable());
        assertTrue(ArmorEvaluator.score(new ItemStack(Items.DIAMOND_CHESTPLATE)) > ArmorEvaluator.score(iron));
        assertTrue(ArmorEvaluator.score(prot) > ArmorEvaluator.score(iron));
        // The turtle helmet maps to HEAD like any other helmet.
        assertEquals(EquipmentSlot.HEAD, ArmorEvaluator.getSlot(new ItemStack(Items.TURTLE_HELMET)));
    }

    @Test
    void emptyAndNonArmourHaveNoSlotAndNoScore() {
        for (ItemStack s : new ItemStack[] {ItemStack.EMPTY, new ItemStack(Items.DIAMOND_SWORD),
                new ItemStack(Items.CARVED_PUMPKIN)}) {
            assertFalse(ArmorEvaluator.isArmor(s));
            assertNull(ArmorEvaluator.getSlot(s));
            assertEquals(0.0, ArmorEvaluator.score(s));
        }
    }
}
