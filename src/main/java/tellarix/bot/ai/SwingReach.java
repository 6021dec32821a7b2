/*
 * Watches attack charge across calls to spot new swing cycles, and at the start of each cycle
 * rolls whether that swing gives up some reach. tick must run before get on each attempt; get
 * subtracts the rolled shortfall from the range it is given.
 */
package tellarix.bot.ai;

import java.util.Random;

/**
 * Reach used for each swing. At reachFlips 0 every swing uses full reach; otherwise each new
 * swing cycle gives up full reach with a chance of reachFlips in 10, swinging from a little
 * closer instead.
 */
public final class SwingReach {

    /** Scale of the reachFlips knob (0..10). */
    private static final int FLIP_SCALE = 10;
    /** A short swing gives up this share of the reach, MIN to MIN + SPREAD (0.2 to 0.6 blocks at 3). */
    private static final double SHORT_MIN = 0.07;
    private static final double SHORT_SPREAD = 0.13;
    /** A charge drop this large means the last swing went off and a new cycle began. */
    private static final float NEW_CYCLE_DROP = 0.2f;

    private static final Random RNG = new Random();

    private float lastCharge = -1f;
    private double shortfall = 0.0;

    /** Call on each attack attempt; rolls the reach once per swing cycle. */
    public void tick(float charge, double range, int reachFlips) {
        // A new cycle starts on the first call (lastCharge is -1) or when charge drops by more
        // than 0.2, for example from 0.95 to 0.1.
        boolean newCycle = lastCharge < 0f || charge < lastCharge - NEW_CYCLE_DROP;
        lastCharge = charge;
        // A knob of 0 clears the shortfall at once, even mid-cycle.
        if (reachFlips <= 0) { shortfall = 0.0; return; }
        if (!newCycle) return;
        // nextInt(10) < reachFlips gives a chance of reachFlips in 10 (3 gives 30%, and 10 or more
        // always shortens). At range 3 the shortfall is 0.21 to 0.6 blocks.
        shortfall = RNG.nextInt(FLIP_SCALE) < reachFlips ? range * (SHORT_MIN + RNG.nextDouble() * SHORT_SPREAD) : 0.0;
    }

    /** Reach for this swing: {@code range}, or a little less on a flipped cycle. */
    public double get(double range) {
        // The shortfall was computed from the range passed to tick and is subtracted here as an
        // absolute amount.
        return range - shortfall;
    }
}
