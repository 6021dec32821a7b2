/*
 * Answers block-level fluid questions for bot path planning; the one static test builds a position
 * from raw coordinates and reads the level's fluid state.
 */
package tellarix.fakeplayer.bot.pathing;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;

/** Block-level movement tests for bot pathing. */
public final class MovementHelper {
    private MovementHelper() {}

    /** True when the block at (x, y, z) holds water, source or flowing, waterlogged blocks included. */
    public static boolean isWater(Level level, int x, int y, int z) {
        return level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER);
    }
}
