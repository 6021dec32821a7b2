package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.util.InventoryUtils;

/**
 * Water-bucket fall-damage clutch — rolled once per fall, full lifecycle.
 *
 * <p>Once the bot is falling far enough it makes a single difficulty roll
 * for that fall. If it fires, the clutch window opens and stays open until
 * the fall ends (see {@link #suppressThisFall()} to cancel it).
 *
 * <p>Deploy timing:
 * <pre>
 *   deploy  → when blocksToGround() ≤ clamp(ceil(fallSpeed) + 1, 2, 3)
 *   place   → pitch 90° (straight down), use bucket via gameMode
 *   collect → on landing (or after 3 s still airborne): pick up the placed
 *             water with an empty bucket, then restore the previously-selected
 *             hotbar slot
 * </pre>
 *
 * <p>The collect phase validates {@link Blocks#WATER} at the placement point
 * and silently skips pickup if it isn't there.
 */
public final class WaterBucketClutchController {

    /**
     * Compared against fallDistance, so short drops never roll at all.
     */
    private static final float  MIN_FALL_DIST    = 4.0f;
    private static final int    DEPLOY_HEIGHT    = 2;   // minimum deploy height
    private static final int    MAX_DEPLOY_HEIGHT = 3;
    private static final int    SCAN_DEPTH       = 30;  // blocksToGround cap
    /**
     * 60 ticks at 20 ticks per second.
     */
    private static final int    COLLECT_TIMEOUT  = 60;  // safety: scoop after 3s even if still airborne

    private final ServerPlayer bot;

    /**
     * True once the clutch-roll has been made this fall and the bot is still
     * airborne. Cleared on landing. Prevents re-rolling every tick of free fall.
     */
    private boolean  rolledThisFall = false;
    /** True if the roll came up clutch this fall. */
    private boolean  willClutch     = false;
    /** Hotbar slot holding the water bucket for this fall. */
    private int      bucketSlot     = -1;
    /** Previous hotbar slot before switching to water bucket. */
    private int      prevSelected   = -1;

    /** True when water has been deployed and we're waiting to collect it. */
    private boolean  collectingClutch  = false;
    /** Block position where water was placed (for collection). */
    private BlockPos clutchWaterPos    = null;
    /** Slot holding the water bucket used for clutch. */
    private int      clutchBucketSlot  = -1;
    /** Timer ticks since deployment. */
    private int      clutchTimer       = 0;

    public WaterBucketClutchController(ServerPlayer bot) {
        this.bot = bot;
    }

    /**
     * Call once per tick.
     *
     * @return {@code true} if this controller is handling the fall this tick.
     */
    public boolean tick() {
        Inventory inv = bot.getInventory();

        // ── landed ────────────────────────────────────────────────────────
        if (bot.onGround()) {
            // If we deployed water and are waiting, collect it now.
            if (collectingClutch) {
                collectClutchWater(inv);
            } else if (willClutch) {
                restoreSlot(inv);
            }
            // Cleared only on the ground, so each fall gets exactly one roll and suppressThisFall
            // holds until landing.
            rolledThisFall = false;
            willClutch     = false;
            bucketSlot     = -1;
            return false;
        }

        // ── collecting previously deployed clutch water ───────────────────
        if (collectingClutch) {
            // While collecting, nothing is deployed again; the timer only counts airborne ticks
            // since deployment.
            clutchTimer++;
            // Still airborne after deploying: collect on timeout.
            if (clutchTimer >= COLLECT_TIMEOUT) {
                collectClutchWater(inv);
            }
            return true;
        }

        // ── elytra gliding: clutch makes no sense mid-flight ───────────────
        if (bot.isFallFlying()) return false;

        // ── not yet falling far enough to care ────────────────────────────
        if (bot.getDeltaMovement().y >= 0.0) return false;
        if (bot.fallDistance < MIN_FALL_DIST) return false;

        // ── roll once per fall ────────────────────────────────────────────
        if (!rolledThisFall) {
            rolledThisFall = true;
            EffectiveSettings es = EffectiveSettings.of(bot.getScoreboardName());
            // rollClutch is only consulted when the clutch is enabled; a failed roll or missing
            // bucket still marks this fall as rolled.
            if (es.waterBucketClutch() && es.rollClutch()) {
                int slot = findWaterBucket(inv);
                if (slot >= 0) {
                    // Saved before switching so landing or cancellation can return to it.
                    prevSelected = InventoryUtils.selected(inv);
                    bucketSlot   = slot;
                    willClutch   = true;
                    InventoryUtils.select(inv, slot);
                }
            }
        }

        if (!willClutch) return false;

        // Keep the bucket slot selected while waiting to deploy.
        InventoryUtils.select(inv, bucketSlot);

        // Deploy earlier for faster falls — first tick where blocks ≤ deployAt
        // triggers placement; deployAt is clamped to 2–3 blocks.
        int deployAt = Math.max(DEPLOY_HEIGHT, Math.min(MAX_DEPLOY_HEIGHT,
                (int) Math.ceil(-bot.getDeltaMovement().y) + 1));
        // E.g. y speed −0.5 gives 2, −1.5 gives 3, −3.9 gives 5 clamped to 3. With no ground
        // within SCAN_DEPTH this returns 30 and keeps waiting.
        if (blocksToGround() > deployAt) return true;

        deployWater(inv);
        return true;
    }

    /** Perform the clutch: tilt down and use the bucket. */
    private void deployWater(Inventory inv) {
        // The selected slot may have changed contents since the roll; only a water bucket is used.
        if (!inv.getItem(bucketSlot).is(Items.WATER_BUCKET)) {
            // Bucket pulled elsewhere mid-fall — cancel without crashing.
            willClutch = false;
            restoreSlot(inv);
            return;
        }

        // Snap pitch to straight down so the bot places the water beneath itself.
        bot.setXRot(90f);
        bot.yHeadRot = bot.getYRot();

        bot.gameMode.useItem(bot, bot.level(), inv.getItem(bucketSlot), InteractionHand.MAIN_HAND);
        bot.swing(InteractionHand.MAIN_HAND);

        // Record where water was placed for later collection.
        clutchWaterPos = BlockPos.containing(bot.position()).below(blocksToGround() - 1);
        clutchBucketSlot = bucketSlot;
        collectingClutch = true;
        clutchTimer = 0;
        // Cleared here so the landing branch takes the collect path instead of only restoring the
        // slot.
        willClutch = false;

        TellaRix.LOGGER.info("[TellaRix] '{}' water bucket clutch! (difficulty: {})",
            bot.getScoreboardName(), EffectiveSettings.of(bot.getScoreboardName()).difficulty());
    }

    /**
     * Pick up the placed water source back into an empty bucket. Validates
     * the water still exists before attempting.
     */
    private void collectClutchWater(Inventory inv) {
        Level level = bot.level();

        if (clutchWaterPos != null && clutchBucketSlot >= 0) {
            // Check the placement point and the block below it.
            BlockPos waterAt = null;
            for (BlockPos candidate : new BlockPos[]{ clutchWaterPos, clutchWaterPos.below() }) {
                if (level.getBlockState(candidate).is(Blocks.WATER)) {
                    waterAt = candidate;
                    break;
                }
            }

            // Find an empty bucket in hotbar.
            int emptySlot = -1;
            // Only the hotbar is searched; the first empty bucket found is used, which need not be
            // clutchBucketSlot.
            for (int i = 0; i < 9; i++) {
                if (inv.getItem(i).is(Items.BUCKET)) {
                    emptySlot = i;
                    break;
                }
            }

            if (waterAt != null && emptySlot >= 0) {
                // Select the empty bucket and look at the water.
                int prevSel = InventoryUtils.selected(inv);
                InventoryUtils.select(inv, emptySlot);

                // Aim at the water block.
                double dx = waterAt.getX() + 0.5 - bot.getEyePosition().x;
                double dy = waterAt.getY() + 0.5 - bot.getEyePosition().y;
                double dz = waterAt.getZ() + 0.5 - bot.getEyePosition().z;
                double hd = Math.sqrt(dx * dx + dz * dz);
                bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                // Pitch is negated because positive pitch looks down; water directly below gives
                // about 90°.
                bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, hd)));
                bot.yHeadRot = bot.getYRot();

                bot.gameMode.useItem(bot, level, inv.getItem(emptySlot), InteractionHand.MAIN_HAND);
                bot.swing(InteractionHand.MAIN_HAND);

                // Returns to the slot held before the scoop; restoreSlot below then returns to the
                // pre-fall slot.
                InventoryUtils.select(inv, prevSel);
            }
        }

        // Runs even when the water or empty bucket is missing, so the collect state always clears.
        restoreSlot(inv);
        collectingClutch = false;
        clutchWaterPos = null;
        clutchBucketSlot = -1;
        clutchTimer = 0;
    }

    /**
     * Cancel any clutch commitment for the current fall.
     */
    public void suppressThisFall() {
        // Does not touch an active collection, so water already placed is still picked up.
        rolledThisFall = true;
        willClutch     = false;
    }

    /** Swap back to {@link #prevSelected} if one was remembered this fall. */
    private void restoreSlot(Inventory inv) {
        if (prevSelected >= 0) {
            InventoryUtils.select(inv, prevSelected);
            prevSelected = -1;
        }
    }

    /** Hotbar preferred, main inventory fallback (swapped into hotbar). */
    private int findWaterBucket(Inventory inv) {
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.WATER_BUCKET)) return i;
        }
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).is(Items.WATER_BUCKET)) {
                // The hotbar slot the bucket was moved to is returned as-is; a negative result
                // leaves the clutch off.
                return InventoryUtils.moveToHotbarSafe(inv, i);
            }
        }
        return -1;
    }

    /** Distance in blocks to the first collidable block below, capped at {@link #SCAN_DEPTH}. */
    private int blocksToGround() {
        BlockPos feet  = BlockPos.containing(bot.position());
        Level    level = bot.level();
        // Starts one block below the feet, so standing height above a floor directly underneath is
        // 1.
        for (int i = 1; i <= SCAN_DEPTH; i++) {
            BlockPos below = feet.below(i);
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return i;
        }
        // Nothing solid within range is reported as SCAN_DEPTH, i.e. treated as far from the
        // ground.
        return SCAN_DEPTH;
    }
}
