/*
 * Runs the pearl-catch opener as a three-phase state machine that the caller ticks with its target
 * and distance. IDLE checks settings, range, items and item cooldowns, picks a variant and starts
 * THROWING on the same tick. THROWING issues the pearl and wind-charge actions for that variant,
 * one step per tick, until both succeed. AIRBORNE then steers the fall: an elytra glide for far
 * targets, one spear dash for the angled catch, otherwise a mace drop onto the target. Once the
 * glide controller is executing it is ticked ahead of everything else until it stops. finish()
 * restores the hotbar selection and starts the cooldown.
 */
package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * Ender-pearl mace opener (pearl catch): a pearl and a wind charge at the bot's own feet stack
 * for a bigger fall, and the mace smashes on the way down. Honours the pearlcatch toggle, the
 * pearlcatchtype variant and elytraglide:
 *
 *  STANDARD  pearl straight up, then the charge.
 *  HIGHER    the charge first, the pearl straight up at the peak of that launch.
 *  INSTANT   pearl up and a charge from the offhand back to back in one tick.
 *  ANGLE     pearl aimed over the target, then the charge; the descent is a spear dash at it.
 *  SMART     standard when the target is right there on the ground, angle when it is far,
 *            higher otherwise.
 *
 * With elytraglide the bot glides onto a far target from the top of the catch
 * ({@link ElytraMaceController}'s dive).
 */
public final class PearlCatchController {

    /**
     * The catch only starts with the target within this distance.
     */
    private static final double TRIGGER_RANGE = 20.0;
    /** SMART: closer than this with the target on the ground is "right on top of you". */
    private static final double STANDARD_RANGE = 3.5;
    /** SMART: farther than this is "far out". */
    private static final double ANGLE_RANGE = 10.0;
    /** Glide onto targets farther than this (horizontally) from the top of the catch. */
    private static final double GLIDE_RANGE = 4.0;
    /** The descent dash stops this close (horizontally). */
    private static final double DASH_STOP = 3.0;
    /**
     * Pitch angles in degrees: -90 looks straight up, 90 straight down.
     */
    private static final float STRAIGHT_UP = -90f;
    private static final float STRAIGHT_DOWN = 90f;
    /**
     * The HIGHER variant treats a launch whose vertical speed has dropped to this as at its peak.
     */
    private static final double APEX_VY = 0.05;
    /**
     * Limits on the THROWING and AIRBORNE phases, after which the catch ends.
     */
    private static final int THROW_MAX_TICKS = 30;
    private static final int AIR_MAX_TICKS = 120;
    /**
     * Ground contact in the first ticks after a launch is taken as the launch itself, not a
     * landing.
     */
    private static final int LIFT_OFF_TICKS = 3;
    /**
     * Set by finish(), so even a failed attempt waits 80 ticks before the next.
     */
    private static final int COOLDOWN_TICKS = 80;

    private enum Phase { IDLE, THROWING, AIRBORNE }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private int cooldown = 0;
    /**
     * The hotbar slot in use when the catch began, selected again by finish().
     */
    private int prevSelected = 0;
    private TechniqueConfig.PearlCatchVariant variant = TechniqueConfig.PearlCatchVariant.STANDARD;
    /**
     * Record which throw steps have succeeded in the current catch, so each step is retried until
     * it works and never repeated.
     */
    private boolean pearlThrown = false;
    private boolean charged = false;
    private boolean dashed = false;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    /**
     * Shares the bot and server; its own state runs independently of this controller's phases.
     */
    private final ElytraMaceController glide;

    public PearlCatchController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
        this.glide = new ElytraMaceController(bot, server, ElytraMaceController.Launch.FOLLOW_UP);
    }

    /**
     * Counts as executing while the glide runs, even after the catch's own phase is back to IDLE.
     */
    public boolean isExecuting() { return phase != Phase.IDLE || glide.isExecuting(); }

    public void reset() {
        glide.reset();
        // finish() runs only when a catch is in progress, so a reset from IDLE neither sets a
        // cooldown nor changes the hotbar selection.
        if (phase != Phase.IDLE) finish();
    }

    public boolean tick(LivingEntity target, double dist) {
        // The cooldown counts down on every call, whatever the phase.
        if (cooldown > 0) cooldown--;
        if (target == null || !target.isAlive()) { reset(); return false; }
        // The glide, once it took over, runs to its end (also its glide down after a miss).
        if (glide.isExecuting()) {
            boolean took = glide.tick(target, dist);
            // When the glide has just ended, a catch still in progress is finished as well.
            if (!glide.isExecuting() && phase != Phase.IDLE) finish();
            return took;
        }
        EffectiveSettings es = EffectiveSettings.of(botName);
        return switch (phase) {
            case IDLE -> tickIdle(target, dist, es);
            case THROWING -> tickThrowing(target);
            case AIRBORNE -> tickAirborne(target, dist, es);
        };
    }

    private boolean tickIdle(LivingEntity target, double dist, EffectiveSettings es) {
        // Needs the setting, no cooldown, the bot on the ground and the target within range.
        if (!es.usePearlCatch() || cooldown > 0 || !bot.onGround() || dist > TRIGGER_RANGE) return false;
        if (MaceController.findSlot(bot, s -> s.is(Items.ENDER_PEARL)) < 0
                || MaceController.findSlot(bot, s -> s.is(Items.WIND_CHARGE)) < 0
                || MaceController.findMace(bot) < 0) return false;
        // A pearl or charge still on item cooldown would make the first throw fail, so the catch
        // does not start.
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.ENDER_PEARL))
                || bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;
        // The variant and the step flags are fixed here for the whole catch.
        variant = pick(es.pearlCatchType(), target, dist);
        prevSelected = InventoryUtils.selected(bot.getInventory());
        pearlThrown = false;
        charged = false;
        dashed = false;
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' pearl-catches ({}) on {}",
                botName, variant, target.getName().getString());
        phase = Phase.THROWING;
        phaseTick = 0;
        // The first throw goes out on the same tick the catch starts.
        return tickThrowing(target);
    }

    private TechniqueConfig.PearlCatchVariant pick(TechniqueConfig.PearlCatchVariant chosen,
                                                   LivingEntity target, double dist) {
        if (chosen != TechniqueConfig.PearlCatchVariant.SMART) return chosen;
        // Example: the target 3 blocks away on the ground gives STANDARD, 3 blocks away in the air
        // gives HIGHER, and 12 blocks away gives ANGLE.
        if (dist <= STANDARD_RANGE && target.onGround()) return TechniqueConfig.PearlCatchVariant.STANDARD;
        if (dist > ANGLE_RANGE) return TechniqueConfig.PearlCatchVariant.ANGLE;
        return TechniqueConfig.PearlCatchVariant.HIGHER;
    }

    private boolean tickThrowing(LivingEntity target) {
        phaseTick++;
        // A variant that cannot complete both steps within 30 ticks gives up.
        if (phaseTick > THROW_MAX_TICKS) { finish(); return false; }
        // The bot stands still while it throws, so its aim and launch are not thrown off by
        // walking.
        BotCommands.stopMoving(server, botName);
        switch (variant) {
            case STANDARD -> {
                // The pearl goes first and the charge on a later tick; a failed step is tried
                // again next tick.
                if (!pearlThrown) pearlThrown = throwPearlUp();
                else if (!charged) charged = chargeFeet(target);
            }
            case ANGLE -> {
                if (!pearlThrown) pearlThrown = throwPearlOver(target);
                else if (!charged) charged = chargeFeet(target);
            }
            case HIGHER -> {
                // The charge goes first. If the bot is back on the ground after the lift-off grace
                // with no pearl thrown, the launch did not carry and the catch ends.
                if (!charged) charged = chargeFeet(target);
                else if (phaseTick > LIFT_OFF_TICKS && bot.onGround()) { finish(); return false; }
                else if (!bot.onGround() && bot.getDeltaMovement().y <= APEX_VY) pearlThrown = throwPearlUp();
            }
            case INSTANT -> {
                if (!pearlThrown) pearlThrown = throwPearlUp();
                // Both steps can succeed in one tick, since the charge comes from the offhand
                // while the pearl is in hand.
                if (pearlThrown && !charged) charged = chargeFromOffhand(target);
            }
        }
        // AIRBORNE starts only once both the pearl and the charge are out.
        if (pearlThrown && charged) {
            phase = Phase.AIRBORNE;
            phaseTick = 0;
        }
        return true;
    }

    private boolean tickAirborne(LivingEntity target, double dist, EffectiveSettings es) {
        phaseTick++;
        // Landing ends the catch only after the lift-off grace; 120 airborne ticks end it
        // regardless.
        if ((phaseTick > LIFT_OFF_TICKS && bot.onGround()) || phaseTick > AIR_MAX_TICKS) {
            finish();
            return false;
        }
        double horiz = MaceController.horizontalDist(bot, target);
        boolean falling = bot.getDeltaMovement().y < 0;
        // Far target: from the top of the catch the elytra carries the bot over it.
        if (es.elytraGlide() && falling && horiz > GLIDE_RANGE && glide.tick(target, dist)) return true;
        // The angled catch lands out short of a far target; a spear dash covers the rest.
        if (variant == TechniqueConfig.PearlCatchVariant.ANGLE && !dashed && falling
                && horiz > DASH_STOP && es.useSpearDash()) {
            // Marked before the lunge, so a failed lunge is not tried again.
            dashed = true;
            // A failed lunge falls through to the mace drop.
            if (SpearMaceController.lunge(bot, target)) return true;
        }
        // Without a mace to hold there is nothing to land, so the catch ends.
        if (!MaceController.holdMace(bot)) { finish(); return false; }
        // When fallOnto reports true the catch ends; otherwise it keeps steering next tick.
        if (MaceController.fallOnto(bot, server, target, true)) finish();
        return true;
    }

    private boolean throwPearlUp() {
        bot.setXRot(STRAIGHT_UP);
        return throwPearl();
    }

    /** Aims above the target's head so the pearl arcs down out over it (as the pearl chase aims). */
    private boolean throwPearlOver(LivingEntity target) {
        double h = MaceController.horizontalDist(bot, target);
        // Aims above the top of the target's head, higher the farther it is. At 10 blocks the aim
        // is 0.6 + 0.5 = 1.1 blocks above it.
        double aimY = target.getY() + target.getBbHeight() + 0.6 + 0.05 * h;
        float[] a = BotMath.getAngles(bot.getX(), bot.getEyeY(), bot.getZ(), target.getX(), aimY, target.getZ());
        bot.setYRot(a[0]);
        // The head yaw is set along with the body yaw, so both face the same way when the throw
        // goes out.
        bot.yHeadRot = a[0];
        bot.setXRot(a[1]);
        return throwPearl();
    }

    private boolean throwPearl() {
        // The found pearl slot is turned into a hotbar slot; a negative result means no pearl, and
        // the throw is reported failed.
        int slot = MaceController.hotbarSlot(bot, MaceController.findSlot(bot, s -> s.is(Items.ENDER_PEARL)));
        return slot >= 0 && SwapEngine.throwPearl(bot, slot);
    }

    /** Jump and a wind charge at the bot's own feet, back to the target. */
    private boolean chargeFeet(LivingEntity target) {
        int wc = MaceController.hotbarSlot(bot, MaceController.findSlot(bot, s -> s.is(Items.WIND_CHARGE)));
        if (wc < 0) return false;
        // The bot faces away from the target before the jump and charge.
        MaceController.turnBackTo(bot, target);
        return SwapEngine.sameTickJumpAndWc(server, bot, wc);
    }

    /** Pearl and charge back to back: the charge fires from the offhand (the pearl is in hand). */
    private boolean chargeFromOffhand(LivingEntity target) {
        // Jumps only when grounded; the charge is fired with the pitch straight down.
        if (bot.onGround()) BotCommands.jumpOnce(server, botName);
        MaceController.turnBackTo(bot, target);
        return MaceController.fireChargeFromOffhand(bot, STRAIGHT_DOWN);
    }

    private void finish() {
        BotCommands.stopMoving(server, botName);
        // Restores the slot recorded at the start and starts the 80-tick cooldown.
        InventoryUtils.select(bot.getInventory(), prevSelected);
        cooldown = COOLDOWN_TICKS;
        phase = Phase.IDLE;
    }
}
