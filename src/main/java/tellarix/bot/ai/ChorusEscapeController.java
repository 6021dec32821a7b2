package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

import tellarix.util.WebDetect;

/**
 * Chorus-fruit escape when a bot is boxed in: touching a cobweb with
 * solid blocks on 3+ of its 4 horizontal sides (at feet or head level).
 * Eating a chorus fruit gets the bot out.
 */
public final class ChorusEscapeController {

    /** Need this many blocked horizontal neighbours (head-level cells
     *  count too). */
    private static final int BOX_SIDES = 3;
    /** ~0.8s eat time before the fruit is consumed. */
    private static final int EAT_WINDUP = 16;
    /** Cooldown in server ticks after an escape attempt; prevents an
     *  immediate re-cast. */
    private static final int COOLDOWN = 60;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private boolean eating = false;
    private int eatTicks   = 0;
    private int cooldown   = 0;

    public ChorusEscapeController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /** Abort an eat in progress and clear the eat state. */
    public void reset() {
        // Leaves the cooldown untouched.
        if (eating && bot.isUsingItem()) bot.stopUsingItem();
        eating = false;
        eatTicks = 0;
    }

    /**
     * Drive one tick. Returns true iff this controller is currently
     * driving the bot (eat channel in progress OR an eat started this
     * tick) — the caller should skip its own AI for that tick.
     */
    public boolean tick() {
        // Also runs while eating, but the cooldown is only set when an eat ends.
        if (cooldown > 0) cooldown--;
        if (eating) {
            // Hold still while eating.
            BotCommands.stopMoving(server, botName);
            eatTicks++;
            // The eat is completed here after 16 ticks rather than waiting for the item's own use
            // duration.
            if (eatTicks >= EAT_WINDUP) {
                ItemStack held = bot.getMainHandItem();
                if (held.is(Items.CHORUS_FRUIT)) {
                    // If completion throws, one fruit is still removed from the held stack.
                    try { held.finishUsingItem(bot.level(), bot); }
                    catch (Exception e) { held.shrink(1); }
                }
                // Ends the ongoing use so it cannot complete a second time.
                if (bot.isUsingItem()) bot.stopUsingItem();
                eating = false;
                eatTicks = 0;
                // Set even if the held item was no longer a chorus fruit.
                cooldown = COOLDOWN;
                return false;
            }
            // Restart the use if it got interrupted.
            if (!bot.isUsingItem()) {
                bot.gameMode.useItem(bot, bot.level(), bot.getMainHandItem(),
                        InteractionHand.MAIN_HAND);
            }
            return true;
        }
        // Checked only after the eating branch, so an eat in progress always runs to its end.
        if (cooldown > 0) return false;
        if (!EffectiveSettings.of(botName).chorusEscape()) return false;
        if (!isTrapped()) return false;
        int slot = findChorusSlot();
        if (slot < 0) return false;
        // Stage the chorus in the hotbar and start eating.
        Inventory inv = bot.getInventory();
        // select receives whatever moveToHotbarSafe returns. The use below reads the stack that
        // ends up selected.
        InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, slot));
        BotCommands.stopMoving(server, botName);
        // Clears any other use so useItem starts on the fruit.
        if (bot.isUsingItem()) bot.stopUsingItem();
        bot.gameMode.useItem(bot, bot.level(), inv.getSelectedItem(),
                InteractionHand.MAIN_HAND);
        eating = true;
        eatTicks = 0;
        return true;
    }

    /**
     * True if the bot is pinned: touching a web AND at least
     * {@link #BOX_SIDES} of its 4 horizontal neighbours are solid at
     * either the feet OR head level.
     */
    private boolean isTrapped() {
        Level level = bot.level();
        BlockPos feet = bot.blockPosition();
        if (!WebDetect.touchingWeb(bot)) return false;
        int blocked = 0;
        for (BlockPos n : new BlockPos[]{
                feet.north(), feet.south(), feet.east(), feet.west()}) {
            // A side counts once even when both levels are solid, so blocked is at most 4. Solid
            // at north feet plus east and south head level gives 3, which is trapped.
            if (isSolid(level, n) || isSolid(level, n.above())) blocked++;
        }
        return blocked >= BOX_SIDES;
    }

    private static boolean isSolid(Level level, BlockPos p) {
        // Any non-empty collision shape counts, so partial blocks such as slabs count as walls.
        // Cobwebs have no collision shape and do not count.
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    private int findChorusSlot() {
        Inventory inv = bot.getInventory();
        // Hotbar and main inventory only; the offhand is not searched.
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.CHORUS_FRUIT)) return i;
        }
        return -1;
    }
}
