package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.util.BotCommands;
import tellarix.util.ElytraFlight;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.VexLog;

/**
 * Elytra + Spear air combo:
 *
 *  RETREAT  Fly away from the target, nose up, firing rockets to climb and gain distance.
 *  APPROACH Turn back and aim AT the target; shortly before impact fire one rocket,
 *           then hold the spear charge so it deals damage on the pass.
 *  After the pass, retreat again and start the cycle over.
 */
public final class ElytraSpearController {

    private static final double TRIGGER_RANGE = 24.0;
    private static final double AIR_TRIGGER_RANGE = 60.0;
    private static final int MIN_ROCKETS = 2;
    // RETREAT fires rockets often to climb away; the APPROACH pass fires far more
    // sparingly (min gap between approach rockets).
    private static final int APPROACH_ROCKET_INTERVAL = 60;
    /**
     * 12 ticks is 0.6 s between retreat rockets at 20 ticks/s.
     */
    private static final int RETREAT_ROCKET_INTERVAL = 12;
    private static final int EQUIP_SETTLE_TICKS = 3;
    private static final int FLY_MAX_TICKS = 1200;
    private static final int MAX_PHASE_TICKS = 60;
    private static final int COOLDOWN_TICKS = 60;
    // Start charging the spear once the predicted impact is this many ticks away.
    private static final int CHARGE_LEAD_TICKS = 30;

    // APPROACH charge / pass thresholds.
    private static final double CLOSE_RANGE = 6.0;
    private static final double MIN_CLOSING_SPEED = 0.05;

    // Horizontal distance and ground clearance the retreat must reach before turning back.
    private static final double RUN_UP_DIST = 18.0;
    private static final double RUN_UP_ALT = 8.0;

    private static final int MIN_MODE_TICKS = 8;       // debounce mode change
    private static final int RETREAT_MAX_TICKS = 70;   // force the turn back after this long
    private static final double PASS_REACH = 3.5;     // overshoot / close-pass threshold (skim the target)
    // Climb pitch while retreating or when too close to the ground.
    private static final float CLIMB_PITCH = -38f;
    private static final float MAX_DIVE_PITCH = 35f;   // chase dive cap: never dive at the ground
    private static final double ALT_FLOOR = 5.0;       // never fly within this of terrain (dist-to-ground)
    /**
     * 13 degrees per tick × 20 ticks/s = 260°/s maximum yaw rate.
     */
    private static final float MAX_YAW_STEP = 13f;     // degrees/tick yaw
    private static final float MAX_PITCH_STEP = 9f;    // 9f × 20 ticks/s = 180°/s max turn
    // After a mid-air abort, stay in the GLIDE_DOWN phase until the bot is
    // back on the ground (max ~20s before forcing a hard reset).
    private static final int GLIDE_DOWN_MAX_TICKS = 400;
    private static final float GLIDE_DOWN_PITCH = 20f; // gentle nose-down glide

    private enum Phase { IDLE, EQUIPPING, LAUNCHING, FLYING, GLIDE_DOWN }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private int cooldown = 0;
    private int lastRocketTick = -100;
    private boolean chargeBoostDone = false;   // one rocket at the start of the charge run

    private enum FlyMode { RETREAT, APPROACH }
    private FlyMode flyMode = FlyMode.RETREAT;
    private int modeTick = 0;                  // ticks spent in the current mode
    private double minApproach = Double.MAX_VALUE;
    private boolean headingFrozen = false;     // close-in pass: hold the pass line on impact
    private float frozenYaw = 0f;
    private float frozenPitch = 0f;

    private int spearSlot = -1;
    private int chestSaveSlot = -1;
    private int elytraFromSlot = -1;
    private int prevSelected = 0;
    private boolean hadOriginalChestplate = false;
    private final ElytraObstacleGuard.CrashDetector crashGuard = new ElytraObstacleGuard.CrashDetector();

    private final ServerPlayer bot;
    private final MinecraftServer server;

    public ElytraSpearController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    /**
     * Runs one tick of the combo and returns true while it is driving the bot. The cooldown counts
     * down every tick, whatever the phase.
     */
    public boolean tick(LivingEntity target, double dist) {
        if (cooldown > 0) cooldown--;
        return switch (phase) {
            case IDLE -> tickIdle(target, dist);
            case EQUIPPING -> tickEquipping();
            case LAUNCHING -> tickLaunching();
            case FLYING -> tickFlying(target);
            case GLIDE_DOWN -> tickGlideDown();
        };
    }

    public void reset() {
        if (phase != Phase.IDLE) abort();
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public boolean hasGearForCombo() {
        return findSpearAnywhere() >= 0
                && findElytraInInventory() >= 0
                && countItem(Items.FIREWORK_ROCKET) >= MIN_ROCKETS;
    }

    private boolean tickIdle(LivingEntity target, double dist) {
        ensureChestplateOnGround();

        if (target == null || !target.isAlive()) return false;
        if (cooldown > 0) return false;
        if (!bot.onGround()) return false;

        // Airborne targets: engage from much farther away.
        boolean targetAir = isTargetAirborne(target);
        if (targetAir) {
            if (dist > AIR_TRIGGER_RANGE) return false;
        } else if (dist > TRIGGER_RANGE) {
            return false;
        }
        if (countItem(Items.FIREWORK_ROCKET) < MIN_ROCKETS) return false;
        if (findSpearAnywhere() < 0) return false;
        // A combo never starts while an elytra is already worn. The restore bookkeeping assumes
        // the chest held something else.
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (chest.is(Items.ELYTRA)) return false;

        elytraFromSlot = findElytraInInventory();
        if (elytraFromSlot < 0) return false;

        // The worn chest item and the selected slot are recorded here so they can be put back when
        // the combo ends.
        hadOriginalChestplate = !chest.isEmpty();
        prevSelected = InventoryUtils.selected(bot.getInventory());
        enterPhase(Phase.EQUIPPING);
        return true;
    }

    private boolean tickEquipping() {
        phaseTick++;
        if (phaseTick > MAX_PHASE_TICKS) { abort(); return false; }

        if (elytraFromSlot == -1) { enterPhase(Phase.LAUNCHING); return true; }

        // The swap happens only on the first equipping tick. The elytra's copy goes on the chest
        // and its slot is emptied, so if no hotbar slot is free the old chest item can go into
        // that emptied slot. chestSaveSlot stays -1 when nothing was worn.
        if (phaseTick == 1) {
            ItemStack currentChest = bot.getItemBySlot(EquipmentSlot.CHEST);
            ItemStack elytra = bot.getInventory().getItem(elytraFromSlot).copy();
            bot.getInventory().setItem(elytraFromSlot, ItemStack.EMPTY);
            bot.setItemSlot(EquipmentSlot.CHEST, elytra);
            if (!currentChest.isEmpty()) {
                chestSaveSlot = findFreeHotbarSlot();
                if (chestSaveSlot < 0) chestSaveSlot = elytraFromSlot;
                bot.getInventory().setItem(chestSaveSlot, currentChest.copy());
            } else {
                chestSaveSlot = -1;
            }
        }

        // Ticks 1 and 2 only wait. On tick 3 (EQUIP_SETTLE_TICKS) the chest must read as an
        // elytra, or the run aborts.
        if (phaseTick < EQUIP_SETTLE_TICKS) return true;
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA)) { abort(); return false; }
        enterPhase(Phase.LAUNCHING);
        return true;
    }

    private boolean tickLaunching() {
        phaseTick++;
        // Launch gets 30 ticks (1.5 s at 20 ticks/s). The first jump leaves the ground, and a
        // second jump while airborne but not yet gliding opens the elytra.
        if (phaseTick > 30) { abort(); return false; }

        String name = bot.getScoreboardName();
        BotCommands.stopMoving(server, name);
        bot.setSprinting(false);
        if (bot.onGround()) {
            BotCommands.jumpOnce(server, name);
            return true;
        }
        if (!bot.isFallFlying()) {
            BotCommands.jumpOnce(server, name);
            return true;
        }

        // Reset all per-flight state so every flight starts in RETREAT. With lastRocketTick at
        // -100, the first rocket gap check passes at once.
        spearSlot = ensureSpearInHotbar();
        if (spearSlot < 0) { abort(); return false; }
        flyMode = FlyMode.RETREAT;
        modeTick = 0;
        minApproach = Double.MAX_VALUE;
        headingFrozen = false;
        chargeBoostDone = false;
        lastRocketTick = -100;
        enterPhase(Phase.FLYING);
        return true;
    }

    private boolean tickFlying(LivingEntity target) {
        phaseTick++;
        if (target == null || !target.isAlive()) { abort(); return false; }
        if (phaseTick > FLY_MAX_TICKS) { abort(); return false; }

        // The spear is found and selected again every tick, so the main hand holds it for
        // startUsingItem and the charge damage.
        spearSlot = ensureSpearInHotbar();
        if (spearSlot < 0) { abort(); return false; }
        InventoryUtils.select(bot.getInventory(), spearSlot);
        EquipmentSync.syncNow(bot);

        BotCommands.stopMoving(server, bot.getScoreboardName());
        bot.setSprinting(false);

        // Only on the first flying tick is the heading snapped directly. After that, steer() turns
        // at the capped rates.
        if (phaseTick == 1) {
            // Depart facing away from the target, nose up.
            float yaw = yawAwayFrom(target);
            bot.setYRot(yaw);
            bot.yHeadRot = yaw;
            bot.setXRot(CLIMB_PITCH);
        }

        int rockets = countItem(Items.FIREWORK_ROCKET);
        double dist = bot.distanceTo(target);
        double speed = bot.getDeltaMovement().length();

        double clearance = groundClearance();
        engageFallFlying();
        // Only jump while actually grounded.
        if (bot.onGround()) BotCommands.jumpOnce(server, bot.getScoreboardName());
        boolean gliding = bot.isFallFlying() && !bot.onGround();

        modeTick++;
        float desiredYaw;
        float desiredPitch;
        // Below ALT_FLOOR the pitch is forced to CLIMB_PITCH, and the switch from RETREAT to
        // APPROACH is held back.
        boolean climbing = clearance < ALT_FLOOR;

        if (flyMode == FlyMode.RETREAT) {
            // CLIMB-OUT: head AWAY from the target and pitch up, firing a rocket
            // every RETREAT_ROCKET_INTERVAL ticks to keep the boost.
            if (bot.isUsingItem()) bot.stopUsingItem();
            chargeBoostDone = false;                 // re-arm the charge boost
            headingFrozen = false;                   // unfreeze the pass line
            desiredYaw = yawAwayFrom(target);
            desiredPitch = CLIMB_PITCH;
            if (gliding && rockets > 0 && (phaseTick - lastRocketTick) >= RETREAT_ROCKET_INTERVAL) {
                fireRocket();
                lastRocketTick = phaseTick;
            }
            // Climb until far and high enough, then go into APPROACH. Debounced, and forced
            // after RETREAT_MAX_TICKS even without the altitude.
            double horiz = horizontalDist(target);
            // The bot must spend at least 8 ticks in retreat. Then it needs 18 blocks horizontal
            // and 8 blocks clearance, or more than 70 ticks. Even the timed-out switch waits while
            // clearance is under 5.
            boolean ready = modeTick >= MIN_MODE_TICKS
                    && ((horiz >= RUN_UP_DIST && clearance >= RUN_UP_ALT) || modeTick > RETREAT_MAX_TICKS);
            if (ready && !climbing) {
                flyMode = FlyMode.APPROACH;
                modeTick = 0;
                minApproach = Double.MAX_VALUE;
                headingFrozen = false;
            }
        } else {
            // APPROACH: aim at the target; boost for the charge run; spear-hit once we're
            // close and committed, until the target is well past.
            minApproach = Math.min(minApproach, dist);

            // Estimate ticks to impact from the closing speed along the line to the target.
            Vec3 rel = bot.getDeltaMovement().subtract(target.getDeltaMovement());
            Vec3 toT = target.position().subtract(bot.position());
            double len = toT.length();
            // The length check avoids dividing by zero when the two positions coincide.
            double closing = len > 1.0E-4 ? rel.dot(toT.scale(1.0 / len)) : 0.0;
            double etaTicks = closing > MIN_CLOSING_SPEED ? dist / closing : Double.MAX_VALUE;
            boolean chargeNow = etaTicks <= CHARGE_LEAD_TICKS || dist <= CLOSE_RANGE;

            // The heading is latched once, at 6 blocks, and held until the next retreat. Otherwise
            // the aim toward the target would swing sharply as the bot passes through it.
            if (!headingFrozen && dist <= CLOSE_RANGE) {
                headingFrozen = true;
                frozenYaw = yawToward(target);
                frozenPitch = clampPitch(pitchToward(target), MAX_DIVE_PITCH);
            }
            if (headingFrozen) { desiredYaw = frozenYaw; desiredPitch = frozenPitch; }
            else {
                desiredYaw = yawToward(target);
                desiredPitch = clampPitch(pitchToward(target), MAX_DIVE_PITCH);
            }

            // The first tick of the charge window only stops any item use and fires the boost
            // rocket. Holding the spear and applying damage start on the next tick.
            if (chargeNow) {
                // One rocket the instant the charge window opens, then hold the spear
                // charge and apply its damage every tick after that.
                if (!chargeBoostDone) {
                    if (bot.isUsingItem()) bot.stopUsingItem();
                    if (gliding && rockets > 0) {
                        fireRocket();
                        lastRocketTick = phaseTick;
                    }
                    chargeBoostDone = true;
                } else {
                    if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
                    doSpearChargeDamage();
                }
            } else {
                if (bot.isUsingItem()) bot.stopUsingItem();
                // Leaving the window re-arms the single charge boost for the next time it opens.
                chargeBoostDone = false;
                // Mid-glide rocket every APPROACH_ROCKET_INTERVAL to bridge long gaps; the
                // ETA trigger above fires the actual charge boost just before impact.
                if (gliding && rockets > 0 && (phaseTick - lastRocketTick) >= APPROACH_ROCKET_INTERVAL) {
                    fireRocket();
                    lastRocketTick = phaseTick;
                }
            }

            // After the pass: overshoot the target, or barreled to a close flyby -> climb out.
            boolean passed = modeTick >= MIN_MODE_TICKS
                    && (dist <= PASS_REACH || (minApproach < CLOSE_RANGE + 1.0 && dist > minApproach + 3.0));
            if (passed) {
                if (bot.isUsingItem()) bot.stopUsingItem();
                flyMode = FlyMode.RETREAT;
                modeTick = 0;
                headingFrozen = false;
            }
        }

        // A mod/terrain obstacle overrides the chosen heading (climb/yaw steer around it).
        if (climbing) desiredPitch = CLIMB_PITCH;
        float[] safe = ElytraObstacleGuard.avoid(bot, desiredYaw, desiredPitch);
        desiredYaw = safe[0];
        desiredPitch = safe[1];

        steer(desiredYaw, desiredPitch);
        // Through abort(), a mid-air crash leads to GLIDE_DOWN, not an immediate chest swap.
        if (crashGuard.crashed(bot)) {
            // Hit something mid-glide. Stop the charge and abort to GLIDE_DOWN so the
            // bot can land gracefully before re-looping.
            VexLog.brief(TellaRix.LOGGER, "[TellaRix] '{}' flew into something — breaking off the elytra run", bot.getScoreboardName());
            abort();
            return false;
        }
        // With no rockets left and speed under 0.6 blocks/tick, the run cannot be kept up.
        if (rockets == 0 && speed < 0.6) { abort(); return false; }
        return true;
    }

    /** Capped-turn flight: yaw AND pitch glide to the desired heading at fixed max rates. */
    private void steer(float desiredYaw, float desiredPitch) {
        // Yaw uses the wrapped shortest difference. For example, turning from 170 to -170 is +20,
        // clamped to 13, giving 183, which wraps to -177. Pitch is not wrapped, because it lives
        // in -90..90.
        float curYaw = bot.getYRot();
        float yawDiff = Mth.degreesDifference(curYaw, desiredYaw);
        float yawStep = Mth.clamp(yawDiff, -MAX_YAW_STEP, MAX_YAW_STEP);
        float newYaw = Mth.wrapDegrees(curYaw + yawStep);

        float curPitch = bot.getXRot();
        float pitchDiff = desiredPitch - curPitch;
        float pitchStep = Mth.clamp(pitchDiff, -MAX_PITCH_STEP, MAX_PITCH_STEP);
        float newPitch = Mth.clamp(curPitch + pitchStep, -90f, 90f);

        bot.setYRot(newYaw);
        bot.setXRot(newPitch);
        bot.yHeadRot = newYaw;
    }

    /**
     * This uses the game's yaw convention, where 0 faces +Z and 90 faces -X. When the two are
     * horizontally almost level, the current yaw is kept, because atan2 would be meaningless
     * there.
     */
    private float yawToward(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        if (dx * dx + dz * dz < 1.0E-4) return bot.getYRot();
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Yaw pointing horizontally AWAY from the target (used for the retreat). */
    private float yawAwayFrom(LivingEntity target) {
        double dx = bot.getX() - target.getX();
        double dz = bot.getZ() - target.getZ();
        if (dx * dx + dz * dz < 1.0E-4) return bot.getYRot();
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Pitch that aims from the bot's eyes directly at the target. */
    private float pitchToward(LivingEntity target) {
        double dx = target.getX() - bot.getEyePosition().x;
        double dy = target.getEyeY() - bot.getEyePosition().y;
        double dz = target.getZ() - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        return (float) -Math.toDegrees(Math.atan2(dy, horiz));
    }

    /** Allow up to {@code maxDown} degrees nose-down, never steeper. */
    private static float clampPitch(float pitch, float maxDown) {
        // Only the nose-down side is limited. Climbing may go all the way to -90.
        return Mth.clamp(pitch, -90f, maxDown);
    }

    /** Distance (blocks) from the bot's feet down to the nearest non-air block, capped at 24. */
    private double groundClearance() {
        ServerLevel level = bot.level();
        BlockPos base = bot.blockPosition();
        for (int i = 0; i < 24; i++) {
            BlockPos p = base.below(i);
            if (!level.getBlockState(p).isAir()) {
                return bot.getY() - (p.getY() + 1);
            }
        }
        return 24.0;
    }

    /**
     * This does nothing unless the spear slot holds a spear with a kinetic weapon component. The
     * tick value passed is the use duration minus (delay + 1), floored at 0.
     */
    private void doSpearChargeDamage() {
        ItemStack spear = bot.getInventory().getItem(spearSlot);
        if (!spear.is(ItemTags.SPEARS)) return;
        KineticWeapon kw = spear.get(DataComponents.KINETIC_WEAPON);
        if (kw == null) return;
        int useDur = spear.getUseDuration(bot);
        int i = useDur - (kw.delayTicks() + 1);
        if (i < 0) i = 0;
        kw.damageEntities(spear, i, bot, EquipmentSlot.MAINHAND);
    }

    /**
     * A mid-air abort only switches to GLIDE_DOWN and keeps the elytra. The chest restore,
     * reselect and cooldown run on landing. On the ground they run here.
     */
    private void abort() {
        crashGuard.reset();
        if (bot.isUsingItem()) bot.stopUsingItem();
        if (!bot.onGround()) {
            // Mid-air abort: hand off to GLIDE_DOWN so the bot glides back to the
            // ground instead of dropping in place. Cleanup + cooldown happen once
            // it actually lands. Keeps the elytra equipped for the glide.
            enterPhase(Phase.GLIDE_DOWN);
            return;
        }
        // Already on the ground: cleanup synchronously, cooldown, IDLE.
        restoreChest();
        InventoryUtils.select(bot.getInventory(), prevSelected);
        cooldown = COOLDOWN_TICKS;
        enterPhase(Phase.IDLE);
    }

    /**
     * Nose-down glide to the ground after an aborted flight. Holds a gentle descent
     * pitch and tries to keep the elytra worn. Once on the ground (or after
     * GLIDE_DOWN_MAX_TICKS), swaps the chest slot back, clears fall-flight, sets the
     * cooldown, and returns to IDLE.
     */
    private boolean tickGlideDown() {
        phaseTick++;
        if (bot.isUsingItem()) bot.stopUsingItem();
        // 400 ticks is about 20 s at 20 ticks/s.
        if (phaseTick > GLIDE_DOWN_MAX_TICKS) {
            // Couldn't land in time: hard reset.
            forceGroundReset();
            return false;
        }
        if (bot.onGround()) {
            forceGroundReset();
            return false;
        }
        // Put an elytra back into the chest slot if it is no longer worn.
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        // If the elytra is gone from the chest, the worn item goes into the elytra's inventory
        // slot, so neither stack is lost.
        if (!chest.is(Items.ELYTRA)) {
            int elytraSlot = findElytraInInventory();
            if (elytraSlot >= 0) {
                ItemStack worn = chest.copy();
                ItemStack elytra = bot.getInventory().getItem(elytraSlot).copy();
                bot.getInventory().setItem(elytraSlot, worn);
                bot.setItemSlot(EquipmentSlot.CHEST, elytra);
            }
        }
        engageFallFlying();
        bot.setXRot(GLIDE_DOWN_PITCH);
        bot.yHeadRot = bot.getYRot();
        BotCommands.stopMoving(server, bot.getScoreboardName());
        bot.setSprinting(false);
        return true;
    }

    /** Hard reset back to IDLE: stop gliding, swap the chest slot back, cooldown. */
    private void forceGroundReset() {
        if (bot.isUsingItem()) bot.stopUsingItem();
        if (bot.isFallFlying()) bot.stopFallFlying();
        // On the ground the best chestplate is worn. If the glide timed out mid-air, restoreChest
        // tries the saved original instead.
        if (bot.onGround()) ensureChestplateOnGround(); else restoreChest();
        InventoryUtils.select(bot.getInventory(), prevSelected);
        cooldown = COOLDOWN_TICKS;
        enterPhase(Phase.IDLE);
    }

    private void enterPhase(Phase p) {
        phase = p;
        phaseTick = 0;
    }

    /** Start gliding if not already. */
    private void engageFallFlying() {
        if (bot.isFallFlying()) return;
        ElytraFlight.beginGlide(bot);
    }

    private double horizontalDist(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Fires one rocket, moving one into the hotbar first if needed. */
    private void fireRocket() {
        Inventory inv = bot.getInventory();
        int slot = -1;
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.FIREWORK_ROCKET)) { slot = i; break; }
        }
        if (slot < 0) {
            for (int i = 9; i < 36; i++) {
                if (inv.getItem(i).is(Items.FIREWORK_ROCKET)) { slot = i; break; }
            }
            if (slot < 0) return;
            slot = InventoryUtils.moveToHotbarSafe(inv, slot);
        }
        int prev = InventoryUtils.selected(inv);
        InventoryUtils.select(inv, slot);
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(slot), InteractionHand.MAIN_HAND);
        InventoryUtils.select(inv, prev);
    }

    private void restoreChest() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA)) return;
        ItemStack elytra = chest.copy();

        // Prefer to swap the elytra back to the ORIGINAL chestplate we saved when
        // the combo started. Otherwise fall back to the best one we can find
        // elsewhere in the inventory. If neither, return the elytra to inventory
        // so it isn't left worn on the chest.
        if (hadOriginalChestplate && chestSaveSlot >= 0) {
            ItemStack toWear = bot.getInventory().getItem(chestSaveSlot).copy();
            if (ArmorEvaluator.getSlot(toWear) == EquipmentSlot.CHEST && !toWear.is(Items.ELYTRA)) {
                bot.setItemSlot(EquipmentSlot.CHEST, toWear);
                bot.getInventory().setItem(chestSaveSlot, elytra);
                return;
            }
        }
        int plateSlot = findBestChestplateInInventory();
        if (plateSlot >= 0) {
            bot.setItemSlot(EquipmentSlot.CHEST, bot.getInventory().getItem(plateSlot).copy());
            bot.getInventory().setItem(plateSlot, elytra);
            return;
        }
        // No armor available — return the worn elytra to inventory so we don't
        // strand it on the chest slot.
        int elytraStore = findElytraStoreSlot();
        if (elytraStore < 0) return;
        bot.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        bot.getInventory().setItem(elytraStore, elytra);
    }

    /**
     * Safety net: if the bot is on the ground but still wearing an elytra, swap in
     * the best available chestplate NOW.
     */
    private void ensureChestplateOnGround() {
        if (!bot.onGround()) return;
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA)) return;
        if (bot.isFallFlying()) bot.stopFallFlying();

        int plateSlot = findBestChestplateInInventory();
        ItemStack elytra = chest.copy();
        if (plateSlot >= 0) {
            bot.setItemSlot(EquipmentSlot.CHEST, bot.getInventory().getItem(plateSlot).copy());
            bot.getInventory().setItem(plateSlot, elytra);
            return;
        }
        // Nothing to wear — return the elytra to inventory while the bot is on the ground.
        int store = findElytraStoreSlot();
        if (store < 0) return;
        bot.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        bot.getInventory().setItem(store, elytra);
    }

    private int ensureSpearInHotbar() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(ItemTags.SPEARS)) return i;
        }
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).is(ItemTags.SPEARS)) return InventoryUtils.moveToHotbarSafe(inv, i);
        }
        return -1;
    }

    private int findSpearAnywhere() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(ItemTags.SPEARS)) return i;
        }
        return -1;
    }

    /**
     * Only a strictly higher score replaces the best, so ties keep the lower slot.
     */
    private int findBestChestplateInInventory() {
        Inventory inv = bot.getInventory();
        int best = -1;
        double bestScore = -1;
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (ArmorEvaluator.getSlot(s) != EquipmentSlot.CHEST) continue;
            double score = ArmorEvaluator.score(s);
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    private int findElytraInInventory() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (ElytraFlight.isUsable(s)) return i;
        }
        return -1;
    }

    private int findFreeHotbarSlot() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) if (inv.getItem(i).isEmpty()) return i;
        return -1;
    }

    private int findElytraStoreSlot() {
        // Prefer an empty hotbar slot, but the main inventory works too.
        int slot = findFreeHotbarSlot();
        if (slot >= 0) return slot;
        Inventory inv = bot.getInventory();
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).isEmpty()) return i;
        }
        return -1;
    }

    /**
     * Heuristic check for whether {@code target} is in the air: not on the ground and
     * either fall-flying, in a riptide spin, or more than 4 blocks above the bot.
     */
    private boolean isTargetAirborne(LivingEntity target) {
        if (target == null || target.onGround()) return false;
        if (target.isFallFlying()) return true;
        if (target.isAutoSpinAttack()) return true;
        return target.getY() - bot.getY() > 4.0;
    }

    /**
     * Only slots 0..35 are counted, so items in the offhand or armor slots are not included.
     */
    private int countItem(Item item) {
        int total = 0;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) total += s.getCount();
        }
        return total;
    }
}
