/*
 * Steers an elytra glide away from terrain and notices a glide that has flown into something.
 * `avoid` casts one-block probes along a heading and, if that heading is blocked, tries a climb,
 * then alternating side turns level and climbing, keeping the first clear one. `CrashDetector`
 * keeps the previous tick's speed between calls, so it expects one call per flight tick and a
 * `reset` before a new flight.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Terrain awareness for elytra flight: probes ahead along a heading and steers a glide away from
 * blocks in its way; {@link CrashDetector} notices a flight that hit something.
 */
public final class ElytraObstacleGuard {
    private ElytraObstacleGuard() {}

    /**
     * Negative pitch looks up, so `Math.min(pitch, CLIMB_PITCH)` only ever steepens a climb: pitch
     * 10 becomes -40, while pitch -60 stays -60.
     */
    private static final float CLIMB_PITCH = -40f;
    /** Yaw offsets tried, alternating sides, when climbing alone doesn't clear the obstacle. */
    private static final float[] YAW_OFFSETS = {30f, -30f, 60f, -60f, 90f, -90f};

    /**
     * Returns {yaw, pitch}: the heading unchanged when the line ahead is clear, else the first
     * clear one of climbing, turning, or turning while climbing; a straight climb if none is.
     */
    public static float[] avoid(ServerPlayer bot, float yaw, float pitch) {
        Level level = bot.level();
        // Probes start 0.3 above the feet, not from the eyes.
        Vec3 from = new Vec3(bot.getX(), bot.getY() + 0.3, bot.getZ());
        // Looks further ahead the faster the bot flies: 6 blocks at rest, up to 16 at speed.
        double reach = Math.max(6.0, Math.min(16.0, bot.getDeltaMovement().length() * 10.0));
        if (clear(level, from, yaw, pitch, reach)) return new float[] {yaw, pitch};
        float climb = Math.min(pitch, CLIMB_PITCH);
        if (clear(level, from, yaw, climb, reach)) return new float[] {yaw, climb};
        // Each offset is tried level and then climbing, so the order is +30, +30 climbing, -30,
        // -30 climbing and so on; the returned yaw is not wrapped into any range.
        for (float off : YAW_OFFSETS) {
            if (clear(level, from, yaw + off, pitch, reach)) return new float[] {yaw + off, pitch};
            if (clear(level, from, yaw + off, climb, reach)) return new float[] {yaw + off, climb};
        }
        return new float[] {yaw, climb};
    }

    /** No block with a collision shape along the look line (game convention) up to {@code reach}. */
    private static boolean clear(Level level, Vec3 from, float yaw, float pitch, double reach) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        // Converts yaw and pitch to a unit look vector: yaw 0 and pitch 0 give (0, 0, 1), and yaw
        // 90 gives (-1, 0, 0).
        double dx = -Math.sin(y) * Math.cos(p), dy = -Math.sin(p), dz = Math.cos(y) * Math.cos(p);
        // One point per whole block from 1 to reach, so the bot's own cell is skipped and a block
        // clipped only between two sample points goes unseen.
        for (double d = 1.0; d <= reach; d += 1.0) {
            BlockPos c = BlockPos.containing(from.x + dx * d, from.y + dy * d, from.z + dz * d);
            if (!level.getBlockState(c).getCollisionShape(level, c).isEmpty()) return false;
        }
        return true;
    }

    /** Notices a glide that flew into something: a collision or a sudden loss of most of its speed. */
    public static class CrashDetector {
        /**
         * Speed seen on the previous call; it is 0 whenever the bot was not gliding, so the first
         * tick of a glide can never report a crash.
         */
        private double lastSpeed = 0;

        public void reset() { lastSpeed = 0; }

        /** Only reports after a tick of real speed (over 0.5 blocks/tick), so a launch isn't a crash. */
        public boolean crashed(ServerPlayer bot) {
            double speed = bot.getDeltaMovement().length();
            boolean fast = lastSpeed > 0.5;
            // For example, lastSpeed 1.0 and speed 0.3 gives 0.3 < 0.4, which is a crash; a wall
            // bump is also a crash whenever the previous tick was fast.
            boolean hit = fast && (bot.horizontalCollision || speed < lastSpeed * 0.4);
            lastSpeed = bot.isFallFlying() ? speed : 0;
            return hit;
        }
    }
}
