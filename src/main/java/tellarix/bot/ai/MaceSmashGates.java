/*
 * Decides, from the bot's own movement state alone, whether a mace swing now would keep the smash
 * fall bonus or waste it.
 */
package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;

/**
 * Gate for swinging a mace: a swing made while a fall is under way but before it counts as
 * a smash throws the fall bonus away, so it waits for the smash.
 */
public final class MaceSmashGates {
    private MaceSmashGates() {}

    /** Fall distance a mace hit needs before it counts as a smash (as StunSlam checks). */
    private static final double SMASH_MIN_FALL = 1.5;

    /**
     * True when a mace swing now loses no fall bonus: no fall is under way (ground, water,
     * ladder, riding), or the fall is already deep enough to smash. False while airborne
     * short of a smash, and while gliding, where no smash applies.
     */
    public static boolean botMayUseSmashFallBonus(ServerPlayer bot) {
        // In these states no fall is building, so swinging now costs nothing.
        if (bot.onGround() || bot.isInWater() || bot.onClimbable() || bot.isPassenger()) return true;
        if (bot.isFallFlying()) return false;
        // Strictly greater: at exactly 1.5 blocks the swing still waits.
        return bot.fallDistance > SMASH_MIN_FALL;
    }
}
