/*
 * Turns a Riptide launch into a mace smash over three phases, with tick called once per server
 * tick. IDLE checks cooldown, the 16-block range, footing and canAttempt, saves the held slot and
 * enters CHARGING on the same tick. CHARGING keeps the trident drawn and aimed for 12 ticks, then
 * releases it. AIRBORNE waits for the spin to end, then falls onto the target with the mace.
 * finish is the only way back to IDLE; it restores the slot and sets a 60-tick cooldown.
 */
package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.util.BotMath;
import tellarix.util.BotCommands;
import tellarix.util.EnchantmentUtils;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.VexLog;

/**
 * Riptide trident + mace: the bot draws a Riptide trident aimed up at a slant toward the
 * target, releases it to fling itself into the air, and smashes with the mace on the way down
 * onto the target. Riptide needs water or rain, or the riptideanywhere setting.
 */
public final class TridentMaceController {

    /**
     * Inclusive: a target exactly 16 blocks away qualifies.
     */
    private static final double TRIGGER_RANGE = 16.0;
    /** Draw time before the release; riptide needs at least 10 ticks. */
    private static final int CHARGE_TICKS = 12;
    /**
     * Flights longer than 100 ticks are abandoned.
     */
    private static final int AIR_MAX_TICKS = 100;
    /** The release tick and the next may still read as grounded. */
    private static final int LIFT_OFF_TICKS = 3;
    private static final int COOLDOWN_TICKS = 60;
    /**
     * Share of its horizontal speed the flung bot loses per tick to drag; the bot covers about
     * speed / drag blocks sideways, which sets the launch angle.
     */
    private static final double AIR_DRAG = 0.09;
    // Launch pitch limits: near straight up for a target at the bot's feet, 45 degrees at most.
    private static final double MIN_COS = 0.05;
    /**
     * A cosine of 0.7 gives a pitch of about 45.6 degrees above level; 0.05 gives about 87
     * degrees.
     */
    private static final double MAX_COS = 0.7;

    private enum Phase { IDLE, CHARGING, AIRBORNE }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private int cooldown = 0;
    /**
     * Saved in tickIdle and restored by finish.
     */
    private int prevSelected = 0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    public TridentMaceController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /** The bot carries a mace and a Riptide trident off cooldown, and riptide works where it stands. */
    public static boolean canAttempt(ServerPlayer bot) {
        // Riding or gliding rules out a launch.
        if (bot.isPassenger() || bot.isFallFlying()) return false;
        int trident = MaceController.findSlot(bot, TridentMaceController::isRiptide);
        if (trident < 0 || MaceController.findMace(bot) < 0) return false;
        // The item cooldown is read from the trident's own stack.
        if (bot.getCooldowns().isOnCooldown(bot.getInventory().getItem(trident))) return false;
        // The bot's own isInWaterOrRain counts riptideanywhere only while a trident is held.
        return bot.isInWaterOrRain() || EffectiveSettings.of(bot.getScoreboardName()).riptideAnywhere();
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public void reset() {
        if (phase != Phase.IDLE) finish();
    }

    public boolean tick(LivingEntity target, double dist) {
        // The cooldown counts down on every call, in any phase.
        if (cooldown > 0) cooldown--;
        if (target == null || !target.isAlive()) { reset(); return false; }
        return switch (phase) {
            case IDLE -> tickIdle(target, dist);
            case CHARGING -> tickCharging(target);
            case AIRBORNE -> tickAirborne(target);
        };
    }

    private boolean tickIdle(LivingEntity target, double dist) {
        if (cooldown > 0 || dist > TRIGGER_RANGE) return false;
        // Starting needs solid ground or water under the bot.
        if (!bot.onGround() && !bot.isInWater()) return false;
        if (!canAttempt(bot)) return false;
        prevSelected = InventoryUtils.selected(bot.getInventory());
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' starts a trident mace launch at {}",
                botName, target.getName().getString());
        phase = Phase.CHARGING;
        phaseTick = 0;
        // Charging begins on this same tick, so the draw starts at phaseTick 1.
        return tickCharging(target);
    }

    private boolean tickCharging(LivingEntity target) {
        phaseTick++;
        // The trident is looked up every tick, and the launch aborts if it is gone.
        int slot = MaceController.hotbarSlot(bot, MaceController.findSlot(bot, TridentMaceController::isRiptide));
        if (slot < 0) { finish(); return false; }
        if (InventoryUtils.selected(bot.getInventory()) != slot) {
            InventoryUtils.select(bot.getInventory(), slot);
            EquipmentSync.syncNow(bot);
        }
        // Movement is stopped on every charging tick.
        BotCommands.stopMoving(server, botName);
        aim(target, bot.getInventory().getItem(slot));
        // On phaseTick 1 this starts the draw. On any later tick, not using the item means the
        // draw was interrupted.
        if (!bot.isUsingItem()) {
            // A draw that was cut short ends the launch.
            if (phaseTick > 1) { finish(); return false; }
            bot.startUsingItem(InteractionHand.MAIN_HAND);
        }
        // The draw begun on tick 1 is released on tick 12, and AIRBORNE starts counting from 0.
        if (phaseTick >= CHARGE_TICKS) {
            bot.releaseUsingItem();
            phase = Phase.AIRBORNE;
            phaseTick = 0;
        }
        return true;
    }

    /**
     * Yaw at the target; pitch steep enough that the flight's sideways travel (speed / drag)
     * ends over the target. Riptide flings at 3 * (1 + level) / 4 blocks per tick.
     */
    private void aim(LivingEntity target, ItemStack trident) {
        // The Riptide level is found by probing upward and is clamped to the range 1 to 3.
        int level = 1;
        while (level < 3 && EnchantmentUtils.hasEnchantAtLeast(trident, "riptide", level + 1)) level++;
        // Level 1 gives 1.5 blocks per tick, level 2 gives 2.25, and level 3 gives 3.0.
        double speed = 3.0 * (1 + level) / 4.0;
        // cos = horizontal distance × 0.09 / speed, clamped. For example, 10 blocks at level 3
        // gives 0.9 / 3 = 0.3, so a pitch of about -72.5 degrees (negative pitch looks up).
        double cos = Math.max(MIN_COS, Math.min(MAX_COS, MaceController.horizontalDist(bot, target) * AIR_DRAG / speed));
        float yaw = BotMath.getAngles(bot.getX(), 0, bot.getZ(), target.getX(), 0, target.getZ())[0];
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot((float) -Math.toDegrees(Math.acos(cos)));
    }

    private boolean tickAirborne(LivingEntity target) {
        phaseTick++;
        // The attempt ends on landing after lift-off or on timeout.
        if ((phaseTick > LIFT_OFF_TICKS && bot.onGround()) || phaseTick > AIR_MAX_TICKS) {
            finish();
            return false;
        }
        // The mace comes out once the spin is over, so its swing charges during the fall.
        if (!bot.isAutoSpinAttack()) {
            if (!MaceController.holdMace(bot)) { finish(); return false; }
            // When fallOnto reports true the attempt finishes, but this tick still returns true.
            if (MaceController.fallOnto(bot, server, target, true)) finish();
        }
        return true;
    }

    private void finish() {
        // Ends any draw still in progress before the slot is restored.
        if (bot.isUsingItem()) bot.stopUsingItem();
        BotCommands.stopMoving(server, botName);
        InventoryUtils.select(bot.getInventory(), prevSelected);
        cooldown = COOLDOWN_TICKS;
        // phaseTick is left as it was; tickIdle zeroes it before the next charge.
        phase = Phase.IDLE;
    }

    private static boolean isRiptide(ItemStack s) {
        // Any Riptide level qualifies.
        return s.is(Items.TRIDENT) && EnchantmentUtils.hasEnchantAtLeast(s, "riptide", 1);
    }
}
