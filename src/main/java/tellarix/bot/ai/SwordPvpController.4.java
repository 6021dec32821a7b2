package tellarix.bot.ai;

import java.util.Random;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.bot.perf.BotAiTier;
import tellarix.util.BotCommands;

public class SwordPvpController {

    /**
     * Base reach; the punish and movement checks add 0.5 to 1.5 on top of it.
     */
    private double attackRange = 3.0;

    private static final Random RNG = new Random();

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final WTapController wTap;
    private final PathFollower pathFollower;
    private final OffhandManager offhandManager;
    private final ShieldController shieldController;
    private final RangedController rangedController;
    private final HealingController healingController;

    // Approach style used while walking in during the fight opening.
    private final ApproachStyle approachStyle = new ApproachStyle();

    // Opener state of the current fight. See FightState.
    private final FightState fightState = new FightState();

    // Jump controller
    private final BunnyHopController bunnyHopController;

    private final RocketlessElytraController rocketlessElytraController;
    private final CobwebTrapController cobwebTrapController;
    private final ElytraMaceController elytraMaceController;
    private final ElytraSpearController elytraSpearController;
    private final WindBurstElytraController windBurstElytraController;
    private final TridentMaceController tridentMaceController;

    // Mace controller
    private final MaceController maceController;
    private final SpearMaceController spearMaceController;
    // Whether the last mace combo that fired was the spear+mace one; used to
    // alternate it with the other mace openers.
    private boolean lastMaceComboWasSpear = false;
    private final PearlCatchController pearlCatchController;
    private final PredictionWebController predictionWebController;
    private final HeadWebController headWebController;
    private final JumpPlaceController jumpPlaceController;
    private final EnderPearlController enderPearlController;
    private LivingEntity target;
    private int critSwingHold = 0;
    // Per-cycle gates (reset when the attack charge rolls over):
    //   wTapThisCycle — does this swing sprint-reset (W-tap)?
    //   critThisCycle — does this swing try to crit?
    //   comboThisCycle — does this swing take part in a combo?
    //   reactionCountdown — ticks before the next swing is allowed; -1 = none
    private boolean wTapThisCycle = true;
    private boolean critThisCycle = true;
    private boolean comboThisCycle = false;
    private int reactionCountdown = -1;
    // Axe controller
    private final AxeController axeController;
    // Ticks left to punish the opponent for missing armor.
    private int armorPunishWindow = 0;
    // The opponent's connection latency, and whether it reads as high (>100ms).
    private int targetPingMs = 0;
    private boolean targetHighPing = false;
    // Opened when the opponent's attack charge drops sharply (they just swung).
    private int answerSwingWindow = 0;
    private float prevTargCharge = 0f;
    private int hitSelectHold = 0;
    private boolean hitSelectThisCycle = false;
    // How many jump-resets the opponent has been seen doing (capped at 5).
    private int oppJumpResets = 0;
    // Per-cycle jitter, rolled only against an opponent that jump-resets.
    private int jrJitter = 0;
    // While positive, a knockback is answered by holding W and sprinting at the target.
    private int noKbHoldW = 0;
    // The opponent's last-seen hurtTime and a short window in which their
    // reaction to a fresh hit is observed for jump-reset evidence.
    private int prevTargetHurtTime = 0;
    private int targetHitObserve = 0;
    // Cadence adjustment kept between 0 and 0.15, driven by how the opponent
    // reacts to being hit.
    private float comboCadenceBoost = 0f;
    // Ticks to stand still after a hit while in range.
    private int releaseAfterHit = 0;
    private int sprintHitHold = 0;
    // Cooldown between shield baits.
    private int shieldBaitCooldown = 0;
    // Balanced play style: open while the opponent is lower on health and aggressive.
    private int overextendWindow = 0;
    private boolean inCombo = false;
    private int swingHold = 0;
    private boolean prevTargetOnGround = true;
    // Target the read state below belongs to; a new target resets it.
    private LivingEntity readTarget = null;
    // Ticks since the target last landed.
    private int targetLandWindow = 0;
    // ── Mirror Blocking punish ─────────────────
    // Opened when the opponent lowers their shield.
    private boolean prevTargetBlocking = false;
    private int mirrorPunishWindow = 0;
    // ── Disable Shield action ──────────────────
    private boolean prevShieldDisabled = false;
    // True while the bot's offhand shield is on cooldown.
    private boolean shieldBrokenNow = false;
    // ── Auto-Crit After Shield Disable window ──
    private int autoCritWindow = 0;
    // ── Crit-Guarantee chain ───────────────────
    private int critFollowUpWindow = 0;
    private int critChainWindow = 0;
    // Counter-crit dodge: ticks of crouching against an incoming crit dive.
    private int crouchDodgeTicks = 0;

    // Ticks spent knocked back; past 10 the knockback handling stops taking the tick.
    private int knockbackTicks = 0;
    private int kbYieldWindow = 0;
    // While open, a knockback backs the bot off with S instead of standing still.
    private int counterStunWindow = 0;
    private final String botName;
    private EffectiveSettings effectiveSettings;
    private BotAiTier aiTier = BotAiTier.FULL;

    // ---- per-tick values ----
    private double dist;
    private boolean cpvpMode;
    private boolean elytraOffense;
    private boolean healing;
    private WeaponSelector.WeaponType weapon;
    private boolean spearMaceOffered;
    private boolean blocking;
    private boolean targetEating;

    private int hitReact = 0;
    private boolean earlyCritThisCycle = false;

    /**
     * Webs, hit reaction, knockback handling and the mace/elytra openers.
     * @return true if one of them consumed the tick.
     */
    private boolean tickMeleeOpeners() {
        rangedController.reset();
        // A webbed target while the bot is free cancels pushing forward through knockback and the
        // sprint-hit hold.
        if (targetIsInWeb() && !botIsInWeb()) {
            noKbHoldW = 0;
            sprintHitHold = 0;
        }
        if (!enderPearlController.suppressesWebs()) {
            if (predictionWebController.tick(target)) return true;
        }
        if (!enderPearlController.suppressesWebs()) {
            if (headWebController.tick(target)) return true;
        }
        // This runs even while pearls suppress webs; the suppression flag is passed in instead.
        if (cobwebTrapController.tick(target, critThisCycle,
                enderPearlController.suppressesWebs())) return true;
        // Hit reaction takes priority over knockback handling, except during elytra offense or a
        // running trident-mace combo.
        if (hitReact != 0 && !elytraOffense
                && !tridentMaceController.isExecuting() && runHitReaction()) {
            return true;
        }
        // The cap makes knockback handling alternate: ten consumed ticks, then one tick where this
        // is false and the counter resets below, after which it can take the tick again. A
        // knockback lasting 15 ticks is handled for ticks 1–10, falls through on tick 11, and is
        // handled again from tick 12.
        boolean knockedBack = knockbackTicks < 10
                && (kbYieldWindow > 0 || isKnockedBack())
                && !tridentMaceController.isExecuting()
                && !elytraOffense;
        if (knockedBack) {
            // The W-hold budget only drains on knockback ticks. A hard incoming hit skips it and
            // falls through to the stand-still handling.
            if (noKbHoldW > 0 && !isHardIncomingHit()) {
                // Hold W at the target through this knockback.
                noKbHoldW--;
                knockbackTicks++;
                inCombo = false;
                aimAtTarget();
                BotCommands.setMovement(server, botName, 1.0F, 0.0F);
                if (critSwingHold == 0) bot.setSprinting(true);
                return true;
            }
            knockbackTicks++;
            inCombo = false;
            swingHold = 0;
            targetLandWindow = 0;
            critFollowUpWindow = 0;
            maceController.reset();
            tridentMaceController.reset();
            pathFollower.reset();
            aimAtTarget();
            if (counterStunWindow > 0) {
                // Back away from the attacker.
                BotCommands.setMovement(server, botName, -1.0F, 0.0F);
                sprintHitHold = 0;
                sprintOffForCrit();
            } else {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
            }
            return true;
        }
        knockbackTicks = 0;
        if (!cpvpMode) {
            tryJumpReset();
        }
        // Crouch against an incoming crit dive while our own swing isn't charged.
        if (weapon == WeaponSelector.WeaponType.SWORD
                && !inCombo && bot.onGround()
                && crouchDodgeTicks == 0
                && bot.getAttackStrengthScale(0.0F) < 0.95F
                && dist <= attackRange + 0.5
                && incomingCritDive()) {
            // Set only from zero, so an active dodge is never extended.
            crouchDodgeTicks = 3;
        }
        // Read once, so every opener gate in this tick sees the same fireworks state.
        boolean fireworksForElytraMace = elytraMaceController.hasFireworksForCombo();
        // The spear+mace opener is offered once per fight, first, unless it
        // was the last mace combo to fire.
        if (aiTier == BotAiTier.FULL && !healing && !cpvpMode
                && !spearMaceOffered && !lastMaceComboWasSpear) {
            if (maySpecial(spearMaceController.isExecuting())) {
                spearMaceOffered = true;
                if (spearMaceController.tick(target, dist)) {
                    lastMaceComboWasSpear = true;
                    return true;
                }
            }
        }
        // Gate priority: elytraMace > windBurstElytra > rocketlessElytra > elytraSpear > tridentMace.
        if (aiTier == BotAiTier.FULL && !healing && !cpvpMode
                && effectiveSettings.useElytraMace()
                && maySpecial(elytraMaceController.isExecuting())
                && elytraMaceController.tick(target, dist)) {
            lastMaceComboWasSpear = false;
            return true;
        }
        // This gate has no maySpecial check; the controller's own tick decides.
        if (aiTier == BotAiTier.FULL && !healing && !cpvpMode
                && effectiveSettings.useElytraMace()
                && windBurstElytraController.tick(target, dist)) {
            lastMaceComboWasSpear = false;
            return true;
        }
        if (aiTier == BotAiTier.FULL && !healing && !cpvpMode
                && effectiveSettings.useElytraMace()
                && !fireworksForElytraMace
                && maySpecial(rocketlessElytraController.isExecuting())
                && rocketlessElytraController.tick(target, dist)) {
            lastMaceComboWasSpear = false;
            return true;
        }
        if (aiTier == BotAiTier.FULL && !healing && !cpvpMode
                && effectiveSettings.useElytraSpear()
                && maySpecial(elytraSpearController.isExecuting())
                && elytraSpearController.tick(target, dist)) {
            lastMaceComboWasSpear = false;
            return true;
        }
        // A running trident-mace combo keeps ticking even if canAttempt would now refuse. It
        // leaves lastMaceComboWasSpear untouched.
        if (aiTier == BotAiTier.FULL && !healing && !cpvpMode
                && (tridentMaceController.isExecuting()
                        || TridentMaceController.canAttempt(bot))
                && maySpecial(tridentMaceController.isExecuting())
                && tridentMaceController.tick(target, dist)) {
            return true;
        }
        // Spear+mace opener when it wasn't offered above.
        if (aiTier == BotAiTier.FULL && !healing && !cpvpMode
                && !spearMaceOffered && maySpecial(spearMaceController.isExecuting())
                && spearMaceController.tick(target, dist)) {
            lastMaceComboWasSpear = true;
            return true;
        }
        if (aiTier == BotAiTier.FULL && !healing && !cpvpMode
                && !fireworksForElytraMace
                && maySpecial(pearlCatchController.isExecuting())
                && pearlCatchController.tick(target, dist)) {
            return true;
        }
        if (aiTier == BotAiTier.FULL && !healing && !cpvpMode
                && maySpecial(maceController.isExecuting())
                && maceController.tick(target, dist)) {
            return true;
        }
        return false;
    }

    /**
     * Shield handling and the per-tick reads of the opponent that open the
     * punish and follow-up windows.
     * @return always false.
     */
    private boolean tickMeleeReads() {
        // Cleared each tick; only the shield controller sets it, and only on the sword/axe path.
        blocking = false;
        boolean swordFight = weapon == WeaponSelector.WeaponType.SWORD || weapon == WeaponSelector.WeaponType.AXE;
        if (!healing && swordFight) {
            // A main-hand item in use makes the shield unavailable.
            boolean usingMainHandItem = bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.MAIN_HAND;
            boolean shieldAvail = offhandManager.hasShieldInOffhand() && !usingMainHandItem;
            if (comboShieldLock()) {
                shieldController.reset();
                blocking = false;
            } else {
                // Careful play styles give up the shield to an axe holder.
                BotSettings.PlayStyle style = effectiveSettings.playStyle();
                // Sacrifice is reset every tick, so it lasts only while an axe holder stays within
                // 4.5.
                boolean sacrificeNow = (style == BotSettings.PlayStyle.SAFE || style == BotSettings.PlayStyle.DEFENSIVE)
                        && shieldAvail && dist <= 4.5 && !cpvpMode
                        && WeaponSelector.getType(target.getMainHandItem()) == WeaponSelector.WeaponType.AXE;
                shieldController.setSacrifice(sacrificeNow);
                // The bait cooldown only runs down on ticks that reach this point: sword or axe,
                // not healing, and not combo-locked.
                if (shieldBaitCooldown > 0) {
                    shieldBaitCooldown--;
                } else if (shieldAvail && dist <= 3.5 && !cpvpMode) {
                    // Bait with the shield while our swing recharges and theirs is ready.
                    float myCharge = bot.getAttackStrengthScale(0.0F);
                    float theirCharge = target instanceof Player pl ? pl.getAttackStrengthScale(0.0F) : 1.0F;
                    // Bait when our charge is between 0.3 and 0.6 and theirs is at least 0.6. A
                    // non-player counts as fully charged. The bait lasts 4–7 ticks, followed by a
                    // 60-tick cooldown.
                    if (myCharge >= 0.3F && myCharge <= 0.6F && theirCharge >= 0.6F && effectiveSettings.roll()) {
                        shieldController.requestBait(4 + RNG.nextInt(4));
                        shieldBaitCooldown = 60;
                    }
                }
                shieldController.tick(target, shieldAvail);
                blocking = shieldController.isBlocking();
            }
        } else {
            shieldController.reset();
        }
        targetEating = targetIsEating();
        if (target != null) {
            // The previous-tick fields are seeded from the new target's current state. This keeps
            // the first tick from reading a landing, a lowered shield, a fresh hit or a charge
            // drop that happened against someone else.
            if (target != readTarget) {
                // New target: start its reads over.
                readTarget = target;
                oppJumpResets = 0;
                comboCadenceBoost = 0.0F;
                jrJitter = 0;
                targetHitObserve = 0;
                prevTargetOnGround = target.onGround();
                prevTargetBlocking = target.isBlocking();
                prevTargetHurtTime = target.hurtTime;
                prevTargCharge = target instanceof Player rp ? rp.getAttackStrengthScale(0.0F) : 0.0F;
            }
            boolean landedNow = !prevTargetOnGround && target.onGround();
            prevTargetOnGround = target.onGround();
            if (landedNow) {
                targetLandWindow = 3;
            } else if (targetLandWindow > 0) {
                targetLandWindow--;
            }
            if (critFollowUpWindow > 0) {
                critFollowUpWindow--;
            }
            if (critChainWindow > 0) {
                critChainWindow--;
            }
            axeController.tickWindows();
            boolean targetBlockingNow = target.isBlocking();
            // A shield lowered within attackRange + 0.5 (3.5 by default) opens the window at 5. It
            // is decremented the same tick, leaving 4.
            if (prevTargetBlocking && !targetBlockingNow && bot.distanceTo(target) <= attackRange + 0.5
                    && EffectiveSettings.of(botName).roll()) {
                mirrorPunishWindow = 5;
            }
            prevTargetBlocking = targetBlockingNow;
            if (mirrorPunishWindow > 0) {
                mirrorPunishWindow--;
            }
            ItemStack offh = bot.getOffhandItem();
            boolean shieldDisabledNow = offh.is(Items.SHIELD) && bot.getCooldowns().isOnCooldown(offh);
            // Only the tick the offhand shield goes onto cooldown opens the window, at 8, read as
            // 7 after this tick's decrement.
            if (shieldDisabledNow && !prevShieldDisabled && bot.distanceTo(target) <= attackRange + 1.0
                    && EffectiveSettings.of(botName).roll()) {
                autoCritWindow = 8;
            }
            prevShieldDisabled = shieldDisabledNow;
            // Follows the cooldown state every tick, unlike the one-shot autoCritWindow trigger
            // above it.
            shieldBrokenNow = shieldDisabledNow;
            // No sprinting at all while our shield is on cooldown.
            if (shieldDisabledNow) {
                bot.setSprinting(false);
            }
            healingController.setShieldBroken(shieldDisabledNow);
            if (autoCritWindow > 0) {
                autoCritWindow--;
            }
            // Refreshed to 20 every tick the armor is missing within 36 blocks. It only counts
            // down once the armor is back or the target is farther away.
            if (targetArmorMissing(target) && bot.distanceTo(target) <= 36.0) {
                armorPunishWindow = 20;
            } else if (armorPunishWindow > 0) {
                armorPunishWindow--;
            }
            targetPingMs = target instanceof ServerPlayer sp2 ? sp2.connection.latency() : 0;
            targetHighPing = targetPingMs > 100;
            if (target instanceof Player tp) {
                float tCharge = tp.getAttackStrengthScale(0.0F);
                // A drop of at least 0.4 between two ticks reads as a swing, for example 1.0 to
                // 0.2. A non-player target never opens this window.
                if (prevTargCharge - tCharge >= 0.4F && bot.distanceTo(target) <= attackRange + 0.5
                        && EffectiveSettings.of(botName).roll()) {
                    answerSwingWindow = 4;
                }
                prevTargCharge = tCharge;
            }
            if (answerSwingWindow > 0) {
                answerSwingWindow--;
            }
            // Opens only when the target trails by more than 4 health. With the bot at 18, a
            // target at 13 qualifies (17 < 18) and one at 14 does not. Refreshed to 40 while that
            // holds.
            if (effectiveSettings.playStyle() == BotSettings.PlayStyle.BALANCED
                    && target.getHealth() + 4.0F < bot.getHealth() && opponentAggressive()) {
                overextendWindow = 40;
            } else if (overextendWindow > 0) {
                overextendWindow--;
            }
            // After a fresh hit on the target, watch how it moves: a steep jump
            // with little drift counts as a jump-reset.
            boolean targetFreshHurt = target.hurtTime > prevTargetHurtTime;
            prevTargetHurtTime = target.hurtTime;
            if (targetFreshHurt) {
                targetHitObserve = 3;
            } else if (targetHitObserve > 0) {
                targetHitObserve--;
                Vec3 tv = target.getDeltaMovement();
                double drift = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
                // A rise above 0.3 with under 0.15 horizontal speed counts as one jump-reset,
                // capped at 5, and ends the observation early.
                if (!target.onGround() && tv.y > 0.3 && drift < 0.15) {
                    if (oppJumpResets < 5) {
                        oppJumpResets++;
                    }
                    targetHitObserve = 0;
                } else if (!target.onGround() && tv.y > 0.1) {
                    comboCadenceBoost = Math.max(0.0F, comboCadenceBoost - 0.05F);
                    targetHitObserve = 0;
                } else if (targetHitObserve == 0 && target.onGround()) {
                    comboCadenceBoost = Math.min(0.15F, comboCadenceBoost + 0.05F);
                }
            }
        }
        return false;
    }

    /**
     * Per-cycle rolls, chasing or in-range movement, and the attack.
     */
    private void tickMeleeExchange() {
        if (!targetEating) {
            float cycleCharge = bot.getAttackStrengthScale(0.0F);
            // Any charge under 0.15 counts as the start of a cycle, so the gates are re-rolled on
            // every tick the charge stays that low. The last roll before the charge passes 0.15 is
            // the one that holds. While the target eats, nothing is re-rolled and the previous
            // cycle's gates carry over.
            if (cycleCharge < 0.15F) {
                // A new attack cycle has started: roll its gates.
                wTapThisCycle = true;
                critThisCycle = true;
                comboThisCycle = true;
                reactionCountdown = -1;
                // Hit-select on 45% of cycles. An early crit is only possible on the others, and
                // only with reactionMaxTicks of 2 or less.
                hitSelectThisCycle = RNG.nextInt(100) < 45;
                EffectiveSettings cycleEs = EffectiveSettings.of(botName);
                earlyCritThisCycle = !hitSelectThisCycle && cycleEs.difficultyParams().reactionMaxTicks <= 2
                        && cycleEs.roll();
                // Jitter of 0–3 ticks only after the opponent has been seen jump-resetting at
                // least twice.
                jrJitter = oppJumpResets >= 2 ? RNG.nextInt(4) : 0;
                hitSelectHold = 0;
            }
        }
        if (dist > attackRange) {
            // Pearl toward a far target the other gap closers can't reach.
            if (effectiveSettings.techniques().pearlGrapple && effectiveSettings.pearlChasing()
                    && !spearMaceController.canCloseGap(dist) && dist > 12.0 && dist < 36.0 && bot.getHealth() > 6.0F
                    && bot.hasLineOfSight(target) && !cobwebTrapController.placedWebRecently()
                    && enderPearlController.tryThrowToward(target)) {
                // Asks for a heal when at least 4 health is missing, e.g. 16 of 20.
                if (bot.getHealth() <= bot.getMaxHealth() - 4.0F) {
                    healingController.requestSyncHeal();
                }
                lookAtTarget();
                return;
            }
            releaseAfterHit = 0;
            sprintHitHold = 0;
            // Any punish window skips the careful opening walk and forces sprinting below.
            boolean punishWindow = targetEating || armorPunishWindow > 0 || overextendWindow > 0;
            boolean maceStyleKit = weapon == WeaponSelector.WeaponType.MACE || spearMaceController.isExecuting()
                    || elytraMaceController.isExecuting() || rocketlessElytraController.isExecuting()
                    || elytraSpearController.isExecuting() || windBurstElytraController.isExecuting()
                    || tridentMaceController.isExecuting() || maceController.isExecuting();
            boolean openingWalk = fightState.isOpening() && !punishWindow && !maceStyleKit
                    && (weapon == WeaponSelector.WeaponType.SWORD || weapon == WeaponSelector.WeaponType.AXE);
            releaseAfterHit = 0;
            sprintHitHold = 0;
            if (openingWalk) {
                double approachStrafe = EffectiveSettings.of(botName).difficultyParams().strafeAngle;
                // 0.0025 is squared speed, i.e. moving faster than 0.05 blocks per tick
                // horizontally.
                boolean targetMoving = target.getDeltaMovement().horizontalDistanceSqr() > 0.0025;
                approachStyle.tick(dist, approachStrafe, targetMoving);
                // A pause is ignored in water so the bot doesn't sink while stopped.
                if (approachStyle.paused() && !bot.isInWater()) {
                    pathFollower.reset();
                    BotCommands.stopMoving(server, botName);
                    bot.setSprinting(false);
                    lookAtTarget();
                    return;
                }
                Vec3 walkGoal = approachStyle.goal(target, bot.position(), dist);
                Vec3 spread = effectiveSettings.chaseSpread() ? ChaseSpread.offsetFor(bot, target, dist) : null;
                pathFollower.chase(spread != null ? walkGoal.add(spread) : walkGoal, target.position());
            } else {
                Vec3 spread = effectiveSettings.chaseSpread() ? ChaseSpread.offsetFor(bot, target, dist) : null;
                if (spread != null) {
                    pathFollower.chase(target.position().add(spread), target.position());
                } else {
                    pathFollower.chase(target, target.position());
                }
            }
            lookAtTarget();
            // Sprinting is left to swim navigation.
            if (!pathFollower.isSwimNav()) {
                if (punishWindow) {
                    bot.setSprinting(true);
                } else if (openingWalk) {
                    double approachStrafe = EffectiveSettings.of(botName).difficultyParams().strafeAngle;
                    bot.setSprinting(approachStyle.shouldSprint(dist, approachStrafe) && !blocking);
                } else {
                    float charge = bot.getAttackStrengthScale(0.0F);
                    // Within attackRange + 1.5 (4.5 by default), a W-tap may drop sprint, at most
                    // once per cycle.
                    boolean nearAttackZone = dist <= attackRange + 1.5;
                    boolean wtapping = nearAttackZone && wTap.shouldStopSprint(charge) && wTapThisCycle;
                    bot.setSprinting(!wtapping && !blocking);
                }
            }
            // No hopping toward a webbed target within 6 blocks. During the opening walk, hops
            // follow the approach style.
            if (!cpvpMode && !pathFollower.isSwimNav() && (!(dist < 6.0) || !targetIsInWeb())) {
                bunnyHopController.tick(!openingWalk || approachStyle.shouldHop(dist));
            }
            if (!cpvpMode && effectiveSettings.placeBlocksMoving()) {
                jumpPlaceController.tick(target, dist);
            } else {
                jumpPlaceController.reset();
            }
        } else if (bot.isInWater() && !bot.onGround()) {
            pathFollower.chase(target, target.position());
            lookAtTarget();
        } else {
            pathFollower.reset();
            aimAtTarget();
            // Stand still against a webbed target while free of webs.
            if (targetIsInWeb() && !botIsInWeb()) {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
            } else if (releaseAfterHit > 0 && sprintHitHold == 0 && !targetFleeing()) {
                releaseAfterHit--;
                BotCommands.setMovement(server, botName, 0.0F, 0.0F);
                bot.setSprinting(false);
                BotCommands.setSprinting(server, botName, false);
            } else {
                updateCombatMovement(blocking);
            }
            if (!cpvpMode) {
                bunnyHopController.tick(false);
            }
        }
        // No swing while blocking or healing; in crystal PvP only an axe swings.
        if (!blocking && !healing && (!cpvpMode || weapon == WeaponSelector.WeaponType.AXE)) {
            tryAttack(weapon);
        }
    }

    /**
     * No sprinting while using an item, unless the main hand holds a kinetic weapon.
     */
    private void enforceConsumingMovementLimits() {
        if (!bot.isUsingItem()) {
            return;
        }
        // A kinetic weapon in the main hand keeps sprinting allowed while an item is in use.
        if (bot.getMainHandItem().has(DataComponents.KINETIC_WEAPON)) {
            return;
        }
        bot.setSprinting(false);
        BotCommands.setSprinting(server, botName, false);
    }
}
