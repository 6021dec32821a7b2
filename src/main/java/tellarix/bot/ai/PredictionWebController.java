/*
 * Places a cobweb ahead of a target that is moving toward the bot. tick uses predictLane to pick a
 * spot, switches to a web slot and starts a WINDUP_TICKS windup. While the windup is positive,
 * every tick goes to tickWindup, which halts movement, re-equips the web and aims, then places it
 * and restores the previous hotbar slot. A cooldown, longer after success than after failure,
 * gates new attempts, and reset aborts a windup while keeping at least the failure cooldown.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.WebPlacer;

/**
 * Drops a cobweb in the predicted path of a target moving toward the bot.
 */
public final class PredictionWebController {

    /**
     * Lead times are tried from 11 down to 5, so the farthest valid spot along the path wins.
     */
    private static final int LEAD_TICKS_MIN = 5;
    private static final int LEAD_TICKS_MAX = 11;
    /**
     * Horizontal speed in blocks per tick, with the closing speed toward the bot as a second
     * condition.
     */
    private static final double MIN_SPEED = 0.12;
    private static final double MIN_CLOSING = 0.04;
    private static final double MIN_RANGE = 3.0;
    private static final double MAX_RANGE = 14.0;
    private static final double PLACE_REACH = 4.5;
    private static final int WINDUP_TICKS = 2;
    /**
     * A cooldown of 90 ticks follows a placement and 30 ticks follow a failure.
     */
    private static final int COOLDOWN_OK = 90;
    private static final int COOLDOWN_FAIL = 30;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private int cooldown = 0;
    private int windup = 0;
    private BlockPos pendingPos = null;
    /**
     * The hotbar slot to restore afterwards; values outside 0 to 8 are not restored.
     */
    private int prevSlot = -1;

    public PredictionWebController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isExecuting() {
        return windup > 0;
    }

    public void reset() {
        // The slot is restored only during a windup. Math.max raises the cooldown to at least 30
        // without shortening a longer one.
        if (windup > 0 && prevSlot >= 0 && prevSlot < 9) {
            InventoryUtils.select(bot.getInventory(), prevSlot);
        }
        cooldown = Math.max(cooldown, COOLDOWN_FAIL);
        windup = 0;
        pendingPos = null;
        prevSlot = -1;
    }

    public boolean tick(LivingEntity target) {
        // The cooldown also counts down on windup ticks; tickWindup overwrites it when an attempt
        // finishes.
        if (cooldown > 0) cooldown--;

        if (windup > 0) return tickWindup();

        if (target == null || !target.isAlive()) return false;
        if (cooldown > 0 || !bot.onGround()) return false;

        EffectiveSettings eff = EffectiveSettings.of(botName);
        if (!eff.useCobwebs()) return false;

        double dist = bot.distanceTo(target);
        if (dist < MIN_RANGE || dist > MAX_RANGE) return false;
        if (!bot.hasLineOfSight(target)) return false;
        if (!WebPlacer.hasWeb(bot)) return false;

        BlockPos spot = predictLane(target);
        if (spot == null) return false;
        if (bot.position().distanceTo(Vec3.atCenterOf(spot)) > PLACE_REACH) return false;

        int slot = WebPlacer.equipWeb(bot);
        if (slot < 0) return false;

        prevSlot = InventoryUtils.selected(bot.getInventory());
        InventoryUtils.select(bot.getInventory(), slot);
        pendingPos = spot;
        // Returning true means this tick started an attempt.
        windup = WINDUP_TICKS;
        return true;
    }

    private boolean tickWindup() {
        // The windup starts at 2, so the first call decrements to 1 and only aims, and the second
        // reaches 0 and places.
        windup--;
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        int webSlot = WebPlacer.equipWeb(bot);
        if (webSlot >= 0) InventoryUtils.select(bot.getInventory(), webSlot);
        if (pendingPos != null) WebPlacer.lookAt(bot, pendingPos);

        if (windup > 0) return true;

        boolean placed = pendingPos != null && WebPlacer.placeAt(bot, pendingPos);
        if (prevSlot >= 0 && prevSlot < 9) {
            InventoryUtils.select(bot.getInventory(), prevSlot);
        }
        cooldown = placed ? COOLDOWN_OK : COOLDOWN_FAIL;
        pendingPos = null;
        prevSlot = -1;
        return placed;
    }

    private BlockPos predictLane(LivingEntity target) {
        Vec3 vel = target.getKnownMovement();
        double speed = Math.hypot(vel.x, vel.z);
        if (speed < MIN_SPEED) return null;

        Vec3 toBot = new Vec3(bot.getX() - target.getX(), 0, bot.getZ() - target.getZ());
        // Velocity projected onto the direction toward the bot. A target moving 0.2 straight at
        // the bot gives 0.2, and one moving sideways gives 0. Math.max avoids dividing by zero
        // when both share an x,z.
        double closing = (toBot.x * vel.x + toBot.z * vel.z) / Math.max(0.001, toBot.length());
        if (closing < MIN_CLOSING) return null;

        Level level = bot.level();
        for (int lead = LEAD_TICKS_MAX; lead >= LEAD_TICKS_MIN; lead--) {
            // With vel.x at 0.2 and a lead of 11, the spot is 2.2 blocks ahead on x.
            double px = target.getX() + vel.x * lead;
            double pz = target.getZ() + vel.z * lead;
            BlockPos feet = BlockPos.containing(px, target.getY() + 0.1, pz);
            // The spot must be air over a non-air block and must not be the target's current
            // block. It also must not overlap the bot's box inflated by 0.3, and must be within
            // reach.
            if (!level.getBlockState(feet).isAir()
                    || level.getBlockState(feet.below()).isAir()
                    || feet.equals(target.blockPosition())) {
                continue;
            }
            if (new AABB(feet).intersects(bot.getBoundingBox().inflate(0.3))) {
                continue;
            }
            if (bot.position().distanceTo(Vec3.atCenterOf(feet)) > PLACE_REACH) {
                continue;
            }
            return feet;
        }
        return null;
    }
}
