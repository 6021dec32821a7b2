/*
 * Tells the caller when to hold off sprinting after a swing, from the swing until the attack
 * charge has reset and climbed past a release point rolled for that swing; onAttack starts a tap
 * and shouldStopSprint ends it.
 */
package tellarix.bot.ai;

import java.util.Random;

/**
 * W-tap: after each swing, sprint is let go for a moment so the next hit starts a fresh
 * sprint and carries the full sprint knockback. The tap ends once the attack charge has
 * climbed past a per-swing release point.
 */
public final class WTapController {

    /** The release point is rolled per swing in [MIN, MIN + SPREAD): about 2 to 4 sword ticks. */
    private static final float RELEASE_MIN = 0.15f;
    private static final float RELEASE_SPREAD = 0.15f;

    private static final Random RNG = new Random();

    /** A swing was made and its tap has not ended yet. */
    private boolean pending = false;
    /** The charge has been seen reset by the swing (the action pack may swing a tick late). */
    private boolean sawReset = false;
    private float releaseAt = RELEASE_MIN;

    /** Call on every swing. */
    public void onAttack() {
        pending = true;
        sawReset = false;
        // Example: nextFloat 0.5 gives 0.15 + 0.075 = 0.225.
        releaseAt = RELEASE_MIN + RNG.nextFloat() * RELEASE_SPREAD;
    }

    /** True while sprint should be held off: from the swing until the charge passes the release point. */
    public boolean shouldStopSprint(float charge) {
        if (!pending) return false;
        // A low charge proves the swing reset it, and that is recorded so a later high charge ends
        // the tap.
        if (charge < releaseAt) {
            sawReset = true;
            return true;
        }
        // A high charge before the reset was seen means the swing has not landed yet.
        if (sawReset) pending = false;
        return false;
    }
}
