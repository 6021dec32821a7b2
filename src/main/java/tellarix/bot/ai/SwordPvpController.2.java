package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.bot.perf.BotAiTier;
import tellarix.bot.perf.BotAiTierResolver;
import tellarix.march.TeamMarch;
import tellarix.util.BotCommands;
import tellarix.util.LedgeGuard;

/**
 * Per-tick sword combat brain for one bot. Each stage method returns true when some controller has
 * claimed the tick, and the stages after it are then not meant to run.
 */
public class SwordPvpController {

    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-AI");

    private final ServerPlayer            bot;
    private final MinecraftServer         server;
    private final PathFollower            pathFollower;


    private final ArmorManager            armorManager;
    private final OffhandManager          offhandManager;
    private final ShieldController        shieldController;
    private final RangedController        rangedController;
    private final HealingController       healingController;
    private final LoadoutManager          loadoutManager;
    private final FightState              fightState = new FightState();
    private final PotionController        potionController;
    private final BunnyHopController      bunnyHopController;
    private final CobwebEscapeController  cobwebEscapeController;
    private final ChorusEscapeController  chorusEscapeController;

    private final BubbleWebController     bubbleWebController;
    private final RocketlessElytraController rocketlessElytraController;
    private final FireEscapeController    fireEscapeController;
    private final CobwebTrapController       cobwebTrapController;
    private final WaterBucketClutchController waterBucketClutchController;

    private final WebDrainController      webDrainController;
    private final ElytraMaceController    elytraMaceController;

    private final ElytraSpearController   elytraSpearController;
    private final WindBurstElytraController windBurstElytraController;
    private final TridentMaceController   tridentMaceController;
    private final MaceController          maceController;
    private final SpearMaceController     spearMaceController;
    private final PearlCatchController    pearlCatchController;

    private final MendingController       mendingController;

    private int     mendDisengageTicks = 0;
    private int     mendDisengageCooldown = 0;
    private boolean mendIntent = false;
    private final MaceDiveForecast        diveForecast;
    private final MaceTotemGuard          maceTotemGuard;

    private LivingEntity fallDiver    = null;
    private boolean      maceTotemUp  = false;
    private final CartController          cartController;

    private final CrystalPvpController    crystalPvpController;
    private final AnchorPvpController     anchorPvpController;
    private final EnderPearlController    enderPearlController;
    private final ComboBreakController    comboBreakController;
    private final RestockController       restockController;
    private final ShulkerRaidController   shulkerRaidController;

    private LivingEntity target;
    private int          tickCount;

    private boolean prevMacePvpActive = false;

    private int     hitReact        = 0;
    private boolean offhandWantShield = false;

    private boolean offhandShieldMode = true;

    private volatile String revengeTargetName = null;
    private double  attackRange = 3.0;
    private boolean jumpedForCrit  = false;

    private int dodgeTicksLeft     = 0;
    private int fallShieldTicksLeft = 0;
    private boolean fallDiveActive     = false;
    private int fallShieldHoldTicks    = 0;
    private int hitReactTicks          = 0;
    private int healPunishWindow      = 0;
    private int uppercutRolledChain   = -1;

    private int noKbHoldW        = 0;
    private int releaseAfterHit  = 0;
    private int sprintHitHold    = 0;
    private int prevHurtTime     = 0;
    private boolean jumpResetPending = false;
    private int    crouchDodgeTicks  = 0;
    private int     kbYieldWindow    = 0;
    private int counterStunWindow = 0;

    private int    comboLockHits    = 0;
    private int    comboLockDecay   = 0;

    private final String         botName;
    private EffectiveSettings    effectiveSettings;

    private BotAiTier            aiTier = BotAiTier.FULL;

    private double  dist;
    private boolean specialExecuting;
    private boolean cpvpMode;
    private boolean elytraOffense;
    private boolean healing;
    private boolean fireEscapeBusy;

    private boolean tickReadAndEscape() {
        // Settings are re-read every tick so that changes made while the bot is running apply at
        // once, including the reach attribute.
        effectiveSettings = EffectiveSettings.of(botName);
        attackRange = effectiveSettings.attackRange();
        applyReachAttribute();

        float offhandHp = bot.getHealth();
        BotSettings.OffhandPreference offhandPref = effectiveSettings.offhandPreference();
        if (offhandPref == BotSettings.OffhandPreference.TOTEM) {
            offhandShieldMode = false;
            offhandWantShield = false;
        } else if (offhandPref == BotSettings.OffhandPreference.SHIELD) {
            // Hysteresis: drop to totem mode at or below the threshold, and return to shield only
            // 4 HP (2 hearts) above it. With 5 hearts set, that is totem at 10 HP and shield again
            // at 14 HP. This stops the offhand flipping on every small heal.
            float totemHp = (float)(effectiveSettings.offhandTotemHearts() * 2.0);
            if (offhandShieldMode) {
                if (offhandHp <= totemHp) offhandShieldMode = false;
            } else if (offhandHp >= totemHp + 4.0f) {
                offhandShieldMode = true;
            }
            offhandWantShield = offhandShieldMode;
        } else {
            float offhandLowHp = (float)(effectiveSettings.retreatHealthHearts() * 2.0);
            if (offhandShieldMode) {
                if (offhandHp <= offhandLowHp) offhandShieldMode = false;
            } else if (offhandHp >= offhandLowHp + 4.0f) {
                offhandShieldMode = true;
            }
            // In the default preference a shield is only wanted while the kit is pure sword. In
            // every other case the totem keeper runs.
            offhandWantShield = offhandShieldMode && isPureSwordKit();
        }
        if (!offhandWantShield) offhandManager.tickTotem();

        enderPearlController.tickPearlState();

        // In SLEEP tier, an idle bot that was not just hit searches for a target on only 1 tick in
        // 4 (tickCount & 3 == 0). On skipped ticks the old target and the old tier are kept.
        boolean sleepSkip = aiTier == BotAiTier.SLEEP && target == null && bot.hurtTime == 0
            && (tickCount & 3) != 0;
        if (!sleepSkip) {
            target = findTarget();
        }
        // MAX_VALUE with no target makes every "dist < x" check below false.
        dist = target != null ? bot.distanceTo(target) : Double.MAX_VALUE;
        fightState.tick(bot, target);

        if (!fightState.beingCombod()) {
            uppercutRolledChain = -1;   // chain broken
        }

        boolean macePvpActive = maceController.isExecuting() || elytraMaceController.isExecuting()
            || tridentMaceController.isExecuting() || elytraSpearController.isExecuting()
            || spearMaceController.isExecuting() || pearlCatchController.isExecuting()
            || rocketlessElytraController.isExecuting() || windBurstElytraController.isExecuting();
        specialExecuting = macePvpActive || cartController.isExecuting() || crystalPvpController.isExecuting()
                        || anchorPvpController.isExecuting() || spearMaceController.isExecuting()
                        || elytraMaceController.isExecuting() || windBurstElytraController.isExecuting()
                        || tridentMaceController.isExecuting() || pearlCatchController.isExecuting();

        if (!sleepSkip) {
            // The tier is resolved after the executing flags are computed, because those flags
            // feed into it.
            aiTier = BotAiTierResolver.resolve(bot, target, dist, macePvpActive, specialExecuting);
        }

        // Crystal PvP mode is only allowed at FULL tier.
        cpvpMode = aiTier == BotAiTier.FULL && inCrystalPvpMode(target);

        // A new hit shows as hurtTime going up from the previous tick. A hurtTime that is only
        // counting down is not a new hit.
        boolean freshHit = bot.hurtTime > prevHurtTime;
        prevHurtTime = bot.hurtTime;
        if (freshHit) {
            kbYieldWindow = 1;

            comboLockHits++;
            // Each hit adds to the combo count. The count resets to 0 after 40 ticks with no new
            // hit.
            comboLockDecay = 40;

            chooseHitReaction(cpvpMode, specialExecuting);

            // A counter-stun is only tried when no hit reaction was chosen and none is running. It
            // opens an 8-tick window and cancels sprint so the next swing can crit.
            if (hitReact == 0 && counterStunWindow == 0 && isHardIncomingHit()
                    && EffectiveSettings.of(botName).rollCounterStun()) {
                counterStunWindow = 8;
                sprintHitHold = 0;
                releaseAfterHit = 0;
                sprintOffForCrit();
                if (bot.onGround()) BotCommands.jumpOnce(server, botName);
            }
        } else if (kbYieldWindow > 0) {
            kbYieldWindow--;
        }
        if (counterStunWindow > 0) counterStunWindow--;
        // The reaction is cleared on the tick its timer reaches zero. A timer already at zero
        // leaves hitReact untouched.
        if (hitReactTicks > 0 && --hitReactTicks == 0) hitReact = 0;


        // The no-knockback W hold is frozen while the knockback yield window is open.
        if (noKbHoldW > 0 && kbYieldWindow == 0) noKbHoldW--;


        if (comboLockDecay > 0) {
            comboLockDecay--;
        } else {
            comboLockHits = 0;
        }

        jumpResetPending = false;

        if (cpvpMode || specialExecuting) crouchDodgeTicks = 0;
        // Shift is set before the decrement, so a value of N keeps the bot crouched for N ticks.
        // It is forced to 0 during crystal or special moves.
        bot.setShiftKeyDown(crouchDodgeTicks > 0);
        if (crouchDodgeTicks > 0) crouchDodgeTicks--;

        if (aiTier != BotAiTier.SLEEP && tickCount % 100 == 0 && BotSettings.gameLogs == BotSettings.GameLogs.DETAILED) {
            LivingEntity lastHurtBy = bot.getLastHurtByMob();
            LOGGER.info("[TellaRix-AI] {} | hp={} | tier={} | revengeTarget={} | autoTarget={} | lastHurtBy={} | playerCount={}",
                botName, bot.getHealth(), aiTier, revengeTargetName, effectiveSettings.autoTarget(),
                lastHurtBy != null ? lastHurtBy.getName().getString() : "null", bot.level().players().size());
        }

        // On the tick any mace or elytra move stops, the water-bucket clutch is told to suppress
        // the current fall.
        if (prevMacePvpActive && !macePvpActive) {
            waterBucketClutchController.suppressThisFall();
        }
        prevMacePvpActive = macePvpActive;


        if (!macePvpActive && !cpvpMode
                && waterBucketClutchController.tick()) return true;


        if (fireEscapeBusy) return true;

        if (effectiveSettings.fireEscape() && fireEscapeController.tick()) return true;

        // Chorus and cobweb escapes are skipped while the bubble web is active.
        if (!bubbleWebController.isActive() && chorusEscapeController.tick()) return true;

        if (!bubbleWebController.isActive() && cobwebEscapeController.tick()) return true;

        return false;
    }

    private boolean tickUpkeep() {
        if (webDrainController.tick(target)) return true;


        if (aiTier != BotAiTier.SLEEP) crystalPvpController.tickDetap(target);


        boolean criticalArmour = mendingController.hasCriticalPiece();

        // Mending is only considered at 12 HP (6 hearts) or more, and never in crystal play.
        mendIntent = mendingController.wantsToMend()
            && bot.getHealth() >= 12.0f
            && !cpvpMode
            && !crystalPvpController.isExecuting();
        if (mendDisengageTicks > 0)   mendDisengageTicks--;
        if (mendDisengageCooldown > 0) mendDisengageCooldown--;
        // A disengage lasts 30 ticks. The 200-tick cooldown counts down during it, so the next
        // disengage can start 170 ticks after this one ends.
        if (mendIntent && target != null && target.isAlive() && dist < 5.0
            && bot.getHealth() >= 12.0f && !specialExecuting
            && !mendingController.isMending()
            && mendDisengageTicks == 0 && mendDisengageCooldown == 0) {

            mendDisengageTicks    = 30;
            mendDisengageCooldown = 200;
        }

        // Continuing needs only 10 HP against 12 HP to start, so a small hit does not end the run
        // at once.
        if (mendDisengageTicks > 0 && target != null && target.isAlive()
            && dist < 5.0 && bot.getHealth() >= 10.0f
            && !cpvpMode && !crystalPvpController.isExecuting() && !specialExecuting) {
            double awayX = bot.getX() - target.getX();
            double awayZ = bot.getZ() - target.getZ();
            // If the two are within 0.01 blocks horizontally, the away direction is undefined, so
            // no turn is made.
            if (awayX * awayX + awayZ * awayZ > 1.0E-4) {
                // This is yaw in Minecraft's convention, and -sin and cos turn it back into the
                // facing vector. Bot at z=5 and target at z=0 give away (0,5), yaw 0 and look
                // (0,1).
                float awayYaw = (float) Math.toDegrees(Math.atan2(-awayX, awayZ));
                double lookX = -Math.sin(Math.toRadians(awayYaw));
                double lookZ =  Math.cos(Math.toRadians(awayYaw));
                if (!LedgeGuard.wouldFallDangerously(bot, lookX, lookZ, 3)) {

                    bot.setYRot(awayYaw);
                    bot.yHeadRot = awayYaw;
                    bot.setXRot(0.0f);
                    BotCommands.setSprinting(server, botName, true);
                    BotCommands.moveForward(server, botName);
                    return true;
                }
            }
            // If the ledge check or any condition fails, the disengage is cancelled instead of
            // waiting.
            mendDisengageTicks = 0;
        }

        // With critically worn armour, mending may start closer (4 instead of 5 blocks) and at
        // lower HP (10 instead of 12). It is also aborted later.
        double mendGap = criticalArmour ? 4.0 : 5.0;
        float  mendHp  = criticalArmour ? 10.0f : 12.0f;
        double abortGap = criticalArmour ? 3.0 : 3.5;
        float  abortHp  = criticalArmour ? 6.0f  : 8.0f;

        boolean combatMendLull = target != null && target.isAlive()
            && dist >= mendGap && bot.getHealth() >= mendHp
            && !specialExecuting;
        // In a fight outside a lull, mending is never started, only aborted. With no live target,
        // the mending controller runs freely.
        if (target != null && target.isAlive() && !combatMendLull) {
            if (mendingController.isMending()
                    && (dist < abortGap || bot.getHealth() < abortHp)) {
                mendingController.abortMending();
            }
        } else {
            if (mendingController.tick(target)) return true;
        }

        tickStanceWatchdog();

        if (!healingController.isHealing()
                && !cartController.isExecuting() && !crystalPvpController.isExecuting()
                && !anchorPvpController.isExecuting() && !spearMaceController.isExecuting()
                && !elytraMaceController.isExecuting() && !windBurstElytraController.isExecuting()
                && !rocketlessElytraController.isExecuting() && !elytraSpearController.isExecuting()
                && !tridentMaceController.isExecuting() && !pearlCatchController.isExecuting()
                && !(restockController.isExecuting() && bot.isFallFlying())
                && !potionController.isSplashing()
                && !jumpedForCrit) {
            // Armour and wind charges run on ticks ≡0 mod 20 and planks on ≡10, which spreads
            // inventory work across ticks.
            if (tickCount % 20 == 0) armorManager.equipFromInventory();
            if (tickCount % 20 == 0) craftWindChargesFromBreezeRods();
            if (tickCount % 20 == 10) craftPlanksFromLogs();
            offhandManager.tick(offhandWantShield);
            loadoutManager.tick();
        }

        boolean isHealingNow = healingController.isHealing();
        double potDist = target != null ? bot.distanceTo(target) : Double.MAX_VALUE;
        boolean potDrinking = potionController.tick(target, potDist, !isHealingNow);

        if (potDrinking && !isHealingNow) {
            rangedController.reset();
            shieldController.reset();
            return true;
        }

        boolean shieldDiveEnabled = effectiveSettings.shieldOnMaceDive();
        boolean movementFrozen = BotSettings.movementFrozen;
        MaceDiveForecast.Dive dive = diveForecast.soonest();
        // A forecast dive within 10 ticks counts as incoming. A forecast diver is preferred over
        // the current target.
        boolean diveSoon = dive != null && dive.ticks() <= 10;
        if (diveSoon || (target != null && isIncomingFallAttack(target))) {
            fallDiver = diveSoon ? (LivingEntity) dive.diver() : target;
            fallDiveActive     = true;
            // The hold counter restarts on every detection, so the 80-tick cap counts from the
            // last sighting.
            fallShieldHoldTicks = 0;

            // A new dodge is only started once the current one has 5 or fewer ticks left.
            if (!movementFrozen && dodgeTicksLeft <= 5) startMaceDodge(fallDiver);
        }
        if (fallDiveActive) {
            if (fallDiver == null || !fallDiver.isAlive()) fallDiver = target;
            if (shieldDiveEnabled && shouldHoldFallShield(fallDiver)
                    && ++fallShieldHoldTicks <= 80) {
                // Each held tick refreshes a 10-tick shield timer, so the shield stays up for up
                // to 10 ticks after the hold ends.
                fallShieldTicksLeft = 10;
            } else {
                fallDiveActive      = false;
                fallShieldHoldTicks = 0;
            }
        }

        if (!shieldDiveEnabled) { fallShieldTicksLeft = 0; stopFallAttackShield(); }
        else if (fallShieldTicksLeft > 0) {
            if (fallDiver != null && fallDiver != target) faceEntity(fallDiver);
            else if (target != null)                      lookAtTarget();
            tickFallAttackShield();
            fallShieldTicksLeft--;
        }
        if (!shieldDiveEnabled || fallShieldTicksLeft <= 0) stopFallAttackShield();

        // While the mace totem guard is up, the dodge keeps moving and the tick is always claimed.
        if (maceTotemUp) {
            if (dodgeTicksLeft > 0 && !movementFrozen) { tickMaceDodgeMovement(); dodgeTicksLeft--; }
            maceTotemGuard.reassert();
            return true;
        }

        if (dodgeTicksLeft > 0 && !movementFrozen) {
            tickMaceDodgeMovement();
            dodgeTicksLeft--;
            return true;
        }

        return false;
    }

    private boolean tickSurvival() {
        boolean inCombat = (target != null);

        boolean crystalling = crystalPvpController.isExecuting() || cpvpMode;

        boolean safeStyle    = effectiveSettings.playStyle() == BotSettings.PlayStyle.SAFE;
        boolean bubbleBadSpot = comboLockHits >= 3
                || bot.getHealth() <= (float)(effectiveSettings.retreatHealthHearts() * 2.0);
        // Once active, the bubble web keeps ticking whatever the conditions. Starting one needs
        // SAFE style, no crystal play, and either 3 or more combo hits or HP at the retreat level.
        if (bubbleWebController.isActive()
                || (target != null && !cpvpMode && !crystalling && safeStyle
                    && bubbleBadSpot && bubbleWebController.canStart())) {
            if (bubbleWebController.tick(target, healingController, enderPearlController)) return true;
        }

        boolean comboLocked = comboLockHits >= 3;
        boolean elytraExecuting = elytraMaceController.isExecuting()
            || windBurstElytraController.isExecuting()
            || rocketlessElytraController.isExecuting()
            || elytraSpearController.isExecuting();
        // Elytra offense carries on a move already running, or starts one when combo-locked with
        // the gear for it. It is only allowed at FULL tier.
        elytraOffense = target != null
            && aiTier == BotAiTier.FULL
            && !cpvpMode
            && effectiveSettings.useElytraMace()
            && (elytraExecuting

                || (comboLocked && elytraMaceController.hasGearForCombo()));
        // Healing is held back for offense only with a totem in the offhand and not starving.
        // Before a move has started, it also needs the target not to be eating.
        boolean holdHealForOffense = elytraOffense
            && offhandManager.hasTotemInOffhand()
            && (elytraExecuting || !targetIsEating())
            && !healingController.starving();

        float retreatHp = (float)(effectiveSettings.retreatHealthHearts() * 2.0);

        if (target != null && !crystalling
                && comboBreakController.tick(target, fightState, effectiveSettings, enderPearlController)) {
            return true;
        }

        boolean criticalHp = bot.getHealth() <= 6.0f;
        // At 6 HP (3 hearts) or less, the pearl retreat is used even while healing is held for
        // offense.
        if (target != null && !crystalling && (!holdHealForOffense || criticalHp)
                && bot.getHealth() <= retreatHp
                && !targetIsEating()
                && !totemSacrificeActive(target)
                && effectiveSettings.useEnderPearl()) {
            if (enderPearlController.tryThrow(target)) {
                shieldController.reset();
                healingController.requestSyncHeal();
                return true;
            }
        }

        boolean targetHealingNow = target != null && targetIsEating();
        // This is reset every tick. A 6-tick punish window opens only above 18 HP while the target
        // eats, otherwise a synced heal is requested.
        healPunishWindow = 0;
        if (targetHealingNow && !crystalling && !holdHealForOffense) {
            if (bot.getHealth() > 18.0f) healPunishWindow = 6;
            else                          healingController.requestSyncHeal();
        }

        if (target != null && !crystalling && !holdHealForOffense
                && bot.getHealth() <= retreatHp && !targetHealingNow
                && target.getHealth() >= 16.0f
                && !healingController.isHealing()) {
            cobwebTrapController.tryEmergencyWeb(target);
        }

        // When starving with food at hand, every mace and elytra move is reset so that eating is
        // not blocked by them.
        if (healingController.starving() && !healingController.isHealing() && hasFoodInInventory()) {
            spearMaceController.reset();
            elytraMaceController.reset();
            windBurstElytraController.reset();
            rocketlessElytraController.reset();
            elytraSpearController.reset();
            pearlCatchController.reset();
            maceController.reset();
        }

        if (holdHealForOffense) {

            healingController.abortHealing();
            healing = false;
        } else if (totemSacrificeActive(target) && !healingController.starving()) {

            healingController.abortHealing();
            healing = false;
        } else {

            healing = healingController.tick(inCombat && !crystalling, target, crystalling);
        }
        if (healing) shieldController.reset();

        if (healing && healingController.isRetreating() && !crystalling) {
            bunnyHopController.tick(true);
            rangedController.reset();
            shieldController.reset();
            return true;
        }

        if (TeamMarch.hasOrder(botName) && TeamMarch.tick(bot, server, pathFollower::chase)) return true;

        // A restock already running keeps going even while healing or in crystal play. New
        // restocks and shulker raids start only outside those states.
        if (target != null && restockController.isExecuting()) {

            if (restockController.tick(target)) return true;
        } else if (target != null && !healing && !crystalling) {
            if (restockController.tick(target)) return true;

            if (!restockController.isExecuting() && shulkerRaidController.tick(target)) return true;
        }
        // A raid is cancelled when healing, crystal play or a restock takes over.
        if (shulkerRaidController.isExecuting() && (healing || crystalling || restockController.isExecuting())) {
            shulkerRaidController.reset();
        }

        return false;
    }

}
