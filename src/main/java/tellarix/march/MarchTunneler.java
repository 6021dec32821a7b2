/*
 * Digs a path for one marching bot toward its destination. The caller runs tick each tick. tick
 * asks blockInTheWay for the next block, switches to the fastest tool when the target changes, and
 * adds up destroy progress until the block breaks. While tick returns true, the caller leaves
 * movement alone. reset stops mining, and isFor lets the caller drop a tunneler whose bot object
 * has changed.
 */
package tellarix.march;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;

/**
 * One marching bot's miner: while blocks stand between the bot and the march destination it
 * digs them, head-high first, then feet, with the best tool it carries. When the bot stands
 * above a fixed destination it digs down.
 */
final class MarchTunneler {
    /** Within this horizontal distance of the destination a bot that is above it digs down. */
    private static final double DIG_DOWN_RANGE = 4.0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    /**
     * Whether mining has been started, so stopMining is sent once and only after mineContinuous.
     */
    private boolean mining = false;
    private BlockPos miningPos = null;
    /**
     * The sum of per-tick destroy progress on miningPos. At 0.25 a tick the block breaks on the
     * fourth tick.
     */
    private float progress = 0f;

    MarchTunneler(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /** False for another player object, e.g. the same bot after a respawn. */
    boolean isFor(ServerPlayer p) { return p == bot; }

    /**
     * Digs one tick toward {@code dest}. Returns true while it is mining (the caller then leaves
     * movement alone), false when nothing diggable blocks the way.
     */
    boolean tick(Vec3 dest, double horizDist) {
        Level level = bot.level();
        BlockPos target = blockInTheWay(level, dest, horizDist);
        // An open way ends any mining in progress and hands movement back.
        if (target == null) { reset(); return false; }
        if (!mining) {
            mining = true;
            BotCommands.mineContinuous(server, botName);
        }
        // A new target restarts progress, and the tool is chosen once per block.
        if (!target.equals(miningPos)) {
            miningPos = target;
            progress = 0f;
            equipTool(level.getBlockState(target));
        }
        // Stops movement and sprinting every tick, so the bot stays in reach of the block.
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        Vec3 eye = bot.getEyePosition();
        Vec3 c = Vec3.atCenterOf(target);
        // a[0] is the yaw and a[1] the pitch, aimed from the eyes to the block's centre.
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, c.x, c.y, c.z);
        bot.setYRot(a[0]);
        bot.setXRot(a[1]);
        bot.yHeadRot = a[0];
        bot.swing(InteractionHand.MAIN_HAND);
        // Reads the state each tick, so the current tool and block set the rate.
        progress += level.getBlockState(target).getDestroyProgress(bot, level, target);
        if (progress >= 1f) {
            // Clearing miningPos makes the next tick treat the following block as new and
            // re-equip.
            bot.gameMode.destroyBlock(target);
            miningPos = null;
            progress = 0f;
        }
        return true;
    }

    /** Stops mining and forgets the block in progress. */
    void reset() {
        // Only sends stop when mining was started.
        if (mining) BotCommands.stopMining(server, botName);
        mining = false;
        miningPos = null;
        progress = 0f;
    }

    /**
     * The next block to dig: below the feet when close above the destination, else the head
     * and then the feet cell one step toward it. A lone block at the feet with room above is a
     * step the bot jumps, not a block to dig. Null if the way is open or the block can't be
     * broken (bedrock) or holds back lava.
     */
    private BlockPos blockInTheWay(Level level, Vec3 dest, double horizDist) {
        BlockPos feet = bot.blockPosition();
        // Digs straight down when more than 2 blocks above and within 4 horizontally. For example,
        // a bot at y 70 with the destination at y 64 and 3 blocks away digs below its feet.
        if (bot.getY() - dest.y > 2.0 && horizDist <= DIG_DOWN_RANGE) {
            return diggable(level, feet.below()) ? feet.below() : null;
        }
        double dx = dest.x - bot.getX(), dz = dest.z - bot.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A destination straight above or below gives no horizontal direction.
        if (len < 1.0e-3) return null;
        // Looks 0.8 of a block ahead at feet height. A bot at x 10.5 heading +x checks x 11 (10.5
        // + 0.8 = 11.3).
        BlockPos ahead = new BlockPos(Mth.floor(bot.getX() + dx / len * 0.8), feet.getY(),
                Mth.floor(bot.getZ() + dz / len * 0.8));
        // From x 10.1 heading +x, the point is at 10.9, still cell 10, so nothing is dug yet.
        if (ahead.getX() == feet.getX() && ahead.getZ() == feet.getZ()) return null;
        boolean feetBlocked = solid(level, ahead), headBlocked = solid(level, ahead.above());
        // The head cell is checked first, because the bot can't pass it by jumping.
        if (headBlocked) return diggable(level, ahead.above()) ? ahead.above() : null;
        // A step needs open space above the block ahead and above the bot's head for the jump.
        boolean noRoomToStep = solid(level, ahead.above(2)) || solid(level, feet.above(2));
        if (feetBlocked && noRoomToStep) return diggable(level, ahead) ? ahead : null;
        return null;
    }

    private boolean diggable(Level level, BlockPos p) {
        if (!solid(level, p)) return false;
        // Lava resting on the block would flow in once it broke.
        if (level.getFluidState(p.above()).is(FluidTags.LAVA)) return false;
        // Zero destroy progress marks a block the bot can't break.
        return level.getBlockState(p).getDestroyProgress(bot, level, p) > 0f;
    }

    private static boolean solid(Level level, BlockPos p) {
        // Only blocks with a collision shape count, so plants and other non-colliding blocks are
        // walked through.
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    /** Selects the carried item that breaks {@code state} fastest, if it beats the bare hand. */
    private void equipTool(BlockState state) {
        Inventory inv = bot.getInventory();
        int best = -1;
        // Starting at 1.0 means an item is chosen only when it beats the bare hand.
        float bestSpeed = 1.0f;
        // Scans slots 0-35, the hotbar and main inventory.
        for (int i = 0; i < 36; i++) {
            float speed = inv.getItem(i).getDestroySpeed(state);
            if (speed > bestSpeed) { bestSpeed = speed; best = i; }
        }
        if (best < 0) return;
        // Selects whatever slot moveToHotbarSafe returns for the chosen item.
        InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, best));
        // Pushes the equipment change out straight away.
        EquipmentSync.syncNow(bot);
    }
}
