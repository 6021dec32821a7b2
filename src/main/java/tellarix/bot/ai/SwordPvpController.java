package tellarix.bot.ai;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.bot.perf.BotAiTier;
import tellarix.bot.perf.BotAiTierResolver;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.march.TeamMarch;
import tellarix.path.PathWalker;
import tellarix.platform.Internals;
import tellarix.settings.TechniqueConfig;
import tellarix.stats.Stats;
import tellarix.team.TeamFormationOrders;
import tellarix.team.TeamManager;
import tellarix.team.TeamTactics;
import tellarix.team.TeamTargetBalancer;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.ElytraFlight;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.LedgeGuard;
import tellarix.util.MeleeWallGuard;
import tellarix.util.MeleeWeaponGuard;
import tellarix.util.SwapEngine;
import tellarix.util.StunSlam;
import tellarix.util.UseSlowdown;
import tellarix.util.WebDetect;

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
    /** Axe-then-smash combo on a raised shield, driven a step per combat tick. */
    private final StunSlam stunSlam = new StunSlam();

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
        pathFollower = bot instanceof tellarix.fakeplayer.bot.BotPlayer bp ? bp.getPathFollower() : new PathFollower(bot, server);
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

    private int     hitReact        = 0;
    private int hitReactTicks          = 0;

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
            kbYieldWindow = GROUND_KB_YIELD_TICKS;

            comboLockHits++;
            // Each hit adds to the combo count. The count resets to 0 after 40 ticks with no new
            // hit.
            comboLockDecay = COMBO_LOCK_WINDOW;

            chooseHitReaction(cpvpMode, specialExecuting);

            // A counter-stun is only tried when no hit reaction was chosen and none is running. It
            // opens an 8-tick window and cancels sprint so the next swing can crit.
            if (hitReact == REACT_NONE && counterStunWindow == 0 && isHardIncomingHit()
                    && EffectiveSettings.of(botName).rollCounterStun()) {
                counterStunWindow = COUNTER_STUN_TICKS;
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
        if (hitReactTicks > 0 && --hitReactTicks == 0) hitReact = REACT_NONE;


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
            && bot.getHealth() >= MEND_INTENT_MIN_HP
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

            mendDisengageTicks    = MEND_DISENGAGE_TICKS;
            mendDisengageCooldown = MEND_DISENGAGE_COOLDOWN;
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
        boolean diveSoon = dive != null && dive.ticks() <= FALL_SHIELD_LEAD_TICKS;
        if (diveSoon || (target != null && isIncomingFallAttack(target))) {
            fallDiver = diveSoon ? (LivingEntity) dive.diver() : target;
            fallDiveActive     = true;
            // The hold counter restarts on every detection, so the 80-tick cap counts from the
            // last sighting.
            fallShieldHoldTicks = 0;

            // A new dodge is only started once the current one has 5 or fewer ticks left.
            if (!movementFrozen && dodgeTicksLeft <= MACE_DODGE_REFRESH) startMaceDodge(fallDiver);
        }
        if (fallDiveActive) {
            if (fallDiver == null || !fallDiver.isAlive()) fallDiver = target;
            if (shieldDiveEnabled && shouldHoldFallShield(fallDiver)
                    && ++fallShieldHoldTicks <= FALL_SHIELD_MAX_HOLD) {
                // Each held tick refreshes a 10-tick shield timer, so the shield stays up for up
                // to 10 ticks after the hold ends.
                fallShieldTicksLeft = FALL_SHIELD_TICKS;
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
        boolean bubbleBadSpot = comboLockHits >= COMBO_LOCK_HITS
                || bot.getHealth() <= (float)(effectiveSettings.retreatHealthHearts() * 2.0);
        // Once active, the bubble web keeps ticking whatever the conditions. Starting one needs
        // SAFE style, no crystal play, and either 3 or more combo hits or HP at the retreat level.
        if (bubbleWebController.isActive()
                || (target != null && !cpvpMode && !crystalling && safeStyle
                    && bubbleBadSpot && bubbleWebController.canStart())) {
            if (bubbleWebController.tick(target, healingController, enderPearlController)) return true;
        }

        boolean comboLocked = comboLockHits >= COMBO_LOCK_HITS;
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
            if (sd < (atStandoff ? STANDOFF_LEAVE_DIST : STANDOFF_ENTER_DIST)) {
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
                        && !spearMaceController.canCloseGap(dist) && dist > FAR_PEARL_RANGE
                        && dist < FAR_PEARL_MAX && bot.hasLineOfSight(target)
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
                    shieldReraiseCd = SHIELD_RERAISE_COOLDOWN;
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

        // stun slam: falling onto a raised shield, axe it, then smash with the mace (the spear
        // with spear-stun-slam only); an elytra dive goes by elytra-stun-slam. A running combo
        // keeps the tick until it lands or drops.
        final TechniqueConfig ssCfg = effectiveSettings.techniques();
        final boolean elytraDive = elytraMaceController.isExecuting()
                || rocketlessElytraController.isExecuting() || windBurstElytraController.isExecuting();
        final boolean slamStart = target != null && target.isBlocking()
                && (elytraDive ? ssCfg.elytraStunSlam : ssCfg.stunSlamEnabled())
                && MaceController.canSmash(bot) && MaceController.inReach(bot, target);
        if (slamStart || stunSlam.isRunning()) {
            int finisher = ssCfg.stunSlam || elytraDive ? MaceController.hotbarSlot(bot, MaceController.findMace(bot)) : -1;
            if (finisher < 0 && ssCfg.spearStunSlam) finisher = findHotbarTag(ItemTags.SPEARS);
            if (stunSlam.tick(bot, target, findHotbarTag(ItemTags.AXES), finisher, ssCfg.stunSlamVariant,
                    slamStart, effectiveSettings) != StunSlam.Result.PLAIN) return true;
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
        if (aiTier == BotAiTier.FULL && !healing && !cpvpMode && dist > SPEARMACE_OPENER_MIN && dist <= SPEARMACE_OPENER_MAX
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
        if (hitReact != REACT_NONE && !elytraOffense
                && !tridentMaceController.isExecuting() && runHitReaction()) {
            return true;
        }
        // The cap makes knockback handling alternate: ten consumed ticks, then one tick where this
        // is false and the counter resets below, after which it can take the tick again. A
        // knockback lasting 15 ticks is handled for ticks 1–10, falls through on tick 11, and is
        // handled again from tick 12.
        boolean knockedBack = knockbackTicks < KNOCKBACK_MAX_TICKS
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
            crouchDodgeTicks = CROUCH_DODGE_TICKS;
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
                mirrorPunishWindow = MIRROR_PUNISH_TICKS;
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
                autoCritWindow = AUTO_CRIT_TICKS;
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
                    && !spearMaceController.canCloseGap(dist) && dist > FAR_PEARL_RANGE && dist < FAR_PEARL_MAX && bot.getHealth() > 6.0F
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
            ffaLootCooldown = FFA_LOOT_INTERVAL;
            return true;
        }
        if (lootOneStack(ffaChestTarget)) {
            ffaLootCooldown = FFA_LOOT_INTERVAL;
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
                    if (ffaOtherClaimants(key, now, myName) >= MAX_BOTS_PER_CHEST) continue;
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
        if (++ffaPickupTicks > DROP_PICKUP_TIMEOUT) {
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
        if (++containerPickupTicks > DROP_PICKUP_TIMEOUT) { skipDrop(box); containerPickupId = null; containerPickupTicks = 0; pathFollower.reset(); return false; }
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
                bot.getBoundingBox().inflate(CONTAINER_PICKUP_RADIUS),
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

    private void lookAtTarget() {
        if (target == null) return;

        float[] angles = BotMath.getAngles(
                bot.getEyePosition().x,  bot.getEyePosition().y,  bot.getEyePosition().z,
                target.getX(), target.getEyeY(), target.getZ());

        bot.setXRot(angles[1]);

        // Turn the head gradually toward the target instead of snapping.
        float headYaw = BotMath.smoothYawToward(bot.getYHeadRot(), angles[0], AIM_HEAD_MAX_ROT_PER_TICK);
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
            float lookYaw = BotMath.smoothYawToward(bot.getYHeadRot(),  yaw, AIM_HEAD_MAX_ROT_PER_TICK);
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
        if (shieldBrokenNow && m[0] > 0f) m[0] *= SHIELD_BROKEN_ADVANCE;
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
                float fwd = dist > COMBO_SPACING ? 1.0f : 0.0f;
                // With strafeInCombo, weave sideways along the strafe wave and keep a
                // small forward component when otherwise standing.
                float side = 0.0f;
                if (EffectiveSettings.of(botName).strafeInCombo()) {
                    // Combo strafing uses a fixed 34-degree base instead of the difficulty's
                    // strafe angle; an offset of 34 degrees gives side ≈ 0.31 and, when standing,
                    // forward ≈ 0.21.
                    float a = (float) Math.toRadians(strafeController.getYawOffset(tickCount, COMBO_STRAFE_ANGLE));
                    side = (float) Math.sin(a) * COMBO_STRAFE_SCALE;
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

    private double adaptiveScore = 0.0;
    private static final int WIND_CHARGE_RESERVE = 32;
    private static final int WIND_CHARGE_RODS_PER_CHECK = 4;
    private static final int REACT_NONE = 0;
    private static final int REACT_DEFLECT = 1;
    private static final int REACT_PUNISH = 2;
    private static final int DEFLECT_WINDOW = 4;
    private static final int PUNISH_WINDOW = 14;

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
        boolean losing = botHp <= 12f || (botHp + 6f) < targetHp || comboLockHits >= COMBO_LOCK_HITS;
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
        if (falling && charge < CRIT_MIN_CHARGE) return;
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
            critFollowUpWindow = CRIT_FOLLOWUP_TICKS;      
            critChainWindow = CRIT_CHAIN_TICKS;         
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
        boolean doubleCrit = critFollowUpWindow > 0 && !target.onGround() && bot.distanceTo(target) <= CRIT_PUNISH_RANGE;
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
                    && bot.distanceTo(target) <= CRIT_CHAIN_RANGE;
            boolean earlyJump = !critNow && earlyCritThisCycle && charge < 0.95f
                    && bot.distanceTo(target) < 2.0 && targetPingMs <= 200
                    && !targetCornered() && !targetAtLedge();
            // A punish window or early jump lets the bot jump at 0.55 charge, since the meter
            // keeps filling during the arc. Otherwise it waits for 0.95.
            if (charge < (critNow || earlyJump ? CRIT_CHAIN_JUMP_CHARGE : 0.95f)) return;
            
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

    private int hitReactDelay = 0;
    /** Minimum ticks between anchor detonations in CPvP mode. */
    private static final int CPVP_ANCHOR_MIN_GAP_TICKS = 25;

    private void doFallback(WeaponSelector.WeaponType weapon, float charge, String name,
                            EffectiveSettings esForAim, boolean targetInWeb) {
        // This is cleared on every call, even when no swing follows.
        jumpedForCrit = false;
        // A target in cobweb is only attacked once the bot is in cobweb too.
        if (targetInWeb && !botIsInWeb()) return;
        if (charge < 0.95f) return;
        // Holds the swing for up to 6 consecutive ticks while the target falls. swingHold resets
        // only when a swing fires.
        if (targetDescending() && swingHold < 6) { swingHold++; return; }
        if (!readyToFire(charge, 0.95f)) return;
        swingHold = 0;
        bot.setSprinting(true);
        orientAndSwing(esForAim);
    }

    private void craftWindChargesFromBreezeRods() {
        Inventory inv = bot.getInventory();
        for (int crafted = 0; crafted < WIND_CHARGE_RODS_PER_CHECK; crafted++) {
            int wc = 0;
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                ItemStack s = inv.getItem(i);
                if (s.is(Items.WIND_CHARGE)) wc += s.getCount();
            }
            if (bot.getOffhandItem().is(Items.WIND_CHARGE)) wc += bot.getOffhandItem().getCount();
            // The count includes the off-hand stack. Each call crafts at most 4 rods (16 charges)
            // and stops once the reserve reaches 32.
            if (wc >= WIND_CHARGE_RESERVE) return; //  cap: stop crafting when reserve is huge
            int rodSlot = -1;
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) if (inv.getItem(i).is(Items.BREEZE_ROD)) { rodSlot = i; break; }
            if (rodSlot < 0) return;
            // There is room if the rod slot empties, or an empty slot or a charge stack
            // with space for 4 more exists.
            boolean room = inv.getItem(rodSlot).getCount() == 1;
            if (!room) for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                ItemStack s = inv.getItem(i);
                // At most 60 leaves room for 4 more in a 64-item stack.
                if (s.isEmpty() || (s.is(Items.WIND_CHARGE) && s.getCount() <= 60)) { room = true; break; }
            }
            if (!room) return;
            // The rod is consumed only after room was confirmed, so a full inventory keeps its
            // rods.
            inv.getItem(rodSlot).shrink(1);
            ItemStack charges = new ItemStack(Items.WIND_CHARGE, 4);
            if (inv.getItem(rodSlot).isEmpty()) {
                inv.setItem(rodSlot, charges);
            } else {
                // Rod slot still occupied: stack onto an existing charge stack, else use
                // an empty slot, else drop the charges.
                boolean placed = false;
                for (int i = 0; i < Inventory.INVENTORY_SIZE && !placed; i++) {
                    ItemStack s = inv.getItem(i);
                    if (s.is(Items.WIND_CHARGE) && s.getCount() <= 60) { s.grow(4); placed = true; }
                }
                for (int i = 0; i < Inventory.INVENTORY_SIZE && !placed; i++) {
                    if (inv.getItem(i).isEmpty()) { inv.setItem(i, charges); placed = true; }
                }
                if (!placed) { bot.drop(charges, false); return; }
            }
        }
    }

    private void craftPlanksFromLogs() {
        Inventory inv = bot.getInventory();
        Registry<Item> items = server.registryAccess().lookupOrThrow(Registries.ITEM);
        for (int crafted = 0; crafted < 4; crafted++) {
            int logSlot = -1;
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) if (inv.getItem(i).is(ItemTags.LOGS)) { logSlot = i; break; }
            if (logSlot < 0) return;
            ItemStack log = inv.getItem(logSlot);
            Item planks = planksFor(items, log);
            // Only the first log slot is tried. If it has no planks match, crafting stops even
            // when other logs could be converted.
            if (planks == null) return;
            // Output stack is always 4 planks.  Verify inventory room before consuming
            // the log (same check as craftWindChargesFromBreezeRods).
            boolean room = log.getCount() == 1;
            if (!room) for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                ItemStack s = inv.getItem(i);
                if (s.isEmpty() || (s.is(planks) && s.getCount() <= 60)) { room = true; break; }
            }
            if (!room) return;
            log.shrink(1);
            ItemStack out = new ItemStack(planks, 4);
            if (inv.getItem(logSlot).isEmpty()) inv.setItem(logSlot, out);
            else if (!inv.add(out) && !out.isEmpty()) { bot.drop(out, false); return; }
        }
    }

    private static Item planksFor(Registry<Item> items, ItemStack log) {
        // Derives the planks id from the log's path. Examples: "oak_log" becomes "oak_planks",
        // "dark_oak_log" becomes "dark_oak_planks" and "stripped_spruce_wood" becomes
        // "spruce_planks". Only the default namespace is looked up.
        String path = items.getKey(log.getItem()).getPath();
        String base = path.startsWith("stripped_") ? path.substring("stripped_".length()) : path;
        int cut = base.lastIndexOf('_');
        // A path with no underscore, or only a leading one, has no wood prefix, so no planks
        // match.
        if (cut <= 0) return null;
        Item planks = items.getValue(Identifier.withDefaultNamespace(base.substring(0, cut) + "_planks"));
        // An unknown id can come back as null or as air; both mean there is no planks item.
        return (planks == null || planks == Items.AIR) ? null : planks;
    }

    private void afterAttackBlockhit() {
        if (!offhandManager.hasShieldInOffhand()) return;
        int i;
        switch (effectiveSettings.playStyle()) {
            case SAFE:
            case DEFENSIVE:
                i = 40;
                break;
            case AGGRESSIVE:
                i = 12;
                break;
            default:
                i = 30;
                break;
        }
        // The blockhit window in ticks is 40 for SAFE or DEFENSIVE, 12 for AGGRESSIVE and 30
        // otherwise, plus 8 against a high-ping target. Example: AGGRESSIVE against high ping
        // gives 20.
        int window = i;
        if (targetHighPing) window += 8;
        shieldController.requestBlockhit(window);
    }

    private boolean targetDescending() {
        return target != null && !target.onGround() && target.getDeltaMovement().y < -0.08;
    }

    private boolean opponentAggressive() {
        if (!(target instanceof Player)) return false;
        Vec3 tv = target.getDeltaMovement();
        double hs = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
        if (hs < 0.03) return false; // standing still is not forward-committed
        Vec3 toBot = bot.position().subtract(target.position());
        double len = Math.sqrt(toBot.x * toBot.x + toBot.z * toBot.z);
        if (len < 0.001) return false;
        // This projects the target's horizontal velocity onto the unit direction toward the bot.
        double dot = (tv.x * toBot.x + tv.z * toBot.z) / len;
        return dot > 0.05; // >0 = moving toward the bot
    }

    private boolean shouldStartCombo() {
        if (target == null) return false;
        if (!comboThisCycle) return false;
        if (jumpedForCrit) return false;
        if (critChainWindow > 0) return false;
        // The chain is live if at least one combo hit landed within the last 20 ticks.
        boolean chainLive = fightState.comboHits() >= 1 && fightState.ticksSinceOurHit() <= 20;
        // With no live hit chain, a possible crit takes priority over starting a combo.
        if (!chainLive && canAttemptCrit()) return false;
        // Target beyond reach plus margin can't be hit.
        if (bot.distanceTo(target) > attackRange + 0.5) return false;
        // A bot at 3 health or less does not start a combo.
        if (bot.getHealth() <= 3.0f) return false;
        if (target.isBlocking()) return false;
        Vec3 vel = bot.getDeltaMovement();
        if (Math.sqrt(vel.x * vel.x + vel.z * vel.z) > 0.4) return false;
        return true;
    }

    private int countNearbyEnemies() {
        int n = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            // Uses the plain reach without the 0.5 margin.
            if (bot.distanceTo(p) > attackRange) continue;
            // This check runs before the target check, so a target carrying the "tellarix" tag is
            // not counted either.
            if (McCompat.tags(p).contains("tellarix")) continue;
            // The target counts even when it is creative, followed or allied, which the filters
            // below would otherwise skip.
            if (p == target) { n++; continue; } // current target always counts
            String pName = p.getName().getString();
            // Check filters but respect current target
            if (effectiveSettings.ignoreCreative() && p.isCreative()) continue;
            if (pName.equalsIgnoreCase(BotManager.getFollowTarget(botName))) continue;
            if (TeamManager.isAlliedWithBot(botName, pName)) continue;
            n++;
        }
        return n;
    }

    private boolean canAttemptCrit() {
        if (bot.isInWater()) return false;
        if (bot.onClimbable()) return false;
        if (botIsInWeb()) return false;
        Vec3 vel = bot.getDeltaMovement();
        double horizVel = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        // Above 0.65 horizontal speed, no crit is attempted.
        return horizVel <= 0.65;
    }

    private boolean targetCornered() {
        if (target == null) return false;
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        if (len < 0.01) return false;
        ServerLevel lvl = bot.level();
        // Probes the block one step past the target, along the bot-to-target line. The target
        // counts as cornered only if both the feet and head blocks there have collision.
        BlockPos feet = BlockPos.containing(
                target.getX() + dx / len, target.getY(), target.getZ() + dz / len);
        return !lvl.getBlockState(feet).getCollisionShape(lvl, feet).isEmpty()
                && !lvl.getBlockState(feet.above()).getCollisionShape(lvl, feet.above()).isEmpty();
    }

    private boolean targetAtLedge() {
        if (target == null || !target.onGround()) return false;
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        if (len < 0.01) return false;
        ServerLevel lvl = bot.level();
        // Probe ~1.5 blocks past the target, along our approach vector, down to a 4-block
        // fall. Solid at the probe spot or any block below it = no drop there.
        BlockPos spot = BlockPos.containing(
                target.getX() + dx / len * 1.5, target.getY(), target.getZ() + dz / len * 1.5);
        if (!lvl.getBlockState(spot).getCollisionShape(lvl, spot).isEmpty()) return false;
        for (int down = 1; down <= 4; down++) {
            BlockPos below = spot.below(down);
            if (!lvl.getBlockState(below).getCollisionShape(lvl, below).isEmpty()) return false;
        }
        return true;
    }

    private void tryJumpReset() {
        // The cooldown only counts down on calls to this method. The call that decrements it never
        // jumps.
        if (jumpResetCooldown > 0) { jumpResetCooldown--; return; }
        if (target == null || !bot.onGround()) return;
        if (bot.isUsingItem()) return;
        if (bot.distanceTo(target) > JR_RANGE) return;
        boolean shouldJump = false;
        if (target instanceof ServerPlayer tp) {
            boolean botCharged = bot.getAttackStrengthScale(0f) >= 0.70f;
            boolean targetWindingUp = tp.getAttackStrengthScale(0f) >= JR_CHARGE_THRESHOLD;
            // With its own swing nearly charged, the bot attacks instead of jump-resetting.
            if (botCharged) return;
            if (!targetWindingUp) return;
            Vec3 look = tp.getLookAngle();
            Vec3 toBot = bot.position().subtract(tp.position()).normalize();
            // The look vector includes pitch, so a target looking steeply up or down falls under
            // 0.7 even when facing the bot.
            double dot = look.x * toBot.x + look.z * toBot.z;
            if (dot < JR_FACING_DOT) return;
            shouldJump = true;
            // A failed roll still arms the cooldown, so the roll is not retaken every tick while
            // the threat lasts.
            if (shouldJump && !EffectiveSettings.of(botName).rollJumpReset()) {
                jumpResetCooldown = JR_COOLDOWN_TICKS;
                return;
            }
            if (shouldJump) {
                BotCommands.jumpOnce(server, botName);
                jumpResetCooldown = JR_COOLDOWN_TICKS;
            }
        }
    }

    private boolean isKnockedBack() {
        if (target == null) return false;
        Vec3 vel = bot.getDeltaMovement();
        double horizSpeed = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        // Slower movement is not treated as knockback, whatever its direction.
        if (horizSpeed <= 0.15) return false;
        Vec3 toTarget = target.position().subtract(bot.position()).normalize();
        double dot = vel.x * toTarget.x + vel.z * toTarget.z;
        return dot < 0; // moving away from the target = knocked back
    }

    private void chooseHitReaction(boolean cpvpMode, boolean specialExecuting) {
        hitReact = REACT_NONE;
        if (target == null || !target.isAlive()) return;
        if (bot.getLastHurtByMob() != target) return; // not hit by the target
        if (cpvpMode || specialExecuting || healingController.isHealing() || bot.isUsingItem()) return;
        if (WeaponSelector.getType(bot.getMainHandItem()) != WeaponSelector.WeaponType.SWORD) return;
        EffectiveSettings es = EffectiveSettings.of(botName);
        // While the bot is mid-crit, only a W-tap is allowed, and only if the swing charges within
        // 8 ticks.
        if (jumpedForCrit || critSwingHold > 0) {
            if (ticksUntilCharge(0.92f) <= 8 && es.roll()) {
                hitReact = REACT_PUNISH; hitReactTicks = PUNISH_WINDOW; hitReactDelay = 0;
            }
            return;
        }
        int delay = rollReactionDelay();
        // The counter is chosen only if a strong hit is ready by the time the rolled reaction
        // delay has passed, plus 2 ticks.
        if (ticksUntilStrong() <= 2 + delay && es.roll()) {
            hitReact = REACT_DEFLECT; hitReactTicks = DEFLECT_WINDOW + delay; hitReactDelay = delay;
        } else if (!isHardIncomingHit() && ticksUntilCharge(0.92f) <= 8 && es.roll()) {
            hitReact = REACT_PUNISH; hitReactTicks = PUNISH_WINDOW; hitReactDelay = 0;
        }
    }

    private boolean runHitReaction() {
        if (hitReactTicks <= 0 || target == null || !target.isAlive()) { hitReact = REACT_NONE; return false; }
        if (WeaponSelector.getType(bot.getMainHandItem()) != WeaponSelector.WeaponType.SWORD) { hitReact = REACT_NONE; return false; }
        EffectiveSettings es = EffectiveSettings.of(botName);
        if (hitReact == REACT_DEFLECT) {
            // While the delay runs, this returns false, so the caller's normal logic keeps
            // running.
            if (hitReactDelay > 0) { hitReactDelay--; return false; }
            // Above 10, the target is still in the immunity window from its last hit.
            if (!strongReady() || !canSwingAt(target) || target.invulnerableTime > 10) return false;
            knockbackTicks++;
            inCombo = false;
            aimAtTarget();
            BotCommands.setMovement(server, botName, 1f, 0f);
            bot.setSprinting(true);
            BotCommands.setSprinting(server, botName, true);
            orientAndSwing(es);
            sprintHitHold = 2;
            reactionCountdown = -1;
            hitReact = REACT_NONE; hitReactTicks = 0;
            return true;
        }
        // W-tap: push toward the target sprinting; while falling, drop sprint and crit instead.
        knockbackTicks++;
        inCombo = false;
        aimAtTarget();
        BotCommands.setMovement(server, botName, 1f, 0f);
        boolean falling = !bot.onGround() && bot.fallDistance > 0.0 && bot.getDeltaMovement().y < 0.0;
        if (!falling) {
            // On the ground, end the tap only once the window is nearly used up.
            if (bot.onGround() && hitReactTicks < 12) {
                hitReact = REACT_NONE; hitReactTicks = 0;
                return false;
            }
            bot.setSprinting(true);
            BotCommands.setSprinting(server, botName, true);
            return true;
        }
        // A crit needs the bot to be falling and not sprinting, so sprint is dropped before the
        // swing.
        sprintOffForCrit();
        if (bot.getAttackStrengthScale(0f) >= CRIT_MIN_CHARGE && canSwingAt(target) && target.invulnerableTime <= 10) {
            critSwingHold = 2;
            critSwingNow(es, target);
            jumpedForCrit = false;
            hitReact = REACT_NONE; hitReactTicks = 0;
        }
        return true;
    }

    private boolean canSwingAt(LivingEntity t) { return isFacingTarget() && bot.hasLineOfSight(t) && bot.distanceTo(t) <= swingReach.get(attackRange); }

    private boolean strongReady() { return bot.getAttackStrengthScale(0.5f) > 0.9f; }

    private int ticksUntilStrong() {
        float delay = bot.getCurrentItemAttackStrengthDelay();
        int ticker = Math.round(bot.getAttackStrengthScale(0f) * delay);
        // This is the first ticker value that passes strongReady(), which reads the scale half a
        // tick ahead as (ticker + 0.5) / delay > 0.9. With a 12.5-tick delay: floor(11.25 - 0.5) +
        // 1 = 11.
        int firstStrong = (int) Math.floor(0.9f * delay - 0.5f) + 1;
        return Math.max(0, firstStrong - ticker);
    }

    // Ticks until the attack strength reaches the given charge.
    private int ticksUntilCharge(float charge) {
        float now = bot.getAttackStrengthScale(0f);
        // Rounds up so the caller never waits too little. Example: now 0.5, charge 0.92, delay
        // 12.5 gives ceil(0.42 * 12.5) = ceil(5.25) = 6 ticks.
        return now >= charge ? 0 : (int) Math.ceil((charge - now) * bot.getCurrentItemAttackStrengthDelay());
    }

    private boolean isHardIncomingHit() {
        if (!isKnockedBack()) return false;
        Vec3 vel = bot.getDeltaMovement();
        double horizSpeed = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        return horizSpeed > 0.38; // strong knockback
    }

    private boolean incomingCritDive() {
        if (!(target instanceof Player p)) return false;
        if (p.onGround()) return false;            // not mid-dive
        if (p.getDeltaMovement().y > -0.05) return false; // not descending
        if (p.getY() < bot.getY() - 0.1) return false;    // below us
        return p.getAttackStrengthScale(0f) >= 0.85f;     // charged = crit reads
    }

    // ── Fall-attack shield timing ─────────────────────────────────────────────

    private boolean isIncomingFallAttack(LivingEntity target) {
        if (target == null) return false;
        // Opponent must be at least 3 blocks above, close horizontally, falling fast
        // and carrying a mace or spear.
        if (target.getY() - bot.getY() < MACE_DIVE_HEIGHT_MIN) return false;
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        // 12.25 is 3.5 squared, so the range is 3.5 blocks horizontally.
        if (dx * dx + dz * dz > MACE_DIVE_HORIZ_SQR) return false;
        if (fallVelY(target) >= MACE_DIVE_FALL_VEL) return false;
        return carriesSmashWeapon(target);
    }

    private double fallVelY(LivingEntity e) {
        return e == target ? targetVelocity().y : e.getDeltaMovement().y;
    }

    private boolean carriesSmashWeapon(LivingEntity target) {
        if (target instanceof Player p) return StunSlamDummy.carriesMaceOrSpear(p);
        return StunSlamDummy.isMaceOrSpear(target.getMainHandItem())
                || StunSlamDummy.isMaceOrSpear(target.getOffhandItem());
    }

    // Looser than isIncomingFallAttack(): no height or fall-speed gate, a wider planar
    // range, and only requires the mace/spear carrier to be airborne above the bot's level.
    private boolean shouldHoldFallShield(LivingEntity target) {
        if (target == null) return false;
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        // 20.25 is 4.5 squared, so the range is 4.5 blocks horizontally.
        if (dx * dx + dz * dz > FALL_SHIELD_HOLD_HORIZ_SQR) return false;
        if (!carriesSmashWeapon(target)) return false;
        // Only guard against an opponent that is off the ground and above the bot.
        boolean atGround = target.onGround() || target.getY() - bot.getY() <= FALL_SHIELD_LAND_HEIGHT;
        return !atGround;
    }

    private void faceEntity(LivingEntity e) {
        Vec3 eye = bot.getEyePosition();
        float[] a = BotMath.getAngles(
            eye.x, eye.y, eye.z,
            e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ());
        bot.setYRot(a[0]); bot.setYHeadRot(a[0]); bot.setXRot(a[1]);
    }

    // Starts a 10-tick dodge directly away from the target.
    private void startMaceDodge(LivingEntity target) {
        double dx = bot.getX() - target.getX();
        double dz = bot.getZ() - target.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the bot stands on the target, it dodges toward +X instead of dividing by zero.
        if (len < 0.01) {
            dx = 1.0;
            dz = 0.0;
        } else {
            dx /= len;
            dz /= len;
        }
        // Uses Minecraft's yaw convention, where forward is (-sin yaw, cos yaw), so this yaw
        // points straight away from the target.
        dodgeYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        dodgeTicksLeft = MACE_DODGE_TICKS;
    }

    /** Movement step of a mace dodge: keeps facing the target while moving along dodgeYaw,
     *  converted into forward/strafe input relative to the bot's current yaw. */
    private void tickMaceDodgeMovement() {
        if (target != null) lookAtTarget();
        double rad = Math.toRadians(bot.getYRot());
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double rx = Math.cos(rad);
        double rz = Math.sin(rad);
        double aRad = Math.toRadians(dodgeYaw);
        double ax = -Math.sin(aRad);
        double az = Math.cos(aRad);
        // Projects the dodge direction onto the bot's forward and side axes. Example: a dodge yaw
        // 180 degrees from the facing gives forward -1 and strafe 0.
        float forward = (float) (ax * fx + az * fz);
        float strafe = (float) (ax * rx + az * rz);
        meleeMove(botName, forward, strafe);
        bot.setSprinting(false);
    }

    // ── Fall-attack shield ────────────────────────────────────────────────────

    // Block with the off-hand shield if there is one, else with a shield in the main hand.
    private void startFallAttackShield() {
        if (offhandManager.hasShieldInOffhand()) {
            // The off-hand shield is preferred, and any main-hand fallback is released first.
            stopMainHandShield();
            fallShieldUsesOffhand = true;
            if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.OFF_HAND);
        } else {
            fallShieldUsesOffhand = false;
            if (mainHandShieldSlot < 0) {
                startMainHandShield();
            } else {
                InventoryUtils.select(bot.getInventory(), mainHandShieldSlot);
                if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
            }
        }
    }

    // Keeps the shield raised each tick; switches to a main-hand shield if the off-hand one is gone.
    private void tickFallAttackShield() {
        if (fallShieldUsesOffhand) {
            if (!offhandManager.hasShieldInOffhand()) {
                fallShieldUsesOffhand = false;
                startMainHandShield();
            } else if (!bot.isUsingItem() || bot.getUsedItemHand() != InteractionHand.OFF_HAND) {
                bot.startUsingItem(InteractionHand.OFF_HAND);
            }
        } else if (mainHandShieldSlot >= 0) {
            InventoryUtils.select(bot.getInventory(), mainHandShieldSlot);
            if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
        } else {
            startFallAttackShield();
        }
    }

    // Releases the main-hand shield fallback and, if blocking with the off-hand shield, lowers it.
    private void stopFallAttackShield() {
        stopMainHandShield();
        // Only an off-hand shield in use is lowered, so other off-hand item use is not cut off.
        if (fallShieldUsesOffhand && bot.isUsingItem()
                && bot.getUsedItemHand() == InteractionHand.OFF_HAND
                && bot.getUseItem().is(Items.SHIELD)) {
            bot.stopUsingItem();
        }
        fallShieldUsesOffhand = false;
    }

    // Main-hand shield fallback: uses a hotbar shield directly, or moves one from the
    // inventory into the hotbar via moveToHotbarSafe, then selects it and starts blocking.
    private void startMainHandShield() {
        Inventory inv = bot.getInventory();
        int srcSlot = -1;
        // Slots 0-35 cover the hotbar (0-8) and the main inventory.
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(Items.SHIELD)) { srcSlot = i; break; }
        if (srcSlot < 0) return;
        int hotbarSlot;
        // A value of -1 in mainHandShieldSrc means nothing was moved. Otherwise it holds the slot
        // the shield came from.
        if (srcSlot < 9) { hotbarSlot = srcSlot; mainHandShieldSrc = -1; }   // already in hotbar
        else {
            hotbarSlot = InventoryUtils.moveToHotbarSafe(inv, srcSlot);
            mainHandShieldSrc = srcSlot;
        }
        mainHandShieldSlot = hotbarSlot;
        InventoryUtils.select(inv, hotbarSlot);
        bot.startUsingItem(InteractionHand.MAIN_HAND);
    }

    /** Low-ground search parameters. */
    private static final int LOW_GROUND_RADIUS = 8;     // XZ scan radius (blocks)
    private static final int LOW_GROUND_MAX_DROP = 8;   // only consider floors within this many blocks BELOW the target
    private static final int LOW_GROUND_MIN_DROP = 2;   // ignore shallow floors - we want a real height difference
    private static final double LOW_GROUND_PLACE_RANGE = 6.5; // max horizontal distance from the target
    private static final double FOLLOW_ENGAGE_RANGE = 64.0;
    private static final double STANDOFF_ENTER_DIST = 0.8;
    private static final double STANDOFF_LEAVE_DIST = 1.4;

    /** Slot hysteresis (metres): enter at the smaller distance, leave at the larger one. */
    private static final double SLOT_ENTER_DIST = 0.45;
    private static final double SLOT_LEAVE_DIST = 0.9;
    /** Whether the bot currently holds its formation slot. */
    private boolean inFormationSlot = false;
    /** Facing used while holding a formation slot. */
    private float formationYaw = 0f;
    private boolean speedScaled = true;
    private boolean formationStance = false;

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

    /** Hold a comfortable firing distance: back off, push in or stand still as needed. */
    private void manageRangedPosition(double dist) {
        String name = botName;
        // Bands: under 7 blocks back off, over 20 close in, and from 7 to 20 inclusive hold
        // position.
        if (dist < RANGED_MIN) {
            // Enemy is too close -> open the gap by moving straight back.
            pathFollower.reset();
            BotCommands.moveBackward(server, name);
            this.bot.setSprinting(false);
        } else if (dist > RANGED_MAX) {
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
        if (cpvp && tickCount - lastAnchorActiveTick < CPVP_ANCHOR_MIN_GAP_TICKS) return false;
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
        double leash = ESCORT_LEASH;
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
                // beyond 0.9, so small drift does not restart pathing.
                stopDist = inFormationSlot ? SLOT_LEAVE_DIST : SLOT_ENTER_DIST; // hysteresis: wider once in the slot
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

    private void applyReachAttribute() {
        AttributeInstance attr = bot.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (attr == null) return;
        // The base value is written only when it differs by more than 1e-6, so an unchanged range
        // does not reset the attribute every call.
        if (Math.abs(attr.getBaseValue() - attackRange) > 1.0E-6D) attr.setBaseValue(attackRange);
    }
}
