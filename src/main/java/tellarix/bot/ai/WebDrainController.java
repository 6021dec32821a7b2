package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.InventoryUtils;

/**
 * Drains nearby water while the target is stuck in a cobweb.
 *
 * <p>Trigger conditions (all must be true):
 * <ul>
 *   <li>Web draining is enabled in the bot's settings.</li>
 *   <li>The target's feet or head block is a cobweb.</li>
 *   <li>The bot has at least one empty bucket in its main inventory.</li>
 *   <li>A water source block is in a small box around the target and
 *       within 4.5 blocks of the bot's eye.</li>
 * </ul>
 *
 * <p>The bot aims at the water source and uses the empty bucket on it,
 * picking the source up.
 */
public final class WebDrainController {

    /** How far around the target (in blocks) we look for water. */
    private static final int WATER_SCAN_R = 2;
    private static final double REACH = 4.5;
    private static final int DRAIN_COOLDOWN = 8;
    /** Cooldown after the drain roll comes up as a skip. */
    private static final int SKIP_COOLDOWN = 16;

    private final ServerPlayer bot;
    private int cooldown = 0;
    /** Cached react-delay roll for the current cobweb-occupied window. */
    private int reactTicks = -1;

    public WebDrainController(ServerPlayer bot) {
        this.bot = bot;
    }

    /** @return true if the bot drained water this tick. */
    public boolean tick(LivingEntity target) {
        // Clearing reactTicks during cooldown makes the next cobweb window roll a fresh react
        // delay.
        if (cooldown > 0) {
            cooldown--;
            reactTicks = -1;
            return false;
        }
        if (target == null || !target.isAlive()) {
            reactTicks = -1;
            return false;
        }
        if (!(bot.level() instanceof ServerLevel level)) {
            reactTicks = -1;
            return false;
        }

        EffectiveSettings es = EffectiveSettings.of(bot.getScoreboardName());
        // Toggle gate.
        if (!es.useWebDrain()) {
            reactTicks = -1;
            return false;
        }
        if (!targetInCobweb(level, target)) {
            reactTicks = -1;
            return false;
        }
        int bucketSlot = findEmptyBucket();
        if (bucketSlot < 0) {
            reactTicks = -1;
            return false;
        }
        BlockPos water = findDrainableWater(level, target);
        if (water == null) {
            reactTicks = -1;
            return false;
        }

        // Roll the react delay once per cobweb window.
        if (reactTicks < 0) {
            // The delay is rolled once and counted down on later ticks. Any failed gate above
            // resets it to -1, so leaving the web restarts the wait.
            reactTicks = es.difficultyParams().webDrainDelayTicks();
        }
        if (reactTicks > 0) {
            reactTicks--;
            return false;
        }
        // Set back to -1 so the window after this attempt rolls its own delay.
        reactTicks = -1;

        // Drain-skip roll: a skip backs off for the longer cooldown.
        if (!es.rollWebDrain()) {
            // isExecuting reports true through both this cooldown and the one after a drain.
            cooldown = SKIP_COOLDOWN;
            return false;
        }

        drain(level, water, bucketSlot);
        cooldown = DRAIN_COOLDOWN;
        return true;
    }

    public boolean isExecuting() {
        return cooldown > 0;
    }

    public void reset() {
        cooldown = 0;
        reactTicks = -1;
    }

    private boolean targetInCobweb(Level level, LivingEntity target) {
        BlockPos feet = target.blockPosition();
        return level.getBlockState(feet).is(Blocks.COBWEB)
            || level.getBlockState(feet.above()).is(Blocks.COBWEB);
    }

    private int findEmptyBucket() {
        Inventory inv = bot.getInventory();
        // Only slots 0 to 35 are searched; slots 0 to 8 are the hotbar.
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.BUCKET)) return i;
        }
        return -1;
    }

    /**
     * Scans a small box around the target for a water source block
     * within {@link #REACH} of the bot's eye. Returns the closest one.
     */
    private BlockPos findDrainableWater(Level level, LivingEntity target) {
        BlockPos base = target.blockPosition();
        Vec3 eye = bot.getEyePosition();
        BlockPos best = null;
        // Starting at REACH squared admits only sources within 4.5 blocks of the eye, and
        // comparing squared distances avoids a square root. With <=, a later block at an equal
        // distance replaces an earlier one.
        double bestD = REACH * REACH;
        for (int dx = -WATER_SCAN_R; dx <= WATER_SCAN_R; dx++) {
            // Vertical range runs from one below the feet to two above, so the box is 5 x 4 x 5,
            // or 100 blocks.
            for (int dy = -1; dy <= WATER_SCAN_R; dy++) {
                for (int dz = -WATER_SCAN_R; dz <= WATER_SCAN_R; dz++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    FluidState fluid = level.getFluidState(p);
                    if (!fluid.isSource() || !fluid.is(FluidTags.WATER)) continue;
                    double d = eye.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
                    if (d <= bestD) {
                        bestD = d;
                        best = p;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Selects the bucket slot, aims at the water source and uses the
     * item so vanilla picks up the source the bot is looking at.
     */
    private void drain(Level level, BlockPos water, int bucketSlot) {
        Inventory inv = bot.getInventory();
        int prevSel = InventoryUtils.selected(inv);
        int useSlot = bucketSlot;
        // A bucket outside the hotbar is swapped into the selected slot
        // for the use and swapped back afterwards.
        boolean swapped = false;
        int storedAt = -1;
        if (bucketSlot > 8) {
            storedAt = bucketSlot;
            useSlot = prevSel;
            // Both stacks are copied before either setItem so the swap does not lose one of them.
            ItemStack bucket = inv.getItem(storedAt).copy();
            ItemStack held = inv.getItem(useSlot).copy();
            inv.setItem(useSlot, bucket);
            inv.setItem(storedAt, held);
            swapped = true;
        }
        InventoryUtils.select(inv, useSlot);

        aimAt(water);
        // Aiming comes first because the bucket picks up the fluid the bot is looking at.
        bot.gameMode.useItem(bot, level, inv.getItem(useSlot), InteractionHand.MAIN_HAND);
        bot.swing(InteractionHand.MAIN_HAND);

        if (swapped) {
            // Whatever the use left in the hotbar slot goes back to the bucket's old slot, and the
            // held item returns.
            ItemStack nowWater = inv.getItem(useSlot).copy();
            ItemStack original = inv.getItem(storedAt).copy();
            inv.setItem(useSlot, original);
            inv.setItem(storedAt, nowWater);
        }
        InventoryUtils.select(inv, prevSel);
    }

    private void aimAt(BlockPos water) {
        Vec3 eye = bot.getEyePosition();
        double dx = (water.getX() + 0.5) - eye.x;
        double dy = (water.getY() + 0.5) - eye.y;
        double dz = (water.getZ() + 0.5) - eye.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +Z. Water one block toward +X gives atan2(-1, 0) = -90 degrees.
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // Negative pitch looks up, so water above the eye (dy > 0) gives a negative angle.
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        // The head yaw is set to match the body yaw.
        bot.yHeadRot = bot.getYRot();
    }
}
