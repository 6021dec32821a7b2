/*
 * Decides which armour slot an item fills and scores how well it protects, so the bot can wear and
 * loot the best pieces. An item counts only if its equippable component names a humanoid armour
 * slot and its own modifiers give armour; an elytra is the one exception, placed in the chest slot
 * with a fixed low score. The score adds armour, toughness and ten times knockback resistance from
 * the item's modifiers for that slot, then a value per enchantment found by its key's path.
 */
package tellarix.bot.ai;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Static utility for classifying and scoring armour pieces (armour, toughness, knockback
 * resistance and enchantments). An elytra goes in the chest slot and scores below any real
 * chestplate, but it is not armour, so the armour wearing and the loot declutter leave it alone.
 */
public final class ArmorEvaluator {
    private ArmorEvaluator() {}

    /** Below a leather chestplate's 3 armour, so a real chestplate always wins the chest slot. */
    private static final double ELYTRA_SCORE = 0.5;

    /** True for items worn in a head, chest, legs or feet slot that give armour. */
    public static boolean isArmor(ItemStack stack) {
        // An elytra passes getSlot but is excluded here, so armour handling never treats it as
        // armour.
        return getSlot(stack) != null && !stack.is(Items.ELYTRA);
    }

    /** The armour slot the piece is worn in (an elytra's is the chest), or null for anything else. */
    public static EquipmentSlot getSlot(ItemStack stack) {
        if (stack.isEmpty()) return null;
        Equippable eq = stack.get(DataComponents.EQUIPPABLE);
        // Only head, chest, legs and feet slots qualify; items worn in any other equipment slot
        // are rejected here.
        if (eq == null || eq.slot().getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return null;
        // Pumpkins and mob heads go on the head too but protect nothing.
        if (!stack.is(Items.ELYTRA) && attribute(stack, eq.slot(), Attributes.ARMOR) <= 0) return null;
        return eq.slot();
    }

    /** Protection score; higher is better. 0 for empty stacks and non-armour. */
    public static double score(ItemStack stack) {
        EquipmentSlot slot = getSlot(stack);
        if (slot == null) return 0;
        if (stack.is(Items.ELYTRA)) return ELYTRA_SCORE;
        // Example: a diamond chestplate (8 armour, 2 toughness) with Protection IV scores 14.
        double score = attribute(stack, slot, Attributes.ARMOR) + attribute(stack, slot, Attributes.ARMOR_TOUGHNESS)
                + 10.0 * attribute(stack, slot, Attributes.KNOCKBACK_RESISTANCE);
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments != null) {
            for (Holder<Enchantment> holder : enchantments.keySet()) {
                // Each enchantment counts once, at its level.
                score += enchantValue(holder, enchantments.getLevel(holder));
            }
        }
        return score;
    }

    /** What the item's own modifiers add to {@code attr} when worn in {@code slot}. */
    private static double attribute(ItemStack stack, EquipmentSlot slot, Holder<Attribute> attr) {
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        // Starts from 0 and applies only the modifiers whose slot group covers slot; an item
        // without the component adds nothing.
        return mods == null ? 0 : mods.compute(attr, 0, slot);
    }

    private static double enchantValue(Holder<Enchantment> holder, int level) {
        // Path-only matching, as in ItemEvaluator.
        String id = holder.unwrapKey().map(ResourceKey::identifier).map(loc -> loc.getPath()).orElse("");
        return switch (id) {
            case "protection"            -> 1.0 * level;
            case "blast_protection", "fire_protection", "projectile_protection" -> 0.5 * level;
            case "feather_falling"       -> 0.5 * level;
            case "thorns"                -> 0.3 * level;
            // Mending is worth a flat 1 at any level.
            case "mending"               -> 1.0;
            case "unbreaking"            -> 0.3 * level;
            // Curses add nothing.
            case "binding_curse", "vanishing_curse" -> 0.0;
            // Any other enchantment adds 0.2 per level: Depth Strider III would add 0.6.
            default                      -> 0.2 * level;
        };
    }
}
