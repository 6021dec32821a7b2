package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import tellarix.util.WaterRules;

/**
 * Water-bucket escape from fire and lava: when the bot burns without fire
 * resistance and carries a water bucket, a water source is placed at its feet
 * and the bucket becomes empty. After a short delay the source is removed again
 * and, if it was still there, a single empty bucket is refilled.
 *
 * {@link WaterRules} gates placement so no water is placed where it would evaporate.
 */
public final class FireEscapeController {

    /** Ticks the source sits at the feet before it is picked up again. */
    private static final int PICKUP_DELAY = 10;

    private final ServerPlayer bot;

    private boolean active = false;

    private int pickupTimer = 0;
    private BlockPos waterPos = null;
    private int bucketSlot = -1;

    public FireEscapeController(ServerPlayer bot) {
        this.bot = bot;
    }

    public boolean isActive() { return active; }

    /**
     * Advance the escape. Returns true when this controller owns the bot this
     * tick.
     */
    public boolean tick() {
        if (active) {
            // Pre-decrement with PICKUP_DELAY = 10 collects the water on the tenth tick after
            // placement.
            if (--pickupTimer <= 0) collectWater();
            // Owns the bot for the whole delay, including the tick the water is collected.
            return true;
        }
        if (!needsEscape()) return false;
        int slot = findWaterBucket();
        if (slot < 0) return false; // no water bucket
        Level level = bot.level();
        BlockPos feet = bot.blockPosition();
        // Water would not survive here.
        if (WaterRules.evaporates(level, feet)) return false;
        BlockState state = level.getBlockState(feet);
        // Only air or lava is replaced, so no other block at the feet is overwritten.
        if (!state.isAir() && !state.is(Blocks.LAVA)) return false;
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(feet, Blocks.WATER.defaultBlockState(), 3);
        bot.getInventory().setItem(slot, new ItemStack(Items.BUCKET));
        active = true;
        waterPos = feet;
        bucketSlot = slot;
        pickupTimer = PICKUP_DELAY;
        return true;
    }

    private boolean needsEscape() {
        if (!bot.isOnFire() && !bot.isInLava()) return false;
        return !bot.hasEffect(MobEffects.FIRE_RESISTANCE);
    }

    /**
     * Removes the placed source. Only if it was still there is a bucket refilled:
     * the used slot if it still holds a single empty bucket, otherwise the first
     * slot that does.
     */
    private void collectWater() {
        Level level = bot.level();
        boolean removed = false;
        // If the source has gone, for example by being replaced or scooped up, no bucket is
        // refilled and the empty bucket stays.
        if (waterPos != null && level.getBlockState(waterPos).is(Blocks.WATER)) {
            level.setBlock(waterPos, Blocks.AIR.defaultBlockState(), 3);
            removed = true;
        }
        Inventory inv = bot.getInventory();
        if (removed) {
            // A count of exactly 1 is required because setItem replaces the whole stack; a stack
            // of empty buckets would otherwise become one water bucket.
            int slot = bucketSlot >= 0 && isSingleBucket(inv.getItem(bucketSlot)) ? bucketSlot : -1;
            for (int i = 0; slot < 0 && i < 36; i++) {
                if (isSingleBucket(inv.getItem(i))) slot = i;
            }
            if (slot >= 0) inv.setItem(slot, new ItemStack(Items.WATER_BUCKET));
        }
        active = false;
        waterPos = null;
        bucketSlot = -1;
    }

    private static boolean isSingleBucket(ItemStack stack) {
        return stack.is(Items.BUCKET) && stack.getCount() == 1;
    }

    /** First WATER_BUCKET slot in the main 36, or -1. */
    private int findWaterBucket() {
        for (int i = 0; i < 36; i++) {
            if (bot.getInventory().getItem(i).is(Items.WATER_BUCKET)) return i;
        }
        return -1;
    }
}
