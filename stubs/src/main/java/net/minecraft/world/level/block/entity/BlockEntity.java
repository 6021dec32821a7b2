// Stand-in for the Paper/Minecraft host (not the real server): data attached to a block position (the level keeps it by position; what it holds is in the subclasses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    /**
     * Position and state are dropped here. Vanilla block entities store both.
     */
    protected BlockEntity(BlockPos pos, BlockState state) {
    }
}
