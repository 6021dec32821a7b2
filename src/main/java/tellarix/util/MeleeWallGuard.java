/*
 * Filters a bot's movement input so it does not step into walls. The input is turned into world X
 * and Z parts, each part that would meet a block at body or head height is zeroed, and the rest is
 * turned back into forward and strafe.
 */
package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Keeps melee footwork from pushing a bot into walls. */
public final class MeleeWallGuard {
    private MeleeWallGuard() {}

    /** How far past the bot's centre a wall is probed: half its width plus a small margin. */
    private static final double PROBE = 0.6;

    /**
     * Removes the world-axis parts of a (forward, strafe) input that would walk into a wall and
     * returns the rest as {forward, strafe}. Both are 0 when every part is blocked.
     */
    public static float[] deflect(ServerPlayer bot, float forward, float strafe) {
        // Forward is (-sin, cos) of the yaw and positive strafe (cos, sin), the bot's left.
        double yaw = Math.toRadians(bot.getYRot());
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        // At yaw 0, forward 1 gives (0, 1), moving toward +Z, and strafe 1 gives (1, 0), moving
        // toward +X.
        double mx = -sin * forward + cos * strafe;
        double mz = cos * forward + sin * strafe;
        Level level = bot.level();
        Vec3 p = bot.position();
        // Near-zero parts are not probed, so a move almost along one axis is not stopped by a wall
        // on the other axis.
        if (Math.abs(mx) > 1.0e-3 && wall(level, p.x + Math.signum(mx) * PROBE, p.y, p.z)) mx = 0;
        if (Math.abs(mz) > 1.0e-3 && wall(level, p.x, p.y, p.z + Math.signum(mz) * PROBE)) mz = 0;
        // The same matrix undoes itself, so an input that is not blocked comes back unchanged.
        return new float[] { (float) (-sin * mx + cos * mz), (float) (cos * mx + sin * mz) };
    }

    /** Something solid at body or head height; blocks no taller than a step (0.6) don't count. */
    private static boolean wall(Level level, double x, double y, double z) {
        BlockPos body = BlockPos.containing(x, y + 0.6, z);
        BlockPos head = BlockPos.containing(x, y + 1.5, z);
        // For a bot at y 64, the body probe checks block 64: a full block tops out at 65, above
        // 64.6, and blocks, while a slab tops out at 64.5 and does not. The head probe at 65.5
        // blocks on any collision shape.
        return level.getBlockState(body).getCollisionShape(level, body).max(Direction.Axis.Y) + body.getY() > y + 0.6
            || !level.getBlockState(head).getCollisionShape(level, head).isEmpty();
    }
}
