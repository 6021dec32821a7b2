// Stand-in for the Paper/Minecraft host (not the real server): a button: pressing powers it for a while and opens doors next to it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

public class ButtonBlock extends Block {
    private final int ticksToStayPressed;

    public ButtonBlock(int ticksToStayPressed, Properties properties) {
        // Only powered is added here. Vanilla buttons also carry face and facing properties.
        super(properties.noCollision().property(BlockStateProperties.POWERED, false));
        this.ticksToStayPressed = ticksToStayPressed;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (state.getValue(BlockStateProperties.POWERED)) return InteractionResult.CONSUME;
        level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, true), 3);
        level.setDoorsPowered(pos, true);
        level.schedule(ticksToStayPressed, () -> {
            BlockState now = level.getBlockState(pos);
            if (now.is(this)) level.setBlock(pos, now.setValue(BlockStateProperties.POWERED, false), 3);
            level.setDoorsPowered(pos, false);
        });
        return InteractionResult.SUCCESS;
    }
}
