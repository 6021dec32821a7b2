package tellarix.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Combat helpers that drive the bot's slot swaps, attacks and item uses directly.
 */
public final class SwapEngine {
    private SwapEngine() {}

    /**
     * Select a slot and attack + swing without syncing the equipment first.
     */
    public static void staleSwapAttack(ServerPlayer bot, int postSlot, LivingEntity target) {
        // Unlike syncedAttack, EquipmentSync.syncNow is not called between select and attack.
        InventoryUtils.select(bot.getInventory(), postSlot);
        bot.attack(target);
        bot.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * staleSwapAttack inside a one-hit MeleeWeaponGuard stale window, which is closed again right after.
     */
    public static void staleSwapAttackWindowed(ServerPlayer bot, int postSlot, LivingEntity target) {
        // The window allows exactly one hit. It is closed on return so later attacks don't inherit
        // it.
        MeleeWeaponGuard.allowStaleWindow(bot, 1);
        staleSwapAttack(bot, postSlot, target);
        MeleeWeaponGuard.clearStaleWindow(bot); // close the window again
    }

    /**
     * Select a slot, sync the equipment at once, then attack + swing, so the hit uses the newly selected item
     * in the same tick.
     */
    public static void syncedAttack(ServerPlayer bot, int slot, LivingEntity target) {
        InventoryUtils.select(bot.getInventory(), slot);
        // The sync must come before attack() so the hit uses the newly selected item in the same
        // tick.
        EquipmentSync.syncNow(bot);
        bot.attack(target);
        bot.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * Fire a wind charge from the given hotbar slot at the given pitch. Returns false when the slot is out of range,
     * wind charges are on cooldown, the slot holds no wind charge, a living entity is in the aim cone, or the use fails.
     */
    public static boolean fireWindCharge(ServerPlayer bot, int wcSlot, float pitch) {
        // Hotbar slots are 0 to 8.
        if (wcSlot < 0 || wcSlot > 8) return false;
        // Every wind charge stack shares the same cooldown, so a new stack is enough to query it.
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;  // still on cooldown
        // The slot and pitch change before the later checks, so a false return can still leave the
        // bot with a new slot and pitch.
        InventoryUtils.select(bot.getInventory(), wcSlot);
        bot.setXRot(pitch);
        ItemStack wc = bot.getMainHandItem();
        if (!wc.is(Items.WIND_CHARGE) || !(bot.level() instanceof ServerLevel level)) return false;
        // hold the charge while a living entity is in the aim cone.
        if (aimedAtSomeone(bot)) return false;
        // Any exception from useItem is reported as false.
        try {
            bot.gameMode.useItem(bot, level, wc, InteractionHand.MAIN_HAND);
            return true;
        } catch (Exception e) { return false; }
    }

    /** True while any living entity within WC_SAFE_RADIUS lies inside the cone around the bot's look direction. */
    private static final double WC_SAFE_RADIUS = 8.0;
    /**
     * A unit vector whose dot product with the look vector is at least 0.866 lies within 30
     * degrees of the look direction.
     */
    private static final double WC_SAFE_COS = 0.866;   // cos 30 degrees: half-angle of the cone
    private static boolean aimedAtSomeone(ServerPlayer bot) {
        Vec3 eye = bot.getEyePosition();
        Vec3 look = bot.getViewVector(1.0f).normalize();
        // The inflated box is a cube. The distance check below trims it to a sphere measured from
        // the eye to each entity's box centre.
        for (LivingEntity e : bot.level().getEntitiesOfClass(LivingEntity.class, bot.getBoundingBox().inflate(WC_SAFE_RADIUS))) {
            if (e == bot) continue;
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            // Entities closer than 0.1 are skipped so a near-zero vector is never normalized.
            if (d < 0.1 || d > WC_SAFE_RADIUS) continue;
            if (look.dot(to.normalize()) >= WC_SAFE_COS) return true;
        }
        return false;
    }

    /** Like fireWindCharge, but fires even when a living entity is in the aim cone. */
    public static boolean fireWindChargeSelf(ServerPlayer bot, int wcSlot, float pitch) {
        if (wcSlot < 0 || wcSlot > 8) return false;
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;
        InventoryUtils.select(bot.getInventory(), wcSlot);
        bot.setXRot(pitch);
        ItemStack wc = bot.getMainHandItem();
        if (!wc.is(Items.WIND_CHARGE) || !(bot.level() instanceof ServerLevel level)) return false;
        try {
            bot.gameMode.useItem(bot, level, wc, InteractionHand.MAIN_HAND);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Fire a wind charge at pitch 80, nearly straight down. */
    public static boolean fireWindChargeDown(ServerPlayer bot, int wcSlot) { return fireWindCharge(bot, wcSlot, 80f); }

    /**
     * Fire a wind charge at pitch -90, straight up.
     */
    public static boolean fireWindChargeUp(ServerPlayer bot, int wcSlot) { return fireWindCharge(bot, wcSlot, -90f); }

    /** Throw an ender pearl from the given hotbar slot in the bot's current look direction. */
    public static boolean throwPearl(ServerPlayer bot, int pearlSlot) {
        if (pearlSlot < 0 || pearlSlot > 8) return false;
        InventoryUtils.select(bot.getInventory(), pearlSlot);
        ItemStack p = bot.getMainHandItem();
        if (!p.is(Items.ENDER_PEARL) || !(bot.level() instanceof ServerLevel level)) return false;
        // pitch is left as it is
        try {
            bot.gameMode.useItem(bot, level, p, InteractionHand.MAIN_HAND);
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Jump and fire a wind charge down in the same tick.
     */
    public static boolean sameTickJumpAndWc(MinecraftServer server, ServerPlayer bot, int wcSlot) {
        // The jump is issued first, and the charge is fired in the same tick.
        BotCommands.jumpOnce(server, bot.getScoreboardName());
        return fireWindChargeDown(bot, wcSlot);
    }

    /**
     * Crouch, then fire a wind charge down.
     */
    public static boolean crouchBoostFire(ServerPlayer bot, int wcSlot) {
        // The shift key is left down after this returns.
        bot.setShiftKeyDown(true);
        return fireWindChargeDown(bot, wcSlot);
    }

    /**
     * Start using the item in the given hand.
     */
    public static void useDown(ServerPlayer bot, InteractionHand hand) {
        bot.startUsingItem(hand);
    }

    /** Stop using the current item. */
    public static void useUp(ServerPlayer bot) {
        bot.stopUsingItem();
    }
}
