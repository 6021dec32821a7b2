/*
 * Produces a per-tick yaw offset for circling a target. A sine wave of random period scales the
 * base angle between 60% and 100%, signed by the current side. The last offset is kept for
 * attackTickStrafe, so getYawOffset must run before it on a swing tick. onAttack may flip the side
 * and re-roll the period.
 */
package tellarix.bot.ai;

import java.util.Random;

/**
 * Melee strafe wave: the bot circles the target to one side, its sideways angle breathing
 * around the base width, and may switch sides after a swing so its circling is not a fixed
 * pattern.
 */
public final class StrafeController {

    /** Chance that a swing switches the strafe side. */
    private static final float FLIP_CHANCE = 0.35f;
    /** Wave period range in ticks, rolled on every switch. */
    private static final int PERIOD_MIN = 24;
    /**
     * Together with PERIOD_MIN this gives periods of 24 to 47 ticks.
     */
    private static final int PERIOD_SPREAD = 24;
    /** The wave swings between 60% and 100% of the base width. */
    private static final float WAVE_FLOOR = 0.6f;

    /**
     * One generator is shared by every instance.
     */
    private static final Random RNG = new Random();

    /** +1 or -1: which side the bot circles to. */
    private int side = RNG.nextBoolean() ? 1 : -1;
    private int period = PERIOD_MIN + RNG.nextInt(PERIOD_SPREAD);
    /** Last offset handed out, reused on the swing tick. */
    private float lastOffset = 0f;

    /** Yaw offset in degrees from the straight line to the target, for this tick. */
    public float getYawOffset(int tick, float baseDeg) {
        // wave runs from 0 to 1. With a period of 24, tick 6 gives sin(π/2) = 1, so wave = 1 and
        // the offset is the full base angle.
        double wave = 0.5 + 0.5 * Math.sin(2.0 * Math.PI * tick / period);
        // For example, a base of 30 at wave 0 gives 0.6 × 30 = 18 degrees, then signed by side.
        lastOffset = side * baseDeg * (float) (WAVE_FLOOR + (1.0 - WAVE_FLOOR) * wave);
        return lastOffset;
    }

    /** Strafe impulse for a swing tick: the sideways share of the current wave. */
    public float attackTickStrafe() {
        // The sine of the offset: 30 degrees gives 0.5, and it is negative on side -1.
        return (float) Math.sin(Math.toRadians(lastOffset));
    }

    /** Call on every swing; may switch the side and re-roll the wave. */
    public void onAttack() {
        // There is a 35% chance per swing to flip. The period changes only on a flip, and because
        // tick is not rebased the wave phase jumps at that moment.
        if (RNG.nextFloat() < FLIP_CHANCE) {
            side = -side;
            period = PERIOD_MIN + RNG.nextInt(PERIOD_SPREAD);
        }
    }
}
