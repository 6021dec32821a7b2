// Stand-in for the Paper/Minecraft host (not the real server): a chest or barrel: a block with a 27-slot container, opened by a right-click.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ContainerBlock extends Block implements EntityBlock {
    private final boolean barrel;

    public ContainerBlock(boolean barrel, Properties properties) {
        super(properties);
        this.barrel = barrel;
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return barrel ? new BarrelBlockEntity(pos, state) : new ChestBlockEntity(pos, state);
    }

    /** A right-click opens its menu. */
    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof Container container) || !(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // Every container opens as one three-row menu with a fixed literal title. In vanilla, two
        // chests side by side share a six-row menu, and titles are translatable.
        sp.openMenu(new SimpleMenuProvider((id, inv, p) -> ChestMenu.threeRows(id, inv, container), Component.literal(barrel ? "Barrel" : "Chest")));
        return InteractionResult.SUCCESS;
    }
}
