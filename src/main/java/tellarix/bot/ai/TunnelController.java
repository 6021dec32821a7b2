/*
 * Detects that a chase toward an unseen target has stalled, then tunnels toward it one cell at a
 * time. Each tick first checks the cooldown and whether digging is needed at all. While not
 * digging it counts ticks without progress. Once digging, it picks a direction and a set of cells
 * from the target's offset, mines the first solid one through mineStep, or walks forward once all
 * are clear. The fields carry this state from tick to tick, so tick must be called once per tick
 * for the counts to mean ticks; reset clears everything except the cooldown.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.InventoryUtils;
import tellarix.util.WebPlacer;

/**
 * Digs toward a target the bot cannot walk to. Once the target is out of sight and the chase has
 * not brought the bot closer for {@link #STUCK_TICKS} ticks, the bot mines the cell ahead of it
 * toward the target, a staircase step up or down when the target is higher or lower (when it is
 * below in the bot's column or the next, the block under the bot once it stands over the target's
 * column), walks in and repeats until it sees the target again. Bedrock or lava ahead ends the dig.
 *
 * <p>Also holds the mining step the restock and shulker-raid controllers share.
 */
public final class TunnelController {

    /** Closer than this the fight is in reach; farther the target is left to the chase. */
    private static final double MIN_DIST = 3.0;
    private static final double MAX_DIST = 32.0;
    /**
     * Ticks in a row without PROGRESS before digging starts; counted only while not digging.
     */
    private static final int STUCK_TICKS = 40;
    /** Getting this much closer counts as progress. */
    private static final double PROGRESS = 0.5;
    /**
     * Cap on one dig, counted from the tick digging starts and covering mining and walking ticks
     * alike; past it the bot gives up.
     */
    private static final int DIG_MAX_TICKS = 400;
    /**
     * Ticks tick spends doing nothing after a give-up, not even reset.
     */
    private static final int GIVE_UP_COOLDOWN = 200;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private boolean digging = false;
    private int stuckTicks = 0;
    private int digTicks = 0;
    private int cooldown = 0;
    /**
     * Closest distance seen while not digging; MAX_VALUE makes the first real distance count as
     * progress.
     */
    private double bestDist = Double.MAX_VALUE;
    /**
     * The cell being mined and its accumulated break progress; moving to another cell restarts
     * progress at 0.
     */
    private BlockPos minePos = null;
    private float progress = 0f;

    public TunnelController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /**
     * stopMoving runs only when a dig was active, so a bot that never dug keeps its movement.
     * cooldown is kept, and digTicks is set to 0 when the next dig starts.
     */
    public void reset() {
        if (digging) BotCommands.stopMoving(server, botName);
        digging = false;
        stuckTicks = 0;
        bestDist = Double.MAX_VALUE;
        minePos = null;
        progress = 0f;
    }

    /** True on ticks the bot digs or walks its tunnel. */
    public boolean tick(LivingEntity target, double dist) {
        // Checked before anything else, so a give-up pauses even the reset below.
        if (cooldown > 0) { cooldown--; return false; }
        // In reach, out of range, dead, missing or visible: any of these means digging is not
        // needed, and the stall count starts over.
        if (target == null || !target.isAlive() || dist <= MIN_DIST || dist > MAX_DIST
                || bot.hasLineOfSight(target)) {
            reset();
            return false;
        }
        if (!digging) {
            // Example: bestDist 10 and dist 9.4 is below 9.5, so it counts as progress and the
            // count restarts; 9.6 is not, and adds a stuck tick.
            if (dist < bestDist - PROGRESS) {
                bestDist = dist;
                stuckTicks = 0;
                return false;
            }
            // Digging begins on the 40th tick in a row without progress, and from then on bestDist
            // is no longer updated.
            if (++stuckTicks < STUCK_TICKS) return false;
            digging = true;
            digTicks = 0;
        }
        if (++digTicks > DIG_MAX_TICKS) { giveUp(); return false; }

        // The axis with the larger offset picks the direction: dx 5 and dz -3 give EAST. A tie
        // goes to the z axis.
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        Direction dir = Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        // Target block Y minus the bot's feet Y: target at 60.3 and bot at block 64 gives -4, a
        // step down; positive means a step up.
        int rise = Mth.floor(target.getY()) - bot.getBlockY();
        BlockPos feet = bot.blockPosition(), ahead = feet.relative(dir);
        // A target below in the bot's column or the next, where the signs of dx and dz flip from
        // tick to tick: the bot walks to the middle of the target's column, then digs the block
        // under it and drops in.
        BlockPos column = BlockPos.containing(target.getX(), feet.getY(), target.getZ());
        // Within one block of the target's column on both axes. Example: feet (11, 64, 5) and
        // target at x 10.7, z 5.2 give column (10, 64, 5), so a lower target counts as straight
        // down.
        boolean straightDown = rise < 0 && Math.abs(column.getX() - feet.getX()) <= 1 && Math.abs(column.getZ() - feet.getZ()) <= 1;
        if (straightDown) ahead = column;
        // True when the bot stands within 0.1 of the chosen cell's centre: cell x 10 has its
        // centre at 10.5, and a bot at 10.45 is over it.
        boolean over = Math.abs(ahead.getX() + 0.5 - bot.getX()) < 0.1 && Math.abs(ahead.getZ() + 0.5 - bot.getZ()) < 0.1;
        // Level: the two cells ahead. Up: headroom for the jump and the two cells over the step.
        // Down: the two cells ahead and the one below them. The eye-level cell goes last, so the
        // target comes into sight only once the way is open.
        BlockPos[] cells = straightDown ? (over ? new BlockPos[] { ahead.below() } : new BlockPos[] { ahead, ahead.above() })
                : rise > 0 ? new BlockPos[] { feet.above(2), ahead.above(2), ahead.above() }
                : rise < 0 ? new BlockPos[] { ahead.below(), ahead, ahead.above() }
                : new BlockPos[] { ahead, ahead.above() };
        Level level = bot.level();
        for (BlockPos c : cells) {
            // Lava in a cell or in the cell above it ends the dig, because opening that cell would
            // put the lava next to the bot's path.
            if (level.getFluidState(c).is(FluidTags.LAVA) || level.getFluidState(c.above()).is(FluidTags.LAVA)) {
                giveUp();
                return false;
            }
            // Cells without a collision shape, such as air or water, are skipped and not mined.
            if (level.getBlockState(c).getCollisionShape(level, c).isEmpty()) continue;
            // The bot stands still while it mines, so it stays next to the cell it is breaking.
            BotCommands.stopMoving(server, botName);
            if (!c.equals(minePos)) { minePos = c; progress = 0f; }
            progress = mineStep(bot, c, progress);
            // -1 from mineStep means an unbreakable block, such as bedrock, so the dig ends.
            if (progress < 0f) { giveUp(); return false; }
            // Returns after the first solid cell, so at most one cell is worked on per tick and
            // the array order sets the mining order.
            return true;
        }
        // Walk at the middle of the cell ahead: a bot straddling two columns lines up with the hole.
        float yaw = BotMath.getAngles(bot.getX(), 0, bot.getZ(), ahead.getX() + 0.5, 0, ahead.getZ() + 0.5)[0];
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot(0f);
        BotCommands.moveForward(server, botName);
        // Climbing needs a jump onto the step; it is only sent from the ground.
        if (rise > 0 && bot.onGround()) BotCommands.jumpOnce(server, botName);
        return true;
    }

    /**
     * reset comes first because it leaves cooldown alone, so the cooldown set next survives.
     */
    private void giveUp() {
        reset();
        cooldown = GIVE_UP_COOLDOWN;
    }

    // ── shared with the restock and shulker-raid controllers ───────────────

    /**
     * One tick of mining {@code pos}: holds the carried item that breaks it fastest, faces it,
     * swings and adds this tick's progress. At 1 the block breaks (with its drops) and 0 comes
     * back; -1 comes back for a block that cannot be mined.
     */
    static float mineStep(ServerPlayer bot, BlockPos pos, float progress) {
        Level level = bot.level();
        BlockState state = level.getBlockState(pos);
        // A negative destroy speed marks a block that cannot be broken.
        if (state.getDestroySpeed(level, pos) < 0f) return -1f;
        Inventory inv = bot.getInventory();
        int tool = -1;
        // Starts at 1, the speed of an empty hand, so only an item faster than the hand is picked;
        // with none, the held item stays.
        float fastest = 1f;
        // Slots 0 to 35 are the hotbar and the main inventory; armour and offhand are not
        // searched.
        for (int i = 0; i < 36; i++) {
            float speed = inv.getItem(i).getDestroySpeed(state);
            if (speed > fastest) { fastest = speed; tool = i; }
        }
        // The tool is moved into the hotbar if needed and selected before progress is computed, so
        // getDestroyProgress counts the new tool.
        if (tool >= 0) InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, tool));
        WebPlacer.lookAt(bot, pos);
        bot.swing(InteractionHand.MAIN_HAND);
        // Progress adds up over calls, so callers keep the returned value and pass it back in on
        // the next tick.
        progress += state.getDestroyProgress(bot, level, pos);
        if (progress < 1f) return progress;
        // Breaks the block the way a player would, with drops, and the caller's progress goes back
        // to 0.
        bot.gameMode.destroyBlock(pos);
        return 0f;
    }
}
