// Stand-in for the Paper/Minecraft host (not the real server): a respawn anchor: glowstone charges it; using a charged one outside the Nether blows it up.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class RespawnAnchorBlock extends Block {
    public static final Property<Integer> CHARGE = BlockStateProperties.RESPAWN_ANCHOR_CHARGES;

    public RespawnAnchorBlock(Properties properties) {
        super(properties.property(CHARGE, 0));
    }

    @Override
    public InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.is(Items.GLOWSTONE) || state.getValue(CHARGE) >= 4) return InteractionResult.PASS;
        level.setBlock(pos, state.setValue(CHARGE, state.getValue(CHARGE) + 1), 3);
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (state.getValue(CHARGE) == 0) return InteractionResult.PASS;
        // In the Nether this only returns success. Vanilla sets the player's respawn point there.
        if (level.dimension() == Level.NETHER) return InteractionResult.SUCCESS;
        // There is no water check here. Vanilla anchors beside water are removed without
        // exploding, and vanilla's blast also starts fires.
        level.removeBlock(pos, false);
        level.explode(null, player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 5.0f);
        return InteractionResult.SUCCESS;
    }
}
