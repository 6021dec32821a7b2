package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.util.InventoryUtils;

/**
 * Weapon selection logic for the bot's combat head.
 *
 * <p>Selection priority:
 * <ul>
 *   <li>Distance &gt; 7 blocks + useBows enabled: bow (if arrows) →
 *       crossbow (if arrows or charged) → melee</li>
 *   <li>Target is blocking + axe present and no sword: axe</li>
 *   <li>Otherwise: sword → axe → pull stash weapon → mace → empty hand</li>
 * </ul>
 *
 * <p>The chosen slot is selected via {@code InventoryUtils.select()} and its
 * weapon type returned.
 */
public final class WeaponSelector {

    /** Distance beyond which the bot prefers ranged weapons. */
    public static final double RANGE_SWITCH = 7.0;

    private final ServerPlayer bot;

    /** Types of weapon in the bot's inventory / hand. */
    public enum WeaponType { SWORD, AXE, BOW, CROSSBOW, MACE, OTHER, EMPTY }

    public WeaponSelector(ServerPlayer bot) {
        this.bot = bot;
    }

    /**
     * Select and activate the best weapon for the current combat situation.
     *
     * @param target           current combat target
     * @param dist             distance to the target
     * @param effectivelyBlocking true if the target has a raised shield facing us
     * @return the {@link WeaponType} that was selected
     */
    public WeaponType selectWeapon(LivingEntity target, double dist, boolean effectivelyBlocking) {
        Inventory inv = bot.getInventory();

        // ── Ranged when distant ───────────────────────────────────────────
        if (dist > RANGE_SWITCH && new EffectiveSettings(bot.getScoreboardName()).useBows()) {
            boolean hasArrows = hasArrows();
            if (hasArrows) {
                int bowSlot = bestInHotbar(WeaponType.BOW);
                if (bowSlot >= 0) {
                    InventoryUtils.select(inv, bowSlot);
                    return WeaponType.BOW;
                }
            }
            // Crossbow: use if there are arrows or it is already loaded
            int xbowSlot = bestInHotbar(WeaponType.CROSSBOW);
            // A charged crossbow can fire without arrows in the inventory.
            if (xbowSlot >= 0 && (hasArrows || CrossbowItem.isCharged(inv.getItem(xbowSlot)))) {
                InventoryUtils.select(inv, xbowSlot);
                return WeaponType.CROSSBOW;
            }
        }

        // ── Shield axe-break: blocking target + no sword → use axe ────
        if (effectivelyBlocking) {
            int axeSlotB = bestInHotbar(WeaponType.AXE);
            int swordSlotB = bestInHotbar(WeaponType.SWORD);
            if (axeSlotB >= 0 && swordSlotB < 0) {
                InventoryUtils.select(inv, axeSlotB);
                return WeaponType.AXE;
            }
        }

        // ── Melee default ────────────────────────────────────────────────
        int swordSlot = bestInHotbar(WeaponType.SWORD);
        int axeSlot   = bestInHotbar(WeaponType.AXE);

        if (swordSlot >= 0) {
            InventoryUtils.select(inv, swordSlot);
            return WeaponType.SWORD;
        }
        if (axeSlot >= 0) {
            InventoryUtils.select(inv, axeSlot);
            return WeaponType.AXE;
        }

        // ── Pull stash melee weapon ─────────────────────────────────────
        int pulled = pullBestMeleeFromInventory();
        if (pulled >= 0) {
            InventoryUtils.select(inv, pulled);
            return getType(inv.getItem(pulled));
        }

        // ── Mace last resort ────────────────────────────────────────────
        int maceSlot = bestInHotbar(WeaponType.MACE);
        if (maceSlot >= 0) {
            InventoryUtils.select(inv, maceSlot);
            return WeaponType.MACE;
        }

        // ── Fallback: first empty slot (bare hand) ──────────────────────
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).isEmpty()) {
                InventoryUtils.select(inv, i);
                return WeaponType.EMPTY;
            }
        }
        return WeaponType.OTHER;
    }

    /**
     * Select the best crossbow in the hotbar, if any.
     *
     * @return true if a crossbow was selected
     */
    public boolean selectCrossbowIfAvailable() {
        int slot = bestInHotbar(WeaponType.CROSSBOW);
        if (slot >= 0) {
            InventoryUtils.select(bot.getInventory(), slot);
            return true;
        }
        return false;
    }

    /** Currently held item type in the main hand. */
    public WeaponType currentType() {
        return getType(bot.getMainHandItem());
    }

    // ── static helpers ────────────────────────────────────────────────────

    /** Classify an {@link ItemStack} into a {@link WeaponType}. */
    public static WeaponType getType(ItemStack s) {
        if (s.isEmpty())                                 return WeaponType.EMPTY;
        if (s.is(Items.BOW))                             return WeaponType.BOW;
        if (s.is(Items.CROSSBOW))                        return WeaponType.CROSSBOW;
        if (s.is(Items.MACE))                            return WeaponType.MACE;
        if (s.is(ItemTags.SWORDS))                       return WeaponType.SWORD;
        if (s.is(ItemTags.AXES))                         return WeaponType.AXE;
        return WeaponType.OTHER;
    }

    // ── private helpers ───────────────────────────────────────────────────

    /** Returns true if the bot's main inventory or offhand contains any arrows. */
    private boolean hasArrows() {
        Inventory inv = bot.getInventory();
        // Covers main slots 0–35 only; the offhand is checked separately and armor slots are not
        // scanned.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            if (inv.getItem(i).is(ItemTags.ARROWS)) return true;
        }
        // Also check offhand for arrows
        return inv.getItem(Inventory.SLOT_OFFHAND).is(ItemTags.ARROWS);
    }

    /**
     * Scan main-inventory slots 9–35 for the highest-scoring melee weapon and
     * move it to the hotbar via {@link InventoryUtils#moveToHotbarSafe}.
     *
     * @return hotbar slot it was moved to, or {@code -1} if no melee weapon found
     */
    private int pullBestMeleeFromInventory() {
        Inventory inv = bot.getInventory();
        int   best      = -1;
        // Starts at 0, so a weapon scoring 0 or less is never pulled, unlike bestInHotbar which
        // starts at −1.
        double bestScore = 0;
        for (int i = 9; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            WeaponType t = getType(s);
            if (t != WeaponType.SWORD && t != WeaponType.AXE) continue;
            double sc = ItemEvaluator.scoreWeapon(s);
            if (sc > bestScore) { bestScore = sc; best = i; }
        }
        if (best < 0) return -1;
        // Returns the hotbar slot the weapon was moved to.
        return InventoryUtils.moveToHotbarSafe(inv, best);
    }

    /**
     * Find the highest-scoring slot in the hotbar (0–8) holding {@code wanted}.
     *
     * @return hotbar slot index, or {@code -1} if not present
     */
    private int bestInHotbar(WeaponType wanted) {
        Inventory inv = bot.getInventory();
        int   best      = -1;
        // Starts at −1 so any non-negative score is accepted; strict > keeps the lowest slot on
        // ties.
        double bestScore = -1;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (getType(s) != wanted) continue;
            double sc;
            if (wanted == WeaponType.CROSSBOW) {
                // Loaded crossbow is preferred over an unloaded one
                sc = CrossbowItem.isCharged(s) ? 2.0 : 1.0;
            } else switch (wanted) {
                // All bows score equally, so the first bow in the hotbar is chosen.
                case BOW   -> sc = 1.0;
                case MACE  -> sc = ItemEvaluator.scoreMace(s);
                default    -> sc = ItemEvaluator.scoreWeapon(s);
            }
            if (sc > bestScore) { bestScore = sc; best = i; }
        }
        return best;
    }
}
