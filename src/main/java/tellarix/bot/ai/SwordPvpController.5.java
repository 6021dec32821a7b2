package tellarix.bot.ai;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.stats.Stats;
import tellarix.team.TeamManager;
import tellarix.team.TeamTargetBalancer;
import tellarix.util.InventoryUtils;
import tellarix.util.MeleeWeaponGuard;

/**
 * Drives one bot's sword combat: target choice, recovery from a stuck consumable stance, and FFA
 * chest looting, ground pickup and inventory clean-up.
 */
public class SwordPvpController {

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private final PathFollower pathFollower;
    private final ArmorManager armorManager;
    private final HealingController healingController;
    private final BunnyHopController bunnyHopController;
    private final PredictionWebController predictionWebController;
    private final HeadWebController headWebController;
    private final MendingController mendingController;
    private final RestockController restockController;
    private final ShulkerRaidController shulkerRaidController;

    private LivingEntity target;

    private int stanceStuckTicks = 0;
    /** Ticks spent holding a consumable in combat (reset when no consumable is held). */
    private int consumableHeldTicks = 0;

    // FFA chest-hunter state.
    private final Set<Long> ffaLooted = new HashSet<>();
    private BlockPos ffaChestTarget;
    private int ffaRescanCooldown = 0;
    private int ffaLootCooldown = 0;
    private boolean ffaChestOpened = false;
    private float ffaChopProgress = 0f;

    // FFA inventory declutter throttle.
    private int ffaDropCooldown = 0;

    // FFA ground-loot pickup state
    private UUID ffaPickupDropId = null;
    private int ffaPickupTicks = 0;

    /** 3D block position packed long -> botName -> expiry game-time. Prevents piling on one chest. */
    private static final Map<Long, Map<String, Long>> ffaChestClaims = new ConcurrentHashMap<>();

    private volatile String revengeTargetName = null;
    private LivingEntity revengeMobTarget = null;

    private LivingEntity escortThreat = null;

    private final String botName;

    /**
     * Priority order is FFA loot mode, then escort threat, operator target, team rules, solo
     * revenge and auto target. It returns null when nothing applies.
     */
    private LivingEntity findTarget() {
        if (BotManager.isInFfaLootMode(botName)) return findFfaTarget(botName, EffectiveSettings.of(botName));
        if (escortThreat != null) return escortThreat;

        EffectiveSettings es = EffectiveSettings.of(botName);

        // Explicit operator target takes priority over team, revenge and auto targeting.
        String forcedAttack = BotManager.getAttackTarget(botName);
        if (forcedAttack != null) {
            ServerPlayer forced = BotManager.resolvePlayerOrBotByName(server, forcedAttack);
            if (forced != null && forced.isAlive() && !forced.isSpectator()
                    && (!es.ignoreCreative() || !forced.isCreative()) && forced != bot
                    && !forced.getName().getString().equals(botName)
                    && !TeamManager.isAlliedWithBot(botName, forced.getName().getString())) {
                return forced;
            }
            // An invalid forced target (dead, spectator, creative when ignored, self or allied) is
            // cleared, so later ticks stop checking it.
            BotManager.clearAttackTarget(botName);
        }

        // The player revenge name is only overwritten by a valid attacker. An attacker who later
        // becomes invalid stays recorded until an alliance or a later check drops them.
        LivingEntity lastHurtBy = bot.getLastHurtByMob();
        if (lastHurtBy instanceof ServerPlayer lastAttacker) {
            boolean validAttacker = lastAttacker.isAlive()
                    && !lastAttacker.isSpectator()
                    && !(es.ignoreCreative() && lastAttacker.isCreative())
                    && lastAttacker != bot
                    && !lastAttacker.getName().getString().equals(botName);
            if (validAttacker) {
                revengeTargetName = lastAttacker.getName().getString();
            }
        } else if (lastHurtBy != null && !(lastHurtBy instanceof ServerPlayer) && lastHurtBy.isAlive()) {
            // Track mob attackers for revenge
            revengeMobTarget = lastHurtBy;
        }

        if (revengeTargetName != null && TeamManager.isAlliedWithBot(botName, revengeTargetName)) {
            revengeTargetName = null;
        }

        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        if (team != null) {
            if (team.isRevengeMode() && revengeTargetName != null) {
                ServerPlayer attacker = resolveRevenge(es);
                if (attacker != null) {
                    // Revenge overrides the team split, unless this bot has its own
                    // share and the attacker is a split target.
                    ServerPlayer share = pinnedTarget(es, botName);
                    boolean keepShare = share != null && share != attacker
                            && TeamTargetBalancer.isSplitTarget(server, team, attacker.getScoreboardName());
                    if (!keepShare) return attacker;
                }
            }
            if (team.isRevengeMode()) {
                LivingEntity mob = resolveMobRevenge();
                if (mob != null) return mob;
            }
            // When the bot has a team, the solo revenge and auto-target checks below never run;
            // only NONE mode falls back to auto targeting.
            return switch (team.getMode()) {
                case ALL_PLAYERS     -> nearestPlayer(null, es, botName);
                case SPECIFIC        -> resolveSpecificTeamTarget(team, es, botName);
                case SPECIFIC_TEAMS  -> {
                    // Use this bot's assigned share of the enemy teams; otherwise
                    // fall back to the nearest enemy from the target teams.
                    ServerPlayer share = pinnedTarget(es, botName);
                    yield share != null ? share
                            : nearestFromTargetTeams(team.getName(), team.getTargetTeamNames(), es);
                }
                case NONE            -> es.autoTarget() ? findAutoTarget(es, botName) : null;
            };
        }

        if (es.revengeMode() && revengeTargetName != null) {
            ServerPlayer attacker = resolveRevenge(es);
            if (attacker != null) return attacker;
        }
        if (es.revengeMode()) {
            LivingEntity mob = resolveMobRevenge();
            if (mob != null) return mob;
        }
        if (es.autoTarget()) return findAutoTarget(es, botName);

        return null;
    }

    /** Recovers a bot that is stuck holding a consumable during combat. */
    private void tickStanceWatchdog() {
        if (target == null || !target.isAlive()) {
            stanceStuckTicks = 0;
            consumableHeldTicks = 0;
            return;
        }

        ItemStack main = bot.getMainHandItem();
        boolean consumableHeld = main.has(DataComponents.FOOD)
                || main.is(Items.POTION)
                || main.is(Items.EXPERIENCE_BOTTLE);
        if (!consumableHeld) {
            stanceStuckTicks = 0;
            consumableHeldTicks = 0;
            return;
        }

        consumableHeldTicks++;
        // Active use resets the idle counter, so a long eat avoids the 50-tick trigger. The held
        // counter still forces recovery at 300 ticks, which is 15 seconds at 20 ticks per second.
        if (bot.isUsingItem()) stanceStuckTicks = 0;
        else stanceStuckTicks++;

        // Two triggers: no active use for 50 ticks, or a consumable held for 300 ticks.
        if (stanceStuckTicks < 50 && consumableHeldTicks < 300) return;

        TellaRix.LOGGER.warn("[TellaRix] '{}' wedged holding {} in combat ({} ticks idle, {} held) — forced recovery.",
                botName, main.getHoverName().getString(), stanceStuckTicks, consumableHeldTicks);
        stanceStuckTicks = 0;
        consumableHeldTicks = 0;

        // Reset every consumable-stance controller and put a weapon back in hand.
        healingController.forceAbortWithLockout(80);
        mendingController.abortMending();
        predictionWebController.reset();
        headWebController.reset();
        MeleeWeaponGuard.ensureWeapon(bot);
    }

    private LivingEntity findAutoTarget(EffectiveSettings es, String botName) {
        String myName = botName;
        Entity entity = null;
        // Players and mobs share one score where lower wins. Mobs score their distance minus 10
        // when at 6 health or less, so a weak mob 15 blocks away scores 5. Players come from the
        // whole server list, while mobs are only searched in a 64-block box around the bot.
        double bestScore = Double.MAX_VALUE;

        if (es.targetPlayers() || es.targetBots()) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (!p.isAlive() || p.isSpectator()) continue;
                if (es.ignoreCreative() && p.isCreative()) continue;
                if (p == bot || p.getScoreboardName().equals(myName)) continue;
                if (TeamManager.isAlliedWithBot(botName, p.getScoreboardName())) continue;

                // Bots are told apart from players only by the "tellarix" entity tag.
                boolean isBot = McCompat.tags(p).contains("tellarix");
                // Skip bots or players when targeting them is disabled
                if (isBot ? !es.targetBots() : !es.targetPlayers()) continue;

                double score = targetPriority(p);
                if (score < bestScore) { bestScore = score; entity = p; }
            }
        }

        if (es.targetMobs() && bot.level() instanceof ServerLevel sl) {
            List<Mob> mobs = sl.getEntitiesOfClass(Mob.class,
                    bot.getBoundingBox().inflate(64.0),
                    m -> m.isAlive() && m instanceof Enemy);
            for (Mob mob : mobs) {
                double score = bot.distanceTo(mob);
                if (mob.getHealth() <= 6) score -= 10.0;
                if (score < bestScore) { bestScore = score; entity = mob; }
            }
        }

        // The cast holds because entity is only ever a ServerPlayer or a Mob; it is null when
        // nothing qualified.
        return (LivingEntity) entity;
    }

    /**
     * FFA targeting considers every non-allied player, ignoring the targetPlayers and targetBots
     * settings and all mobs.
     */
    private LivingEntity findFfaTarget(String botName, EffectiveSettings es) {
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (es.ignoreCreative() && p.isCreative()) continue;
            if (p == bot || p.getScoreboardName().equals(botName)) continue;
            if (TeamManager.isAlliedWithBot(botName, p.getScoreboardName())) continue;

            double score = targetPriority(p);
            if (score < bestScore) { bestScore = score; best = p; }
        }

        return best;
    }

    /** Combat-ready = has a sword, axe or mace and at least two armor pieces. */
    private boolean ffaGeared() {
        Inventory inv = bot.getInventory();
        boolean weapon = false;
        int armor = 0;
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!bot.getItemBySlot(s).isEmpty()) armor++;
        }
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            WeaponSelector.WeaponType t = WeaponSelector.getType(st);
            if (t == WeaponSelector.WeaponType.SWORD || t == WeaponSelector.WeaponType.AXE
                    || t == WeaponSelector.WeaponType.MACE) {
                weapon = true;
            } else if (ArmorEvaluator.isArmor(st)) {
                armor++;
            }
        }
        return weapon && armor >= 2;
    }

    /** @return true while the bot is busy with a chest. */
    private boolean tickFfaLoot() {
        // The chest is dropped as looted when it is broken, emptied by someone else or already
        // marked.
        if (ffaChestTarget != null && !isLootableChest(ffaChestTarget)) releaseChest(true);

        if (ffaChestTarget == null) {
            if (ffaRescanCooldown > 0) {
                ffaRescanCooldown--;
            } else {
                ffaChestTarget = findNearestLootChest();
                // The rescan waits 10 ticks after every search, even a successful one.
                ffaRescanCooldown = 10;
            }
        }
        if (ffaChestTarget == null) return false;

        // Fresh claim every tick while we work it so nobody piles onto this chest.
        String myName = botName;
        long now = bot.level().getGameTime();
        // The claim expires 40 game ticks after its last refresh. It is refreshed while still
        // walking too, so other bots see it before this bot arrives.
        ffaChestClaims.computeIfAbsent(ffaChestTarget.asLong(), k -> new ConcurrentHashMap<>())
                .put(myName, now + 40L);

        Vec3 c = Vec3.atCenterOf(ffaChestTarget);
        // The bot walks until within 2.6 blocks of the chest centre; it keeps the chest claimed
        // while doing so.
        if (bot.position().distanceTo(c) > 2.6) {
            pathFollower.chase(c);
            bot.setSprinting(true);
            bunnyHopController.tick(true);
            return true;
        }
        pathFollower.reset();

        lookAtChest(ffaChestTarget);

        if (!ffaChestOpened) {
            setChestOpen(ffaChestTarget, true);
            ffaChestOpened = true;
        }

        // Inventory space is freed before chopping or looting so stacks have somewhere to go.
        maybeDeclutter();

        // With an axe in the inventory, chop the chest so its contents drop.
        int invAxe = findInvAxeSlot();
        if (invAxe >= 0) {
            Inventory axInv = bot.getInventory();
            // The axe goes into the selected hotbar slot before the progress is read, because the
            // per-tick break speed depends on the main-hand item.
            InventoryUtils.select(axInv, InventoryUtils.moveToHotbarSafe(axInv, invAxe));

            ServerLevel chopLevel = bot.level();
            float perTick = chopLevel.getBlockState(ffaChestTarget)
                    .getDestroyProgress(bot, chopLevel, ffaChestTarget);

            // Only chop when the block breaks fast enough; otherwise loot it by hand.
            if (perTick >= 0.025f) {
                bot.swing(InteractionHand.MAIN_HAND);
                ffaChopProgress += perTick;
                if (ffaChopProgress >= 1.0f) {
                    // The position is saved first because releaseChest clears ffaChestTarget;
                    // releasing first also closes the chest and marks it looted before it is
                    // destroyed.
                    BlockPos pos = ffaChestTarget;
                    releaseChest(true);
                    if (chopLevel.destroyBlock(pos, true, bot)) {
                        Stats.inc("blocks_mined");
                    }
                    ffaChopProgress = 0f;
                }
                // The bot counts as busy while chopping, even on ticks where the block does not
                // break.
                return true;
            }
            // A too-slow axe resets progress so a later chop starts from zero.
            ffaChopProgress = 0f;
        }

        // A cooldown of 2 after each move means one stack every third tick.
        if (ffaLootCooldown > 0) {
            ffaLootCooldown--;
            return true;
        }

        // Take an axe first, then any other stack.
        if (lootAxeFromChest(ffaChestTarget)) {
            ffaLootCooldown = 2;
            return true;
        }
        if (lootOneStack(ffaChestTarget)) {
            ffaLootCooldown = 2;
            return true;
        }

        // Nothing moved, either because the chest is empty or because nothing fits. The chest is
        // marked looted either way so it is not picked again.
        releaseChest(true);
        return true;
    }

    private int findInvAxeSlot() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (WeaponSelector.getType(inv.getItem(i)) == WeaponSelector.WeaponType.AXE) return i;
        }
        return -1;
    }

    /** @return true if an axe stack (or part of it) moved from the chest into the inventory. */
    private boolean lootAxeFromChest(BlockPos pos) {
        BlockEntity be = bot.level().getBlockEntity(pos);
        if (!(be instanceof Container c)) return false;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (st.isEmpty() || WeaponSelector.getType(st) != WeaponSelector.WeaponType.AXE) continue;
            int before = st.getCount();
            ItemStack moving = st.copy();
            inv.add(moving);
            if (moving.getCount() != before) {
                c.setItem(i, moving.isEmpty() ? ItemStack.EMPTY : moving);
                c.setChanged();
                bot.swing(InteractionHand.MAIN_HAND);
                return true;
            }
        }
        return false;
    }

    /** Closes the chest, drops this bot's claim and optionally marks the chest as looted. */
    private void releaseChest(boolean markLooted) {
        if (ffaChestTarget == null) return;
        // Close the chest before letting go.
        if (ffaChestOpened) { setChestOpen(ffaChestTarget, false); ffaChestOpened = false; }
        long key = ffaChestTarget.asLong();
        Map<String, Long> claim = ffaChestClaims.get(key);
        if (claim != null) {
            claim.remove(botName);
            // Empty inner maps are removed so the shared static map only holds chests someone
            // still claims.
            if (claim.isEmpty()) ffaChestClaims.remove(key);
        }
        // Looted positions are only ever added in this class, so a looted chest is never targeted
        // again by this controller.
        if (markLooted) ffaLooted.add(key);
        ffaChestTarget = null;
        // Resets per-chest progress so the next chest starts fresh.
        ffaLootCooldown = 0;
        ffaChopProgress = 0f;
    }

    /** Releases the claimed chest and resets the restock and shulker raid controllers. */
    public void shutdown() {
        // This does not mark the chest looted, so the bot can pick it again later.
        releaseChest(false);
        restockController.reset();
        shulkerRaidController.reset();
    }

    private void setChestOpen(BlockPos pos, boolean open) {
        BlockEntity be = bot.level().getBlockEntity(pos);
        if (be instanceof Container container) {
            // Open and close failures are swallowed so looting goes on regardless.
            try {
                if (open) container.startOpen(bot);
                else container.stopOpen(bot);
            } catch (Throwable ignored) {}
        }
    }

    private boolean isChestLike(BlockEntity be) {
        return be instanceof ChestBlockEntity
                || be instanceof BarrelBlockEntity
                || be instanceof ShulkerBoxBlockEntity;
    }

    private boolean isEmptyContainer(Container c) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            if (!c.getItem(i).isEmpty()) return false;
        }
        return true;
    }

    private boolean isLootableChest(BlockPos pos) {
        if (ffaLooted.contains(pos.asLong())) return false;
        BlockEntity be = bot.level().getBlockEntity(pos);
        return isChestLike(be) && be instanceof Container c && !isEmptyContainer(c);
    }

    private BlockPos findNearestLootChest() {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        // Scans the block entities of loaded chunks within 3 chunks of the bot,
        // up to 48 blocks away, skipping looted chests and chests claimed by 3+ others.
        int cx = bot.blockPosition().getX() >> 4;
        int cz = bot.blockPosition().getZ() >> 4;
        BlockPos botPos = bot.blockPosition();
        String myName = botName;
        long now = sl.getGameTime();
        BlockPos best = null;
        double bestD = 48.0 * 48.0;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                LevelChunk chunk = sl.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) {
                    BlockPos p = e.getKey();
                    long key = p.asLong();
                    if (ffaLooted.contains(key)) continue;
                    // The count comes from ffaOtherClaimants; chests already taken by three or
                    // more other bots are left alone.
                    if (ffaOtherClaimants(key, now, myName) >= 3) continue;
                    BlockEntity be = e.getValue();
                    if (!isChestLike(be) || !(be instanceof Container c) || isEmptyContainer(c)) continue;
                    double d = botPos.distSqr(p);
                    // An immutable copy is kept so the stored target cannot change under us.
                    if (d < bestD) { bestD = d; best = p.immutable(); }
                }
            }
        }
        return best;
    }

    /**
     * Moves a whole stack into the inventory merge path, so stackables merge into
     * existing stacks and overflow stays in the chest (count preserved).
     * @return true if anything moved.
     */
    private boolean lootOneStack(BlockPos pos) {
        BlockEntity be = bot.level().getBlockEntity(pos);
        if (!(be instanceof Container c)) return false;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (st.isEmpty()) continue;
            int before = st.getCount();
            ItemStack moving = st.copy();
            inv.add(moving);
            if (moving.getCount() != before) {
                c.setItem(i, moving.isEmpty() ? ItemStack.EMPTY : moving);
                c.setChanged();
                bot.swing(InteractionHand.MAIN_HAND);
                armorManager.equipFromInventory();
                return true;
            }
        }
        return false;
    }

    private void lookAtChest(BlockPos pos) {
        Vec3 eye = bot.getEyePosition();
        double dx = pos.getX() + 0.5 - eye.x;
        double dy = pos.getY() + 0.5 - eye.y;
        double dz = pos.getZ() + 0.5 - eye.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +Z; for a chest straight along +X, atan2(-1, 0) gives -90 degrees. Pitch is
        // negated so a chest above gives a negative, upward pitch.
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        // The head yaw is matched to the body so the bot visibly faces the chest.
        bot.yHeadRot = bot.getYRot();
    }

    /** @return true while walking to or standing on a ground drop. */
    private boolean tickFfaPickup(boolean geared) {
        if (!EffectiveSettings.of(botName).pickupLoot()) { return false; }
        ItemEntity drop = findNearbyDrop();
        if (drop == null) return false;
        // A geared bot stops picking up loot when an enemy is within 8 blocks; an ungeared one
        // keeps picking up.
        if (geared && enemyWithin(8.0)) return false;

        // Switching to a different drop restarts the 200-tick budget.
        if (!drop.getUUID().equals(ffaPickupDropId)) {
            ffaPickupDropId = drop.getUUID();
            ffaPickupTicks = 0;
        }
        if (++ffaPickupTicks > 200) {
            // Give up on a drop that could not be collected within 200 ticks.
            skipDrop(drop);
            ffaPickupDropId = null;
            ffaPickupTicks = 0;
            pathFollower.reset();
            return false;
        }
        Vec3 dpos = drop.position();
        // Within 1.2 blocks the bot stands still, frees space and equips anything better.
        if (bot.position().distanceTo(dpos) > 1.2) {
            pathFollower.chase(dpos, dpos);
            return true;
        }
        pathFollower.reset();
        maybeDeclutter();
        armorManager.equipFromInventory();
        return true;
    }

    /**
     * Frees slots in a full inventory by tossing outclassed gear onto the floor.
     * Throttled by ffaDropCooldown.
     */
    private void maybeDeclutter() {
        // The cooldown counts calls to this method, not game ticks.
        if (ffaDropCooldown > 0) { ffaDropCooldown--; return; }
        // A non-negative free slot index means the inventory still has room.
        if (bot.getInventory().getFreeSlot() >= 0) return; // not full, nothing to do
        // Short cooldown after a drop, longer one when nothing could be tossed.
        ffaDropCooldown = ffaDropJunk() ? 20 : 100;
    }

    /** @return true if anything was actually tossed onto the floor. */
    private boolean ffaDropJunk() {
        Inventory inv = bot.getInventory();
        boolean dropped = false;
        // 1) Weapons: for each weapon type keep only the best, toss the rest.
        EnumMap<WeaponSelector.WeaponType, Integer> bestSlot = new EnumMap<>(WeaponSelector.WeaponType.class);
        EnumMap<WeaponSelector.WeaponType, Double> bestScore = new EnumMap<>(WeaponSelector.WeaponType.class);
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            WeaponSelector.WeaponType t = WeaponSelector.getType(st);
            if (t == WeaponSelector.WeaponType.OTHER || t == WeaponSelector.WeaponType.EMPTY) continue;
            double sc = t == WeaponSelector.WeaponType.MACE ? ItemEvaluator.scoreMace(st) : ItemEvaluator.scoreWeapon(st);
            Double prev = bestScore.get(t);
            if (prev == null || sc > prev) { bestScore.put(t, sc); bestSlot.put(t, i); }
        }
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            WeaponSelector.WeaponType t = WeaponSelector.getType(st);
            if (t == WeaponSelector.WeaponType.OTHER || t == WeaponSelector.WeaponType.EMPTY) continue;
            Integer keep = bestSlot.get(t);
            if (keep != null && keep != i) { tossSlot(i); dropped = true; }
        }
        // 2) Armor: toss pieces that don't beat what we already wear.
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || !ArmorEvaluator.isArmor(st)) continue;
            EquipmentSlot slot = ArmorEvaluator.getSlot(st);
            if (slot == null) continue;
            ItemStack worn = bot.getItemBySlot(slot);
            // A piece is kept when nothing is worn in its slot; an equal score counts as not
            // better.
            if (!worn.isEmpty() && ArmorEvaluator.score(st) <= ArmorEvaluator.score(worn)) {
                tossSlot(i); dropped = true;
            }
        }
        // 3) If nothing was tossed yet, drop one item that is not worth restocking.
        if (!dropped) {
            for (int i = 0; i < 36; i++) {
                ItemStack st = inv.getItem(i);
                if (st.isEmpty() || RestockController.isRestockWorthy(st)) continue;
                tossSlot(i); dropped = true; break; // free one slot per cycle
            }
        }
        return dropped;
    }
}
