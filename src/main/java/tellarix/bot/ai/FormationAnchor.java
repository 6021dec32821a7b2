package tellarix.bot.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Computes a stable anchor for formation following.
 * <p>
 * Computing slots from the leader's live position every tick means any
 * small jitter of the leader shifts every slot position by that much.
 * <p>
 * Each leader therefore gets an anchor that only follows it on purpose:
 * <ul>
 *   <li>The anchor stays put while the leader's horizontal movement is at
 *       or below {@link #MOVING_SPEED_SQR}, so micro-jitter doesn't
 *       reshuffle slots.</li>
 *   <li>It is refreshed to the leader's current position while the leader
 *       is moving, after the leader is more than 8 blocks away from it, or
 *       when it hasn't been queried for {@link #STALE_AFTER_TICKS} ticks.</li>
 * </ul>
 * Anchors are keyed by leader UUID and removed through {@link #forget(UUID)}.
 */
public final class FormationAnchor {

    private FormationAnchor() {}

    /** Squared horizontal movement per tick above which the leader counts as moving. */
    private static final double MOVING_SPEED_SQR = 0.0025;     // 0.05 b/t
    /** Once the leader is more than this many blocks past the anchor, snap. */
    private static final double RE_ANCHOR_DIST_SQR = 64.0;     // 8 blocks
    /** An anchor not queried for longer than this is refreshed on the next query. */
    private static final long STALE_AFTER_TICKS = 40L;

    private record Anchor(Vec3 pos, float yaw, long lastSeen) {}

    /**
     * Entries stay until forget() is called; a leader that is never forgotten keeps its anchor.
     * The map is concurrent, so lookups and forget() may come from different threads.
     */
    private static final Map<UUID, Anchor> ANCHORS = new ConcurrentHashMap<>();

    /**
     * Returns the current formation anchor for {@code leader}, refreshing it
     * if the leader is moving, has moved far from it, or it went stale.
     */
    public static Anchored of(LivingEntity leader, long gameTime) {
        UUID key = leader.getUUID();
        Anchor prev = ANCHORS.get(key);

        // getKnownMovement() is the last per-tick movement, so 0.0025 is 0.05 blocks per tick
        // squared. Any real walking refreshes the anchor on every query.
        boolean moving = leader.getKnownMovement().horizontalDistanceSqr() > MOVING_SPEED_SQR;
        // This is a full 3D distance, so a vertical drop also counts. For example, 6 blocks across
        // and 6 down gives 36 + 36 = 72 > 64, which snaps.
        boolean jumped = prev != null && prev.pos.distanceToSqr(leader.position()) > RE_ANCHOR_DIST_SQR;
        // Every query bumps lastSeen, so this only fires after a gap in queries. A gap of exactly
        // 40 ticks still reuses the anchor.
        boolean stale  = prev != null && gameTime - prev.lastSeen > STALE_AFTER_TICKS;

        if (prev == null || moving || jumped || stale) {
            Anchor now = new Anchor(leader.position(), leader.yBodyRot, gameTime);
            ANCHORS.put(key, now);
            // moving=true means the anchor was refreshed on this call, not that the leader is
            // moving.
            return new Anchored(now.pos, now.yaw, true);
        }
        // Otherwise reuse — bump the timestamp so it doesn't go stale while parked.
        ANCHORS.put(key, new Anchor(prev.pos, prev.yaw, gameTime));
        return new Anchored(prev.pos, prev.yaw, false);
    }

    /** Forget the anchor for a removed leader. */
    public static void forget(UUID leaderId) {
        // A null id is ignored.
        if (leaderId == null) return;
        ANCHORS.remove(leaderId);
    }

    /**
     * @param pos     - the anchored position (not necessarily the leader's live pos)
     * @param yaw     - the leader's body yaw at the time of anchoring
     * @param moving  - true if the anchor was just refreshed, false if reused
     */
    public record Anchored(Vec3 pos, float yaw, boolean moving) {}
}
