/*
 * Shapes a bot's walk toward a sword or axe target until it is in reach. The caller ticks it once
 * per tick with the distance, the difficulty's strafe angle and whether the target moves, then
 * reads paused, goal, shouldSprint and shouldHop. A jump in distance or the first tick marks a new
 * approach, which rolls the walk-in and hop choices. The lane side and width are re-rolled on each
 * new approach and every 40 to 79 ticks. Short pauses are rolled only against a standing target at
 * mid range, each followed by a cooldown.
 */
package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * How the bot walks in at the opening of a sword or axe fight, before it is in reach: it
 * comes in on a curved lane to one side of the target, now and then stops briefly to size a
 * standing target up, and picks per approach whether to sprint the last blocks and whether
 * to hop the long run.
 */
public final class ApproachStyle {

    /** A lane is kept this many ticks (plus up to LANE_SPREAD) before it is re-rolled. */
    private static final int LANE_MIN_TICKS = 40;
    private static final int LANE_SPREAD = 40;
    /** The lane angle is 50% to 100% of the difficulty's strafe width. */
    private static final double LANE_MIN_SHARE = 0.5;
    /** Distance jump (blocks) that counts as a new approach, e.g. after being knocked away. */
    private static final double NEW_APPROACH_JUMP = 3.0;
    /** The lane point sits up to this far from the target and shrinks to it near reach. */
    private static final double LANE_RADIUS_MAX = 4.0;
    private static final double LANE_RADIUS_FROM = 3.0;
    /** Pauses only happen in this band, against a standing target. */
    private static final double PAUSE_MIN_DIST = 4.5;
    private static final double PAUSE_MAX_DIST = 10.0;
    private static final float PAUSE_CHANCE = 0.03f;
    private static final int PAUSE_MIN_TICKS = 5;
    private static final int PAUSE_SPREAD = 8;
    private static final int PAUSE_COOLDOWN_MIN = 40;
    private static final int PAUSE_COOLDOWN_SPREAD = 40;
    /** A walk-in approach drops sprint within BASE + strafe width x PER_DEG blocks (4.4 at 18°, 6 at 50°). */
    private static final double WALK_IN_BASE = 3.5;
    private static final double WALK_IN_PER_DEG = 0.05;
    /** Hops only on the long run. */
    private static final double HOP_MIN_DIST = 6.0;
    private static final float HOP_CHANCE = 0.6f;

    private static final Random RNG = new Random();

    /**
     * Negative until the first tick, which is what makes the first tick a new approach.
     */
    private double lastDist = -1.0;
    /**
     * Counts down to the next lane re-roll.
     */
    private int laneTicks = 0;
    /** Signed lane angle in degrees; the sign picks the side. */
    private double laneDeg = 0.0;
    private boolean walkIn = false;
    private boolean hop = true;
    private int pauseTicks = 0;
    private int pauseCooldown = 0;

    /** Advance one tick of the opening walk. */
    public void tick(double dist, double strafeAngle, boolean targetMoving) {
        // A new approach is the first tick, or the distance growing by more than 3 blocks since
        // the last tick: 5 to 9 blocks counts, 5 to 7 does not.
        boolean newApproach = lastDist < 0 || dist > lastDist + NEW_APPROACH_JUMP;
        lastDist = dist;
        if (newApproach) {
            // Wider strafing styles walk the last blocks in more often.
            walkIn = RNG.nextDouble() * 90.0 < strafeAngle * 0.5;
            // Hopping approaches come 60% of the time.
            hop = RNG.nextFloat() < HOP_CHANCE;
            // Any running pause ends on a new approach.
            pauseTicks = 0;
        }
        if (newApproach || --laneTicks <= 0) {
            // Share is uniform in [0.5, 1.0); with a 40° strafe and share 0.75, the lane is 30° to
            // a random side.
            double share = LANE_MIN_SHARE + RNG.nextDouble() * (1.0 - LANE_MIN_SHARE);
            laneDeg = (RNG.nextBoolean() ? 1 : -1) * strafeAngle * share;
            // 40 + 0..39, so a lane lasts 40 to 79 ticks.
            laneTicks = LANE_MIN_TICKS + RNG.nextInt(LANE_SPREAD);
        }
        if (pauseTicks > 0) {
            // A target that starts moving ends the pause at once.
            pauseTicks = targetMoving ? 0 : pauseTicks - 1;
            return;
        }
        if (pauseCooldown > 0) { pauseCooldown--; return; }
        // About one tick in 33 starts a pause while the target stands 4.5 to 10 blocks away.
        if (!targetMoving && dist >= PAUSE_MIN_DIST && dist <= PAUSE_MAX_DIST && RNG.nextFloat() < PAUSE_CHANCE) {
            // The pause lasts 5 to 12 ticks, and the next one waits a further 40 to 79 ticks after
            // it.
            pauseTicks = PAUSE_MIN_TICKS + RNG.nextInt(PAUSE_SPREAD);
            pauseCooldown = PAUSE_COOLDOWN_MIN + RNG.nextInt(PAUSE_COOLDOWN_SPREAD);
        }
    }

    /** True while the bot stands still sizing the target up. */
    public boolean paused() {
        return pauseTicks > 0;
    }

    /**
     * Walk goal: a point beside the target, on the bearing from the target to the bot turned by
     * the lane angle. It draws in to the target itself as the bot nears reach.
     */
    public Vec3 goal(LivingEntity target, Vec3 botPos, double dist) {
        double dx = botPos.x - target.getX(), dz = botPos.z - target.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // The lane radius is dist - 3, clamped to 0..4: 5 blocks off gives 2, 10 blocks gives 4,
        // and 3 or closer gives 0, which aims straight at the target.
        double r = Math.max(0.0, Math.min(dist - LANE_RADIUS_FROM, LANE_RADIUS_MAX));
        // With the bot right on the target's column there is no bearing to turn, so the target
        // itself is the goal.
        if (len < 1.0e-3 || r <= 0.0) return target.position();
        double a = Math.toRadians(laneDeg);
        double ux = dx / len, uz = dz / len;
        // Turns the unit bearing by the lane angle in the x-z plane; the height is taken from the
        // target.
        double rx = ux * Math.cos(a) - uz * Math.sin(a);
        double rz = ux * Math.sin(a) + uz * Math.cos(a);
        return new Vec3(target.getX() + rx * r, target.getY(), target.getZ() + rz * r);
    }

    /** Sprint, except for the last few blocks of a walk-in approach; wider strafing walks in from farther. */
    public boolean shouldSprint(double dist, double strafeAngle) {
        // Approaches not rolled as walk-ins always sprint.
        return !walkIn || dist > WALK_IN_BASE + strafeAngle * WALK_IN_PER_DEG;
    }

    /** Hop only on the long run, and only on approaches rolled as hopping ones. */
    public boolean shouldHop(double dist) {
        return hop && dist > HOP_MIN_DIST;
    }
}
