/*
 * Plans and runs hotbar-swap attacks for one bot. maybeSwapAttack checks a skip timer, the bot's
 * charge, the target's invulnerableTime and line of sight, then asks pick for a Swap and rolls
 * accuracy. It aims at the target's eyes, hands the delivery slot to SwapEngine, then reselects
 * and syncs the original item. The launch flag lasts until consumeLaunchFlag reads it; reset
 * clears it and the skip timer.
 */
package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotMath;
import tellarix.util.EnchantmentUtils;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;

/**
 * Hotbar-swap attacks (the "core swaps" techniques): the charge is built with the held item,
 * the hit is delivered with another one swapped in on the same tick without an equipment
 * sync in between (a stale-attribute swap), and the held item is swapped back.
 * <ul>
 *   <li>mace-swap: sword charge, mace hit, while falling far enough to smash;</li>
 *   <li>sword-windburst-swap: the same with a Wind Burst mace, which launches the bot (the
 *       launch flag tells the caller to arm the wind-burst follow-up);</li>
 *   <li>spear-mace-swap: spear held for reach, mace delivered while falling;</li>
 *   <li>breach-swap: sword charge, Breach mace hit, against heavy armour;</li>
 *   <li>spear-reach-swap: spear held in spear range (3.0-4.3), sword delivered.</li>
 * </ul>
 */
public final class SwapTechniques {

    /** Held-item charge a swap attack waits for. */
    private static final float READY_CHARGE = 0.9f;
    /** Fall distance a mace hit needs to count as a smash. */
    private static final double SMASH_MIN_FALL = 1.5;
    /** Spear range band. */
    private static final double SPEAR_MIN = 3.0;
    /**
     * The reach swap needs a distance above 3.0 and at most 4.3; spear-mace-swap uses only the 4.3
     * upper bound.
     */
    private static final double SPEAR_MAX = 4.3;
    /** Armour points that count as heavy (diamond and up). */
    private static final int HEAVY_ARMOR = 16;
    /** After a failed accuracy roll, the next try waits this long. */
    private static final int SKIP_TICKS = 10;

    /** One planned swap: the slot held for the charge or reach (-1 = keep), the slot that hits. */
    private record Swap(int hold, int deliver, boolean launches) {}

    private final ServerPlayer bot;
    /**
     * Set on every swap attack and read once by consumeLaunchFlag.
     */
    private boolean launched = false;
    /**
     * Counts down once per maybeSwapAttack call, not per game tick.
     */
    private int skipTicks = 0;

    public SwapTechniques(ServerPlayer bot) {
        this.bot = bot;
    }

    /** Try one swap attack; true when it attacked this tick. */
    public boolean maybeSwapAttack(LivingEntity target, double dist, EffectiveSettings es) {
        // While skipping, each call uses up one step of the wait.
        if (skipTicks > 0) { skipTicks--; return false; }
        // No attempt is made while using an item, below 0.9 charge, while the target's
        // invulnerableTime is above 10, or without line of sight.
        if (bot.isUsingItem() || bot.getAttackStrengthScale(0.0f) < READY_CHARGE
                || target.invulnerableTime > 10 || !bot.hasLineOfSight(target)) return false;
        Swap swap = pick(target, dist, es);
        if (swap == null) return false;
        // A failed accuracy roll blocks the next 10 calls.
        if (!es.roll()) { skipTicks = SKIP_TICKS; return false; }

        Inventory inv = bot.getInventory();
        int held = InventoryUtils.selected(inv);
        // Aims eye to eye: a[0] is yaw and a[1] is pitch.
        float[] a = BotMath.getAngles(bot.getX(), bot.getEyeY(), bot.getZ(), target.getX(), target.getEyeY(), target.getZ());
        bot.setYRot(a[0]);
        bot.setYHeadRot(a[0]);
        bot.setXRot(a[1]);
        if (swap.hold() >= 0 && swap.hold() != held) {
            // The held item's attributes (the spear's reach) must be live before the stale swap.
            InventoryUtils.select(inv, swap.hold());
            EquipmentSync.syncNow(bot);
        }
        // With hold = -1 the charge comes from the current item, and no sync happens before this
        // call.
        SwapEngine.staleSwapAttackWindowed(bot, swap.deliver(), target);
        // Reselecting and syncing makes the original item's attributes live again.
        InventoryUtils.select(inv, held);
        EquipmentSync.syncNow(bot);
        // This overwrites any flag not yet read.
        launched = swap.launches();
        return true;
    }

    /** Read and clear: the last swap attack launched the bot (a Wind Burst smash). */
    public boolean consumeLaunchFlag() {
        boolean l = launched;
        launched = false;
        return l;
    }

    public void reset() {
        launched = false;
        skipTicks = 0;
    }

    /** The first enabled technique that fits this tick, or null. */
    private Swap pick(LivingEntity target, double dist, EffectiveSettings es) {
        TechniqueConfig t = es.techniques();
        boolean swordHeld = bot.getMainHandItem().is(ItemTags.SWORDS);
        // A smash needs the bot airborne, not gliding, not in water, and falling more than 1.5
        // blocks.
        boolean smash = !bot.onGround() && !bot.isFallFlying() && !bot.isInWater() && bot.fallDistance > SMASH_MIN_FALL;
        boolean inReach = dist <= es.attackRange();
        int slot;
        // Order matters: Wind Burst beats a plain mace when both are enabled. The plain search can
        // also return a Wind Burst mace.
        if (smash && swordHeld && inReach) {
            if (t.swordWbSwap && (slot = bestMace("wind_burst")) >= 0) return new Swap(-1, slot, true);
            if (t.maceSwap && (slot = bestMace(null)) >= 0) return new Swap(-1, slot, false);
        }
        int spear = findSpear();
        // spear-mace-swap needs neither a held sword nor attack range, only a distance of at most
        // 4.3.
        if (t.spearMaceSwap && smash && spear >= 0 && dist <= SPEAR_MAX && (slot = bestMace(null)) >= 0) {
            return new Swap(spear, slot, false);
        }
        // Breach needs no smash, so it also fires on the ground.
        if (t.breachSwap && swordHeld && inReach && target.getArmorValue() >= HEAVY_ARMOR
                && (slot = bestMace("breach")) >= 0) {
            return new Swap(-1, slot, false);
        }
        // The sword is delivered while the spear's reach is live.
        if (t.spearReachSwap && spear >= 0 && dist > SPEAR_MIN && dist <= SPEAR_MAX && (slot = bestSword()) >= 0) {
            return new Swap(spear, slot, false);
        }
        return null;
    }

    /** Best hotbar mace, with the given enchantment when {@code enchant} is not null; -1 if none. */
    private int bestMace(String enchant) {
        Inventory inv = bot.getInventory();
        int best = -1;
        // bestScore starts at 0, so a mace scoring 0 or less is never chosen; on a tie the lower
        // slot wins.
        double bestScore = 0;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(Items.MACE) || (enchant != null && !EnchantmentUtils.hasEnchantAtLeast(s, enchant, 1))) continue;
            double score = ItemEvaluator.scoreMace(s);
            if (score > bestScore) { bestScore = score; best = i; }
        }
        return best;
    }

    private int bestSword() {
        Inventory inv = bot.getInventory();
        int best = -1;
        double bestScore = 0;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(ItemTags.SWORDS)) continue;
            double score = ItemEvaluator.scoreWeapon(s);
            if (score > bestScore) { bestScore = score; best = i; }
        }
        return best;
    }

    private int findSpear() {
        Inventory inv = bot.getInventory();
        // Returns the first spear on the hotbar, with no scoring.
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(ItemTags.SPEARS)) return i;
        return -1;
    }
}
