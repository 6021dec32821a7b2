package tellarix.bot.ai;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.bot.perf.BotAiTier;
import tellarix.team.TeamFormationOrders;
import tellarix.util.BotCommands;
import tellarix.util.ElytraFlight;
import tellarix.util.UseSlowdown;

/**
 * Per-bot PvP controller: owns the sub-controllers and routes each tick
 * through leash, follow, FFA loot and the combat phases.
 */
public class SwordPvpController {
     /**
      * Fed back into leashTarget each tick and set from its result.
      */
     private boolean leashReturning = false;

    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-AI");
    private double attackRange = 3.0;
    private static final double FAR_PEARL_RANGE = 12.0;
    /** Pearl only if you can escape into safety outside this radius. */
    private static final float PEARL_ESCAPE_FLOOR = 6.0f;
    private static final double SPEARMACE_OPENER_MIN = 10.0;
    private static final double SPEARMACE_OPENER_MAX = 30.0;
    private static final double FAR_PEARL_MAX = 36.0;
    private static final float AIM_HEAD_MAX_ROT_PER_TICK = 32.0f;

    private static final double RANGED_MIN = 7.0;
    private static final double RANGED_MAX = 20.0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final WTapController wTap;
    private final PathFollower pathFollower;
    private final ArmorManager armorManager;
    private final OffhandManager offhandManager;
    private final ShieldController shieldController;
    private final WeaponSelector weaponSelector;
    private final RangedController rangedController;
    private final HealingController healingController;
    private final LoadoutManager loadoutManager;
    private final StrafeController strafeController;
    private final ApproachStyle approachStyle = new ApproachStyle();
    private final FightState fightState = new FightState();
    private final SwingReach swingReach = new SwingReach();
    private final PotionController potionController;
    private final BunnyHopController bunnyHopController;
    private final CobwebEscapeController cobwebEscapeController;
    private final ChorusEscapeController chorusEscapeController;
    private final BubbleWebController bubbleWebController;
    private final RocketlessElytraController rocketlessElytraController;
    private final FireEscapeController fireEscapeController;
    private final CobwebTrapController cobwebTrapController;
    private final WaterBucketClutchController waterBucketClutchController;
    private final WebDrainController webDrainController;
    private final ElytraMaceController elytraMaceController;
    private final ElytraSpearController elytraSpearController;
    private final WindBurstElytraController windBurstElytraController;
    private final TridentMaceController tridentMaceController;
    private final MaceController maceController;
    private final SpearMaceController spearMaceController;
    /** Alternates so back-to-back combos use different guaranteed-hit pairs. */
    private boolean lastMaceComboWasSpear = false;
    private final PearlCatchController pearlCatchController;
    private final PredictionWebController predictionWebController;
    /** Anti-Head web: place + guaranteed-hit stun before a melee commit. */
    private final HeadWebController headWebController;
    private final MendingController mendingController;
    /** Bounded post-heal disengage so the MendingController leash doesn't whiplash back. */
    private int mendDisengageTicks = 0;
    /**
     * At 20 ticks per second, this is 1.5 seconds of disengage.
     */
    private static final int MEND_DISENGAGE_TICKS = 30;
    /** Cooldown between disengage windows so heal -> return -> heal again isn't an every-tick loop. */
    private int mendDisengageCooldown = 0;
    /**
     * That is 10 seconds between disengage windows at 20 ticks per second.
     */
    private static final int MEND_DISENGAGE_COOLDOWN = 200;
    /** Set while the bot means to mend; blocks new special engages (see {@link #maySpecial}). */
    private boolean mendIntent = false;
    private static final float MEND_INTENT_MIN_HP = 12.0f;
    private final ScaffoldController scaffoldController;
    private final BoatTravelController boatTravelController;
    private final JumpPlaceController jumpPlaceController;
    private final TunnelController tunnelController;
    private final OrbitalStrikeController orbitalStrikeController;
    private final MaceDiveForecast diveForecast;
    private final MaceTotemGuard maceTotemGuard;

    public boolean isMendIntent() {
        return mendIntent;
    }

    /** Can a specialist start an engage this tick? New engages are blocked while a
     *  mend intent is live; committed moves pass. */
    private boolean maySpecial(boolean alreadyExecuting) {
        // A move already executing may finish. Only new engages are held back by a live mend
        // intent.
        return alreadyExecuting || !mendIntent;
    }

    /** Diver remembered while airborne and descending, for divers the forecast no longer sees. */
    private LivingEntity fallDiver = null;
    private final IdleHumanizer idleHumanizer;
    /** Result of the mace totem guard for this tick. */
    private boolean maceTotemUp = false;
    private final CartController cartController;
    private final SwapTechniques swapTechniques;

    private int blockingTicks = 0;

    /** Hotbar slot (0..8) holding an item with tag {@code tag}, or -1. */
    private int findHotbarTag(TagKey<Item> tag) {
        Inventory inv = bot.getInventory();
        // Slots are scanned from 0, so the lowest hotbar slot with the tag wins.
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(tag)) return i;
        }
        return -1;
    }

    private int backstabTicks = 0;

    private int shieldHoldTicks = 0;

    /** Tick of the last idle nav refresh. */
    private int idleNavTick = Integer.MIN_VALUE;
    private int shieldReraiseCd = 0;
    private static final int SHIELD_RERAISE_COOLDOWN = 30;
    private final CrossbowChargeController crossbowChargeController;
    private final CrystalPvpController crystalPvpController;
    private final AnchorPvpController anchorPvpController;
    private final EnderPearlController enderPearlController;
    private final ComboBreakController comboBreakController;
    private final ElytraFollowController elytraFollowController;
    private final RestockController restockController;
    private final ShulkerRaidController shulkerRaidController;
    private final WanderController wanderController;
    private LivingEntity target;
    private int stanceStuckTicks = 0;
    /** Ticks a consumable has been held in use. */
    private int consumableHeldTicks = 0;

    private int tickCount;
    private boolean prevMacePvpActive = false;
    private final Set<Long> ffaLooted = new HashSet<>();
    private BlockPos ffaChestTarget;
    private int ffaRescanCooldown = 0;
    private int ffaLootCooldown = 0;
    /** Ticks between FFA loot interactions. */
    private static final int FFA_LOOT_INTERVAL = 2;
    private boolean ffaChestOpened = false;
    private float ffaChopProgress = 0f;
    private static final int FFA_CHOP_MAX_TICKS = 40;
    private LivingEntity lastCombatTarget = null;
    private int killLootTicks = 0;
    private Vec3 killLootPos = null;
    private int ffaDropCooldown = 0;
    private final Set<UUID> ownJunkDrops = new HashSet<>();
    private static final int DROP_PICKUP_TIMEOUT = 200;
    private UUID ffaPickupDropId = null;
    private int ffaPickupTicks = 0;
    private UUID containerPickupId = null;
    private int containerPickupTicks = 0;
    /** Cap on how many bots may claim one chest at the same time. */
    private static final int MAX_BOTS_PER_CHEST = 3;
    // Per chest: claim expiry tick by bot name.
    private static final Map<Long, Map<String, Long>> ffaChestClaims =
            new ConcurrentHashMap<>();
    /** Active claims on this chest by bots OTHER than {@code me}. */
    private static int ffaOtherClaimants(long key, long now, String me) {
        // A chest nobody has claimed yet has no entry, so it counts as zero claimants.
        Map<String, Long> m = ffaChestClaims.get(key);
        if (m == null) return 0;
        int n = 0;
        for (var e : m.entrySet()) {
            // Only claims from other bots are counted, and only while their expiry is strictly
            // after now. A claim expiring exactly at now is already free. Expired entries are
            // skipped but not removed here.
            if (!e.getKey().equals(me) && e.getValue() != null && e.getValue() > now) n++;
        }
        return n;
    }
    private boolean offhandWantShield = false;
    private boolean offhandShieldMode = true;
    /**
     * Volatile, so a name written from another thread is seen by the next tick.
     */
    private volatile String revengeTargetName = null;
    private LivingEntity revengeMobTarget = null;
    /**
     * Threat to the followed player, set by {@link #resolveEscortThreat}. While set,
     * the bot leaves follow mode to fight it.
     */
    private LivingEntity escortThreat = null;
    private static final double ESCORT_LEASH = 32.0;


    /** Set while the bot has jumped for a critical hit; sprint stays off meanwhile. */
    private boolean jumpedForCrit = false;
    private int critJumpTick = 0;
    /** Ticks an armed jump-crit still holds its swing; counted down in {@link #tick}. */
    private int critSwingHold = 0;
    /** True while an attack has been queued but not yet swung. */
    private boolean pendingAttack = false;
    private boolean swingIsMiss = false;
    /** Impulse chosen this cycle by {@link #meleeMove}. */
    private float meleeForwardImpulse = 1.0f;
    private float meleeStrafeImpulse = 0.0f;

    /** Height above target to enter the mace-fall (dive) state. */
    private static final double MACE_DIVE_HEIGHT_MIN = 3.0;
    /** Horizontal sqr distance to target for mace-dive. */
    private static final double MACE_DIVE_HORIZ_SQR = 12.25;
    /** Vertical velocity below which a dive counts as falling. */
    private static final double MACE_DIVE_FALL_VEL = -0.3;
    private static final int FALL_SHIELD_TICKS = 10;
    /**
     * This is a squared distance: 20.25 is 4.5 squared, compared without a square root.
     */
    private static final double FALL_SHIELD_HOLD_HORIZ_SQR = 20.25;
    private static final double FALL_SHIELD_LAND_HEIGHT = 0.5;
    private static final int FALL_SHIELD_MAX_HOLD = 80;
    private static final int FALL_SHIELD_LEAD_TICKS = 10;
    private static final int MACE_DODGE_TICKS = 10;
    private static final int MACE_DODGE_REFRESH = 5;
    private int dodgeTicksLeft = 0;
    private int fallShieldTicksLeft = 0;
    private boolean fallDiveActive = false;
    private int fallShieldHoldTicks = 0;
    /** Dodge direction, held fixed for the rest of the dive. */
    private float dodgeYaw = 0f;
    private boolean fallShieldUsesOffhand = false;
    private int mainHandShieldSlot = -1;
    private int mainHandShieldSrc = -1;
    private boolean wTapThisCycle = true;
    private boolean critThisCycle = true;
    private boolean comboThisCycle = false;
    private int reactionCountdown = -1;
    private final AxeController axeController;
    private int healPunishWindow = 0;
    private int armorPunishWindow = 0;
    private int targetPingMs = 0;
    private boolean targetHighPing = false;
    private int answerSwingWindow = 0;
    private float prevTargCharge = 0.0f;
    private int hitSelectHold = 0;
    private boolean hitSelectThisCycle = false;
    private int oppJumpResets = 0;
    private int uppercutRolledChain = -1;
    private boolean uppercutThisChain = false;
    private int jrJitter = 0;
    private int noKbHoldW = 0;
    private int prevTargetHurtTime = 0;
    private int targetHitObserve = 0;
    private float comboCadenceBoost = 0.0f;
    private int releaseAfterHit = 0;
    private int sprintHitHold = 0;
    private int shieldBaitCooldown = 0;
    private int overextendWindow = 0;
    private static final float JR_CHARGE_THRESHOLD = 0.85f;
    private static final double JR_RANGE = 3.5;
    private static final double JR_FACING_DOT = 0.7;
    private static final int JR_COOLDOWN_TICKS = 15;
    private int jumpResetCooldown = 0;
    /**
     * Static, so one generator is shared by every bot.
     */
    private static final Random RNG = new Random();
    private static final float COMBO_ATTACK_AT = 1.0f;
    private boolean inCombo = false;
    private int comboHitsLeft = 0;
    private static final float FINISH_HP = 10.0f;
    private Vec3 fleeLastPos = null;
    private Entity fleeLastTarget = null;
    private int fleeLastTick = -1;
    private Vec3 fleeVel = Vec3.ZERO;
    private static final double COMBO_SPACING = 2.7;
    private static final float COMBO_STRAFE_ANGLE = 34.0f;
    private static final float COMBO_STRAFE_SCALE = 0.55f;
    private static final int GOLDEN_RULE_MAX_WAIT = 6;
    private int swingHold = 0;
    private boolean prevTargetOnGround = true;
    private LivingEntity readTarget = null;
    private int targetLandWindow = 0;
    private static final int CRIT_DEFLECT_WINDOW = 3;
    private boolean prevTargetBlocking = false;
    private int mirrorPunishWindow = 0;
    private static final int MIRROR_PUNISH_TICKS = 5;
    private boolean prevShieldDisabled = false;
    private static final float SHIELD_BROKEN_ADVANCE = 0.45f;
    private boolean shieldBrokenNow = false;

    public boolean isShieldBroken() {
        return shieldBrokenNow;
    }

    /** True when a forecast dive is due, or the target is falling at us from 2..24 blocks up within 6 blocks. */
    private boolean maceDiveIncoming(LivingEntity target) {
        // Turning the setting off disables both the forecast check and the fall-geometry check.
        if (!EffectiveSettings.of(botName).shieldOnMaceDive()) {
            return false;
        }
        // A forecast dive counts even with no target set, so a diver other than the current target
        // still raises the shield.
        if (diveForecast.soonest() != null) {
            return true;
        }
        if (target == null) {
            return false;
        }
        double dy = target.getY() - bot.getY();
        // Both negations keep the check to an inclusive band: the target must be between 2 and 24
        // blocks above the bot. Any other height returns false.
        if (!(dy < 2.0) && !(dy > 24.0)) {
            // Only a target already sinking faster than 0.15 blocks per tick counts. A target
            // hovering or rising at that height is not treated as an incoming dive.
            if (fallVelY(target) > -0.15) {
                return false;
            }
            double dx = target.getX() - bot.getX();
            double dz = target.getZ() - bot.getZ();
            // Horizontal reach only, with height ignored. For example, dx 3 and dz 4 give 5
            // blocks, which passes; dx 5 and dz 5 give about 7.07, which does not.
            return Math.sqrt(dx * dx + dz * dz) <= 6.0;
        }
        return false;
    }

    private int autoCritWindow = 0;
    private static final int AUTO_CRIT_TICKS = 8;
    private int critFollowUpWindow = 0;
    private static final int CRIT_FOLLOWUP_TICKS = 12;
    /** Max distance at which a crit follow-up window still chains a punch. */
    private static final double CRIT_PUNISH_RANGE = 2.6;
    private int critChainWindow = 0;
    private static final int CRIT_CHAIN_TICKS = 30;
    /** Max distance at which a crit chain still counts as committed. */
    private static final double CRIT_CHAIN_RANGE = 3.4;
    /** Attack charge required for the chain path to jump for a crit. */
    private static final float CRIT_CHAIN_JUMP_CHARGE = 0.55f;
    private static final float CRIT_MIN_CHARGE = 0.92f;
    /** Vertical criticals are only legal while the target is still close enough for
     *  our melee contact to bridge the jump/fall geometry. */
    private static final double CRIT_ZONE_MAX = 2.0;
    private int prevHurtTime = 0;
    /** Set when a jump reset is due on a following tick. */
    private boolean jumpResetPending = false;
    private int crouchDodgeTicks = 0;
    private static final int CROUCH_DODGE_TICKS = 3;
    private static final int KNOCKBACK_MAX_TICKS = 10;
    private int knockbackTicks = 0;
    /** Ground-melee yield window (ticks). */
    private static final int GROUND_KB_YIELD_TICKS = 1;
    private int kbYieldWindow = 0;
    private static final int COUNTER_STUN_TICKS = 8;
    private int counterStunWindow = 0;
    private static final int COMBO_LOCK_HITS = 3;
    private static final int COMBO_LOCK_WINDOW = 40;
    private int comboLockHits = 0;
    private int comboLockDecay = 0;

    /** Config key; used to match {@link tellarix.EffectiveSettings} overrides. */
    private final String botName;

    /** Cached effective settings. */
    private tellarix.EffectiveSettings effectiveSettings;

    /** Per-variant AI tier. */
    private BotAiTier aiTier = BotAiTier.FULL;

    // Shared per-tick combat state.
    private double dist;
    private boolean specialExecuting;
    private boolean cpvpMode;
    private boolean elytraOffense;
    private boolean healing;
    private boolean cartHealthOk;
    /** Selected melee/mace weapon. */
    private WeaponSelector.WeaponType weapon;
    private boolean spearMaceOffered;
    /** Target blocking flag. */
    private boolean blocking;
    /** Target eating flag. */
    private boolean targetEating;
    /** Fire escape was active and busy this tick. */
    private boolean fireEscapeBusy;
    private static final double CONTAINER_PICKUP_RADIUS = 14.0;

    public SwordPvpController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        botName = bot.getScoreboardName();
        this.server = server;
        wTap = new WTapController();
        pathFollower = new PathFollower(bot, server);
        armorManager = new ArmorManager(bot, server);
        offhandManager = new OffhandManager(bot);
        shieldController = new ShieldController(bot);
        weaponSelector = new WeaponSelector(bot);
        rangedController = new RangedController(bot);
        crossbowChargeController = new CrossbowChargeController(bot);
        healingController = new HealingController(bot, server);
        loadoutManager = new LoadoutManager(bot);
        strafeController = new StrafeController();
        potionController = new PotionController(bot, server);
        bunnyHopController = new BunnyHopController(bot, server);
        axeController = new AxeController(bot);
        cobwebEscapeController = new CobwebEscapeController(bot);
        chorusEscapeController = new ChorusEscapeController(bot, server);
        bubbleWebController = new BubbleWebController(bot, server);
        fireEscapeController = new FireEscapeController(bot);
        cobwebTrapController = new CobwebTrapController(bot, server);
        waterBucketClutchController = new WaterBucketClutchController(bot);
        webDrainController = new WebDrainController(bot);
        elytraMaceController = new ElytraMaceController(bot, server);
        elytraSpearController = new ElytraSpearController(bot, server);
        windBurstElytraController = new WindBurstElytraController(bot, server);
        // Both elytra smash paths arm the wind-burst follow-up once they land.
        elytraMaceController.setOnSmashLanded(windBurstElytraController::armAfterSmash);
        rocketlessElytraController = new RocketlessElytraController(bot, server);
        rocketlessElytraController.setOnSmashLanded(windBurstElytraController::armAfterSmash);
        tridentMaceController = new TridentMaceController(bot, server);
        maceController = new MaceController(bot, server);
        spearMaceController = new SpearMaceController(bot, server);
        pearlCatchController = new PearlCatchController(bot, server);
        predictionWebController = new PredictionWebController(bot, server);
        headWebController = new HeadWebController(bot, server);
        mendingController = new MendingController(bot, server);
        scaffoldController = new ScaffoldController(bot, server);
        boatTravelController = new BoatTravelController(bot, server);
        jumpPlaceController = new JumpPlaceController(bot, server);
        tunnelController = new TunnelController(bot, server);
        orbitalStrikeController = new OrbitalStrikeController(bot, server);
        diveForecast = new MaceDiveForecast(bot, botName);
        // The guard takes the forecast, so the forecast must be built first.
        maceTotemGuard = new MaceTotemGuard(bot, botName, diveForecast);
        idleHumanizer = new IdleHumanizer(bot, server, botName);
        cartController = new CartController(bot, server);
        swapTechniques = new SwapTechniques(bot);
        crystalPvpController = new CrystalPvpController(bot, server);
        anchorPvpController = new AnchorPvpController(bot, server);
        enderPearlController = new EnderPearlController(bot, server);
        comboBreakController = new ComboBreakController(bot, server);
        elytraFollowController = new ElytraFollowController(bot, server);
        // This depends on the pearl controller, so it must come after it.
        restockController = new RestockController(bot, server, enderPearlController);
        shulkerRaidController = new ShulkerRaidController(bot, server);
        wanderController = new WanderController(bot, server);
        // Both tools must already exist, so this stays after their construction.
        healingController.setGapTools(enderPearlController, cobwebTrapController);
    }

    public void tick() {
        // The counter is advanced first, so the totem guard and every phase see this tick's value.
        tickCount++;
        if (target != null) {
            // Target velocity is sampled before any early return, so tracking stays continuous
            // through look-order, leash and follow ticks.
            targetVelocity();
        }
        ElytraFlight.guard(bot);
        InvisibleSuitUp.tick(bot);
        UseSlowdown.tick(bot);
        // The tick runs only while the controller is active, because of the short-circuit. It runs
        // before the look-order and leash returns, so fire escape keeps working on those ticks
        // too.
        fireEscapeBusy = fireEscapeController.isActive() && fireEscapeController.tick();
        // Movement is stopped, but the tick does not return, so the remaining logic still runs
        // while frozen.
        if (BotSettings.movementFrozen) {
            BotCommands.stopMoving(server, botName);
        }
        // A look order overrides everything else this tick.
        if (BotManager.getLookOrder(botName) != null) {
            shieldController.reset();
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            BotManager.tickLookAt(bot, server);
            return;
        }
        diveForecast.update();
        maceTotemUp = maceTotemGuard.tick(tickCount);
        // Speed is reset to full every tick before the phases, so a slowdown lasts only while some
        // phase keeps setting it.
        setSpeedScale(1.0f);
        // Formation leash: run back to the leader unless on an ordered fight.
        ServerPlayer leashBoss = onOrderedFight() ? null : TeamFormationOrders.leashTarget(server, bot, leashReturning);
        leashReturning = leashBoss != null;
        if (leashBoss != null) {
            releaseFormationStance();
            shieldController.reset();
            escortThreat = null;
            elytraFollowController.land();
            // The target is swapped for the chase call only, so the path follower steers at the
            // leader. It is restored right after, so the combat target survives the leash run.
            LivingEntity prevTarget = target;
            target = leashBoss;
            pathFollower.chase(leashBoss.position(), leashBoss.position());
            target = prevTarget;
            bot.setSprinting(true);
            BotManager.tickLookAt(bot, server);
            // Returning here is outside the try block, so the consumable movement limits and the
            // sprint and crit hold logic in the finally block do not run on leash ticks.
            return;
        }
        String followTarget = BotManager.getFollowTarget(botName);
        if (followTarget != null) {
            escortThreat = resolveEscortThreat(followTarget);
            // With no threat to the followed player, the bot just follows. A threat falls through
            // so the combat phases fight it.
            if (escortThreat == null) {
                shieldController.reset();
                tickFollow(followTarget);
                return;
            }
            releaseFormationStance();
            elytraFollowController.land();
        } else {
            // When not following, any leftover escort threat and elytra flight from follow mode
            // are cleared.
            escortThreat = null;
            elytraFollowController.land();
            releaseFormationStance();
        }
        if (BotManager.isInFfaLootMode(botName)) {
            // An ungeared bot loots chests first. A geared one gives up any chest claim, but both
            // still try item pickup, with the geared flag passed along.
            boolean geared = ffaGeared();
            if (!geared) {
                if (tickFfaLoot()) {
                    return;
                }
            } else if (ffaChestTarget != null) {
                releaseChest(false);
            }
            if (tickFfaPickup(geared)) {
                return;
            }
        } else if (ffaChestTarget != null) {
            releaseChest(false);
        }
        // Phase order is the priority order. The first phase that handles the tick ends it, so
        // moving a phase earlier starves every phase after it.
        try {
            // Each phase returns true when it has handled the tick.
            if (tickReadAndEscape()) {
                return;
            }
            if (tickUpkeep()) {
                return;
            }
            if (tickSurvival()) {
                return;
            }
            if (tickNoTarget()) {
                return;
            }
            if (tickSpecials()) {
                return;
            }
            if (tickWeaponChoice()) {
                return;
            }
            if (tickMeleeOpeners()) {
                return;
            }
            if (tickMeleeReads()) {
                return;
            }
            tickMeleeExchange();
        } finally {
            // This always runs after the phases, even when one returns early or throws. It does
            // not run for returns made before the try block.
            enforceConsumingMovementLimits();
            // A pending jump crit or crit swing hold keeps sprint off. Otherwise sprintHitHold
            // forces a full forward sprint for its remaining ticks.
            if (!jumpedForCrit && critSwingHold <= 0) {
                if (sprintHitHold > 0) {
                    meleeMove(botName, 1.0f, 0.0f);
                    bot.setSprinting(true);
                    BotCommands.setSprinting(server, botName, true);
                    // This is the only place sprintHitHold counts down, one per tick, and only
                    // while no crit is pending.
                    sprintHitHold--;
                }
            } else {
                sprintOffForCrit();
                // This is the only place critSwingHold counts down, one per tick.
                if (critSwingHold > 0) {
                    critSwingHold--;
                }
            }
        }
    }
}
