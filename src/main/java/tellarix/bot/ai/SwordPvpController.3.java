package tellarix.bot.ai;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.bot.perf.BotAiTier;
import tellarix.march.TeamMarch;
import tellarix.path.PathWalker;
import tellarix.settings.TechniqueConfig;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;

/**
 * Sword-based PvP controller. Drives melee engagement, hotbar-shield use, weapon selection
 * (sword vs bow vs crossbow), chasing and the special combat techniques through its
 * sub-controllers.
 */
public class SwordPvpController {
    // melee reach
    private double attackRange = 3.0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final PathFollower pathFollower;
    private final ArmorManager armorManager;
    private final ShieldController shieldController;
    private final WeaponSelector weaponSelector;
    private final RangedController rangedController;
    private final BunnyHopController bunnyHopController;
    private final ChorusEscapeController chorusEscapeController;
    private final BubbleWebController bubbleWebController;
    private final RocketlessElytraController rocketlessElytraController;
    private final CobwebTrapController cobwebTrapController;
    private final ElytraMaceController elytraMaceController;
    // the special combos: elytra-spear press and wind-charge burst
    private final ElytraSpearController elytraSpearController;
    private final WindBurstElytraController windBurstElytraController;
    private final TridentMaceController tridentMaceController;
    private final MaceController maceController;
    private final SpearMaceController spearMaceController;
    // set when the spear-mace combo took the tick
    private boolean lastMaceComboWasSpear = false;
    private final PearlCatchController pearlCatchController;
    private final PredictionWebController predictionWebController;
    private final HeadWebController headWebController;
    // melee gap-closing
    private final ScaffoldController scaffoldController;
    private final BoatTravelController boatTravelController;
    private final TunnelController tunnelController;
    private final OrbitalStrikeController orbitalStrikeController;
    private final CartController cartController;
    private final SwapTechniques swapTechniques;
    private int blockingTicks = 0;

    // assorted technique bookkeeping:
    private int backstabTicks = 0;            // ticks spent grinding behind a shield
    private int shieldHoldTicks = 0;          // how long to keep the hotbar shield raised
    // tick on which idle navigation last drove the bot
    private int idleNavTick = Integer.MIN_VALUE;
    // hotbar-shield re-raise cooldown in ticks
    private int shieldReraiseCd = 0;

    private final CrossbowChargeController crossbowChargeController;
    private final CrystalPvpController crystalPvpController;
    private final AnchorPvpController anchorPvpController;
    private final EnderPearlController enderPearlController;
    private final ComboBreakController comboBreakController;
    private final RestockController restockController;
    private final ShulkerRaidController shulkerRaidController;

    // the current enemy this controller is locked onto, or null when idle
    private LivingEntity target;
    private int tickCount;
    // kill -> loot: when our target dies we remember the spot + a clean-up timer
    private LivingEntity lastCombatTarget = null;
    private int killLootTicks = 0;
    private Vec3 killLootPos = null;

    // set while a jump for a critical hit is in progress
    private boolean jumpedForCrit = false;
    private int critSwingHold = 0;
    private final AxeController axeController;
    private int sprintHitHold = 0;

    // combo hit tracking
    private boolean inCombo = false;
    private int comboHitsLeft = 0;
    private int critChainWindow = 0;

    // --- per-tick state shared between the tick helpers.
    private final String botName;
    private EffectiveSettings effectiveSettings;
    private BotAiTier aiTier = BotAiTier.FULL;
    private double dist;
    private boolean specialExecuting;
    private boolean cpvpMode;
    private boolean healing;
    private boolean cartHealthOk;
    private WeaponSelector.WeaponType weapon;
    private boolean spearMaceOffered;

    // tick the anchor loop was last driving us (lets the crystal side step aside)
    private int lastAnchorActiveTick = -10000;

    // hold-position latch: true once we reach the SpreadOut point. it keeps one bot parked
    // instead of re-jittering every tick.
    private boolean atStandoff = false;

    /** Handles the tick when there is no target: resets the combat controllers and runs idle
     * upkeep (restocking, pickups, marching, path walking, armor fetching). Returns true if it
     * handled the tick. */
    private boolean tickNoTarget() {
        // A sleeping bot takes this lighter branch. Unlike the awake branch below, it does not
        // reset the combo-break controller and skips kill looting and crossbow charging.
        if (aiTier == BotAiTier.SLEEP && target == null) {
            // a sleeping bot that stands still, unhurt and without idle navigation only
            // runs this upkeep on one tick in four.
            if ((tickCount & 3) != 0 && bot.hurtTime == 0
                    && idleNavTick != tickCount - 1
                    && bot.onGround()
                    && bot.getDeltaMovement().horizontalDistanceSqr() < 0.0001) return true;
            inCombo = false;
            comboHitsLeft = 0;
            critChainWindow = 0;
            axeController.reset();
            jumpedForCrit = false;
            critSwingHold = 0;
            sprintHitHold = 0;
            releaseHotbarShield();
            elytraMaceController.reset();
            windBurstElytraController.reset();
            rocketlessElytraController.reset();
            elytraSpearController.reset();
            tridentMaceController.reset();
            maceController.reset();
            spearMaceController.reset();
            pearlCatchController.reset();
            cartController.reset();
            swapTechniques.reset();
            crystalPvpController.reset();
            anchorPvpController.reset();
            shieldController.reset();
            rangedController.reset();
            cobwebTrapController.reset();
            predictionWebController.reset();
            headWebController.reset();
            chorusEscapeController.reset();
            bubbleWebController.reset();
            scaffoldController.reset();
            boatTravelController.reset();
            tunnelController.reset();
            comboBreakController.reset();
            orbitalStrikeController.reset();
            shulkerRaidController.reset();
            // A path that idle navigation was driving on the previous tick is kept so walks carry
            // across ticks. Otherwise any leftover combat chase is cleared.
            if (idleNavTick != tickCount - 1) pathFollower.reset();
            // Order sets priority: restock, container pickup, loot packing, team march, path walk,
            // then armor fetching. The first to claim the tick ends it.
            if (restockController.tick(null)) return true;
            if (idleNav(tickContainerPickup())) return true;
            if (restockController.tryPackLoot()) return true;
            if (idleNav(TeamMarch.tick(bot, server, pathFollower::chase))) return true;
            if (idleNav(PathWalker.tick(bot, server, pathFollower::chase))) return true;
            boolean fetchingArmor = armorManager.tickNavigation();
            if (!fetchingArmor) idle();
            // With no target this branch always consumes the tick.
            return true;
        }
        if (target == null) {
            inCombo = false;
            comboHitsLeft = 0;
            critChainWindow = 0;
            axeController.reset();
            jumpedForCrit = false;
            critSwingHold = 0;
            sprintHitHold = 0;
            releaseHotbarShield();
            elytraMaceController.reset();
            windBurstElytraController.reset();
            rocketlessElytraController.reset();
            elytraSpearController.reset();
            tridentMaceController.reset();
            maceController.reset();
            spearMaceController.reset();
            pearlCatchController.reset();
            cartController.reset();
            swapTechniques.reset();
            crystalPvpController.reset();
            anchorPvpController.reset();
            shieldController.reset();
            rangedController.reset();
            cobwebTrapController.reset();
            predictionWebController.reset();
            headWebController.reset();
            chorusEscapeController.reset();
            bubbleWebController.reset();
            scaffoldController.reset();
            boatTravelController.reset();
            tunnelController.reset();
            orbitalStrikeController.reset();
            shulkerRaidController.reset();
            if (idleNavTick != tickCount - 1) pathFollower.reset();
            if (restockController.tick(null)) return true;
            if (idleNav(tickContainerPickup())) return true;
            if (restockController.tryPackLoot()) return true;

            // out-of-combat: in free-for-all loot mode walk to where we last killed
            // someone to pick up their dropped items.
            if (BotManager.isInFfaLootMode(botName)) {
                // The remembered target is checked once and then dropped. If it is still alive,
                // for example because we switched away, no loot trip starts.
                if (lastCombatTarget != null) {
                    if (!lastCombatTarget.isAlive()) {
                        killLootPos = lastCombatTarget.position();
                        // 200 ticks is about ten seconds at the normal 20 ticks per second to
                        // reach the drop spot.
                        killLootTicks = 200;
                    }
                    lastCombatTarget = null;
                }
                if (killLootTicks > 0) {
                    killLootTicks--;
                    if (idleNav(tickKillLootPickup())) return true;
                }
            } else {
                // Leaving loot mode cancels any pending loot trip.
                lastCombatTarget = null;
                killLootTicks = 0;
                killLootPos = null;
            }

            if (effectiveSettings.useCarting() && crossbowChargeController.tick()) return true;
            if (idleNav(TeamMarch.tick(bot, server, pathFollower::chase))) return true;
            if (idleNav(PathWalker.tick(bot, server, pathFollower::chase))) return true;

            boolean fetchingArmor = armorManager.tickNavigation();
            if (!fetchingArmor) idle();
            return true;
        }
        return false;
    }

    /**
     * Runs the movement and special techniques for the current target. Returns true when one of
     * them claimed the tick, so weapon choice and melee are skipped.
     */
    private boolean tickSpecials() {
        armorManager.resetNavigation();
        // Stamped every combat tick so the no-target branch can tell whether this enemy died.
        lastCombatTarget = target;
        updateAdaptiveStyle(target);

        // anti-blob: when SpreadOut assigns us a standoff point around the target, hold it
        // instead of stacking on one spot.
        Vec3 standoff = SpreadOut.standoffFor(bot, botName, target);
        // A standoff point outranks every special below, scaffolding and crystals included.
        if (standoff != null) {
            aimAtTarget();
            double sdx = standoff.x - bot.getX();
            double sdz = standoff.z - bot.getZ();
            // Only horizontal distance counts, so height differences never block the latch.
            double sd = Math.sqrt(sdx * sdx + sdz * sdz);
            // hysteresis so we don't oscillate: stop ordering moves once inside ~0.8 blocks,
            // and while held there only restart if the point has drifted past ~1.4.
            if (sd < (atStandoff ? 1.4 : 0.8)) {
                pathFollower.reset();
                atStandoff = true;
                bot.setSprinting(false);
            } else {
                atStandoff = false;
                pathFollower.chase(standoff, target.position());
            }
            return true;
        } else {
            atStandoff = false;
        }

        // a mace dive coming in at us suppresses scaffolding.
        boolean diveIncoming = maceDiveIncoming(target);

        if (!healing && !diveIncoming && effectiveSettings.useScaffolding() && scaffoldController.tick(target)) return true;

        // boat travel distance closer.
        if (!healing && boatTravelController.tick(target, dist)) return true;

        // dig a tunnel toward the target.
        if (!healing && tunnelController.tick(target, dist)) return true;

        // orbital strike, tried before the cart / crystal specials.
        if (!healing && effectiveSettings.useOrbitalStrike() && orbitalStrikeController.tick(target, dist)) return true;

        // swap attack techniques. FULL tier only, not while another special or crystal pvp runs.
        if (aiTier == BotAiTier.FULL && !healing && !specialExecuting && !cpvpMode && target != null
                && swapTechniques.maybeSwapAttack(target, dist, effectiveSettings)) {
            // a launch was queued: arm the wind-burst elytra follow-up
            if (swapTechniques.consumeLaunchFlag()) windBurstElytraController.armAfterSmash();
            return true;
        }

        // health gate for the cart special, stricter for guide doctrine unless the target can be finished.
        if (CartDoctrine.isGuideDoctrine(botName)) {
            // The floor includes absorption. The finish window bypasses it regardless of health.
            float floor = effectiveSettings.playStyle() == BotSettings.PlayStyle.AGGRESSIVE ? 12f : 14f;
            cartHealthOk = bot.getHealth() + bot.getAbsorptionAmount() >= floor
                    || CartDoctrine.isFinishWindow(bot, target);
        } else {
            // Outside guide doctrine only the SAFE style is gated, at 14 health with absorption
            // not counted.
            cartHealthOk = effectiveSettings.playStyle() != BotSettings.PlayStyle.SAFE || bot.getHealth() >= 14;
        }
        // Cart, crystal and anchor specials run only against players.
        final boolean playerTarget = target instanceof Player;
        if (aiTier == BotAiTier.FULL && !healing && cartHealthOk && playerTarget
                && maySpecial(cartController.isExecuting()) && cartController.tick(target, dist)) return true;
        // crystal / anchor pvp, FULL tier only against players.
        if (aiTier == BotAiTier.FULL && !healing && playerTarget) {
            // once an engagement runs on crystals, keep ticking crystals first.
            if (crystalPvpController.isExecuting()) {
                if (crystalPvpController.tick(target, dist)) {
                    // Anchors can run alongside a crystal engagement, so the stamp is refreshed
                    // here too.
                    if (anchorPvpController.isExecuting()) lastAnchorActiveTick = tickCount;
                    return true;
                }
            } else if (anchorPvpController.isExecuting()) {
                // an anchor loop already running keeps going.
                lastAnchorActiveTick = tickCount;
                if (anchorPvpController.tick(target, dist)) return true;
            } else {
                // fresh engagement: anchors first when preferred for this target,
                // crystals first otherwise, the other as fallback.
                if (preferAnchorOverCrystal(target)) {
                    if (anchorPvpController.tick(target, dist)) {
                        lastAnchorActiveTick = tickCount;
                        return true;
                    }
                    if (crystalPvpController.tick(target, dist)) return true;
                } else {
                    if (crystalPvpController.tick(target, dist)) return true;
                    if (anchorPvpController.tick(target, dist)) {
                        lastAnchorActiveTick = tickCount;
                        return true;
                    }
                }
            }
        }

        // A blocking target skips this block and falls through to the shield answers in weapon
        // choice. Otherwise crystal mode always ends the tick here.
        if (cpvpMode && !target.isBlocking()) {
            // high-ground dive: when the target stands above us, path to lower ground near it.
            Vec3 lowGround = target.getY() > bot.getY() + 0.5 ? findLowGroundNearTarget(target) : null;
            // Within 1.5 blocks of the low ground the bot stops pathing and falls to the melee
            // branch below.
            if (lowGround != null && bot.position().distanceTo(lowGround) > 1.5) {
                pathFollower.chase(lowGround, target.position());
                lookAtTarget();
                bot.setSprinting(true);
            } else if (lowGround == null && dist > attackRange) {
                // pearl chase: a visible target between 12 and 36 blocks away, when the
                // spear-mace combo can't close the gap and we didn't just place a web.
                if (effectiveSettings.techniques().pearlGrapple && effectiveSettings.pearlChasing()
                        && !spearMaceController.canCloseGap(dist) && dist > 12
                        && dist < 36 && bot.hasLineOfSight(target)
                        && !cobwebTrapController.placedWebRecently()
                        && enderPearlController.tryThrowToward(target)) {
                    lookAtTarget();
                    return true;
                }
                // hole ascent: the target sits in a hole below us; pearl toward it.
                if (effectiveSettings.useEnderPearl()
                        && crystalPvpController.targetInHole(target)
                        && bot.getY() > target.getY() + 0.5
                        && dist < 36 && bot.hasLineOfSight(target)
                        && enderPearlController.tryThrowToward(target)) {
                    lookAtTarget();
                    return true;
                }
                pathFollower.chase(target, target.position());
                lookAtTarget();
                bot.setSprinting(true);
            } else {
                pathFollower.reset();
                aimAtTarget();
                // Swings only when the attack cooldown is at least 90% recharged, so no weak hits
                // are wasted.
                if (!healing && dist <= attackRange && bot.hasLineOfSight(target) && bot.getAttackStrengthScale(0.0F) >= 0.9F) {
                    weaponSelector.selectWeapon(target, Math.min(dist, 7.0), target.isBlocking());
                    // sync right here so the attack below already uses this tick's selection.
                    EquipmentSync.syncNow(bot);
                    bot.setSprinting(true);
                    bot.attack(target);
                    bot.swing(InteractionHand.MAIN_HAND);
                }
                // Movement is stopped every tick in this branch, whether or not a hit landed.
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
            }
            return true;
        }

        return false;
    }

    /**
     * Picks the weapon and runs the shield, backstab, shield-drain, spear-mace, cart-chase and
     * ranged branches. Returns true when one of them owns the tick.
     */
    private boolean tickWeaponChoice() {
        // crossbow charging for carting.
        if (aiTier == BotAiTier.FULL && !healing && effectiveSettings.useCarting() && crossbowChargeController.tick()) return true;

        // Computed before the hotbar shield branch, which may return early.
        final boolean seesShield = axeController.tickSeesShield(target);

        // hotbar shield: raise a hotbar shield briefly against a sprinting target
        // closing in, then drop it and go back to the sword.
        if (effectiveSettings.techniques().hotbarShieldTracking && !healing && target != null) {
            // The cooldown counts down only while hotbar-shield tracking is active.
            if (shieldReraiseCd > 0) shieldReraiseCd--;
            // every 20 ticks, with a sword in the hotbar, move a shield from the main inventory into the hotbar.
            if (tickCount % 20 == 0) {
                final int swordSlotForShield = findHotbarTag(ItemTags.SWORDS);
                if (swordSlotForShield >= 0) {
                    final Inventory invFix = bot.getInventory();
                    boolean hasShieldInHotbar = false;
                    for (int hi = 0; hi < 9; hi++) {
                        if (invFix.getItem(hi).is(Items.SHIELD)) { hasShieldInHotbar = true; break; }
                    }
                    if (!hasShieldInHotbar) {
                        for (int i = 9; i < 36; i++) {
                            if (invFix.getItem(i).is(Items.SHIELD)) {
                                InventoryUtils.moveToHotbarSafe(invFix, i);
                                break;
                            }
                        }
                    }
                }
            }
            final Inventory inv = bot.getInventory();
            // -1 means no shield in the hotbar, and the raise below is skipped.
            int shieldSlotHs = -1;
            for (int hi = 0; hi < 9; hi++) {
                if (inv.getItem(hi).is(Items.SHIELD)) { shieldSlotHs = hi; break; }
            }
            // raise when a sprinting target is within 4 blocks.
            boolean close = dist <= 4.0 && target.isSprinting();
            // re-arm only after the cooldown elapsed. shieldReraiseCd
            // is stamped when we drop the shield, so a quick re-tick
            // won't immediately re-raise.
            if (shieldSlotHs >= 0 && close && !bot.isUsingItem()
                    && shieldHoldTicks <= 0 && shieldReraiseCd <= 0) {
                InventoryUtils.select(inv, shieldSlotHs);
                bot.startUsingItem(InteractionHand.MAIN_HAND);
                // The raise tick returns before the countdown, so the shield stays up for ten more
                // ticks. The next raise comes no sooner than 30 ticks after it drops.
                shieldHoldTicks = 10;
                lookAtTarget();
                return true;
            }
            if (shieldHoldTicks > 0) {
                shieldHoldTicks--;
                if (shieldHoldTicks == 0) {
                    // just dropped. set the re-raise cooldown.
                    shieldReraiseCd = 30;
                }
                // If the target stops closing early, the shield stays raised while the rest of the
                // tick runs, until the count reaches zero.
                if (shieldHoldTicks == 0 && bot.isUsingItem()) {
                    bot.stopUsingItem();
                } else if (close) {
                    // still holding and the target is still close: stay
                    lookAtTarget();
                    return true;
                }
            }
        } else {
            releaseHotbarShield();
        }

        // answers to a target that keeps its shield raised.
        if (target != null && target.isBlocking()) {
            // Counts consecutive ticks of the target blocking. It resets as soon as the target
            // lowers its shield.
            blockingTicks++;
            final TechniqueConfig asCfg = effectiveSettings.techniques();
            // ground backstab: on the ground, close, and the target has kept guard for a
            // moment: circle to its back, then strike with the sword.
            if (asCfg.groundBackstab && !asCfg.stunSlamEnabled() && bot.onGround()
                    && dist <= 4.5 && blockingTicks >= 8 && backstabTicks < 40) {
                backstabTicks++;
                Vec3 look = target.getLookAngle().normalize();
                Vec3 botRel = bot.position().subtract(target.position()).normalize();
                // Uses only the horizontal parts of the normalized vectors. With both level, -0.17
                // means the bot is more than about 100 degrees off the target's facing.
                final double dot = look.x * botRel.x + look.z * botRel.z;
                if (dot < -0.17) { // behind the target: strike
                    final int sw = findHotbarTag(ItemTags.SWORDS);
                    if (sw >= 0 && bot.getAttackStrengthScale(0.0F) > 0.9F) {
                        SwapEngine.syncedAttack(bot, sw, target);
                        backstabTicks = 0;
                        return true;
                    }
                } else {
                    // strafe around to its back; the cross product with up decides the circle side
                    final Vec3 cross = look.cross(new Vec3(0, 1, 0));
                    // The sign of this dot picks the strafe direction that turns toward the
                    // target's back.
                    final boolean left = (cross.x * botRel.x + cross.z * botRel.z) > 0;
                    // Forward 0.6 with full strafe, so the bot arcs around the target instead of
                    // walking straight in.
                    BotCommands.setMovement(server, botName, 0.6F, left ? 1.0F : -1.0F);
                    lookAtTarget();
                    return true;
                }
            }
            // shield drain: after a long block at close range, hit the shield with an axe.
            if (asCfg.shieldDrain && bot.onGround() && dist <= 3.0 && blockingTicks >= 15
                    && target.invulnerableTime <= 10) {
                final int axe = findHotbarTag(ItemTags.AXES);
                if (axe >= 0) {
                    SwapEngine.syncedAttack(bot, axe, target);
                    return true;
                }
            }
        } else {
            blockingTicks = 0;
            backstabTicks = 0;
        }

        // keep the sword while healing or while a special owns the weapon.
        weapon = healing || cartController.isExecuting() || crystalPvpController.isExecuting()
                || anchorPvpController.isExecuting()
                || spearMaceController.isExecuting()
                || tridentMaceController.isExecuting()
                || cobwebTrapController.isPlacing()
                // jump-for-crit in progress: don't re-roll the weapon mid-jump
                || jumpedForCrit
                ? WeaponSelector.WeaponType.SWORD : weaponSelector.selectWeapon(target, dist, seesShield);
        // no bow or crossbow while in ffa loot mode
        if ((weapon == WeaponSelector.WeaponType.BOW || weapon == WeaponSelector.WeaponType.CROSSBOW)
                && BotManager.isInFfaLootMode(botName)) {
            // The distance is re-rolled but capped at 7; for example, a target 20 blocks away is
            // passed as 7.
            weapon = weaponSelector.selectWeapon(target, Math.min(dist, 7.0), seesShield);
        }

        // spear-mace combo: at 10–30 blocks (not in crystal mode), the spear-mace
        // controller may take the tick to close the gap.
        spearMaceOffered = false;
        // The window is above 10 blocks and at most 30; at exactly 10 it is not offered.
        if (aiTier == BotAiTier.FULL && !healing && !cpvpMode && dist > 10 && dist <= 30
                && maySpecial(spearMaceController.isExecuting())) {
            spearMaceOffered = true;
            if (spearMaceController.tick(target, dist)) { lastMaceComboWasSpear = true; return true; }
        }

        // the cart controller wants us closer: sprint-chase the target.
        if (aiTier == BotAiTier.FULL && cartHealthOk && !healing
                && cartController.wantsToChaseForCart(target, dist)) {
            rangedController.reset();
            pathFollower.chase(target, target.position());
            lookAtTarget();
            bot.setSprinting(true);
            // Passing true runs the bunny hop for this chase.
            bunnyHopController.tick(true);
            return true;
        }

        // bow/crossbow chosen: hand the tick to the ranged controller and keep range.
        if (!healing && !cpvpMode && (weapon == WeaponSelector.WeaponType.BOW || weapon == WeaponSelector.WeaponType.CROSSBOW)) {
            shieldController.reset();
            rangedController.tick(target, weapon);
            manageRangedPosition(dist);
            return true;
        }
        return false;
    }

}
