/*
 * Gets a bot out of cobwebs, one server tick at a time. tick() keeps running an escape that is
 * already under way: either continuous mining of a chosen web, or a water escape that pours a
 * source above the web and then scoops it back. Otherwise it detects a web, waits out a reaction
 * delay, and then picks shears mining, water, an ender pearl throw toward a scored landing spot,
 * or sword mining. The mode flags and positions in the fields carry each escape across ticks until
 * endSwordMine or endWaterEscape clears them. The boolean result tells the caller whether the
 * controller claimed this tick.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.WaterRules;
import tellarix.util.WebDetect;
import tellarix.util.WebPlacer;

public final class CobwebEscapeController {
    /**
     * Ticks to wait after pouring before scooping; the wait is cut short once the cobweb at
     * cobwebPos is gone.
     */
    private static final int PICKUP_DELAY = 10;
    /**
     * Upper bound on scoop ticks after the wait, so a scoop that never succeeds still ends the
     * escape.
     */
    private static final int SCOOP_TIMEOUT = 100;
    private static final int PEARL_RADIUS = 5;
    /**
     * Ticks before another pearl throw may be tried; it is set only after a successful throw.
     */
    private static final int PEARL_RETRY = 40;
    /**
     * Pitch used when the aim target is almost straight above or below the eyes, where a
     * horizontal distance near zero gives no useful angle.
     */
    private static final float PEARL_PITCH = -24f;

    private final ServerPlayer bot;
    private boolean escaping = false, mining = false;
    /**
     * prevSelected holds the hotbar selection to restore after a bucket or pearl swap, with -1
     * meaning nothing to restore.
     */
    private int pickupTimer = 0, scoopTicks = 0, bucketSlot = -1, prevSelected = -1;
    private int pearlRetry = 0;
    /**
     * -1 means no reaction countdown is running; any value of 0 or more is the number of ticks
     * left before reacting.
     */
    private int reactTicks = -1;
    private int miningTicks = 0;
    private float mineProgress = 0f;
    private BlockPos waterPos, cobwebPos, miningPos;

    public CobwebEscapeController(ServerPlayer bot) { this.bot = bot; }

    public boolean tick() {
        if (pearlRetry > 0) pearlRetry--;
        // The setting is ignored while escaping, so a water escape that has started still runs to
        // its scoop and hands the selection back.
        if (!escaping && !new EffectiveSettings(bot.getScoreboardName()).webEscape()) {
            if (mining) endSwordMine();
            return false;
        }
        if (mining) {
            Level level = bot.level();
            // Mining stops as soon as the bot no longer touches any web, even if the targeted
            // block still exists.
            if (!isTrappedInCobweb(level)) {
                endSwordMine();
                return false;
            }
            return tickSwordMine(level);
        }
        if (escaping) {
            Level level = bot.level();
            boolean cobwebGone = cobwebPos == null || !level.getBlockState(cobwebPos).is(Blocks.COBWEB);
            // The pre-decrement counts the wait down one step per tick; once the web is gone,
            // scooping starts at once.
            if (!cobwebGone && --pickupTimer > 0) return true;
            BlockPos waterAt = findWaterSourceNearby(level);
            // If no water source is left at the candidate spots, there is nothing to scoop and the
            // escape ends.
            if (waterAt == null) {
                endWaterEscape();
                return false;
            }
            if (++scoopTicks > SCOOP_TIMEOUT) {
                endWaterEscape();
                return false;
            }

            if (bot.getOffhandItem().is(Items.BUCKET)) {
                aimAtBlock(waterAt);
                bot.gameMode.useItem(bot, level, bot.getOffhandItem(), InteractionHand.OFF_HAND);
                return true;
            }

            int emptyBucket = findEmptyBucket();
            if (emptyBucket < 0) {
                endWaterEscape();
                return false;
            }
            var inv = bot.getInventory();
            // moveToHotbarSafe returns the slot the item ends up in, and that slot is the one
            // selected and used.
            emptyBucket = InventoryUtils.moveToHotbarSafe(inv, emptyBucket);
            InventoryUtils.select(inv, emptyBucket);
            aimAtBlock(waterAt);
            bot.gameMode.useItem(bot, level, inv.getItem(emptyBucket), InteractionHand.MAIN_HAND);
            return true;
        }
        Level level = bot.level();
        BlockPos web = WebDetect.firstWeb(bot);
        if (web == null) {
            reactTicks = -1;
            return false;
        }
        // Simulated reaction delay before reacting to the web
        if (reactTicks < 0) reactTicks = new EffectiveSettings(bot.getScoreboardName()).difficultyParams().webEscapeDelayTicks();
        if (reactTicks > 0) { reactTicks--; return false; }
        reactTicks = -1;

        // Shears skip the water and pearl options and go straight to mining.
        if (WebPlacer.hasShears(bot)) return tickSwordMine(level);

        BlockPos waterPlace = WaterRules.evaporates(level, web) ? null : findWaterPlacementPos(level, web);
        if (waterPlace != null && findWaterBucket() >= 0) {
            startWaterEscape(level, web, waterPlace);
            return true;
        }
        // A throw is tried only when the retry countdown has run out; a failed attempt leaves it
        // at zero, so the next tick tries again.
        if (pearlRetry <= 0 && tryPearlEscape(level)) {
            pearlRetry = PEARL_RETRY;
            return true;
        }
        // If pearls exist but none could be thrown this tick, the controller still returns true
        // and does nothing, holding the bot for a later retry.
        if (findPearl() < 0) {
            return tickSwordMine(level);
        }

        return true;
    }

    /**
     * Mining progress builds up manually. Each tick adds the block's per-tick destroy progress,
     * and the block is broken once the total reaches 1. At 0.25 per tick that takes four ticks.
     * Picking a different web resets the progress and re-equips the cutter, but the
     * continuous-mine command is sent only when mining first begins.
     */
    private boolean tickSwordMine(Level level) {
        String name = bot.getScoreboardName();
        BlockPos web = pickCobwebToMine(level);
        if (web == null) { endSwordMine(); return false; }
        if (!mining || !web.equals(miningPos)) {
            miningPos = web;
            miningTicks = 0;
            mineProgress = 0f;
            equipSword();
            if (!mining) {
                mining = true;
                BotCommands.mineContinuous(server(), name);
            }
        }
        miningTicks++;
        aimAtBlock(miningPos);
        bot.swing(InteractionHand.MAIN_HAND);
        BlockState webState = level.getBlockState(miningPos);
        if (webState.is(Blocks.COBWEB)) {
            mineProgress += webState.getDestroyProgress(bot, level, miningPos);
            if (mineProgress >= 1f) {
                bot.gameMode.destroyBlock(miningPos);
            }
        }
        return true;
    }

    /**
     * The stop command is sent only if mining was active, so calling this while idle just clears
     * the fields.
     */
    private void endSwordMine() {
        if (mining) BotCommands.stopMining(server(), bot.getScoreboardName());
        mining = false;
        miningPos = null;
        miningTicks = 0;
        mineProgress = 0f;
    }

    // Prefers the web on the side facing away from the nearest player
    private BlockPos pickCobwebToMine(Level level) {
        Player threat = level.getNearestPlayer(bot, 16.0);
        if (threat != null) {
            double dx = bot.getX() - threat.getX();
            double dz = bot.getZ() - threat.getZ();
            double len = Math.hypot(dx, dz);
            // This guards against dividing by a near-zero length when the threat stands at the
            // bot's horizontal position.
            if (len > 0.001) {
                dx /= len; dz /= len;
                BlockPos feet = bot.blockPosition();
                // These are the blocks one unit outward from the threat, at foot height and at eye
                // height. The bot's own feet block is excluded below.
                BlockPos[] outward = {
                    BlockPos.containing(bot.getX() + dx, bot.getY() + 0.1, bot.getZ() + dz),
                    BlockPos.containing(bot.getX() + dx, bot.getEyeY(), bot.getZ() + dz)
                };
                for (BlockPos p : outward) {
                    if (!p.equals(feet) && level.getBlockState(p).is(Blocks.COBWEB)) return p;
                }
            }
        }
        return WebDetect.firstWeb(bot);
    }

    private void equipSword() {
        WebPlacer.equipWebCutter(bot);
    }

    private MinecraftServer server() {
        return bot.level().getServer();
    }

    private boolean isTrappedInCobweb(Level level) { return WebDetect.touchingWeb(bot); }

    /**
     * Water goes into the air block above the web. If the web is two blocks tall, it goes above
     * both. A taller stack, or a solid block in the way, gives null.
     */
    private BlockPos findWaterPlacementPos(Level level, BlockPos web) {
        BlockPos above = web.above();
        if (level.getBlockState(above).is(Blocks.COBWEB)) return level.getBlockState(above.above()).isAir() ? above.above() : null;
        return level.getBlockState(above).isAir() ? above : null;
    }

    /**
     * The water is placed straight into the level, and the bucket stack is replaced with an empty
     * bucket, instead of using the item. The selection is saved before the bucket is moved, so
     * endWaterEscape can restore it.
     */
    private void startWaterEscape(Level level, BlockPos web, BlockPos waterPlace) {
        bucketSlot = findWaterBucket();
        if (bucketSlot < 0) return;
        waterPos = waterPlace;
        cobwebPos = web;

        Inventory inv = bot.getInventory();
        prevSelected = InventoryUtils.selected(inv);
        bucketSlot = InventoryUtils.moveToHotbarSafe(inv, bucketSlot);
        InventoryUtils.select(inv, bucketSlot);
        aimAtBlock(waterPlace);
        level.setBlockAndUpdate(waterPlace, Blocks.WATER.defaultBlockState());
        inv.setItem(bucketSlot, new ItemStack(Items.BUCKET));
        bot.swing(InteractionHand.MAIN_HAND);
        level.playSound(null, waterPlace, SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 1f, 1f);

        escaping = true;
        pickupTimer = PICKUP_DELAY;
    }

    private BlockPos findWaterSourceNearby(Level level) {
        BlockPos feet = bot.blockPosition();
        // Before any pour, only the feet and head blocks are checked. After a pour, the placed
        // spot and the two blocks below it come first.
        BlockPos[] candidates = waterPos == null
                ? new BlockPos[]{ feet, feet.above() }
                : new BlockPos[]{ waterPos, waterPos.below(), waterPos.below(2), feet, feet.above() };
        for (BlockPos p : candidates) {
            FluidState fluid = level.getFluidState(p);
            if (fluid.isSource() && fluid.is(FluidTags.WATER)) return p;
        }
        return null;
    }

    private int findEmptyBucket() {
        var inv = bot.getInventory();
        // Slots 0 to 35 cover the hotbar and the main storage, so offhand and armor are not
        // searched.
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(Items.BUCKET)) return i;
        return -1;
    }

    private void endWaterEscape() {
        if (prevSelected >= 0) {
            InventoryUtils.select(bot.getInventory(), prevSelected);
            prevSelected = -1;
        }
        escaping = false;
        waterPos = cobwebPos = null;
        bucketSlot = -1;
        scoopTicks = 0;
    }

    private boolean tryPearlEscape(Level level) {
        // A pearl on cooldown ends the attempt before anything in the inventory moves.
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.ENDER_PEARL))) return false;
        int pearlSlot = findPearl();
        if (pearlSlot < 0) return false;
        Vec3 target = findPearlTarget(level);
        if (target == null) return false;

        pearlSlot = InventoryUtils.moveToHotbarSafe(bot.getInventory(), pearlSlot);
        // Every return after this point puts the previous selection back, including a failed item
        // check and an exception thrown during use.
        prevSelected = InventoryUtils.selected(bot.getInventory());
        InventoryUtils.select(bot.getInventory(), pearlSlot);
        aimAtPoint(target);
        ItemStack pearl = bot.getInventory().getItem(pearlSlot);
        if (!pearl.is(Items.ENDER_PEARL)) {
            InventoryUtils.select(bot.getInventory(), prevSelected);
            prevSelected = -1;
            return false;
        }
        try {
            bot.gameMode.useItem(bot, level, pearl, InteractionHand.MAIN_HAND);
        } catch (Exception ignored) {
            InventoryUtils.select(bot.getInventory(), prevSelected);
            prevSelected = -1;
            return false;
        }
        InventoryUtils.select(bot.getInventory(), prevSelected);
        prevSelected = -1;
        return true;
    }

    // Scores landing spots by closeness to 4 blocks and alignment with the direction away from walls
    private Vec3 findPearlTarget(Level level) {
        BlockPos origin = bot.blockPosition();
        float awayYaw = awayFromWallYaw(level);
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int dx = -PEARL_RADIUS; dx <= PEARL_RADIUS; dx++) {
            for (int dz = -PEARL_RADIUS; dz <= PEARL_RADIUS; dz++) {
                double horizSq = (double) dx * dx + (double) dz * dz;
                if (horizSq < 1D || horizSq > PEARL_RADIUS * PEARL_RADIUS) continue;
                for (int dy = 2; dy >= -2; dy--) {
                    BlockPos stand = origin.offset(dx, dy, dz);
                    if (!isStandableLanding(level, stand)) continue;
                    double dist = Math.sqrt(horizSq);
                    double distScore = 1D - Math.abs(dist - 4D) / PEARL_RADIUS;
                    double dirX = dx / dist;
                    double dirZ = dz / dist;
                    double awayRad = Math.toRadians(awayYaw);
                    double awayX = -Math.sin(awayRad);
                    double awayZ = Math.cos(awayRad);
                    double alignScore = dirX * awayX + dirZ * awayZ;
                    double score = distScore + alignScore * 1.5D;
                    if (score > bestScore) {
                        bestScore = score;
                        best = Vec3.atCenterOf(stand);
                    }
                }
            }
        }
        if (best != null) return best;
        return fallbackPearlTarget();
    }

    /**
     * Each horizontal direction counts solid blocks, at foot or head height, at distances 0 to 2.
     * The direction with the most is treated as the wall, with ties going to the first in
     * iteration order, and the result points the other way. Distance 0 is the bot's own block, so
     * it adds the same amount to every direction. With no solid block anywhere, the current yaw is
     * kept.
     */
    private float awayFromWallYaw(Level level) {
        BlockPos feet = bot.blockPosition();
        float bestWallYaw = bot.getYRot();
        int bestSolid = -1;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int solid = 0;
            for (int d = 0; d <= 2; d++) {
                BlockPos check = feet.relative(dir, d);
                if (isSolidAt(level, check) || isSolidAt(level, check.above())) solid++;
            }
            if (solid > bestSolid) {
                bestSolid = solid;
                bestWallYaw = dir.toYRot();
            }
        }
        if (bestSolid <= 0) return bot.getYRot();
        return bestWallYaw + 180f;
    }

    private Vec3 fallbackPearlTarget() {
        float awayYaw = awayFromWallYaw(bot.level());
        double rad = Math.toRadians(awayYaw);
        // The fallback aims 4 blocks along the away yaw at the bot's own height, using the same
        // sine and cosine axes as the scoring.
        return new Vec3(bot.getX() - Math.sin(rad) * 4.0, bot.getY(), bot.getZ() + Math.cos(rad) * 4.0);
    }

    /**
     * A landing needs a colliding, non-web block below it and two open, non-web blocks for the
     * body.
     */
    private boolean isStandableLanding(Level level, BlockPos stand) {
        BlockPos below = stand.below();
        if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return false;
        if (level.getBlockState(below).is(Blocks.COBWEB)) return false;
        if (level.getBlockState(stand).is(Blocks.COBWEB)) return false;
        if (!level.getBlockState(stand).getCollisionShape(level, stand).isEmpty()) return false;
        if (!level.getBlockState(stand.above()).getCollisionShape(level, stand.above()).isEmpty()) return false;
        return !level.getBlockState(stand.above()).is(Blocks.COBWEB);
    }

    private void aimAtBlock(BlockPos pos) {
        aimAtPoint(Vec3.atCenterOf(pos));
    }

    private void aimAtPoint(Vec3 point) {
        double dx = point.x - bot.getEyePosition().x;
        double dy = point.y - bot.getEyeY();
        double dz = point.z - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // The yaw follows the game's convention, where the facing vector is (-sin, cos). A target
        // due east (dx=1, dz=0) gives atan2(-1, 0) = -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // A positive dy means the target is above the eyes, and it gives a negative pitch, which
        // aims upward.
        float pitch = horiz > 0.05 ? (float) -Math.toDegrees(Math.atan2(dy, horiz)) : PEARL_PITCH;
        bot.setYRot(yaw);
        bot.setXRot(pitch);
        bot.yHeadRot = yaw;
    }

    private static boolean isSolidAt(Level level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private int findWaterBucket() {
        for (int i = 0; i < 36; i++) if (bot.getInventory().getItem(i).is(Items.WATER_BUCKET)) return i;
        return -1;
    }

    private int findPearl() {
        var inv = bot.getInventory();
        // The hotbar is searched first, so a pearl that is already there is used without moving
        // anything.
        for (int i = 0; i < 9; i++) if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        for (int i = 9; i < 36; i++) if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        return -1;
    }
}
