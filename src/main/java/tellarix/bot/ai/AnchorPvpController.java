/*
 * Blows a respawn anchor up next to a player target, one step per tick. With no phase, the
 * controller places an anchor on the block below a free cell beside the target and enters CHARGE;
 * it then feeds glowstone until the anchor holds a charge, and in DETONATE uses the anchor with a
 * non-glowstone item. Each step checks the block state it expects and gives up when a step runs
 * past STEP_TIMEOUT, the anchor is gone or out of reach. A failed placement and every finish set
 * readyAt, so the next attempt waits COOLDOWN ticks. The caller ticks it with the target and
 * distance and reads true as "this tick was used".
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.WebPlacer;

/**
 * Respawn-anchor blasts against a player in reach, one step a tick: place an anchor beside the
 * target, charge it with glowstone, then use it with anything else in hand, which outside the
 * Nether blows it up. Never in the Nether, where a charged anchor sets a spawn instead.
 */
public final class AnchorPvpController {

    /** A step that has not gone through after this many ticks ends the blast. */
    private static final int STEP_TIMEOUT = 10;
    /** Ticks after a blast, or a failed placement, before the next anchor. */
    private static final int COOLDOWN = 10;

    private enum Phase { CHARGE, DETONATE }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    /**
     * Null means no anchor is down. CHARGE follows a confirmed placement, and DETONATE follows a
     * confirmed charge.
     */
    private Phase phase = null;
    private BlockPos anchor = null;
    /** Tick of the last step, and the tick the next anchor may go down. */
    private int stepAt = 0;
    private int readyAt = 0;

    public AnchorPvpController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /**
     * Stays true only while the last step is at most STEP_TIMEOUT ticks old; an anchor that will
     * not charge thus stops counting as running ten ticks after placement.
     */
    public boolean isExecuting() { return phase != null && bot.tickCount - stepAt <= STEP_TIMEOUT; }

    /**
     * Unlike finish, this sets no cooldown, so a new anchor may go down at once.
     */
    public void reset() {
        phase = null;
        anchor = null;
    }

    /** True on ticks an anchor step was taken. */
    public boolean tick(LivingEntity target, double dist) {
        Level level = bot.level();
        if (!(target instanceof Player) || !target.isAlive() || level.dimension() == Level.NETHER) {
            // A lost target or a move to the Nether drops the blast without any cooldown.
            reset();
            return false;
        }
        if (phase == null) {
            // Allows one block past ScaffoldController.REACH, because the anchor goes beside the
            // target and so sits nearer the bot.
            if (bot.tickCount < readyAt || dist > ScaffoldController.REACH + 1.0) return false;
            int slot = MaceController.findSlot(bot, s -> s.is(Items.RESPAWN_ANCHOR));
            // Both items must be carried before any anchor goes down, so the bot never places one
            // it cannot charge.
            if (slot < 0 || MaceController.findSlot(bot, s -> s.is(Items.GLOWSTONE)) < 0) return false;
            BlockPos cell = ScaffoldController.cellBeside(bot, target, true, c -> true);
            if (cell == null) return false;
            BotCommands.stopMoving(server, botName);
            WebPlacer.lookAt(bot, cell.below());
            // Placement is a use on the top face of the block below the cell.
            ScaffoldController.useOn(bot, slot, cell.below(), Direction.UP);
            // Success is read back from the world rather than from the use call.
            if (level.getBlockState(cell).is(Blocks.RESPAWN_ANCHOR)) {
                anchor = cell;
                phase = Phase.CHARGE;
                stepAt = bot.tickCount;
            } else {
                // A failed placement still returns true, since this tick's look and use are spent;
                // the cooldown keeps the bot from retrying every tick.
                readyAt = bot.tickCount + COOLDOWN;
            }
            return true;
        }

        BlockState state = level.getBlockState(anchor);
        // An anchor that has been broken or replaced, a timed-out step, or an anchor beyond reach
        // of the bot's eyes all end the blast with the cooldown.
        if (!state.is(Blocks.RESPAWN_ANCHOR) || !isExecuting()
                || bot.getEyePosition().distanceTo(Vec3.atCenterOf(anchor)) > ScaffoldController.REACH) {
            finish();
            return false;
        }
        BotCommands.stopMoving(server, botName);
        WebPlacer.lookAt(bot, anchor);
        if (phase == Phase.CHARGE) {
            int glow = MaceController.findSlot(bot, s -> s.is(Items.GLOWSTONE));
            if (glow < 0) { finish(); return false; }
            ScaffoldController.useOn(bot, glow, anchor, Direction.UP);
            // Without a charge the phase stays CHARGE and the next tick tries again, until
            // STEP_TIMEOUT ends it.
            if (level.getBlockState(anchor).getValue(BlockStateProperties.RESPAWN_ANCHOR_CHARGES) > 0) {
                phase = Phase.DETONATE;
                stepAt = bot.tickCount;
            }
            return true;
        }
        // Glowstone in hand would only charge it further.
        Inventory inv = bot.getInventory();
        int hand = InventoryUtils.selected(inv);
        // Moves through hotbar slots 0-8 while the slot under test still holds glowstone. Example:
        // if the selected slot 2, slot 0 and slot 4 hold glowstone and slot 1 holds a sword, the
        // test of slot 2 moves hand to 0, the test of 0 moves it to 1, and the sword in 1 ends the
        // loop with hand 1. With glowstone in all nine slots, hand ends at 8.
        for (int i = 0; i < 9 && inv.getItem(hand).is(Items.GLOWSTONE); i++) hand = i;
        ScaffoldController.useOn(bot, hand, anchor, Direction.UP);
        // The blast ends after this one use, whatever it did, and the cooldown starts.
        finish();
        return true;
    }

    private void finish() {
        reset();
        readyAt = bot.tickCount + COOLDOWN;
    }
}
