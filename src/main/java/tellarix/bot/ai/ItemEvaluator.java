/*
 * Scores held items for comparison: each isX check gates its scoreX method, which returns 0 for a
 * non-matching stack and otherwise adds per-enchantment bonuses to a base value. The bonus for
 * each enchantment comes from a switch on its key path, with one table each for weapons, maces and
 * shields. Scores are only meant to be compared within one family, since weapons start from attack
 * damage while maces and shields start from a fixed base.
 */
package tellarix.bot.ai;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Static utility for evaluating items beyond armour — melee weapons (attack damage),
 * maces, and shields.
 */
public final class ItemEvaluator {
    private ItemEvaluator() {}

    /** True for items with main-hand attack damage, excluding maces, pickaxes, shovels
     *  and hoes. */
    public static boolean isWeapon(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Maces are rejected here so they are never ranked as weapons; they go through isMace and
        // scoreMace instead.
        if (stack.is(Items.MACE)) return false; // scored separately
        if (stack.is(ItemTags.PICKAXES) || stack.is(ItemTags.SHOVELS) || stack.is(ItemTags.HOES))
            return false;
        // A stack with no attribute-modifier component is not treated as a weapon, whatever its
        // item type.
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods == null) return false;
        // Applies the stack's attack-damage modifiers for the main hand to a base of 0, so only a
        // positive bonus counts.
        return mods.compute(Attributes.ATTACK_DAMAGE, 0, EquipmentSlot.MAINHAND) > 0;
    }

    /** Weapon score — attack damage base + enchantment bonus. Higher is better. */
    public static double scoreWeapon(ItemStack stack) {
        if (!isWeapon(stack)) return 0;
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        // The modifiers cannot be null here, because isWeapon returned true only after finding
        // them.
        double damage = mods.compute(Attributes.ATTACK_DAMAGE, 0, EquipmentSlot.MAINHAND);
        double score = damage;
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments != null) {
            // Example: a stack with 7 attack damage, Sharpness V (12.5), Unbreaking III (1.5) and
            // Mending (5) scores 26.
            for (Holder<Enchantment> holder : enchantments.keySet()) {
                int level = enchantments.getLevel(holder);
                score += weaponEnchantValue(holder, level);
            }
        }
        return score;
    }

    /** True for maces. */
    public static boolean isMace(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.MACE);
    }

    /** Mace score — fixed base + enchantment bonus. Higher is better. */
    public static double scoreMace(ItemStack stack) {
        if (!isMace(stack)) return 0;
        // The mace's base ignores its attributes; its ranking rests mainly on enchantments, e.g.
        // Density V adds 50 to reach 56.
        double score = 6.0; // base score
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments != null) {
            for (Holder<Enchantment> holder : enchantments.keySet()) {
                int level = enchantments.getLevel(holder);
                score += maceEnchantValue(holder, level);
            }
        }
        return score;
    }

    private static double maceEnchantValue(Holder<Enchantment> holder, int level) {
        // Matches on the key path alone, so the namespace is ignored, and a holder without a key
        // falls through to the default case.
        String id = holder.unwrapKey().map(ResourceKey::identifier).map(loc -> loc.getPath()).orElse("");
        return switch (id) {
            case "density"    -> 10.0 * level;
            case "breach"     -> 4.0 * level;
            case "wind_burst" -> 6.0 * level;
            case "smite"      -> 1.0 * level;
            case "fire_aspect"-> 1.5 * level;
            // Mending adds a flat 5 regardless of level, in all three tables.
            case "mending"    -> 5.0;
            case "unbreaking" -> 0.5 * level;
            default           -> 0.3 * level;
        };
    }

    /** True for shields. */
    public static boolean isShield(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.SHIELD);
    }

    /** Shield score — base + enchantment bonus. Higher is better. */
    public static double scoreShield(ItemStack stack) {
        if (!isShield(stack)) return 0;
        // A bare shield scores 2, so any shield outranks a non-shield, which scores 0.
        double score = 2.0;
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments != null) {
            for (Holder<Enchantment> holder : enchantments.keySet()) {
                int level = enchantments.getLevel(holder);
                score += shieldEnchantValue(holder, level);
            }
        }
        return score;
    }

    // ---- Enchantment values ---------------------------------------------------

    private static double weaponEnchantValue(Holder<Enchantment> holder, int level) {
        String id = holder.unwrapKey().map(ResourceKey::identifier).map(loc -> loc.getPath()).orElse("");
        return switch (id) {
            case "sharpness"         -> 2.5 * level;
            case "smite"             -> 1.0 * level;
            case "bane_of_arthropods" -> 0.8 * level;
            case "fire_aspect"       -> 1.5 * level;
            case "looting"           -> 1.0 * level;
            case "knockback"         -> 1.0 * level;
            case "sweeping_edge"     -> 1.0 * level;
            case "mending"           -> 5.0;
            case "unbreaking"        -> 0.5 * level;
            // Enchantments not listed still add 0.3 per level.
            default                  -> 0.3 * level;
        };
    }

    private static double shieldEnchantValue(Holder<Enchantment> holder, int level) {
        String id = holder.unwrapKey().map(ResourceKey::identifier).map(loc -> loc.getPath()).orElse("");
        return switch (id) {
            case "mending"    -> 5.0;
            case "unbreaking" -> 0.5 * level;
            // Shields give unlisted enchantments only 0.1 per level, because just Mending and
            // Unbreaking are valued.
            default           -> 0.1 * level;
        };
    }
}
