/*
 * Runs an elytra-and-mace dive as a phase machine advanced by tick: IDLE decides whether a dive
 * may start, EQUIPPING and LAUNCHING get the bot gliding, CLIMB gains height, DIVE steers at the
 * target's predicted position, and SMASH swings the mace after the glide is released. Each phase
 * handler first counts phaseTick, enforces its own time limit and calls abort on failure. abort
 * sends an airborne bot through GLIDE_DOWN and otherwise runs groundReset, which puts the chest
 * item back, reselects the old hotbar slot and sets the cooldown in readyAt. chestSaveSlot links
 * wearElytra to restoreChest, so the chest item displaced by the elytra can go back on.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.ElytraFlight;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;
import tellarix.util.VexLog;

/**
 * Elytra + mace dive:
 *
 *  CLIMB  Take off on fireworks and climb above the target.
 *  DIVE   Nose over and dive at where the target will be ({@link DiveLead}), no rockets.
 *  SMASH  Over the target, stop gliding (dive-bomb: take the elytra off) and smash with the
 *         mace on the way down. A smash that lands runs the onSmashLanded callback.
 *
 * The rocketless and wind-burst controllers fly the same dive: they build this class with
 * another {@link Launch}, which only changes how the flight gets its height.
 */
public final class ElytraMaceController {

    /** How the flight gets its height. */
    enum Launch {
        /** Fireworks: take off from the ground and climb. */
        ROCKETS,
        /** A wind charge at the bot's own feet; the elytra opens at the top of the jump. */
        WIND_CHARGE,
        /** A follow-up that starts whenever ticked, also mid-air: glides off the height it has,
         *  or relaunches with a wind charge when low. */
        FOLLOW_UP
    }

    /**
     * Rocket dives start only with the target at most this far away.
     */
    private static final double TRIGGER_RANGE = 24.0;
    /**
     * Wind-charge dives need the target between 4 and 8 blocks away.
     */
    private static final double WIND_MIN_RANGE = 4.0;
    /** About as far as a glide from the top of a wind-charge jump (some 7 blocks up) reaches. */
    private static final double WIND_MAX_RANGE = 8.0;
    /**
     * Follow-up dives start only with the target at most this far away.
     */
    private static final double FOLLOW_UP_RANGE = 24.0;
    /**
     * hasFireworksForCombo needs at least this many rockets carried.
     */
    private static final int MIN_ROCKETS = 2;
    /**
     * CLIMB fires at most one rocket per this many phase ticks.
     */
    private static final int ROCKET_INTERVAL = 10;

    // Height above the target before the dive, and how far out (per block of height) it may start.
    private static final double DIVE_ALT = 12.0;
    /**
     * The dive starts once horizontal distance is at most height times this: 12 blocks up, within
     * 18 blocks.
     */
    private static final double DIVE_SLOPE = 1.5;
    /**
     * A climb that times out lower than this above the target aborts instead of diving.
     */
    private static final double MIN_DIVE_ALT = 5.0;
    /** Clearance needed to open the elytra after a wind-charge jump. */
    private static final double MIN_GLIDE_CLEARANCE = 3.0;
    /** Still rising from a launch: wait for the top before gliding. */
    private static final double RISING_VY = 0.15;
    // The glide is released over the target, or where the free fall from here carries the bot
    // onto it; high enough that the fall counts for the smash.
    private static final double RELEASE_HORIZ = 2.5;
    /**
     * Minimum height above the target for the carry-based release in tickDive.
     */
    private static final double RELEASE_MIN_ALT = 2.0;
    /** Horizontal speed kept per tick of free fall. */
    private static final double AIR_DRAG = 0.91;
    /** Lead is only trusted far from the target; the last blocks aim straight at it. */
    private static final double LEAD_MIN_DIST = 6.0;
    /** The obstacle guard would pull the dive off the target, so it only steers while far. */
    private static final double GUARD_MIN_HORIZ = 8.0;

    /**
     * Negative pitch looks up, so the climb noses 40 degrees up, the cruise 5 up, and
     * GLIDE_DOWN_PITCH points 20 down.
     */
    private static final float CLIMB_PITCH = -40f;
    private static final float CRUISE_PITCH = -5f;
    /**
     * steer turns at most this many degrees of yaw and of pitch per tick.
     */
    private static final float MAX_YAW_STEP = 15f;
    private static final float MAX_PITCH_STEP = 12f;
    private static final float GLIDE_DOWN_PITCH = 20f;

    /**
     * With 2, the first EQUIPPING tick equips and the second moves to LAUNCHING.
     */
    private static final int EQUIP_SETTLE_TICKS = 2;
    /**
     * EQUIPPING and LAUNCHING each abort after this many ticks.
     */
    private static final int MAX_PHASE_TICKS = 40;
    private static final int CLIMB_MAX_TICKS = 160;
    private static final int DIVE_MAX_TICKS = 200;
    private static final int SMASH_MAX_TICKS = 30;
    private static final int GLIDE_DOWN_MAX_TICKS = 400;
    /**
     * Ticks from the end of a dive until the next one may start.
     */
    private static final int COOLDOWN_TICKS = 60;

    private enum Phase { IDLE, EQUIPPING, LAUNCHING, CLIMB, DIVE, SMASH, GLIDE_DOWN }
    /**
     * phaseTick counts ticks spent in the current phase; enterPhase zeroes it.
     */
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    /** Tick the next dive may start, on the bot's clock: the follow-up dive is ticked only while armed. */
    private int readyAt = 0;
    /**
     * phaseTick of the last climb rocket; startFlight sets it to 0 for the take-off rocket.
     */
    private int lastRocketTick = 0;
    /**
     * phaseTick at which the wind charge was fired; -1 until then, so a set value means a launch
     * was attempted.
     */
    private int launchTick = -1;
    /**
     * Horizontal distance on the previous SMASH tick, seeded at release, for the drifting-away
     * check.
     */
    private double lastHoriz = 0;

    /**
     * Inventory slot holding the chest item wearElytra took off; -1 when none is saved.
     */
    private int chestSaveSlot = -1;
    /** A landed smash left the elytra worn in the air; it comes off once the bot is down. */
    private boolean elytraLeftOn = false;
    /**
     * Hotbar selection at the start of the dive, selected again when it ends.
     */
    private int prevSelected = 0;
    private Runnable onSmashLanded;
    private final DiveLead lead = new DiveLead();
    /**
     * Reset at each dive start, at each flight start and on abort.
     */
    private final ElytraObstacleGuard.CrashDetector crashGuard = new ElytraObstacleGuard.CrashDetector();

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    /**
     * Chooses the start conditions in tickIdle and the branches in tickLaunching and startFlight.
     */
    private final Launch launch;

    public ElytraMaceController(ServerPlayer bot, MinecraftServer server) {
        this(bot, server, Launch.ROCKETS);
    }

    /**
     * Package-private, so only classes in this package choose a launch other than rockets.
     */
    ElytraMaceController(ServerPlayer bot, MinecraftServer server, Launch launch) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
        this.launch = launch;
    }

    /** Runs when a smash of this dive lands (the wind-burst follow-up arms itself here). */
    public void setOnSmashLanded(Runnable onSmashLanded) { this.onSmashLanded = onSmashLanded; }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public void reset() {
        // A mid-air abort leaves the phase at GLIDE_DOWN, so isExecuting can stay true after
        // reset.
        if (phase != Phase.IDLE) abort();
    }

    /** Fireworks for a rocket dive: the rocket-mace technique is on and enough rockets are carried. */
    public boolean hasFireworksForCombo() {
        return EffectiveSettings.of(botName).techniques().rocketMace
                && MaceController.count(bot, Items.FIREWORK_ROCKET) >= MIN_ROCKETS;
    }

    /** Mace, a usable elytra (worn or carried) and the fireworks for the rocket dive. */
    public boolean hasGearForCombo() {
        return hasFireworksForCombo() && MaceController.findMace(bot) >= 0 && hasElytra();
    }

    /** Runs one tick of the dive and returns true while it drives the bot. */
    public boolean tick(LivingEntity target, double dist) {
        // Each handler returns whether it drove the bot on this tick.
        return switch (phase) {
            case IDLE -> tickIdle(target, dist);
            case EQUIPPING -> tickEquipping(target);
            case LAUNCHING -> tickLaunching(target);
            case CLIMB -> tickClimb(target);
            case DIVE -> tickDive(target);
            case SMASH -> tickSmash(target);
            case GLIDE_DOWN -> tickGlideDown();
        };
    }

    private boolean tickIdle(LivingEntity target, double dist) {
        // Only the elytra this dive left on: another controller's (elytra spear) is its own.
        if (elytraLeftOn && bot.onGround()) {
            elytraLeftOn = false;
            ensureChestplateOnGround();
        }
        // readyAt is compared with the bot's own tickCount.
        if (target == null || !target.isAlive() || bot.tickCount < readyAt) return false;
        if (MaceController.findMace(bot) < 0 || !hasElytra()) return false;
        // E.g. a wind-charge dive starts on the ground with the target 6 blocks away and one wind
        // charge carried, but not at 9 blocks.
        boolean go = switch (launch) {
            case ROCKETS -> bot.onGround() && dist <= TRIGGER_RANGE && hasFireworksForCombo();
            case WIND_CHARGE -> bot.onGround() && dist >= WIND_MIN_RANGE && dist <= WIND_MAX_RANGE
                    && MaceController.count(bot, Items.WIND_CHARGE) > 0;
            // A follow-up starts in the air at once; on the ground it needs a wind charge to
            // relaunch.
            case FOLLOW_UP -> dist <= FOLLOW_UP_RANGE
                    && (!bot.onGround() || MaceController.count(bot, Items.WIND_CHARGE) > 0);
        };
        if (!go) return false;
        // Per-dive state is cleared here, since a dive ending by abort or endDive does not clear
        // all of it.
        chestSaveSlot = -1;
        prevSelected = InventoryUtils.selected(bot.getInventory());
        launchTick = -1;
        lead.reset();
        crashGuard.reset();
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' starts an elytra mace dive ({}) on {}",
                botName, launch, target.getName().getString());
        // Rocket take-offs put the elytra on first; wind launches only at the top of the jump,
        // so no elytra is worn on the ground (where the chestplate safety net would take it off).
        enterPhase(launch == Launch.ROCKETS ? Phase.EQUIPPING : Phase.LAUNCHING);
        return true;
    }

    private boolean tickEquipping(LivingEntity target) {
        phaseTick++;
        // A lost target or 40 ticks without getting airborne aborts.
        if (target == null || !target.isAlive() || phaseTick > MAX_PHASE_TICKS) { abort(); return false; }
        // The elytra goes on only on the first tick; without one the dive aborts.
        if (phaseTick == 1 && !wearElytra()) { abort(); return false; }
        if (phaseTick < EQUIP_SETTLE_TICKS) return true;
        enterPhase(Phase.LAUNCHING);
        return true;
    }

    /**
     * Puts a usable elytra on unless one is worn: the old chest item goes to a free hotbar slot,
     * else into the slot the elytra left. False without an elytra.
     */
    private boolean wearElytra() {
        // A usable elytra already worn means nothing moves and chestSaveSlot keeps its value.
        if (ElytraFlight.isUsable(bot.getItemBySlot(EquipmentSlot.CHEST))) return true;
        int from = findElytraInInventory();
        if (from < 0) return false;
        // Both stacks are copied before either slot is overwritten.
        ItemStack worn = bot.getItemBySlot(EquipmentSlot.CHEST).copy();
        ItemStack elytra = bot.getInventory().getItem(from).copy();
        bot.getInventory().setItem(from, ItemStack.EMPTY);
        bot.setItemSlot(EquipmentSlot.CHEST, elytra);
        if (!worn.isEmpty()) {
            chestSaveSlot = findFreeHotbarSlot();
            // A full hotbar sends the old chest item to the slot the elytra just left empty.
            if (chestSaveSlot < 0) chestSaveSlot = from;
            bot.getInventory().setItem(chestSaveSlot, worn);
        }
        return true;
    }

    private boolean tickLaunching(LivingEntity target) {
        phaseTick++;
        if (target == null || !target.isAlive() || phaseTick > MAX_PHASE_TICKS) { abort(); return false; }
        // The bot is held still and not sprinting through the launch.
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        // Gliding already: this is the first flight tick.
        if (bot.isFallFlying()) { startFlight(target); return true; }

        if (launch == Launch.ROCKETS) {
            // A jump leaves the ground, the elytra opens in the air, and the first rocket fires
            // once gliding (startFlight).
            if (bot.onGround()) BotCommands.jumpOnce(server, botName);
            else ElytraFlight.beginGlide(bot);
            return true;
        }
        // Wind-charge launches: ride the jump to its top, then open the elytra there.
        if (bot.getDeltaMovement().y > RISING_VY) return true;
        if (!bot.onGround()) {
            // At least 3 blocks of air below: wear the elytra now and start the glide.
            if (groundClearance() >= MIN_GLIDE_CLEARANCE) {
                if (!wearElytra()) { abort(); return false; }
                ElytraFlight.beginGlide(bot);
                return true;
            }
            // Too low to glide: a launch that came down short failed; else land, then launch.
            if (launchTick >= 0) { abort(); return false; }
            return true;
        }
        if (launchTick >= 0) {
            // Fired but still on the ground a few ticks later: the launch failed.
            if (phaseTick - launchTick > 3) { abort(); return false; }
            return true;
        }
        // A negative slot from either lookup aborts.
        int wc = MaceController.hotbarSlot(bot, MaceController.findSlot(bot, s -> s.is(Items.WIND_CHARGE)));
        if (wc < 0) { abort(); return false; }
        MaceController.turnBackTo(bot, target);
        // launchTick is set only when the combined jump and throw reports success; otherwise the
        // next tick tries again.
        if (SwapEngine.sameTickJumpAndWc(server, bot, wc)) launchTick = phaseTick;
        return true;
    }

    /** First gliding tick. */
    private void startFlight(LivingEntity target) {
        // The mace is taken in hand from the first flight tick on.
        holdMace();
        crashGuard.reset();
        if (launch == Launch.ROCKETS) {
            // The take-off rocket pushes along the look, so it points up first (the way CLIMB goes).
            MaceController.turnBackTo(bot, target);
            bot.setXRot(CLIMB_PITCH);
            fireRocket();
            enterPhase(Phase.CLIMB);
            // Matches the new phase's phaseTick of 0, so the first climb rocket waits until phase
            // tick 10.
            lastRocketTick = 0;
        } else {
            // The wind launch left the bot facing away: the glide starts pointed at the target.
            float[] a = BotMath.getAngles(bot.getX(), bot.getY(), bot.getZ(), target.getX(), target.getY(), target.getZ());
            bot.setYRot(a[0]);
            bot.yHeadRot = a[0];
            bot.setXRot(a[1]);
            enterPhase(Phase.DIVE);
        }
    }

    private boolean tickClimb(LivingEntity target) {
        phaseTick++;
        holdMace();
        // Touching the ground during the climb aborts.
        if (target == null || !target.isAlive() || bot.onGround()) { abort(); return false; }
        if (!bot.isFallFlying()) ElytraFlight.beginGlide(bot);
        double above = bot.getY() - target.getY();
        double horiz = MaceController.horizontalDist(bot, target);
        // After 160 ticks the climb dives if at least 5 blocks up, else aborts.
        if (phaseTick > CLIMB_MAX_TICKS) {
            if (above < MIN_DIVE_ALT) { abort(); return false; }
            enterPhase(Phase.DIVE);
            return true;
        }
        boolean high = above >= DIVE_ALT;
        // E.g. 14 blocks up and 20 away: 20 <= 21, so the dive starts.
        if (high && horiz <= above * DIVE_SLOPE) { enterPhase(Phase.DIVE); return true; }
        // Climb away from a close target (room to turn and dive back), toward a far one; once
        // high enough, cruise level until it is close enough to dive.
        if (bot.isFallFlying() && phaseTick - lastRocketTick >= ROCKET_INTERVAL
                && MaceController.count(bot, Items.FIREWORK_ROCKET) > 0 && (!high || horiz > above * DIVE_SLOPE * 2)) {
            fireRocket();
            lastRocketTick = phaseTick;
        }
        // Below DIVE_ALT and closer than 12 blocks the yaw points away from the target; otherwise
        // toward it.
        float yaw = horiz < DIVE_ALT && !high
                ? BotMath.getAngles(target.getX(), 0, target.getZ(), bot.getX(), 0, bot.getZ())[0]
                : BotMath.getAngles(bot.getX(), 0, bot.getZ(), target.getX(), 0, target.getZ())[0];
        // The obstacle guard may change both the yaw and the pitch before steering.
        float[] safe = ElytraObstacleGuard.avoid(bot, yaw, high ? CRUISE_PITCH : CLIMB_PITCH);
        steer(safe[0], safe[1]);
        if (crashGuard.crashed(bot)) { abort(); return false; }
        return true;
    }

    private boolean tickDive(LivingEntity target) {
        phaseTick++;
        holdMace();
        // Landing, a lost target or 200 ticks end the dive.
        if (target == null || !target.isAlive() || bot.onGround() || phaseTick > DIVE_MAX_TICKS) { abort(); return false; }
        if (!bot.isFallFlying()) ElytraFlight.beginGlide(bot);
        double dist = bot.distanceTo(target);
        double horiz = MaceController.horizontalDist(bot, target);
        double above = bot.getY() - target.getY();
        // Travel toward the target during a free fall from this height:
        // closing speed * (1 - drag^t) / (1 - drag).
        Vec3 v = bot.getDeltaMovement();
        // Closing speed is the horizontal velocity projected onto the direction to the target;
        // zero when right over it.
        double closing = horiz > 1.0E-3
                ? (v.x * (target.getX() - bot.getX()) + v.z * (target.getZ() - bot.getZ())) / horiz : 0.0;
        int fallTicks = DiveLead.ticksToDrop(above, v.y);
        // E.g. closing 1.0 with 10 fall ticks: (1 - 0.91^10) / 0.09 = (1 - 0.389) / 0.09, about
        // 6.8 blocks.
        double carry = Math.max(0.0, closing) * (1 - Math.pow(AIR_DRAG, fallTicks)) / (1 - AIR_DRAG);
        // Release needs a descent, and either the bot within 2.5 blocks sideways and over half a
        // block up, or at least 2 up with the carry within 2.5 of the gap. E.g. a gap of 8 with a
        // carry of 6.8 releases.
        if (v.y < 0 && ((horiz <= RELEASE_HORIZ && above > 0.5)
                || (above >= RELEASE_MIN_ALT && Math.abs(carry - horiz) <= RELEASE_HORIZ))) {
            lastHoriz = horiz;
            release();
            enterPhase(Phase.SMASH);
            return true;
        }
        // Came level with the target short of it: the dive missed.
        if (above < 0.5) { abort(); return false; }

        // Aim at where the target will be when the dive arrives.
        double speed = Math.max(0.5, bot.getDeltaMovement().length());
        Vec3 aim = dist > LEAD_MIN_DIST ? lead.lead(target, (int) (dist / speed)) : target.position();
        // Aims at the middle of the target's height.
        float[] a = BotMath.getAngles(bot.getX(), bot.getY(), bot.getZ(),
                aim.x, aim.y + target.getBbHeight() * 0.5, aim.z);
        if (horiz > GUARD_MIN_HORIZ) a = ElytraObstacleGuard.avoid(bot, a[0], a[1]);
        steer(a[0], a[1]);
        if (crashGuard.crashed(bot)) { abort(); return false; }
        return true;
    }

    /**
     * Keeps the mace in hand through the flight (the caller's weapon choice may select another
     * slot each tick), so the smash swing is charged by the end.
     */
    private void holdMace() {
        MaceController.holdMace(bot);
    }

    /** Leaves the glide so the fall counts for the smash; dive-bomb takes the elytra off as well. */
    private void release() {
        // The glide stops first; with dive-bomb on, restoreChest then swaps the elytra for chest
        // armour.
        if (bot.isFallFlying()) bot.stopFallFlying();
        if (EffectiveSettings.of(botName).techniques().diveBomb) restoreChest();
    }

    private boolean tickSmash(LivingEntity target) {
        phaseTick++;
        holdMace();
        // Landed, timed out, drifting away, or fell past the target's feet: the smash missed.
        double horiz = target == null ? 0 : MaceController.horizontalDist(bot, target);
        // Drifting away means more than 5 blocks off sideways and farther than on the last tick.
        boolean driftingAway = horiz > RELEASE_HORIZ * 2 && horiz > lastHoriz;
        lastHoriz = horiz;
        if (target == null || !target.isAlive() || bot.onGround() || phaseTick > SMASH_MAX_TICKS || driftingAway
                || (bot.getY() < target.getY() && !MaceController.inReach(bot, target))) {
            endDive(false);
            return false;
        }
        MaceController.face(bot, target);
        BotCommands.setMovement(server, botName, 1.0f, 0.0f);
        // Until the swing is ready and the target in reach, the bot keeps falling and the tick
        // returns true.
        if (MaceController.canSmash(bot) && MaceController.inReach(bot, target)) {
            boolean landed = MaceController.smash(bot, target);
            // The dive is already IDLE, with its cooldown set, before onSmashLanded runs.
            endDive(landed);
            if (landed) {
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' landed an elytra mace smash on {}",
                        botName, target.getName().getString());
                if (onSmashLanded != null) onSmashLanded.run();
            }
        }
        return true;
    }

    /**
     * After the smash: a landed smash cancels the fall, so the dive just ends and the elytra
     * stays worn for a follow-up (it comes off on the ground). Otherwise a bot still in the air
     * glides the rest of the way down.
     */
    private void endDive(boolean landed) {
        BotCommands.stopMoving(server, botName);
        // A miss goes through abort, which may glide the bot down.
        if (!landed) { abort(); return; }
        if (bot.onGround()) restoreChest();
        else elytraLeftOn = true;
        InventoryUtils.select(bot.getInventory(), prevSelected);
        // E.g. ending at tick 1000 allows the next dive from tick 1060.
        readyAt = bot.tickCount + COOLDOWN_TICKS;
        enterPhase(Phase.IDLE);
    }

    /**
     * A mid-air abort glides down first (the elytra goes back on if dive-bomb took it off); the
     * chest swap, reselect and cooldown run on the ground (here, or when GLIDE_DOWN lands).
     */
    private void abort() {
        crashGuard.reset();
        if (bot.isUsingItem()) bot.stopUsingItem();
        // wearElytra also puts back an elytra that dive-bomb took off; if none is available, the
        // ground reset runs even in the air.
        if (!bot.onGround() && wearElytra()) {
            enterPhase(Phase.GLIDE_DOWN);
            return;
        }
        groundReset();
    }

    /** Gentle nose-down glide to the ground after an abort or a missed smash. */
    private boolean tickGlideDown() {
        phaseTick++;
        // The descent ends on landing, after 400 ticks, or when the chest slot holds no usable
        // elytra.
        if (bot.onGround() || phaseTick > GLIDE_DOWN_MAX_TICKS
                || !ElytraFlight.isUsable(bot.getItemBySlot(EquipmentSlot.CHEST))) {
            groundReset();
            return false;
        }
        if (!bot.isFallFlying()) ElytraFlight.beginGlide(bot);
        // No steering happens here: the pitch is fixed 20 degrees down and the head follows the
        // body yaw.
        bot.setXRot(GLIDE_DOWN_PITCH);
        bot.yHeadRot = bot.getYRot();
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        return true;
    }

    private void groundReset() {
        if (bot.isFallFlying()) bot.stopFallFlying();
        // restoreChest does nothing unless an elytra is worn.
        restoreChest();
        InventoryUtils.select(bot.getInventory(), prevSelected);
        readyAt = bot.tickCount + COOLDOWN_TICKS;
        enterPhase(Phase.IDLE);
    }

    private void enterPhase(Phase p) {
        phase = p;
        // Handlers count phaseTick before their checks, so the first tick in a phase sees 1.
        phaseTick = 0;
    }

    /** Capped-rate turn toward the desired heading (yaw wrapped, pitch clamped to ±90). */
    private void steer(float desiredYaw, float desiredPitch) {
        float yaw = BotMath.smoothYawToward(bot.getYRot(), desiredYaw, MAX_YAW_STEP);
        // E.g. pitch -40 toward 30: the step is capped at 12, giving -28.
        float pitch = Mth.clamp(bot.getXRot()
                + Mth.clamp(desiredPitch - bot.getXRot(), -MAX_PITCH_STEP, MAX_PITCH_STEP), -90f, 90f);
        bot.setYRot(BotMath.wrapDegrees(yaw));
        bot.yHeadRot = bot.getYRot();
        bot.setXRot(pitch);
    }

    /** Blocks from the bot's feet down to the first non-air block, capped at 24. */
    private double groundClearance() {
        ServerLevel level = bot.level();
        BlockPos base = bot.blockPosition();
        for (int i = 0; i < 24; i++) {
            BlockPos p = base.below(i);
            // E.g. the bot at y 70.0 with the first solid block at y 66: the clearance is 70 - 67
            // = 3.
            if (!level.getBlockState(p).isAir()) return bot.getY() - (p.getY() + 1);
        }
        // Nothing solid within 24 blocks counts as 24.
        return 24.0;
    }

    /** Fires one rocket (pulled into the hotbar if needed) and keeps the held item. */
    private void fireRocket() {
        Inventory inv = bot.getInventory();
        int slot = MaceController.hotbarSlot(bot, MaceController.findSlot(bot, s -> s.is(Items.FIREWORK_ROCKET)));
        if (slot < 0) return;
        // The rocket is used from a briefly selected slot, then the previous selection is restored
        // in the same tick.
        int prev = InventoryUtils.selected(inv);
        InventoryUtils.select(inv, slot);
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(slot), InteractionHand.MAIN_HAND);
        InventoryUtils.select(inv, prev);
    }

    private boolean hasElytra() {
        return ElytraFlight.isUsable(bot.getItemBySlot(EquipmentSlot.CHEST)) || findElytraInInventory() >= 0;
    }

    /**
     * Takes a worn elytra off: back on goes the chest item saved at the start, else the best
     * chestplate carried; with neither the elytra goes into a free slot.
     */
    private void restoreChest() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        // Only an elytra is taken off; any other chest item is left as it is.
        if (!chest.is(Items.ELYTRA)) return;
        ItemStack elytra = chest.copy();
        // The saved slot is used only if it still holds a chest piece other than an elytra; the
        // saved slot is forgotten either way.
        int plateSlot = chestSaveSlot >= 0 && isChestPiece(bot.getInventory().getItem(chestSaveSlot))
                ? chestSaveSlot : findBestChestplateInInventory();
        chestSaveSlot = -1;
        if (plateSlot >= 0) {
            bot.setItemSlot(EquipmentSlot.CHEST, bot.getInventory().getItem(plateSlot).copy());
            // The elytra takes the slot the armour came from.
            bot.getInventory().setItem(plateSlot, elytra);
            return;
        }
        int store = findFreeSlot();
        // With no free slot the elytra stays worn.
        if (store < 0) return;
        bot.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        bot.getInventory().setItem(store, elytra);
    }

    /** A bot standing on the ground in an elytra puts its chest armour back on. */
    private void ensureChestplateOnGround() {
        if (!bot.onGround() || !bot.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) return;
        if (bot.isFallFlying()) bot.stopFallFlying();
        restoreChest();
    }

    private static boolean isChestPiece(ItemStack s) {
        return ArmorEvaluator.getSlot(s) == EquipmentSlot.CHEST && !s.is(Items.ELYTRA);
    }

    /** Ties keep the lower slot. */
    private int findBestChestplateInInventory() {
        Inventory inv = bot.getInventory();
        int best = -1;
        double bestScore = -1;
        // Scans the 36 main inventory slots; starting bestScore at -1 lets any chest piece scoring
        // above -1 win.
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (!isChestPiece(s)) continue;
            double score = ArmorEvaluator.score(s);
            if (score > bestScore) { bestScore = score; best = i; }
        }
        return best;
    }

    private int findElytraInInventory() {
        return MaceController.findSlot(bot, ElytraFlight::isUsable);
    }

    private int findFreeHotbarSlot() {
        Inventory inv = bot.getInventory();
        // Hotbar slots are 0 to 8.
        for (int i = 0; i < 9; i++) if (inv.getItem(i).isEmpty()) return i;
        return -1;
    }

    /** An empty slot, hotbar first. */
    private int findFreeSlot() {
        return MaceController.findSlot(bot, ItemStack::isEmpty);
    }
}
