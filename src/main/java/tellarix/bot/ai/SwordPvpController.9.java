package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.platform.Internals;
import tellarix.team.TeamFormationOrders;
import tellarix.team.TeamManager;
import tellarix.team.TeamTactics;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;

public class SwordPvpController {

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final PathFollower pathFollower;
    private final WeaponSelector weaponSelector;
    private final RangedController rangedController;
    private final FightState fightState = new FightState();
    private final BunnyHopController bunnyHopController;
    private final IdleHumanizer idleHumanizer;
    private final ElytraFollowController elytraFollowController;
    private final WanderController wanderController;
    private LivingEntity target;

    private int tickCount;

    /**
     * This is volatile so a name set through notifyHurtBy is visible to the tick that reads it on
     * another thread.
     */
    private volatile String revengeTargetName = null;
    private int mainHandShieldSlot = -1;
    private int mainHandShieldSrc = -1;

    /**
     * Undo an in-progress mainhand-shield swap: stop using the item and restore the
     * shield to its source slot. No-op if no swap is active.
     */
    private void stopMainHandShield() {
        if (mainHandShieldSlot < 0) return;
        if (bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.MAIN_HAND
                && bot.getUseItem().is(Items.SHIELD)) {
            bot.stopUsingItem();
        }
        // Swap back only when a separate source slot was recorded; if the shield was already in
        // the hotbar slot, there is nothing to move.
        if (mainHandShieldSrc >= 0 && mainHandShieldSrc != mainHandShieldSlot) {
            Inventory inv = bot.getInventory();
            // Both stacks are copied before either slot is written, because the first setItem
            // would otherwise replace the stack still needed for the second slot.
            ItemStack inHotbar = inv.getItem(mainHandShieldSlot).copy();
            ItemStack atSource = inv.getItem(mainHandShieldSrc).copy();
            inv.setItem(mainHandShieldSrc, inHotbar);
            inv.setItem(mainHandShieldSlot, atSource);
        }
        // Both markers return to -1 so a second call is a no-op and the next swap starts clean.
        mainHandShieldSlot = -1;
        mainHandShieldSrc = -1;
    }

    private static final Random RNG = new Random();

    private final String botName;

    /** Hold a comfortable firing distance: back off, push in or stand still as needed. */
    private void manageRangedPosition(double dist) {
        String name = botName;
        // Bands: under 7 blocks back off, over 20 close in, and from 7 to 20 inclusive hold
        // position.
        if (dist < 7.0) {
            // Enemy is too close -> open the gap by moving straight back.
            pathFollower.reset();
            BotCommands.moveBackward(server, name);
            this.bot.setSprinting(false);
        } else if (dist > 20.0) {
            // Too far to shoot reliably -> close in.
            pathFollower.chase(target, target.position());
            this.bot.setSprinting(true);
            // Sprint-hopping is used only while closing distance; backing off and holding both
            // stop sprinting.
            bunnyHopController.tick(true);
        } else {
            // In a good band: hold still and let the ranged weapon do the work.
            pathFollower.reset();
            BotCommands.stopMoving(server, name);
            this.bot.setSprinting(false);
        }
    }

    private void idle() {
        // At rest: wander if possible, otherwise stand and fidget.
        if (!wanderController.tick()) {
            BotCommands.stopMoving(server, botName);
            this.bot.setSprinting(false);
            idleHumanizer.tick(tickCount);
        }
        // The crossbow is preloaded whether the bot is wandering or standing, so it is ready when
        // a fight starts.
        if (weaponSelector.selectCrossbowIfAvailable()) {
            rangedController.tickPreload();
        }
    }

    /** Tick of the last anchor move; used as a cooldown for preferring anchors again. */
    private int lastAnchorActiveTick = -10_000;
    /** Low-ground search parameters. */
    private static final int LOW_GROUND_RADIUS = 8;     // XZ scan radius (blocks)
    private static final int LOW_GROUND_MAX_DROP = 8;   // only consider floors within this many blocks BELOW the target
    private static final int LOW_GROUND_MIN_DROP = 2;   // ignore shallow floors - we want a real height difference
    private static final double LOW_GROUND_PLACE_RANGE = 6.5; // max horizontal distance from the target
    private static final double FOLLOW_ENGAGE_RANGE = 64.0;
    private static final double STANDOFF_ENTER_DIST = 0.8;
    private static final double STANDOFF_LEAVE_DIST = 1.4;

    /**
     * Decide whether to use a respawn anchor against the target instead of the
     * default crystal approach. Always during the opening, never in the Nether,
     * otherwise probabilistic.
     */
    private boolean preferAnchorOverCrystal(LivingEntity t) {
        if (t == null) return false;
        // A respawn anchor only explodes outside the Nether, so anchors are never preferred there.
        if (bot.level().dimension() == Level.NETHER) return false;
        boolean cpvp = inCrystalPvpMode(t);
        // Opening window: always prefer the anchor.
        if (fightState.isOpening()) return true;
        // Crystal pvp mode + a recent anchor move -> cool down.
        if (cpvp && tickCount - lastAnchorActiveTick < 25) return false;
        // Probabilistic fallback: score grows for grounded, healthy, roughly-still targets.
        double score = 0.35;
        if (t.onGround()) score += 0.12;
        if (t.getHealth() > 14f) score += 0.08;
        double speedSq = t.getDeltaMovement().horizontalDistanceSqr();
        // A squared horizontal speed of 0.02 is about 0.14 blocks per tick, so only
        // near-stationary targets get this bonus.
        if (speedSq < 0.02) score += 0.07;
        // Lower the score when the target stands well above the bot.
        if (cpvp && t.getY() - bot.getY() >= 2.0) score -= 0.15;
        // The score ranges from 0.35 (no bonus) to 0.62 (all three bonuses). A crystal-mode target
        // standing 2 or more blocks above the bot drops the maximum to 0.47.
        return RNG.nextDouble() < score;
    }

    /**
     * Crystal PvP mode: the target is a live player within 40 blocks and the bot carries
     * a totem plus either crystals + obsidian or, outside the Nether, an anchor + glowstone.
     */
    private boolean inCrystalPvpMode(LivingEntity t) {
        if (!(t instanceof Player) || !t.isAlive()) return false;
        // Range gate.
        if (bot.distanceTo(t) > 40.0) return false;
        // The bot needs a totem.
        if (!hasItemInInventory(Items.TOTEM_OF_UNDYING)) return false;
        // Bot kit: crystal + obsidian OR anchor + glowstone.
        boolean crystalReady = hasItemInInventory(Items.END_CRYSTAL)
                && hasItemInInventory(Items.OBSIDIAN);
        boolean anchorReady = hasItemInInventory(Items.RESPAWN_ANCHOR)
                && hasItemInInventory(Items.GLOWSTONE)
                && bot.level().dimension() != Level.NETHER;
        return crystalReady || anchorReady;
    }

    private boolean hasItemInInventory(Item item) {
        Inventory inv = bot.getInventory();
        // The bound is inclusive. Slots 0 to 40 span the player inventory's main, armour and
        // offhand slots.
        for (int i = 0; i <= 40; i++) {
            if (inv.getItem(i).is(item)) return true;
        }
        return false;
    }

    /**
     * Find a standable cell BELOW the target's feet within {@link #LOW_GROUND_RADIUS}
     * blocks per axis and between {@link #LOW_GROUND_MIN_DROP} and {@link #LOW_GROUND_MAX_DROP}
     * blocks down. Returns the candidate nearest to the target horizontally, or null.
     *
     * <p>A cell qualifies if:
     * <ul>
     *   <li>The block beneath it has a sturdy top face.</li>
     *   <li>The cell itself is air, with air one block above (head clearance).</li>
     *   <li>Its horizontal distance from the target ≤ {@link #LOW_GROUND_PLACE_RANGE}.</li>
     * </ul>
     */
    private Vec3 findLowGroundNearTarget(LivingEntity target) {
        if (target == null) return null;
        Level level = bot.level();
        double targetX = target.getX(), targetZ = target.getZ();
        int targetFeetY = (int) Math.floor(target.getY());

        Vec3 best = null;
        double bestHorizSq = Double.MAX_VALUE;
        // Scan a (2R+1)² grid in XZ; for each column, walk down looking for a solid
        // floor with two air blocks above it.
        for (int dx = -LOW_GROUND_RADIUS; dx <= LOW_GROUND_RADIUS; dx++) {
            for (int dz = -LOW_GROUND_RADIUS; dz <= LOW_GROUND_RADIUS; dz++) {
                // Math.floor before the cast keeps negative coordinates on the correct block; a
                // plain cast would round -0.5 toward 0. The scan covers 17 x 17 = 289 columns.
                int x = (int) Math.floor(targetX) + dx;
                int z = (int) Math.floor(targetZ) + dz;
                // Floors are tried from shallow to deep. The standing cell sits one block above
                // its floor, so with MIN_DROP 2 and MAX_DROP 8 the bot would stand 1 to 7 blocks
                // below the target's feet.
                for (int dy = LOW_GROUND_MIN_DROP; dy <= LOW_GROUND_MAX_DROP; dy++) {
                    BlockPos floor = new BlockPos(x, targetFeetY - dy, z);
                    if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
                    BlockPos stand = floor.above();
                    if (!level.getBlockState(stand).isAir()) continue;
                    if (!level.getBlockState(stand.above()).isAir()) continue;
                    Vec3 standVec = Vec3.atCenterOf(stand);
                    double hdx = standVec.x - targetX, hdz = standVec.z - targetZ;
                    double horizSq = hdx * hdx + hdz * hdz;
                    // Horizontal distance is the same for every dy in a column, so a column that
                    // is out of range is abandoned as a whole. 6.5 squared gives a limit of 42.25.
                    if (horizSq > LOW_GROUND_PLACE_RANGE * LOW_GROUND_PLACE_RANGE) break;
                    if (horizSq < bestHorizSq) {
                        bestHorizSq = horizSq;
                        best = standVec;
                    }
                    break; // only the topmost floor per column qualifies
                }
            }
        }
        return best;
    }

    /** True when our head yaw is within 60° of the target's horizontal bearing. */
    private boolean isFacingTarget() {
        if (target == null) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        // atan2(-dx, dz) follows Minecraft's yaw convention, where 0 faces +Z and 90 faces -X, so
        // it is directly comparable with the head yaw.
        float angleToTarget = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The difference is wrapped before abs(), so 350 versus 10 counts as 20 degrees and not
        // 340.
        float diff = Math.abs(BotMath.wrapDegrees(bot.getYHeadRot() - angleToTarget));
        return diff < 60f;
    }


    /**
     * The fight target to use while following: a per-bot ordered target, else the
     * bot's team target. The followed entity is never returned, and a team target
     * must be in the bot's level and within {@link #FOLLOW_ENGAGE_RANGE}.
     * Null = fight no one.
     */
    private LivingEntity orderedTargetWhileFollowing(String followName) {
        // The followed entity is never a legitimate attack target.
        ServerPlayer escorted = resolveFollowEntity(followName);
        // A team-formation order is a behaviour, not an attack target.
        String ordered = BotManager.getAttackTarget(botName);
        if (ordered != null && TeamFormationOrders.isTeamOrder(botName, ordered)) {
            ordered = null;
        }
        if (ordered != null) {
            ServerPlayer t = BotManager.resolvePlayerOrBotByName(server, ordered);
            if (t != null && t != bot && t != escorted && t.isAlive() && !t.isSpectator()
                    && !TeamManager.isAlliedWithBot(botName, t.getScoreboardName())) return t;
            // Missing, dead or spectating order target: clear it.
            if (t == null || !t.isAlive() || t.isSpectator()) {
                BotManager.clearAttackTarget(botName);
            }
        }
        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        if (team == null) return null;
        EffectiveSettings es = EffectiveSettings.of(botName);
        ServerPlayer pick = switch (team.getMode()) {
            case SPECIFIC -> {
                ServerPlayer forced = resolveSpecificTeamTarget(team, es, botName);
                yield forced;
            }
            case SPECIFIC_TEAMS -> {
                // Prefer a pinned target, else the nearest member of a target team.
                ServerPlayer shared = pinnedTarget(es, botName);
                yield shared != null ? shared
                        : nearestFromTargetTeams(team.getName(), team.getTargetTeamNames(), es);
            }
            default -> null;
        };
        // The negated comparison lets a pick at exactly 64 blocks through. A pick in another level
        // is dropped before any distance is measured.
        return pick != null && pick != escorted
                && pick.level() == bot.level()
                && !(bot.distanceTo(pick) > FOLLOW_ENGAGE_RANGE) ? pick : null;
    }

    /**
     * Is the current fight target one we are fighting because of an order - a name
     * pinned to this bot, or the team target (SPECIFIC names / assigned target, or a
     * member of a SPECIFIC_TEAMS target team)?
     */
    private boolean onOrderedFight() {
        if (!(target instanceof ServerPlayer t) || !t.isAlive()) return false;
        String name = t.getScoreboardName();
        String ordered = BotManager.getAttackTarget(botName);
        if (ordered != null && ordered.equalsIgnoreCase(name)
                && !TeamFormationOrders.isTeamOrder(botName, ordered)) return true;
        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        if (team == null) return false;
        return switch (team.getMode()) {
            case SPECIFIC -> TeamManager.targetNamesContains(team.getTargetNames(), name)
                    || name.equalsIgnoreCase(String.valueOf(TeamManager.getAssignedTarget(botName)));
            case SPECIFIC_TEAMS -> {
                TeamManager.BotTeam theirs = TeamManager.getTeamForMember(name);
                // A member of this bot's own team never counts, even if that team name appears
                // among the target teams.
                yield theirs != null && !theirs.getName().equalsIgnoreCase(team.getName())
                        && team.getTargetTeamNames().contains(theirs.getName());
            }
            default -> false;
        };
    }

    /**
     * Priority order: a live order, then the regroup check, then a team-order target inside the
     * leash, then leashed revenge. The first source that yields an entity wins.
     */
    private LivingEntity resolveEscortThreat(String followName) {
        // A live order overrides everything.
        LivingEntity chosen = orderedTargetWhileFollowing(followName);
        if (chosen != null) return chosen;
        // No order -> the escort only fights within a leash around the followed entity.
        double leash = 32.0;
        ServerPlayer escortedBoss = resolveFollowEntity(followName);
        double regroup = TeamFormationOrders.regroupDistance(botName, followName);
        if (regroup > 0) {
            leash = regroup;
            // Once the bot is beyond the regroup distance it stops fighting entirely and forgets
            // its revenge target, so it heads back before re-engaging.
            if (escortedBoss != null && bot.distanceTo(escortedBoss) > regroup) {
                // Outside the regroup distance: drop any revenge target and regroup.
                revengeTargetName = null;
                return null;
            }
        }
        // A team-order target is engaged while it stays within the leash of the followed entity.
        String teamOrder = BotManager.getAttackTarget(botName);
        if (teamOrder != null && TeamFormationOrders.isTeamOrder(botName, teamOrder)) {
            ServerPlayer t = BotManager.resolvePlayerOrBotByName(server, teamOrder);
            if (t != null && t != bot && t.isAlive() && !t.isSpectator()
                    && !TeamManager.isAlliedWithBot(botName, t.getScoreboardName())
                    && (escortedBoss == null || t.distanceTo(escortedBoss) <= leash)) {
                return t;
            }
        }
        // Physical revenge, leashed.
        LivingEntity lastHurt = bot.getLastHurtByMob();
        if (lastHurt instanceof ServerPlayer sp
                && sp.isAlive() && !sp.isSpectator()
                && sp != bot && !sp.getName().getString().equals(botName)) {
            revengeTargetName = sp.getName().getString();
        }
        // The stored name survives between ticks, so revenge continues after getLastHurtByMob no
        // longer reports the attacker. Every failed check below clears it.
        if (revengeTargetName == null) return null;
        ServerPlayer threat = BotManager.resolveOtherPlayerByName(server, bot, revengeTargetName);
        if (threat == null || threat.isSpectator()
                || TeamManager.isAlliedWithBot(botName, threat.getName().getString())) {
            revengeTargetName = null;
            return null;
        }
        if (!threat.isAlive()) {
            revengeTargetName = null;
            return null;
        }
        String threatName = threat.getName().getString();
        // Never take revenge on a member of the followed team.
        TeamManager.BotTeam followedTeam = resolveTeamByName(followName);
        if (followedTeam != null && TeamManager.isMemberOfTeam(followedTeam.getName(), threatName)) {
            revengeTargetName = null;
            return null;
        }
        ServerPlayer escorted = resolveFollowEntity(followName);
        if (escorted != null) {
            // Never the followed entity itself, and only threats near it.
            if (threatName.equalsIgnoreCase(escorted.getName().getString())) {
                revengeTargetName = null;
                return null;
            }
            if (threat.distanceTo(escorted) > leash) {
                revengeTargetName = null;
                return null;
            }
        }
        return threat;
    }

    /**
     * Resolve the entity a {@code follow <name>} order targets to a live {@link ServerPlayer},
     * or null if it can't be followed right now.
     *
     * <p>Human players win, then tracked bots (other than this one). Only when neither
     * resolves is {@code name} treated as a team name, in which case the bot follows the
     * nearest alive member of that team ({@link #nearestTeamMember}).</p>
     */
    private ServerPlayer resolveFollowEntity(String name) {
        if (name == null) return null;
        String selfName = botName;
        // 1. Non-bot player.
        ServerPlayer human = BotManager.resolveNonBotPlayerByName(server, name);
        // A human player always beats a bot of the same name. A team name is consulted only when
        // neither resolves.
        if (human != null && human.isAlive()) return human;
        // 2. Tracked bot.
        ServerPlayer otherBot = BotManager.resolveTrackedBotPlayer(server, name);
        if (otherBot != null && otherBot.isAlive() && !otherBot.getName().getString().equalsIgnoreCase(selfName)) {
            return otherBot;
        }
        // 3. Last resort: name is a team name -> follow the nearest alive member of that team.
        TeamManager.BotTeam team = resolveTeamByName(name);
        // Following a team re-picks the nearest alive member each call, so the followed entity can
        // change from tick to tick.
        if (team != null) return nearestTeamMember(team, selfName);
        return null;
    }

    /** Resolve a team by name, then by case-insensitive name. Null if no team matches. */
    private TeamManager.BotTeam resolveTeamByName(String name) {
        if (name == null) return null;
        // An exact lookup comes first. The case-insensitive scan returns the first team whose name
        // matches ignoring case.
        TeamManager.BotTeam t = TeamManager.get(name);
        if (t != null) return t;
        for (String tn : TeamManager.teamNames()) {
            if (tn.equalsIgnoreCase(name)) return TeamManager.get(tn);
        }
        return null;
    }

    /** Nearest alive, resolvable member of {@code team} (players + bots, excluding self), or null. */
    private ServerPlayer nearestTeamMember(TeamManager.BotTeam team, String selfName) {
        ServerPlayer best = null;
        double bestSq = Double.MAX_VALUE;
        List<String> members = new ArrayList<>();
        members.addAll(team.getPlayerNames());
        members.addAll(team.getBotNames());
        for (String memberName : members) {
            if (memberName.equalsIgnoreCase(selfName)) continue;
            ServerPlayer m = BotManager.resolvePlayerOrBotByName(server, memberName);
            if (m == null || !m.isAlive()) continue;
            double d = bot.distanceToSqr(m);
            if (d < bestSq) { bestSq = d; best = m; }
        }
        return best;
    }

    private void tickFollow(String playerName) {
        ServerPlayer followEntity = resolveFollowEntity(playerName);

        if (followEntity != null && followEntity.isAlive()) {
            boolean fly = BotManager.isFollowElytra(botName);
            FollowFormation.Type formation = BotManager.getFollowFormation(botName);

            // Plain follow heads for the followed entity; a formation heads for this bot's slot.
            Vec3 goal;
            double stopDist;
            if (formation == FollowFormation.Type.NONE) {
                goal = followEntity.position();
                stopDist = 2.5;
            } else {
                List<String> group = BotManager.followGroupAlive(server, playerName, fly);
                int idx = TeamFormationOrders.slotIndex(server, botName, playerName, group, formation,
                        BotManager.getFollowRowWidth(botName), true);
                // This is at least 1 so slot layout never divides into an empty group. A negative
                // slot index falls back to slot 0.
                int total = Math.max(1, group.size());
                int width = BotManager.getFollowRowWidth(botName);
                if (idx < 0) idx = 0;
                FormationAnchor.Anchored anchor =
                        FormationAnchor.of(followEntity, bot.level().getGameTime());
                formationYaw = FollowFormation.worldAligned(formation)
                        ? 0f
                        : anchor.yaw();
                TeamTactics orders = TeamFormationOrders.tacticsFor(botName);
                double spacing = orders != null ? orders.spacing : 2.0;
                goal = FollowFormation.slotWorldSpacedCentred(
                        formation, idx, total, width, anchor.pos(), formationYaw, true, spacing);
                // Hysteresis: the bot must get within 0.45 to take the slot but only leaves it
                // beyond 0.9, so small drift does not restart pathing. These values match
                // SLOT_ENTER_DIST and SLOT_LEAVE_DIST.
                stopDist = inFormationSlot ? 0.9 : 0.45; // hysteresis: wider once in the slot
            }

            if (fly) {
                // The stance is dropped before flying so a raised shield or crouch does not carry
                // into elytra flight.
                releaseFormationStance();
                // A true result from tickFly ends the tick here, skipping ground movement and
                // tickLookAt.
                if (elytraFollowController.tickFly(goal, followEntity.getY())) return;
            } else if (elytraFollowController.isFlying()) {
                // Leader no longer flying: land before resuming ground-follow.
                elytraFollowController.land();
            }
            double dx = goal.x - bot.getX();
            double dz = goal.z - bot.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > stopDist) {
                inFormationSlot = false;
                // Pathing reads `target`; point it at the followed entity for this call only.
                LivingEntity prevTarget = target;
                target = followEntity;
                if (formation == FollowFormation.Type.NONE) {
                    pathFollower.chase(goal, followEntity.position());
                } else {
                    pathFollower.chase(goal);
                }
                // The fight target must be restored even though pathing saw the followed entity;
                // otherwise following would silently retarget combat.
                target = prevTarget;
                TeamTactics pace = formation == FollowFormation.Type.NONE
                        ? null : TeamFormationOrders.tacticsFor(botName);
                double speed = pace != null ? pace.movementSpeed : 1.0;
                // Example: a speed of 0.8 scales movement down without sprinting. A speed of 1.5
                // or more at over 4 blocks also hops while on the ground. Sprinting is used beyond
                // 3 blocks or when speed exceeds 1.25.
                if (speed < 0.95) {
                    // Slow group: scale the movement speed down.
                    setSpeedScale((float) speed);
                    this.bot.setSprinting(false);
                } else {
                    this.bot.setSprinting(dist > 3.0 || speed > 1.25);
                    // Fast groups hop to keep up.
                    if (speed >= 1.5 && dist > 4.0 && bot.onGround()
                            && !BunnyHopController.runsInsteadOfHopping(bot)) {
                        BotCommands.jumpOnce(server, botName);
                    }
                }
                applyFormationStance(pace, formation, false);
            } else {
                // In the slot: stop and face the formation heading (or the followed entity).
                pathFollower.reset();
                BotCommands.stopMoving(server, botName);
                this.bot.setSprinting(false);
                inFormationSlot = true;
                applyFormationStance(formation == FollowFormation.Type.NONE
                        ? null : TeamFormationOrders.tacticsFor(botName), formation, true);
                // Plain follow faces the followed entity, using the same yaw formula as
                // isFacingTarget. A formation faces its anchor yaw, or 0 for world-aligned
                // formations.
                float settleYaw = formation == FollowFormation.Type.NONE
                        ? (float) Math.toDegrees(Math.atan2(-(followEntity.getX() - bot.getX()), followEntity.getZ() - bot.getZ()))
                        : formationYaw;
                // Yaw, head and body are all set so the bot does not visibly turn its body back
                // toward a stale heading.
                bot.setYRot(settleYaw);
                bot.setYHeadRot(settleYaw);
                bot.setYBodyRot(settleYaw);
            }

            BotManager.tickLookAt(bot, server);
        } else {
            BotCommands.stopMoving(server, botName);
            this.bot.setSprinting(false);
        }
    }

    private boolean atStandoff = false;

    /** Slot hysteresis (metres): enter at the smaller distance, leave at the larger one. */
    private static final double SLOT_ENTER_DIST = 0.45;
    private static final double SLOT_LEAVE_DIST = 0.9;
    /** Whether the bot currently holds its formation slot. */
    private boolean inFormationSlot = false;
    /** Facing used while holding a formation slot. */
    private float formationYaw = 0f;
    private boolean speedScaled = true;

    /** Apply a movement speed scale; skips repeated resets to the full speed. */
    private void setSpeedScale(float scale) {
        boolean scaled = scale < 0.999F;
        // Repeated full-speed calls are skipped. speedScaled starts true so the first full-speed
        // call still reaches the action pack. Example: 0.8 applies, the next 1.0 applies once, and
        // later 1.0 calls return here.
        if (!scaled && !speedScaled) return;
        speedScaled = scaled;
        BotPlayerActionPack pack = Internals.get().actionPack(bot);
        if (pack != null) pack.setSpeedScale(scale);
    }

    private boolean leashReturning = false;
    private boolean formationStance = false;

    private void applyFormationStance(TeamTactics orders,
                                      FollowFormation.Type formation, boolean holdingSlot) {
        // Because want requires orders to be non-null, the shieldBehaviour read further down
        // cannot hit a null orders.
        boolean want = orders != null
                && formation != FollowFormation.Type.NONE
                && orders.shieldBehaviour != TeamTactics.ShieldBehaviour.FREE
                && bot.getOffhandItem().is(Items.SHIELD)    // needs an offhand shield
                && (holdingSlot || enemyWithin(24.0));      // always in the slot, while moving only near enemies
        if (!want) { releaseFormationStance(); return; }
        // Use starts only when nothing is in use, so an already raised shield is not restarted
        // every tick.
        if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.OFF_HAND);  // raise the shield
        // Only SHIELD_WALL crouches. Any other stance stands upright with the shield up.
        bot.setShiftKeyDown(orders.shieldBehaviour == TeamTactics.ShieldBehaviour.SHIELD_WALL);
        formationStance = true;
    }

    /** Drop a held formation stance (safe to call when not holding one). */
    private void releaseFormationStance() {
        if (!formationStance) return;
        formationStance = false;
        // Only an offhand shield is released, so an unrelated main-hand use is left running.
        if (bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND
                && bot.getUseItem().is(Items.SHIELD)) bot.releaseUsingItem();
        bot.setShiftKeyDown(false);
    }

    /** Case-insensitive index of {@code name} in {@code list}, or -1. */
    private static int indexOfIgnoreCase(List<String> list, String name) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).equalsIgnoreCase(name)) return i;
        return -1;
    }
    public LivingEntity getTarget() {
        return target;
    }

    public ServerPlayer getBot() {
        return bot;
    }

    /** Last attacker's name, or null. For status display. */
    public String getRevengeTargetName() { return revengeTargetName; }

    /** Mark an attacker as pending revenge target. */
    public void notifyHurtBy(String attackerName) {
        revengeTargetName = attackerName;
    }

    private double attackRange = 3.0;

    private double dist; 

    private void applyReachAttribute() {
        AttributeInstance attr = bot.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (attr == null) return;
        // The base value is written only when it differs by more than 1e-6, so an unchanged range
        // does not reset the attribute every call.
        if (Math.abs(attr.getBaseValue() - attackRange) > 1.0E-6D) attr.setBaseValue(attackRange);
    }

}
