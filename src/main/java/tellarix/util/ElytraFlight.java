/*
 * Starts and ends elytra gliding for bots. beginGlide opens a glide when conditions allow it, and
 * guard, run each tick, closes any glide those same conditions no longer allow; both rely on
 * isUsable.
 */
package tellarix.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Elytra glide start and flight-state upkeep for bots. */
public final class ElytraFlight {
    private ElytraFlight() {}

    /** An elytra that can still fly: one more point of damage would not break it. */
    public static boolean isUsable(ItemStack stack) {
        // With a maximum damage of 432, damage 430 is usable and 431 is not.
        return stack.is(Items.ELYTRA) && stack.getDamageValue() < stack.getMaxDamage() - 1;
    }

    /**
     * Opens the worn elytra mid-air. Does nothing on the ground, in water, while riding, when
     * already gliding or without a usable elytra on the chest.
     */
    public static void beginGlide(ServerPlayer bot) {
        if (bot.onGround() || bot.isFallFlying() || bot.isInWater() || bot.isPassenger()) return;
        if (!isUsable(bot.getItemBySlot(EquipmentSlot.CHEST))) return;
        bot.startFallFlying();
    }

    /**
     * Run every tick: a bot that is gliding without a usable elytra worn, or that has landed,
     * entered water or mounted something, stops gliding.
     */
    public static void guard(ServerPlayer bot) {
        if (!bot.isFallFlying()) return;
        // These are the same conditions under which beginGlide refuses to start a glide, so guard
        // ends a glide in exactly those states.
        if (!isUsable(bot.getItemBySlot(EquipmentSlot.CHEST))
                || bot.onGround() || bot.isInWater() || bot.isPassenger()) {
            bot.stopFallFlying();
        }
    }
}
