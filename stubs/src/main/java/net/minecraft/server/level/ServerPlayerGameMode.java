// Stand-in for the Paper/Minecraft host (not the real server): a player's game mode and their right-click and block-breaking actions.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUse;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }


    public boolean isCreative() { return gameModeForPlayer.isCreative(); }

    /** Right-click with an item in the air. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        return ItemUse.use(level, player, hand);
    }

    /**
     * Right-click with an item on a block face: unless sneaking, the block reacts to the item, then
     * to the bare click; then the item.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean usable = !stack.isEmpty() && !player.getCooldowns().isOnCooldown(stack);
        if (!player.isShiftKeyDown() || player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            if (usable) {
                InteractionResult byBlock = state.getBlock().useItemOn(stack, state, level, hit.getBlockPos(), player, hand, hit);
                if (byBlock.consumesAction()) return byBlock;
            }
            // This runs for either hand and whatever the item step returned, unlike Minecraft,
            // which tries the bare click only for the main hand and only when the block passes the
            // click on to its default action.
            InteractionResult r = state.useWithoutItem(level, player, hit);
            if (r.consumesAction()) return r;
        }
        if (!usable) return InteractionResult.PASS;
        return ItemUse.useOn(level, player, hand, hit);
    }

    /** Breaks a block at once (the caller has timed the digging). */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getBlock().getDestroyTime() < 0 && !isCreative() || !player.getAbilities().mayBuild) return false;
        org.bukkit.craftbukkit.event.CraftEventFactory.callBlockBreak(level, pos, player);
        if (!isCreative() && player.hasCorrectToolForDrops(state)) level.dropBlockItem(pos, state);
        level.removeBlock(pos, false);
        if (!isCreative()) player.getMainHandItem().hurtAndBreak(1, player, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        return true;
    }
}
