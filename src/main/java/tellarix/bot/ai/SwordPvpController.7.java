package tellarix.bot.ai;

import java.util.Random;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;

public class SwordPvpController {

    private double attackRange = 3.0;

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private final WTapController wTap;
    private final ShieldController shieldController;
    private final StrafeController strafeController;

    private final FightState fightState = new FightState();
    private final SwingReach swingReach = new SwingReach();

    private LivingEntity target;
    private int tickCount;

    // Crit when falling — jump near target, sprint off for the crit hit.
    private boolean jumpedForCrit = false;
    private int critJumpTick = 0;
    private int critSwingHold = 0;          // frames to HOLD the deferred crit swing

    private boolean pendingAttack = false;

    private boolean swingIsMiss = false;
    private int reactionCountdown = -1;
    private final AxeController axeController;
    private int healPunishWindow = 0;
    private int armorPunishWindow = 0;
    private int targetPingMs = 0;
    private boolean targetHighPing = false;
    private int answerSwingWindow = 0;
    private int hitSelectHold = 0;
    private int uppercutRolledChain = -1;
    private boolean uppercutThisChain = false;
    private int noKbHoldW = 0;
    private int releaseAfterHit = 0;
    private int sprintHitHold = 0;
    private int overextendWindow = 0;
    private static final Random RNG = new Random();

    // Combo state: a chain of sword hits.
    private boolean inCombo = false;
    private int comboHitsLeft = 0;
    private int swingHold = 0;

    // Short crit window after the target lands.
    private int targetLandWindow = 0;
    private int mirrorPunishWindow = 0;

    private int autoCritWindow = 0;
    private int critFollowUpWindow = 0;
    private int critChainWindow = 0;
    private int comboLockHits = 0;

    private final String botName;
    private EffectiveSettings effectiveSettings;

    private float straightYaw = 0;
    private float straightPitch = 0;

    private boolean earlyCritThisCycle = false;

    /**
     * Fires only once charge reaches the threshold and a rolled reaction delay has run out. -1
     * means no delay is rolled yet. The countdown only ticks down on calls where charge is already
     * high enough, and it goes back to -1 after firing so the next swing rolls a fresh delay.
     * Setting it to 0 from outside makes the next ready call fire at once.
     */
    private boolean readyToFire(float charge, float threshold) {
        if (charge < threshold) {
            return false;
        }
        
        if (reactionCountdown == -1) {
            reactionCountdown = rollReactionDelay();
        }
        if (reactionCountdown > 0) {
            reactionCountdown--;
            return false;  
        }
        reactionCountdown = -1;     
        return true;
    }

    /**
     * Side effect: sets swingIsMiss, which the callers read right after, so this must run before
     * that check. With missChance <= 0 the swing never misses. Otherwise it misses with
     * probability missChance.
     */
    private float[] pickSwingRotation(EffectiveSettings es) {
        float yaw = straightYaw;
        float pitch = straightPitch;

        float p = (float) es.difficultyParams().missChance;
        swingIsMiss = false;
        if (p <= 0 || RNG.nextFloat() >= p) {

            return new float[]{yaw, pitch};
        }
        swingIsMiss = true;

        // A miss swings at a random offset from the true aim. Yaw is re-wrapped, and pitch is
        // clamped to [-90, 90] so the offset can't push the view past straight up or down.
        float yawOff = (RNG.nextFloat() - 0.5F) * 16F;   // ±8°
        float pitOff = (RNG.nextFloat() - 0.5F) * 12F;   // ±6°
        return new float[]{
                BotMath.wrapDegrees(yaw + yawOff),
                Math.max(-90F, Math.min(90F, pitch + pitOff))
        };
    }

    // Stop sprinting for a crit. The crit counts only when the hit is NOT a sprint hit.
    private void sprintOffForCrit() {

        bot.setSprinting(false);
        BotCommands.setSprinting(server, botName, false);
    }


    private double adaptiveScore = 0.0;
    private static final int WIND_CHARGE_RESERVE = 32;
    private static final int WIND_CHARGE_RODS_PER_CHECK = 4;
    private static final int REACT_NONE = 0;
    private static final int REACT_DEFLECT = 1;
    private static final int REACT_PUNISH = 2;
    private static final int DEFLECT_WINDOW = 4;
    private static final int PUNISH_WINDOW = 14;

    /**
     * Tracks whether the target keeps pressing in or backing off. Both count as pressure, so both
     * push toward a more aggressive style, while being comboed or losing forces SAFE.
     */
    private void updateAdaptiveStyle(LivingEntity target) {
        String name = botName;
        if (BotSettings.playStyleFor(name) != BotSettings.PlayStyle.ADAPTIVE) return;
        if (target == null) return;

        double dx = bot.getX() - target.getX();
        double dz = bot.getZ() - target.getZ();
        double len = Math.hypot(dx, dz);
        double signal = 0.0;
        if (len > 0.01) {
            Vec3 v = target.getDeltaMovement();
            // The target's horizontal velocity projected onto the direction from the target to the
            // bot. It is positive when the target closes in. The 0.1 dead zone ignores drift.
            double closing = (v.x * dx + v.z * dz) / len;
            if (closing > 0.1) signal += 1.0;       
            else if (closing < -0.1) signal -= 1.0; 
        }
        if (comboLockHits > 0) signal += 0.8;       
        if (targetIsEating()) signal -= 1.2;

        // Exponential average with 0.97 decay. A steady signal of 1.0 raises the score by 0.03 on
        // the first tick. Past inputs lose half their weight after about 23 ticks (0.97^23 ≈ 0.5).
        adaptiveScore = adaptiveScore * 0.97 + signal * 0.03;
        float botHp = bot.getHealth();
        float targetHp = target.getHealth();
        // Losing covers: bot at 12 HP or less, the target ahead by more than 6 (for example 10 vs
        // 17), or 3 or more hits taken in the current chain.
        boolean losing = botHp <= 12f || (botHp + 6f) < targetHp || comboLockHits >= 3;
        BotSettings.PlayStyle resolved;
        if (losing) resolved = BotSettings.PlayStyle.SAFE;
        else if (adaptiveScore > 0.2) resolved = BotSettings.PlayStyle.AGGRESSIVE;
        else if (adaptiveScore < -0.2) resolved = BotSettings.PlayStyle.AGGRESSIVE;
        else                            resolved = BotSettings.PlayStyle.DEFAULT;

        BotSettings.setAdaptiveResolved(name, resolved);
    }

    /**
     * Faces the target and swings the crit hit with sprint turned off.
     */
    private void critSwingNow(EffectiveSettings es, LivingEntity target) {
        EquipmentSync.syncNow(bot);
        float[] rot = pickSwingRotation(es);
        bot.setYRot(rot[0]);
        bot.setXRot(rot[1]);
        bot.setYHeadRot(rot[0]);
        bot.setYBodyRot(rot[0]);
        sprintOffForCrit();
        if (swingIsMiss) {
            // a miss WHIFFS -- never deals damage even if the aim happened to line up with the target.
            bot.swing(InteractionHand.MAIN_HAND);
            // A bare swing doesn't reset the attack meter, so a miss resets it by hand and costs
            // the same cooldown as a hit.
            bot.resetAttackStrengthTicker();
        } else {
            boolean inReach = bot.distanceTo(target) <= attackRange + 1.0 && bot.hasLineOfSight(target);
            if (inReach) {
                bot.attack(target);
                // Spawn crit particles ourselves (visual only).
                if (bot.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.CRIT,
                            target.getX(), target.getY(0.5), target.getZ(),
                            14, target.getBbWidth() * 0.4, target.getBbHeight() * 0.3, target.getBbWidth() * 0.4, 0.15);
                }
                bot.crit(target);
            }
            bot.swing(InteractionHand.MAIN_HAND);
        }
        pendingAttack = true;
        wTap.onAttack();
        strafeController.onAttack();
        afterAttackBlockhit();
    }

    private void orientAndSwing(EffectiveSettings es) {
        EquipmentSync.syncNow(bot);
        float[] rot = pickSwingRotation(es);
        bot.setYRot(rot[0]);
        bot.setXRot(rot[1]);
        bot.setYHeadRot(rot[0]);  // sync head + body so every damage direction check agrees
        bot.setYBodyRot(rot[0]);
        if (swingIsMiss) {
            // a miss WHIFFS -- never deals damage even if the aim happened to line up with the target.
            bot.swing(InteractionHand.MAIN_HAND);
            bot.resetAttackStrengthTicker();
        } else {
            BotCommands.attackOnce(server, botName);
        }
        pendingAttack = true;
        wTap.onAttack();
        strafeController.onAttack();
        afterAttackBlockhit();
    }

    /**
     * The gates run from cheapest to most situational. Held item, facing and line of sight are
     * checked before any reach or move logic, so a blocked tick changes no combo or crit state.
     */
    private void tryAttack(WeaponSelector.WeaponType weapon) {

        if (target == null) return;

        // Only melee-capable main-hand items may attack.
        ItemStack heldItem = bot.getMainHandItem();
        WeaponSelector.WeaponType heldType = WeaponSelector.getType(heldItem);
        boolean meleeCapable = heldType == WeaponSelector.WeaponType.SWORD
                || heldType == WeaponSelector.WeaponType.AXE
                || heldType == WeaponSelector.WeaponType.MACE
                || heldType == WeaponSelector.WeaponType.EMPTY
                || heldItem.is(Items.TRIDENT);
        if (!meleeCapable) {
            return;
        }
        if (!isFacingTarget()) {
            return;
        }
        // never attack through a wall.
        if (!bot.hasLineOfSight(target)) {
            return;
        }
        if (weapon == WeaponSelector.WeaponType.MACE && !MaceSmashGates.botMayUseSmashFallBonus(bot)) {
            return;
        }

        EffectiveSettings esForAim = EffectiveSettings.of(botName);

        float charge = bot.getAttackStrengthScale(0.0F);
        // Ticked on every attack attempt before the reach check, so the effective reach can vary
        // from swing to swing.
        swingReach.tick(charge, attackRange, esForAim.difficultyParams().reachFlips);
        if (bot.distanceTo(target) > swingReach.get(attackRange)) {

            // Out of reach the pending crit jump is dropped, so CRIT_PHASE2 isn't chosen later
            // against a target that is no longer close.
            jumpedForCrit = false;
            return;
        }

        String name = botName;
        final boolean targetInWeb = targetIsInWeb();

        Move move = decideMove(weapon, charge, esForAim);
        switch (move) {
            case AXE_FLICK -> doAxeFlick(weapon, charge, name, esForAim, targetInWeb);
            case AXE_DISABLE -> doAxeDisable(weapon, charge, name, esForAim, targetInWeb);
            case AUTO_CRIT -> doAutoCrit(weapon, charge, name, esForAim, targetInWeb);
            case MIRROR_PUNISH -> doMirrorPunish(weapon, charge, name, esForAim, targetInWeb);
            case ANSWER_SWING -> doAnswerSwing(weapon, charge, name, esForAim, targetInWeb);
            case COMBO -> doCombo(weapon, charge, name, esForAim, targetInWeb);
            case CRIT_PHASE2 -> doCritPhase2(weapon, charge, name, esForAim, targetInWeb);
            case SWEEP -> doSweep(weapon, charge, name, esForAim, targetInWeb);
            case PIN_FLEEING -> doPinFleeing(weapon, charge, name, esForAim, targetInWeb);
            case CRIT_JUMP -> doCritJump(weapon, charge, name, esForAim, targetInWeb);
            case FALLBACK -> doFallback(weapon, charge, name, esForAim, targetInWeb);
            default -> {
            }
        }
    }

    private enum Move {
        AXE_FLICK, AXE_DISABLE, AUTO_CRIT, MIRROR_PUNISH, ANSWER_SWING,
        COMBO, CRIT_PHASE2, SWEEP, PIN_FLEEING, CRIT_JUMP, FALLBACK, HOLD
    }

    private int flickAxeSlot() {
        // Only the hotbar, slots 0-8, is searched.
        for (int i = 0; i < 9; i++) {
            if (WeaponSelector.getType(bot.getInventory().getItem(i)) == WeaponSelector.WeaponType.AXE) return i;
        }
        return -1;
    }

    /**
     * The ONE decision point. Checks run in priority order:
     * axe-flick ▸ axe-disable ▸ webbed ▸ AutoCrit ▸ mirror-punish ▸ answer-swing ▸
     * being-comboed ▸ finishable ▸ combo continuation ▸ crit-phase2 ▸ combo start ▸
     * sweep ▸ pin-fleeing ▸ axe hold ▸ crit-jump ▸ fallback.
     */
    private Move decideMove(WeaponSelector.WeaponType weapon, float charge, EffectiveSettings esForAim) {
        if (weapon == WeaponSelector.WeaponType.SWORD && target.isBlocking()
                && axeController.seesShieldNow()
                && axeController.shouldDisableNow(charge, esForAim)
                && flickAxeSlot() >= 0) {
            return Move.AXE_FLICK;
        }
        if (weapon == WeaponSelector.WeaponType.AXE && target.isBlocking()
                && axeController.shouldDisableNow(charge, esForAim)) {
            return Move.AXE_DISABLE;
        }
        if ((weapon == WeaponSelector.WeaponType.SWORD || weapon == WeaponSelector.WeaponType.AXE)
                && targetIsInWeb() && !botIsInWeb()) {
            inCombo = false; comboHitsLeft = 0;
            if (jumpedForCrit) return Move.CRIT_PHASE2;
            if (canAttemptCrit()) return Move.CRIT_JUMP;
        }
        if (weapon == WeaponSelector.WeaponType.SWORD && autoCritWindow > 0 && !inCombo
                && !jumpedForCrit && bot.onGround() && canAttemptCrit() && charge >= 0.95f) {
            return Move.AUTO_CRIT;
        }
        if (weapon == WeaponSelector.WeaponType.SWORD && mirrorPunishWindow > 0 && !inCombo
                && !jumpedForCrit && !target.isBlocking() && bot.onGround() && charge >= 0.95f) {
            return Move.MIRROR_PUNISH;
        }
        if (weapon == WeaponSelector.WeaponType.SWORD && answerSwingWindow > 0 && !inCombo
                && !jumpedForCrit && !target.isBlocking() && bot.onGround() && charge >= 0.95f) {
            return Move.ANSWER_SWING;
        }

        if (!jumpedForCrit && weapon == WeaponSelector.WeaponType.SWORD
                && fightState.beingCombod() && canAttemptCrit()) {
            int chainNow = fightState.incomingComboHits();
            // The uppercut roll happens once per new incoming-chain count, with probability equal
            // to accuracy. Re-rolling every tick would make the jump near-certain over a long
            // chain.
            if (chainNow != uppercutRolledChain) {
                uppercutRolledChain = chainNow;
                uppercutThisChain = RNG.nextDouble() < effectiveSettings.difficultyParams().accuracy;
            }
            if (uppercutThisChain) {
                inCombo = false; comboHitsLeft = 0;
                return Move.CRIT_JUMP;
            }
        }

        if (!jumpedForCrit && targetFinishable()) {
            inCombo = false;
            comboHitsLeft = 0;
            if (canAttemptCrit()) return Move.CRIT_JUMP;
            // Swords pin a fleeing, nearly-dead target on the ground for the finish.
            if (weapon == WeaponSelector.WeaponType.SWORD && bot.onGround() && charge >= 0.95f) {
                return Move.PIN_FLEEING;
            }
        }
        if (inCombo && !jumpedForCrit) {
            return Move.COMBO;
        }
        if (jumpedForCrit) {
            return Move.CRIT_PHASE2;
        }

        maybeStartCombo();
        if (weapon == WeaponSelector.WeaponType.SWORD && bot.onGround() && countNearbyEnemies() >= 2) {
            return Move.SWEEP;
        }
        if (weapon == WeaponSelector.WeaponType.SWORD && bot.onGround() && charge >= 0.95f && targetFinishable()) {
            return Move.PIN_FLEEING;
        }
        if (weapon == WeaponSelector.WeaponType.AXE && target.isBlocking()) {
            return Move.HOLD;
        }
        if (canAttemptCrit()) return Move.CRIT_JUMP;
        return Move.FALLBACK;
    }

    /**
     * Against a laggy target (ping over 200 ms) it still opens with a sprint hit but starts no
     * combo. A high-ping target more than attackRange - 0.3 away (2.7 at the default) is not
     * opened on.
     */
    private boolean comboOpener(String name, EffectiveSettings esForAim) {
        if (targetCornered() || targetAtLedge()) {
            BotCommands.setMovement(server, name, 1.0F, 0.0F);
            bot.setSprinting(true);
            orientAndSwing(esForAim);
            // A 2-4 hit chain. maybeStartCombo rolls 2-5.
            inCombo = true; comboHitsLeft = 2 + RNG.nextInt(3);
            return true;
        }
        boolean veryLaggy = targetPingMs > 200;
        if ((bot.distanceTo(target) >= 2.0 || veryLaggy)
                && !(targetHighPing && bot.distanceTo(target) > attackRange - 0.3)) {
            BotCommands.setMovement(server, name, 1.0F, 0.0F);
            bot.setSprinting(true);
            orientAndSwing(esForAim);
            if (!veryLaggy) {
                sprintHitHold = 2; releaseAfterHit = 3;
                inCombo = true; comboHitsLeft = 2 + RNG.nextInt(3);
            }
            return true;
        }
        return false;
    }

    private boolean comboShieldLock() {
        // True only within 20 ticks of our last landed hit while a combo runs.
        return inCombo && fightState.ticksSinceOurHit() <= 20;
    }

    /** Latency-gated combo opener: begin a combo only when the target's ping is at most 200 ms. */
    private boolean maybeStartCombo() {
        if (targetPingMs <= 200 && shouldStartCombo()) {
            inCombo = true;
            comboHitsLeft = 2 + RNG.nextInt(4); // a 2-5 hit chain
            return true;
        }
        return false;
    }

    /**
     * Swaps to the axe, hits, then swaps back within the same tick. Each swap is synced so the
     * equipment state follows the hit.
     */
    private void doAxeFlick(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        int flickAxe = -1;
        for (int i = 0; i < 9; i++) {
            if (WeaponSelector.getType(bot.getInventory().getItem(i)) == WeaponSelector.WeaponType.AXE) { flickAxe = i; break; }
        }
        if (flickAxe >= 0) {
            // the target is still invulnerable from an earlier hit -> skip the flick
            if (target.invulnerableTime > 10) {
                return;
            }
            int prevSlot = InventoryUtils.selected(bot.getInventory());
            InventoryUtils.select(bot.getInventory(), flickAxe);
            EquipmentSync.syncNow(bot);
            bot.setSprinting(true);
            bot.attack(target);
            bot.swing(InteractionHand.MAIN_HAND);
            bot.resetAttackStrengthTicker();
            InventoryUtils.select(bot.getInventory(), prevSlot);
            EquipmentSync.syncNow(bot);
            axeController.onDisableSwung();
        }
        // No axe in the hotbar: do nothing.
    }

    private void doAxeDisable(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        bot.setSprinting(true);
        orientAndSwing(esForAim);
        axeController.onDisableSwung();
    }

    private void doAutoCrit(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        autoCritWindow = 0;
        BotCommands.jumpOnce(server, name);
        jumpedForCrit = true;
        critJumpTick = tickCount;
    }

    private void doMirrorPunish(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        mirrorPunishWindow = 0;
        shieldController.reset();
        BotCommands.setMovement(server, name, 1.0F, 0.0F);
        bot.setSprinting(true);
        orientAndSwing(esForAim);
    }

    private void doAnswerSwing(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        answerSwingWindow = 0;
        hitSelectHold = 0;
        BotCommands.setMovement(server, name, 1.0F, 0.0F);
        bot.setSprinting(true);
        orientAndSwing(esForAim);
        sprintHitHold = 2; releaseAfterHit = 3;
        inCombo = true; comboHitsLeft = 2 + RNG.nextInt(3);
    }

    private void doCombo(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        if (charge >= comboFireAt()) {
            // hold the swing for a descending target, up to 6 ticks
            if (targetDescending() && swingHold < 6) { swingHold++; return; }
            swingHold = 0;
            BotCommands.setMovement(server, name, 1.0F, 0.0F);
            bot.setSprinting(true);
            orientAndSwing(esForAim);
            sprintHitHold = 2; releaseAfterHit = 3;
            // A combo hit replaces any pending crit jump.
            jumpedForCrit = false; 
            comboHitsLeft--;
            if (comboHitsLeft <= 0) inCombo = false;
        }
    }

    private void doCritPhase2(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        EffectiveSettings critEs = EffectiveSettings.of(name);
        double critVelThreshold = critEs.difficultyParams().critThreshold;
        // Falling means downward speed below the difficulty's crit threshold, fall distance above
        // zero and not on ground. All three are needed for the swing to count as a crit.
        boolean falling = bot.getDeltaMovement().y < critVelThreshold
                && bot.fallDistance > 0.0 && !bot.onGround();
        // A crit jump that hasn't landed a hit 15 ticks after takeoff is abandoned, so a stale
        // jump doesn't keep blocking other moves.
        if (tickCount - critJumpTick > 15) { jumpedForCrit = false; return; } // crit jump expired after 15 ticks
        if (falling && charge < 0.92f) return;
        if (falling && (target.invulnerableTime > 2 || target.isBlocking())) {
            // The target is in hitstun or blocking: hold the crit until it can be hit.
            return;
        }
        if (falling) {
            critSwingHold = 2;
            critSwingNow(esForAim, target);
            if (!targetInWeb && esForAim.roll()) noKbHoldW = 5;
            jumpedForCrit = false;
            // After a crit, 12 ticks allow an immediate double crit on an airborne target, and 30
            // ticks lower the charge needed for the next jump.
            critFollowUpWindow = 12;      
            critChainWindow = 30;         
        }
    }

    private void doSweep(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        // Needs full charge, no sprint and no movement so the hit can be a sweep rather than a
        // sprint knockback hit.
        if (charge >= 1.0f) {
            sprintOffForCrit();
            BotCommands.setMovement(server, name, 0.0F, 0.0F);
            critSwingHold = 2;
            orientAndSwing(esForAim);
            jumpedForCrit = false;
        }
    }

    private void doPinFleeing(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        sprintOffForCrit();
        BotCommands.setMovement(server, name, 1.0F, 0.0F);
        critSwingHold = 2;
        orientAndSwing(esForAim);
        jumpedForCrit = false;
    }

    private void doCritJump(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        // A second jump right after a crit is taken only while the target is still airborne and
        // within 2.6 blocks.
        boolean doubleCrit = critFollowUpWindow > 0 && !target.onGround() && bot.distanceTo(target) <= 2.6;
        if (!bot.onGround()) {
            // In the air: strike once falling with a full attack meter.
            if (charge >= 0.95f && bot.fallDistance > 0.0) {
                critSwingHold = 2;
                critSwingNow(esForAim, target);
                if (esForAim.roll()) noKbHoldW = 5;
            }
            return;
        }
        if (doubleCrit && charge >= 0.95f) {
            BotCommands.jumpOnce(server, name);
            jumpedForCrit = true;
            critJumpTick = tickCount;
            critFollowUpWindow = 0;
            return;
        }
        if (!targetInWeb) {
            boolean critNow = (critChainWindow > 0
                    || targetLandWindow > 0 || healPunishWindow > 0 || armorPunishWindow > 0
                    || overextendWindow > 0
                    || axeController.punishActive())
                    && bot.distanceTo(target) <= 3.4;
            boolean earlyJump = !critNow && earlyCritThisCycle && charge < 0.95f
                    && bot.distanceTo(target) < 2.0 && targetPingMs <= 200
                    && !targetCornered() && !targetAtLedge();
            // A punish window or early jump lets the bot jump at 0.55 charge, since the meter
            // keeps filling during the arc. Otherwise it waits for 0.95.
            if (charge < (critNow || earlyJump ? 0.55f : 0.95f)) return;
            
            if (!critNow && targetDescending() && swingHold < 6) { swingHold++; return; }

            if (!critNow && shouldHoldSwing()) { hitSelectHold++; return; }
            if (critNow || readyToFire(charge, earlyJump ? 0.55f : 0.95f)) {
                hitSelectHold = 0;
                // nothing on a jump-arc can connect while the target is in hitstun.
                if (target.invulnerableTime > 6) {
                    if (!critNow) reactionCountdown = 0; // bank fire-readiness
                    return;
                }
                swingHold = 0;
                // comboOpener may take this tick instead of the jump. It is not tried in punish
                // windows or on early jumps.
                if (!critNow && !earlyJump && comboOpener(name, esForAim)) return;
                targetLandWindow = 0;
                BotCommands.jumpOnce(server, name);
                jumpedForCrit = true;
                critJumpTick = tickCount;
            }
        } else if (!botIsInWeb() && charge >= 0.95f && bot.distanceTo(target) <= attackRange) {
            BotCommands.stopMoving(server, name);
            sprintOffForCrit();
            // Horizontal speed squared below 0.0025, that is under 0.05 blocks/tick, so the jump
            // is near vertical and stays in reach of the webbed target.
            if (bot.getDeltaMovement().horizontalDistanceSqr() < 0.0025) {
                BotCommands.jumpOnce(server, name);
                jumpedForCrit = true;
                critJumpTick = tickCount;
            }
        }
    }

}
