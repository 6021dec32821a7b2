package tellarix.bot.ai;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.MeleeWallGuard;
import tellarix.util.WebDetect;

public class SwordPvpController {

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final WTapController wTap;
    private final PathFollower pathFollower;
    private final ArmorManager armorManager;
    private final OffhandManager offhandManager;
    private final StrafeController strafeController;
    private int shieldHoldTicks = 0;

    /**
     * Integer.MIN_VALUE means no movement frame has engaged navigation yet.
     */
    private int idleNavTick = Integer.MIN_VALUE;

    private LivingEntity target;
    private double attackRange = 3.0;
    private int tickCount;
    private int killLootTicks = 0;
    private Vec3 killLootPos = null;
    private final Set<UUID> ownJunkDrops = new HashSet<>();
    private UUID containerPickupId = null;
    private int containerPickupTicks = 0;
    /**
     * Name of the player this bot is taking revenge on, or null.
     */
    private volatile String revengeTargetName = null;
    private LivingEntity revengeMobTarget = null;
    /** One-shot flag: the next aim tick snaps straight onto the target instead of strafing. */
    private boolean pendingAttack = false;
    /** Movement impulses chosen in aimAtTarget and applied by updateCombatMovement. */
    private float meleeForwardImpulse = 1.0f;
    private float meleeStrafeImpulse = 0.0f;
    /** When the foe has high ping, combo swings fire a little later in the cooldown. */
    private boolean targetHighPing = false;
    // Hit-select state: hitSelectThisCycle marks whether this swing opportunity may be held.
    private int hitSelectHold = 0;
    private boolean hitSelectThisCycle = false;
    /** Opponent jump-resets counted recently (knockback tell). */
    private int oppJumpResets = 0;
    /** Extra hold ticks allowed for this swing's hit-select. */
    private int jrJitter = 0;
    /** Added to the base fire point of a combo swing in comboFireAt. */
    private float comboCadenceBoost = 0f;
    private static final Random RNG = new Random();

    /**
     * True while a punish combo is open; switches updateCombatMovement to its combo movement.
     */
    private boolean inCombo = false;
    private Vec3 fleeLastPos = null;
    private Entity fleeLastTarget = null;
    private int fleeLastTick = -1;
    private Vec3 fleeVel = Vec3.ZERO;

    /**
     * Set while a shield is broken; meleeMove then dampens forward movement.
     */
    private boolean shieldBrokenNow = false;
    private final String botName;
    private EffectiveSettings effectiveSettings;

    /** Remember a drop so pickup scans skip it. */
    private void skipDrop(ItemEntity drop) {
        // The set holds at most 65 entries; at the limit it is cleared entirely, so older tossed
        // drops can be picked up again.
        if (ownJunkDrops.size() > 64) ownJunkDrops.clear();
        ownJunkDrops.add(drop.getUUID());
    }

    /** Toss one inventory stack and remember the drop so pickup scans don't
     *  grab it back. */
    private void tossSlot(int slot) {
        Inventory inv = bot.getInventory();
        ItemStack st = inv.getItem(slot);
        if (st.isEmpty()) return;
        // The slot is emptied before dropping so the stack ends up only in the dropped entity.
        inv.setItem(slot, ItemStack.EMPTY);
        ItemEntity ent = bot.drop(st, true, false);
        // If no entity comes back there is nothing to remember; the swing still plays.
        if (ent != null) {
            if (ownJunkDrops.size() > 64) ownJunkDrops.clear();
            ownJunkDrops.add(ent.getUUID());
        }
        bot.swing(InteractionHand.MAIN_HAND);
    }

    /** Walk to the recorded kill point and grab the loot drop nearby, then equip armor.
     *  Skipped while an enemy is within 8 blocks.
     *  @return true while it's walking to or standing on the loot. */
    private boolean tickKillLootPickup() {
        if (killLootPos == null) { killLootTicks = 0; return false; }
        if (!EffectiveSettings.of(botName).pickupLoot()) return false;
        if (enemyWithin(8.0)) return false;
        ItemEntity drop = findDropNear(killLootPos, 10.0);
        // No drop left near the kill point ends the loot walk and forgets the point.
        if (drop == null) { killLootTicks = 0; killLootPos = null; return false; }
        Vec3 dpos = drop.position();
        if (bot.position().distanceTo(dpos) > 1.2) {
            pathFollower.chase(dpos, dpos);
            bot.setSprinting(true);
            return true;
        }
        pathFollower.reset();
        armorManager.equipFromInventory();
        return true;
    }

    /**
     * Walk to a dropped loot container (ender chest or shulker box) nearby and pick it up.
     * Skipped while an enemy is within 8 blocks; a container that takes more than 200 ticks
     * is skipped for good.
     * @return true while it's walking to or standing on the container.
     */
    private boolean tickContainerPickup() {
        if (!EffectiveSettings.of(botName).pickupLoot()) return false;
        ItemEntity box = findNearbyContainerDrop();
        if (box == null) return false;
        if (enemyWithin(8.0)) return false;
        // The give-up counter restarts whenever the nearest container changes, and ticks only on
        // calls that get this far, not while an enemy is near.
        if (!box.getUUID().equals(containerPickupId)) { containerPickupId = box.getUUID(); containerPickupTicks = 0; }
        // After more than 200 counted calls the container goes into the skip set, so later scans
        // ignore it.
        if (++containerPickupTicks > 200) { skipDrop(box); containerPickupId = null; containerPickupTicks = 0; pathFollower.reset(); return false; }
        Vec3 dpos = box.position();
        // Within 1.2 blocks the bot counts as on the drop and stops chasing.
        if (bot.position().distanceTo(dpos) > 1.2) { pathFollower.chase(dpos, dpos); bot.setSprinting(true); return true; }
        // Adjacent: stop and make room in the inventory.
        pathFollower.reset();
        maybeDeclutter();
        return true;
    }

    /** Nearest dropped ItemEntity within 14 blocks that is a loot container (ender chest or a
     *  shulker box). */
    private ItemEntity findNearbyContainerDrop() {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        List<ItemEntity> items = sl.getEntitiesOfClass(
                ItemEntity.class,
                bot.getBoundingBox().inflate(14.0),
                it -> it.isAlive() && !it.hasPickUpDelay()
                        && !ownJunkDrops.contains(it.getUUID())
                        && isRegearContainer(it.getItem()));
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            // Squared distances rank the same as distances and avoid a square root.
            double d = bot.distanceToSqr(it);
            if (d < bestD) { bestD = d; best = it; }
        }
        return best;
    }

    /** True if this item is a container worth restocking from: the ender chest or any shulker box. */
    private static boolean isRegearContainer(ItemStack st) {
        if (st.isEmpty()) return false;
        if (st.is(Items.ENDER_CHEST)) return true;
        return st.getItem() instanceof BlockItem bi
                && bi.getBlock() instanceof ShulkerBoxBlock;
    }

    private ItemEntity findDropNear(Vec3 center, double r) {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        // The search box is a cube, so drops up to r·√3 away count at the corners; for r = 10 that
        // is about 17.3 blocks.
        List<ItemEntity> items = sl.getEntitiesOfClass(
                ItemEntity.class, new AABB(center.subtract(r, r, r), center.add(r, r, r)),
                it -> it.isAlive() && !it.hasPickUpDelay()
                        && !ownJunkDrops.contains(it.getUUID()));
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            double d = bot.distanceToSqr(it);
            if (d < bestD) { bestD = d; best = it; }
        }
        return best;
    }

    /**
     * Nearest pickable drop within 16 blocks, ignoring the bot's own tossed items.
     */
    private ItemEntity findNearbyDrop() {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        List<ItemEntity> items = sl.getEntitiesOfClass(
                ItemEntity.class, bot.getBoundingBox().inflate(16.0),
                it -> it.isAlive() && !it.hasPickUpDelay()
                        && !ownJunkDrops.contains(it.getUUID()));
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            double d = bot.distanceToSqr(it);
            if (d < bestD) { bestD = d; best = it; }
        }
        return best;
    }

    /** Any living, non-allied player other than this bot within {@code r} — the safety
     *  probe for loot walks, independent of target selection. */
    private boolean enemyWithin(double r) {
        String name = botName;
        EffectiveSettings es = EffectiveSettings.of(name);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (es.ignoreCreative() && p.isCreative()) continue;
            // Self is skipped both by identity and by scoreboard name.
            if (p == bot || p.getScoreboardName().equals(name)) continue;
            if (TeamManager.isAlliedWithBot(name, p.getScoreboardName())) continue;
            if (bot.distanceTo(p) <= r) return true;
        }
        return false;
    }

    private LivingEntity resolveMobRevenge() {
        if (revengeMobTarget == null) return null;
        // A dead mob clears the mob revenge, unlike the player revenge, which survives the
        // target's death.
        if (!revengeMobTarget.isAlive()) {
            revengeMobTarget = null;
            return null;
        }
        return revengeMobTarget;
    }

    /**
     * Resolve the active revenge target. The revenge is dropped if the name no longer
     * resolves, the player is a spectator, creative while creative players are ignored,
     * or allied with the bot. A dead target is skipped but kept.
     */
    private ServerPlayer resolveRevenge(EffectiveSettings es) {
        if (revengeTargetName == null) return null;
        ServerPlayer sp = BotManager.resolveOtherPlayerByName(server, bot, revengeTargetName);
        // A name that no longer resolves or a spectator ends the revenge for good.
        if (sp == null || sp.isSpectator()) { revengeTargetName = null; return null; }
        if (es.ignoreCreative() && sp.isCreative()) { revengeTargetName = null; return null; }
        // Dead is checked after the drop rules and does not clear the name, so the revenge resumes
        // once the player is alive again.
        if (!sp.isAlive()) return null;
        if (TeamManager.isAlliedWithBot(botName, sp.getScoreboardName())) {
            revengeTargetName = null;
            return null;
        }
        return sp;
    }

    /**
     * Pick the player to fight for a team bot: the target assigned to this bot if still valid,
     * otherwise the best-priority player among the team's target names.
     */
    private ServerPlayer resolveSpecificTeamTarget(TeamManager.BotTeam team, EffectiveSettings es, String botName) {
        ServerPlayer share = pinnedTarget(es, botName);
        return share != null ? share : nearestPlayer(team.getTargetNames(), es, botName);
    }

    /** The target assigned to this bot, if still alive and not allied. */
    private ServerPlayer pinnedTarget(EffectiveSettings es, String botName) {
        String pinned = TeamManager.getAssignedTarget(botName);
        if (pinned == null) return null;
        ServerPlayer sp = BotManager.resolveNonBotPlayerByName(server, pinned);
        // Falls back to any other player by that name, bots included, when no non-bot player
        // matches.
        if (sp == null) sp = BotManager.resolveOtherPlayerByName(server, bot, pinned);
        if (sp == null || !sp.isAlive() || sp.isSpectator()) return null;
        if (es.ignoreCreative() && sp.isCreative()) return null;
        if (TeamManager.isAlliedWithBot(botName, sp.getScoreboardName())) return null;
        return sp;
    }

    /**
     * Best enemy player by {@link #targetPriority}: distance, lowered for opponents who are
     * eating/drinking or low on health. When an allow-set is given only those names are
     * considered; bots are skipped unless they are named in it.
     */
    private ServerPlayer nearestPlayer(Set<String> allowed, EffectiveSettings es, String botName) {
        boolean ignoreCreative = es.ignoreCreative();
        TeamManager.BotTeam myTeam = TeamManager.getTeamForBot(botName);
        ServerPlayer best = null;
        double bestPriority = Double.MAX_VALUE;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (ignoreCreative && p.isCreative()) continue;
            String pName = p.getScoreboardName();
            // A player tagged "tellarix" is skipped unless an allow-set names it; with a null
            // allow-set every tagged player is skipped.
            if (McCompat.tags(p).contains("tellarix")
                    && (allowed == null || !TeamManager.targetNamesContains(allowed, pName))) continue;
            // The ally check runs only when the bot is on a team.
            if (myTeam != null && TeamManager.isAlliedWithBot(botName, pName)) continue;
            // With an allow-set, untagged players outside it are skipped too.
            if (allowed != null && !TeamManager.targetNamesContains(allowed, pName)) continue;
            double priority = targetPriority(p);
            if (priority < bestPriority) {
                bestPriority = priority;
                best = p;
            }
        }
        return best;
    }

    /**
     * Best-priority player who belongs to one of the given target teams, excluding the bot
     * itself, its own team and its allies.
     */
    private ServerPlayer nearestFromTargetTeams(String ownTeamName, Set<String> targetTeamNames, EffectiveSettings es) {
        if (targetTeamNames == null || targetTeamNames.isEmpty()) return null;
        String selfName = botName;
        return server.getPlayerList().getPlayers().stream()
                .filter(p -> p.isAlive() && !p.isSpectator())
                .filter(p -> !p.getScoreboardName().equals(selfName))
                .filter(p -> !es.ignoreCreative() || !p.isCreative())
                .filter(p -> {
                    TeamManager.BotTeam targetTeam = TeamManager.getTeamForMember(p.getScoreboardName());
                    if (targetTeam == null) return false;
                    if (targetTeam.getName().equals(ownTeamName)) return false;
                    if (TeamManager.isAlliedWithBot(selfName, p.getScoreboardName())) return false;
                    return targetTeamNames.contains(targetTeam.getName());
                })
                .min(Comparator.comparingDouble(p -> targetPriority(p)))
                .orElse(null);
    }

    /**
     * Lower = a better target. Plain distance, reduced when the opponent is mid-
     * consumption (potion/food) and reduced again when their health is low.
     */
    private double targetPriority(ServerPlayer p) {
        // The priority can go negative; e.g. a player 15 blocks away drinking a potion at 5 health
        // scores 15 - 20 - 10 = -15 and beats an idle full-health player 3 blocks away (score 3).
        double score = bot.distanceTo(p);
        // Opponent busy consuming = opening window; treat them as substantially closer.
        if (p.isUsingItem()) {
            ItemStack used = p.getUseItem();
            boolean isConsuming = used.get(DataComponents.FOOD) != null
                    || used.is(Items.POTION);
            if (isConsuming) score -= 20.0;
        }
        // Low health: weight it half as hard as consumption.
        if (p.getHealth() <= 6.0f) score -= 10.0;
        return score;
    }

    private float straightYaw = 0.0f;
    private float straightPitch = 0.0f;

    /** Ticks remaining in the current feint motion. */
    private int feintTimer = 0;
    /** Ticks remaining before the next feint may start (enforces the cooldown). */
    private int feintCooldown = 0;
    /** Fixed feint direction for the duration of one move: -1 left, 0 straight back, 1 right. */
    private int feintDir = 0;

    private static final int FEINT_DURATION_MIN = 3;
    private static final int FEINT_DURATION_MAX = 6;
    private static final int FEINT_COOLDOWN = 25;

    private void lookAtTarget() {
        if (target == null) return;

        float[] angles = BotMath.getAngles(
                bot.getEyePosition().x,  bot.getEyePosition().y,  bot.getEyePosition().z,
                target.getX(), target.getEyeY(), target.getZ());

        bot.setXRot(angles[1]);

        // Turn the head gradually toward the target instead of snapping.
        float headYaw = BotMath.smoothYawToward(bot.getYHeadRot(), angles[0], 32.0f);
        bot.setYHeadRot(BotMath.wrapDegrees(headYaw));
    }

    private void aimAtTarget() {
        float[] angles = BotMath.getAngles(
                bot.getEyePosition().x,  bot.getEyePosition().y,  bot.getEyePosition().z,
                target.getX(), target.getEyeY(), target.getZ());
        float yaw   = angles[0];
        float pitch = angles[1];

        straightYaw = yaw;
        straightPitch = pitch;

        if (pendingAttack) {
            // Snap straight onto the target for the swing.
            bot.setYRot(yaw);
            bot.setXRot(pitch);
            bot.setYHeadRot(yaw);
            bot.setYBodyRot(yaw);
            // Full forward drive for this tick; a strafe component only when
            // strafeInCombo is enabled.
            meleeForwardImpulse = 1.0f;
            meleeStrafeImpulse = EffectiveSettings.of(botName).strafeInCombo()
                    ? strafeController.attackTickStrafe() : 0.0f;
            // The snap is one-shot: the next call goes back to smooth strafing unless the flag is
            // set again.
            pendingAttack = false;
        } else {
            // Smooth strafe: the difficulty's strafe angle sets the arc amplitude.
            EffectiveSettings es = EffectiveSettings.of(botName);
            float baseAngle = (float) es.difficultyParams().strafeAngle;
            float strafeAngleDeg = strafeController.getYawOffset(tickCount, baseAngle);
            // Split the movement by the strafe angle: cos(angle) forward,
            // sin(angle) sideways.
            float rad = (float) Math.toRadians(strafeAngleDeg);
            // The impulses lie on the unit circle; e.g. a 30-degree offset gives forward 0.866 and
            // strafe 0.5.
            meleeForwardImpulse = (float) Math.cos(rad);
            meleeStrafeImpulse = (float) Math.sin(rad);

            // Turn gradually toward the target.
            float lookYaw = BotMath.smoothYawToward(bot.getYHeadRot(),  yaw, 32.0f);
            lookYaw = BotMath.wrapDegrees(lookYaw);

            bot.setYRot(lookYaw);
            bot.setYHeadRot(lookYaw);
            bot.setYBodyRot(lookYaw);
            bot.setXRot(pitch);
        }
    }

    /**
     * Move the bot with wall deflection applied: MeleeWallGuard steers the requested
     * movement away from walls before it is sent.
     */
    private void meleeMove(String name, float forward, float strafe) {
        float[] m = MeleeWallGuard.deflect(bot, forward, strafe);
        // While a shield is broken, forward movement is dampened.
        if (shieldBrokenNow && m[0] > 0f) m[0] *= 0.45f;
        BotCommands.setMovement(server, name, m[0], m[1]);
    }

    /** Pure backward step, skipped when the wall guard blocks it so the bot never
     *  walks backward into a wall. */
    private void meleeBack(String name) {
        // The backward step is sent only if the guard leaves a nonzero forward component for it.
        if (MeleeWallGuard.deflect(bot, -1.0f, 0f)[0] != 0.0f)
            BotCommands.moveBackward(server, name);
    }

    private void updateCombatMovement(boolean blocking) {
        double dist    = bot.distanceTo(target);
        float  charge  = bot.getAttackStrengthScale(0f);
        boolean wtapping = wTap.shouldStopSprint(charge);
        String  name   = botName;

        // Tick the feint cooldown down every call so feints are rate-limited
        // independently of the active-motion timer below.
        if (feintCooldown > 0) feintCooldown--;

        // The target's own attack charge, used by the feint trigger below.
        float targCharge = target instanceof Player tp2 ? tp2.getAttackStrengthScale(0f) : 0f;

        // Phase 1 — CONTINUE an active feint: walk the fixed direction with sprint off.
        if (feintTimer > 0) {
            feintTimer--;
            switch (feintDir) {
                case -1 -> BotCommands.moveLeft(server, name);
                case  1 -> BotCommands.moveRight(server, name);
                default -> BotCommands.moveBackward(server, name);
            }
            bot.setSprinting(false);
            return;
        }

        // Phase 2 — TRIGGER a fresh feint when all gates line up:
        //   1. feintCooldown == 0   → not on cooldown from the last feint
        //   2. dist <= attackRange  → in strike range
        //   3. 0.3 <= charge <= 0.6 → our swing is mid-windup
        //   4. targCharge < 0.5     → the target has not charged their swing
        //   5. the settings roll succeeds
        // Duration and direction (left, back or right) are picked at random.
        if (feintCooldown <= 0
                && dist <= attackRange
                && charge >= 0.3f
                && charge <= 0.6f
                && targCharge < 0.5f
                && EffectiveSettings.of(botName).roll()) {
            // nextInt(6 - 3 + 1) yields 0..3, so the feint lasts 3 to 6 calls inclusive.
            feintTimer = FEINT_DURATION_MIN + RNG.nextInt(FEINT_DURATION_MAX - FEINT_DURATION_MIN + 1);
            feintCooldown = FEINT_COOLDOWN;
            // nextInt(3) - 1 yields -1, 0 or 1, matching the left/back/right cases in phase 1.
            feintDir = RNG.nextInt(3) - 1;
            // The trigger call sends no movement; the feint motion starts on the next call.
            return;
        }

        if (inCombo) {
            if (wtapping) {
                // W-tap: drop sprint. Against an aggressive opponent step back,
                // otherwise stand still.
                if (opponentAggressive()) {
                    meleeBack(name);
                } else {
                    BotCommands.setMovement(server, name, 0f, 0f);
                }
                bot.setSprinting(false);
            } else {
                // Close in only while farther than 2.7 blocks.
                float fwd = dist > 2.7 ? 1.0f : 0.0f;
                // With strafeInCombo, weave sideways along the strafe wave and keep a
                // small forward component when otherwise standing.
                float side = 0.0f;
                if (EffectiveSettings.of(botName).strafeInCombo()) {
                    // Combo strafing uses a fixed 34-degree base instead of the difficulty's
                    // strafe angle; an offset of 34 degrees gives side ≈ 0.31 and, when standing,
                    // forward ≈ 0.21.
                    float a = (float) Math.toRadians(strafeController.getYawOffset(tickCount, 34f));
                    side = (float) Math.sin(a) * 0.55f;
                    // abs keeps the filler forward component from ever turning into a backward
                    // step.
                    if (fwd == 0f) fwd = Math.abs((float) Math.cos(a)) * 0.25f;
                }
                meleeMove(name, fwd, side);
                // Sprint stays off while blocking.
                bot.setSprinting(!blocking);
            }
        } else {
            // Between attacks: move with the impulses chosen in aimAtTarget.
            meleeMove(name, meleeForwardImpulse, meleeStrafeImpulse);
            // Sprint is off while w-tapping or blocking.
            bot.setSprinting(!wtapping && !blocking);
        }
    }

    /** True when the bot wears no elytra and its inventory holds no mace, elytra,
     *  end crystal, respawn anchor or TNT minecart. */
    private boolean isPureSwordKit() {
        if (bot.getItemBySlot(EquipmentSlot.CHEST)
                .is(Items.ELYTRA)) return false;
        var inv = bot.getInventory();
        // Slots 0–35 are the hotbar and main inventory; worn elytra is checked separately above.
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            if (s.is(Items.MACE) || s.is(Items.ELYTRA) || s.is(Items.END_CRYSTAL)
                    || s.is(Items.RESPAWN_ANCHOR) || s.is(Items.TNT_MINECART))
                return false;
        }
        return true;
    }

    /** True if the target is currently consuming food or a potion. */
    private boolean targetIsEating() {
        if (target != null && target.isUsingItem()) {
            ItemStack used = target.getUseItem();
            return used.get(DataComponents.FOOD) != null
                    || used.is(Items.POTION);
        }
        return false;
    }

    /** Records the tick of a movement frame that engaged navigation. */
    private boolean idleNav(boolean driving) {
        if (driving) idleNavTick = tickCount;
        return driving;
    }

    /** Put the main-hand shield away (only if the bot raised it). */
    private void releaseHotbarShield() {
        // The shield is lowered only when it is a shield in the main hand and the bot raised it;
        // the hold counter resets either way.
        if (shieldHoldTicks > 0
                && bot.isUsingItem()
                && bot.getUsedItemHand() == InteractionHand.MAIN_HAND
                && bot.getUseItem().is(Items.SHIELD)) {
            bot.stopUsingItem();
        }
        shieldHoldTicks = 0;
    }

    /**
     * True if the bot's main inventory holds anything edible (any stack with the FOOD
     * component).
     */
    private boolean hasFoodInInventory() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && st.get(DataComponents.FOOD) != null) return true;
        }
        return false;
    }

    /**
     * True when the target is a player with at least two empty armor slots.
     */
    private boolean targetArmorMissing(LivingEntity t) {
        if (!(t instanceof Player)) return false;
        int empty = 0;
        if (t.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) empty++;
        if (t.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) empty++;
        if (t.getItemBySlot(EquipmentSlot.LEGS).isEmpty()) empty++;
        if (t.getItemBySlot(EquipmentSlot.FEET).isEmpty()) empty++;
        // Two of the four armor pieces missing is enough.
        return empty >= 2;
    }

    /**
     * The desperate totem play: the target is low, the bot is at or below its retreat
     * health, it holds a totem in the offhand, and the target is within reach.
     */
    private boolean totemSacrificeActive(LivingEntity t) {
        return t != null && t.isAlive()
                && t.getHealth() <= 6f
                && bot.getHealth() <= (float) (effectiveSettings.retreatHealthHearts() * 2.0)
                && offhandManager.hasTotemInOffhand()
                && bot.distanceTo(t) <= attackRange + 3.0;
    }

    /**
     * Attack charge at which the next combo swing fires: 0.9 plus the cadence boost, a bit
     * more against a high-ping target, clamped to 1.0.
     */
    private float comboFireAt() {
        // e.g. a 0.05 boost against a high-ping target gives 0.9 + 0.05 + 0.08 = 1.03, clamped to
        // 1.0 (full charge).
        float at = 0.9f + comboCadenceBoost + (targetHighPing ? 0.08f : 0.0f);
        return Math.min(at, 1.0f);
    }

    /**
     * True when the bot should defer this otherwise-ready swing to hit-select: the cycle was
     * marked for selection, the hold has not run out, the target is a player who is about to
     * swing or has jump-reset at least twice, and it is within reach.
     */
    private boolean shouldHoldSwing() {
        if (!hitSelectThisCycle) return false;
        // The hold limit grows with jrJitter; with jitter 2 the swing fires once the hold reaches
        // 6.
        if (hitSelectHold >= 4 + jrJitter) return false;  // held long enough: just hit
        if (!(target instanceof Player tp)) return false;
        boolean imminent = tp.getAttackStrengthScale(0f) >= 0.85f;
        boolean opening = imminent || oppJumpResets >= 2;
        // 0.2 blocks of slack beyond attack range still counts as within reach.
        return opening && bot.distanceTo(target) <= attackRange + 0.2;
    }

    /** Estimated per-tick horizontal velocity of the current target from smoothed
     *  position differences. Cached per tick. */
    private Vec3 targetVelocity() {
        // The cache is keyed on both tick and target, so a target switch within the same tick
        // still recomputes.
        if (fleeLastTick == tickCount && fleeLastTarget == target) return fleeVel;
        Vec3 now = target.position();
        if (fleeLastPos != null && fleeLastTarget == target && tickCount > fleeLastTick) {
            // Dividing by the elapsed ticks keeps the step per tick when calls skip ticks; e.g.
            // 0.6 blocks moved over 2 ticks gives 0.3.
            Vec3 step = now.subtract(fleeLastPos).scale(1.0 / (tickCount - fleeLastTick));
            // A horizontal step over 2 blocks per tick (squared length above 4) counts as a
            // teleport and adds no velocity.
            if (step.horizontalDistanceSqr() > 4) step = Vec3.ZERO; // a teleport is not movement
            // Half old estimate, half new step: one sample of 0.3 from rest reads 0.15, and a
            // steady 0.3 converges toward 0.3.
            fleeVel = fleeVel.scale(0.5).add(step.scale(0.5));
        } else {
            // First sample, or the target changed: there is no prior position, so the estimate
            // starts from zero.
            fleeVel = Vec3.ZERO;
        }
        fleeLastPos = now; fleeLastTarget = target; fleeLastTick = tickCount;
        return fleeVel;
    }

    /** True when the target is moving and heading away from the bot (cone test on its
     *  estimated velocity). */
    private boolean targetFleeing() {
        if (target == null) return false;
        Vec3 tv = targetVelocity();
        double sp = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
        // Below 0.12 blocks per tick of smoothed speed the target counts as standing still.
        if (sp < 0.12) return false;
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Target almost directly above or below: no usable direction, so it is not fleeing.
        if (len < 0.01) return false;
        // The cosine between the target's velocity and the bot-to-target direction must exceed
        // 0.5, i.e. it is heading within 60 degrees of straight away.
        return (tv.x * dx + tv.z * dz) / (sp * len) > 0.5;
    }

    /** True when the target's health plus absorption is at most 10 and it is fleeing. */
    private boolean targetFinishable() {
        // 10 health points is five hearts, and absorption counts toward it.
        return target != null
                && target.getHealth() + target.getAbsorptionAmount() <= 10.0f
                && targetFleeing();
    }

    /** True when the target is standing in a cobweb. */
    private boolean targetIsInWeb() {
        if (target == null) return false;
        // Only the block at the target's feet position is checked.
        BlockPos pos = BlockPos.containing(
                target.getX(), target.getY(), target.getZ());
        return bot.level().getBlockState(pos).is(Blocks.COBWEB);
    }

    /** True while the bot itself touches a cobweb. */
    private boolean botIsInWeb() {
        return WebDetect.touchingWeb(bot);
    }

    /**
     * Roll a per-attack reaction delay from the difficulty's parameters.
     */
    private int rollReactionDelay() {
        return EffectiveSettings.of(botName).difficultyParams().rollReactionTicks(RNG);
    }

}
