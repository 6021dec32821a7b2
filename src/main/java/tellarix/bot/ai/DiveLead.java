package tellarix.bot.ai;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks a combat target's ground velocity for elytra dive/swoop leading,
 * and predicts how many ticks it takes to fall a given height.
 *
 * <p>Implementation notes:
 * <ul>
 *   <li>Velocity comes from position differences between samples, not from
 *       the entity's {@code getDeltaMovement()}.</li>
 *   <li>Multi-tick-span delta (divides by ticks elapsed) so gaps between
 *       samples are tolerated.</li>
 *   <li>Exponential smoothing on the velocity estimate.</li>
 * </ul>
 */
final class DiveLead {

    /** Horizontal ground speed above this counts as "moving" (blocks/tick);
     *  below that the target is treated as stationary. */
    static final double MOVING_SPEED = 0.06;

    /** Max ticks of forward lead we'll ever apply (~1s). */
    private static final int MAX_LEAD_TICKS = 20;

    /** Multiplier on predicted target travel distance (0=no lead, 1=aim at
     *  predicted position). */
    private static final double LEAD_TRUST = 0.85;

    private UUID id;
    private Vec3 last;
    private long lastTick;
    private Vec3 vel = Vec3.ZERO;   // smoothed ground velocity

    /** Smoothed ground-velocity estimate (blocks/tick). */
    Vec3 track(LivingEntity t) {
        long now = t.level().getGameTime();
        Vec3 pos = t.position();
        // A new target UUID or a cleared sample restarts tracking at zero velocity. The first real
        // estimate needs a second sample on a later tick.
        if (!t.getUUID().equals(id) || last == null) {
            // Re-acquire (or first sample) — just record, don't compute.
            this.id = t.getUUID();
            this.last = pos;
            this.lastTick = now;
            this.vel = Vec3.ZERO;
            return vel;
        }
        // moving() and lead() both call track. Without this early return, a second call in the
        // same tick would mix in a zero-displacement sample and decay the estimate.
        if (now == lastTick) return vel;   // same server tick (queried twice)
        // Clamped to at least 1, so a game time at or before lastTick cannot divide by zero or
        // flip the sign. For example, 0.6 blocks over 3 ticks gives 0.2 blocks/tick.
        long dt = Math.max(1L, now - lastTick);
        Vec3 raw = pos.subtract(last).scale(1.0 / dt);
        // Cap absurd per-tick deltas (e.g. teleports) so one jump
        // doesn't pollute the running average.
        if (raw.lengthSqr() > 36.0) raw = Vec3.ZERO;  // > 6 blocks/tick
        // Keeps 45% of the old estimate. From rest at a steady 0.2 blocks/tick this gives 0.11,
        // then about 0.16.
        vel = vel.scale(0.45).add(raw.scale(0.55));
        last = pos;
        lastTick = now;
        return vel;
    }

    boolean moving(LivingEntity t) {
        Vec3 v = track(t);
        // Airborne targets always count as moving.
        if (!t.onGround()) return true;
        // Only horizontal speed is compared; vertical motion is ignored here.
        return Math.sqrt(v.x * v.x + v.z * v.z) > MOVING_SPEED;
    }

    /** Where the target will be in {@code ticks} ticks given its CURRENT ground
     *  velocity, scaled by {@link #LEAD_TRUST}. */
    Vec3 lead(LivingEntity t, int ticks) {
        Vec3 v = track(t);
        // Ticks are clamped to 0..20, then scaled. At 30 ticks and 0.2 blocks/tick the lead is
        // 20*0.85*0.2 = 3.4 blocks. Y stays at the target's current height.
        double k = Math.min(Math.max(ticks, 0), MAX_LEAD_TICKS) * LEAD_TRUST;
        return new Vec3(t.getX() + v.x * k, t.getY(), t.getZ() + v.z * k);
    }

    /** Ticks for a free-falling body to drop {@code height} blocks whose vertical
     *  speed is {@code vy} now (negative = falling). Simulates vanilla fall physics:
     *  {@code v -= 0.08} then {@code v *= 0.98} each tick. Returns 0 if
     *  {@code height} is not positive, and clamps the loop at 60 ticks. */
    static int ticksToDrop(double height, double vy) {
        if (height <= 0.0) return 0;
        double y = 0.0, v = vy;
        for (int t = 1; t <= 60; t++) {
            // Gravity is applied before drag each tick. From vy = 0, v is -0.0784 after tick 1 and
            // about -0.1552 after tick 2, for a total drop of about 0.234.
            v = (v - 0.08) * 0.98;
            y += v;
            if (-y >= height) return t;
        }
        // Also returned when the height is never reached, so 60 does not tell an exact hit from
        // the cap.
        return 60;
    }

    /** Drop all stored samples. */
    void reset() {
        id = null;
        // Clearing last is enough to force a re-acquire on the next track call; lastTick is
        // overwritten then.
        last = null;
        vel = Vec3.ZERO;
    }
}
