package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import tellarix.bot.BotManager;

/**
 * Spreading for a crowded pursuit: when 2+ bots head for the same
 * target from the SAME side, fan them into a line instead of a knot.
 *
 * <p>A formation is computed per target per tick and handed to every
 * chaser as a destination offset, so members walk toward the target in
 * an even line.
 *
 * <p>A static cache keyed by target recomputes at most once per tick;
 * every other bot spends one map lookup. Computing per bot would make
 * the formation — and every member's slot — depend on the order bots
 * are ticked.
 */
public final class ChaseSpread {
    private ChaseSpread() {}

    /** Full spread at/above this target distance. */
    static final double FULL_AT = 17.0;
    /** No spread at/under this distance (melee range, nothing to order). */
    static final double NONE_AT = 7.0;
    /** Lateral spacing between members (blocks). */
    static final double SPACING = 2.2;
    /** Members per rank; overflow stacks another rank behind instead of
     *  lengthening one. */
    static final int PER_RANK = 12;
    /** Depth spacing between ranks (blocks). */
    static final double RANK_GAP = 2.5;
    /** No coordination when chasers' bearings span more than this (deg):
     *  chasers coming from different sides aren't put into a line. */
    private static final double MAX_FAN_DEG = 90.0;

    /** slot = {lateral, depth} in blocks; lateral is positive on the
     *  +90deg rotation of the approach direction, depth is measured back
     *  against the approach direction. */
    private record Plan(long tick, double fx, double fz, Map<UUID, double[]> slots) {}
    /**
     * Plain HashMap shared by every bot, so all calls must come from one thread.
     */
    private static final Map<UUID, Plan> PLANS = new HashMap<>();

    /**
     * The bot's chase-destination offset from {@code target}, or null
     * when no coordination applies (no target, close range, too few or
     * too spread-out chasers, or the bot isn't a chaser of this target —
     * the caller then heads for the target directly).
     */
    public static Vec3 offsetFor(ServerPlayer bot, LivingEntity target, double dist) {
        if (target == null || dist <= NONE_AT) return null;
        long tick = bot.level().getGameTime();
        Plan plan = PLANS.get(target.getUUID());
        // A plan built on an earlier game tick is stale and is rebuilt on the first lookup of this
        // tick.
        if (plan == null || plan.tick() != tick) {
            // Clearing costs only rebuilds, since a plan is used for a single tick.
            if (PLANS.size() > 256) PLANS.clear();  // bound the cache
            plan = build(target, tick);
            PLANS.put(target.getUUID(), plan);
        }
        double[] slot = plan.slots().get(bot.getUUID());
        // Also covers bots that were within NONE_AT of the target at build time, which are left
        // out of the formation.
        if (slot == null) return null;  // no slot for this bot
        // Ramps from 0 to 1 between 7 and 17 blocks; for example, 12 blocks gives 0.5. dist > 7
        // here, so scale is positive.
        double scale = Math.min(1.0, (dist - NONE_AT) / (FULL_AT - NONE_AT));
        double px = -plan.fz(), pz = plan.fx();   // unit perpendicular
        // Offset is lateral times perpendicular minus depth times forward. Forward (1, 0), slot
        // {2.2, 2.5} and scale 1 give perpendicular (0, 1) and offset (-2.5, 0, 2.2). That is 2.5
        // blocks back toward the chasers and 2.2 to the side.
        double ox = (px * slot[0] - plan.fx() * slot[1]) * scale;
        double oz = (pz * slot[0] - plan.fz() * slot[1]) * scale;
        return new Vec3(ox, 0, oz);
    }

    private static Plan build(LivingEntity target, long tick) {
        // Chasers of this exact target while it is out of melee reach —
        // bots already close are in the fight, not the stream.
        List<ServerPlayer> chasers = new ArrayList<>();
        for (SwordPvpController ai : BotManager.activeControllers()) {
            ServerPlayer b = ai.getBot();
            // Identity comparison: only controllers holding this same entity object count.
            if (ai.getTarget() == target && b != null && b.isAlive()
                    && b.level() == target.level()
                    && b.distanceTo(target) > NONE_AT) {
                chasers.add(b);
            }
        }
        Map<UUID, double[]> slots = new HashMap<>();
        // Empty slots make every lookup return null, so the placeholder direction (0, 1) is never
        // used.
        if (chasers.size() < 2) return new Plan(tick, 0, 1, slots);

        // Coherence gate: only line up chasers whose bearings from the
        // target lie within MAX_FAN_DEG of each other.
        double minB = Double.MAX_VALUE, maxB = -Double.MAX_VALUE;
        double sumSin = 0, sumCos = 0;
        for (ServerPlayer b : chasers) {
            double a = Math.atan2(b.getZ() - target.getZ(), b.getX() - target.getX());
            sumSin += Math.sin(a); sumCos += Math.cos(a);
        }
        // The circular mean and wrapped deviations avoid the ±180° seam. Bearings 170° and -170°
        // give deviations -10° and +10°, a span of 20° rather than 340°.
        double mean = Math.atan2(sumSin, sumCos);
        for (ServerPlayer b : chasers) {
            double a = Math.atan2(b.getZ() - target.getZ(), b.getX() - target.getX());
            double d = Math.toDegrees(Math.atan2(Math.sin(a - mean), Math.cos(a - mean)));
            minB = Math.min(minB, d);
            maxB = Math.max(maxB, d);
        }
        if (maxB - minB > MAX_FAN_DEG) return new Plan(tick, 0, 1, slots);

        // Approach direction: from the chasers' centroid toward the target.
        double cx = 0, cz = 0;
        for (ServerPlayer b : chasers) { cx += b.getX(); cz += b.getZ(); }
        cx /= chasers.size(); cz /= chasers.size();
        double fx = target.getX() - cx, fz = target.getZ() - cz;
        double len = Math.sqrt(fx * fx + fz * fz);
        // With the centroid on the target there is no approach direction to line up against.
        if (len < 0.001) return new Plan(tick, 0, 1, slots);
        fx /= len; fz /= len;
        // side > 0 is the +90deg rotation (x,z) -> (-z,x).
        double pxs = -fz, pzs = fx;
        // Copies are needed because cx and cz are reassigned and cannot be captured by the lambda
        // below.
        double ccx = cx, ccz = cz;

        // The nearest 12 chasers form rank 0 at depth 0. Each further group of 12 sits RANK_GAP
        // farther back.
        chasers.sort(Comparator.comparingDouble(b -> b.distanceToSqr(target)));
        for (int r = 0; r * PER_RANK < chasers.size(); r++) {
            List<ServerPlayer> rank = new ArrayList<>(chasers.subList(r * PER_RANK,
                    Math.min(chasers.size(), (r + 1) * PER_RANK)));
            // Sort within a rank by current lateral position so each bot
            // gets the slot on its own side and nobody crosses over.
            rank.sort(Comparator.comparingDouble(
                    b -> (b.getX() - ccx) * pxs + (b.getZ() - ccz) * pzs));
            // Centres the rank on zero: 3 members get -2.2, 0, 2.2 and 4 get -3.3, -1.1, 1.1, 3.3.
            double half = (rank.size() - 1) / 2.0;
            for (int k = 0; k < rank.size(); k++) {
                slots.put(rank.get(k).getUUID(),
                        new double[]{(k - half) * SPACING, r * RANK_GAP});
            }
        }
        return new Plan(tick, fx, fz, slots);
    }
}
