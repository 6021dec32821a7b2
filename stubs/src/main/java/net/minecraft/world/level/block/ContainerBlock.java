// Stand-in for the Paper/Minecraft host (not the real server): a chest or barrel: a block with a 27-slot container.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ContainerBlock extends Block implements EntityBlock {
    private final boolean barrel;

    public ContainerBlock(boolean barrel, Properties properties) {
        super(properties);
        this.barrel = barrel;
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return barrel ? new BarrelBlockEntity(pos, state) : new ChestBlockEntity(pos, state);
    }
}
