/*
 * Runs as a two-phase state machine. While idle, tick() scans every SCAN_INTERVAL ticks for a
 * shulker box block entity near both the bot and the target. A hit starts MINE, which walks into
 * reach and mines the box step by step. Once the block entity is gone, PICKUP chases the nearest
 * dropped box item. Every ending goes through finish(), which clears the raid and blocks rescans
 * for COOLDOWN ticks; reset() alone ends a raid without that cooldown.
 */
package tellarix.bot.ai;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;

/**
 * Shulker raid ({@code shulkersteal}): an opponent resupplying from a shulker box they put down
 * loses it. The bot walks to a placed box by its target, mines it with its fastest tool (the box
 * drops with everything in it) and picks the box up. It starts only while no restock runs; the
 * caller cancels it when healing, crystal play or a restock takes over.
 */
public final class ShulkerRaidController {

    /** A placed box this close to the target is the one it resupplies from. */
    private static final double BOX_BY_TARGET = 5.0;
    /** Boxes farther from the bot are not raided. */
    private static final double RAID_RANGE = 16.0;
    private static final int SCAN_INTERVAL = 10;
    /**
     * These limits are in ticks: 200 to mine, 40 to pick up, then 100 before the next scan.
     */
    private static final int MINE_TIMEOUT = 200;
    private static final int PICKUP_TIMEOUT = 40;
    private static final int COOLDOWN = 100;

    private enum Phase { MINE, PICKUP }

    private final ServerPlayer bot;
    private final String botName;
    private final PathFollower path;

    private Phase phase = null;
    private BlockPos box = null;
    /**
     * Mining progress carried from tick to tick through TunnelController.mineStep.
     */
    private float progress = 0f;
    private int phaseTicks = 0;
    private int scanCooldown = 0;
    private int cooldown = 0;

    public ShulkerRaidController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.botName = bot.getScoreboardName();
        this.path = new PathFollower(bot, server);
    }

    public boolean isExecuting() { return phase != null; }

    public void reset() {
        // The path is reset only when a raid was running, so an idle reset leaves movement set
        // elsewhere alone. Cooldowns and phaseTicks are kept.
        if (phase != null) path.reset();
        phase = null;
        box = null;
        progress = 0f;
    }

    /** True on ticks the raid drives the bot. */
    public boolean tick(LivingEntity target) {
        if (cooldown > 0) cooldown--;
        if (phase == null) {
            // The order of the checks matters: scanCooldown counts down only on ticks with no
            // cooldown and a target. Starting at 0, the first such tick takes it to -1 and scans
            // at once; after that, every tenth such tick scans.
            if (cooldown > 0 || target == null || --scanCooldown > 0
                    || !EffectiveSettings.of(botName).shulkerSteal()) return false;
            scanCooldown = SCAN_INTERVAL;
            box = boxBy(target);
            if (box == null) return false;
            phase = Phase.MINE;
            phaseTicks = 0;
        }
        phaseTicks++;
        Vec3 at = Vec3.atCenterOf(box);
        if (phase == Phase.MINE) {
            if (phaseTicks > MINE_TIMEOUT) return finish();
            // While a shulker box block entity still stands there, the bot keeps mining; anything
            // else means the box was broken.
            if (bot.level().getBlockEntity(box) instanceof ShulkerBoxBlockEntity) {
                if (bot.getEyePosition().distanceTo(at) > ScaffoldController.REACH) {
                    path.chase(at);
                    bot.setSprinting(true);
                    return true;
                }
                path.reset();
                // A negative result from mineStep ends the raid with the cooldown.
                progress = TunnelController.mineStep(bot, box, progress);
                if (progress < 0f) return finish();
                return true;
            }
            // Broken, by the bot or by someone: the box may lie there now.
            phase = Phase.PICKUP;
            phaseTicks = 0;
        }
        ItemEntity drop = null;
        // The search area is the box's cell grown by 3 blocks each way, and the drop nearest the
        // box centre is chased, not the one nearest the bot.
        for (ItemEntity it : bot.level().getEntitiesOfClass(ItemEntity.class, new AABB(box).inflate(3.0),
                it -> it.isAlive() && it.getItem().getItem() instanceof BlockItem bi
                        && bi.getBlock() instanceof ShulkerBoxBlock)) {
            if (drop == null || it.distanceToSqr(at) < drop.distanceToSqr(at)) drop = it;
        }
        // PICKUP ends when no box item is left near the cell, which is also the case once the bot
        // has picked it up, or after PICKUP_TIMEOUT ticks.
        if (drop == null || phaseTicks > PICKUP_TIMEOUT) return finish();
        path.chase(drop.position());
        return true;
    }

    /** Ends the raid; always false. */
    private boolean finish() {
        reset();
        cooldown = COOLDOWN;
        return false;
    }

    /** The placed shulker box nearest the bot that stands by the target and in raid range. */
    private BlockPos boxBy(LivingEntity target) {
        ServerLevel level = bot.level();
        // Shifting by 4 gives the chunk coordinate. The 3x3 chunks around the bot's chunk reach at
        // least 16 blocks from the bot in x and z, which covers RAID_RANGE.
        int cx = bot.blockPosition().getX() >> 4, cz = bot.blockPosition().getZ() >> 4;
        BlockPos best = null;
        // Starting bestD at the squared range makes 16 blocks the limit with no separate range
        // check.
        double bestD = RAID_RANGE * RAID_RANGE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Only chunks already loaded are searched; a null chunk is skipped rather than
                // loaded.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) {
                    if (!(e.getValue() instanceof ShulkerBoxBlockEntity)) continue;
                    BlockPos p = e.getKey();
                    double d = bot.distanceToSqr(Vec3.atCenterOf(p));
                    // Both distances are squared: within 5 blocks of the target means 25 or less.
                    if (d < bestD && target.distanceToSqr(Vec3.atCenterOf(p)) <= BOX_BY_TARGET * BOX_BY_TARGET) {
                        bestD = d;
                        best = p.immutable();
                    }
                }
            }
        }
        return best;
    }
}
