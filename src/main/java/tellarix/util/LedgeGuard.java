package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Ledge awareness for the bot: checks the column one block ahead for a drop deeper
 * than the caller tolerates.
 */
public final class LedgeGuard {
    private LedgeGuard() {}

    /**
     * True if stepping one block from {@code bot} along the horizontal vector (dirX, dirZ)
     * would drop it farther than {@code maxSafeDrop} blocks.
     *
     * <p>The column at the next position is scanned downward from feet level; any block
     * with a collision shape or water within {@code maxSafeDrop + 1} levels counts as a
     * floor, so the step is safe. A bot that is not on the ground, or a zero direction,
     * is never reported.
     *
     * @param maxSafeDrop the fall height the caller tolerates, in whole blocks.
     */
    public static boolean wouldFallDangerously(ServerPlayer bot, double dirX, double dirZ, int maxSafeDrop) {
        if (!bot.onGround()) return false; // already airborne
        // Normalised so the probe is exactly one block ahead whatever the vector length. For
        // example, (3, 4) becomes (0.6, 0.8).
        double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
        // Guards the division against a zero or near-zero direction.
        if (len < 1.0e-4) return false;
        double nx = dirX / len;
        double nz = dirZ / len;
        Level level = bot.level();
        Vec3 p = bot.position();
        // Math.floor rather than a cast, so negative coordinates map to the right block: -0.5
        // gives -1, not 0.
        int bx = (int) Math.floor(p.x + nx);
        int bz = (int) Math.floor(p.z + nz);
        int feetY = (int) Math.floor(p.y);

        // Depth 0 is feet level, so maxSafeDrop + 2 blocks are checked; maxSafeDrop 3 checks feetY
        // down to feetY - 4. A maxSafeDrop below -1 runs no iterations and always reports a fall.
        for (int depth = 0; depth <= maxSafeDrop + 1; depth++) {
            BlockPos cand = new BlockPos(bx, feetY - depth, bz);
            if (isSolid(level, cand) || isWater(level, cand)) {
                return false;
            }
        }
        // No floor within reach: a dangerous drop.
        return true;
    }

    private static boolean isSolid(Level level, BlockPos p) {
        // Collision shape rather than BlockState.isSolid(), so slabs, stairs, carpets,
        // fences and glass count as a floor.
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    private static boolean isWater(Level level, BlockPos p) {
        // Water is treated as a floor, so a drop into water is never reported.
        return level.getBlockState(p).getFluidState().is(FluidTags.WATER);
    }
}
