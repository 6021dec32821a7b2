package tellarix;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tellarix.bot.loadout.RandomGearConfig;
import tellarix.settings.TechniqueConfig;

/**
 * Global bot feature switches, kept as plain static fields in one place.
 */
public final class BotSettings {
    /**
     * Not instantiable; all state is static and shared by every bot.
     */
    private BotSettings() {}

    /** If true, a bot equips armor on its own. */
    public static volatile boolean equipArmor = true;

    /** If true, a bot uses the potions found in its kit. */
    public static volatile boolean usePotions = true;

    /** If true, a bot retaliates against whoever attacks it. */
    public static volatile boolean revengeMode = true;

    /** If true, a bot whose health gets low retreats until healed. */
    public static volatile boolean retreat = false;

    /** If true, a bot uses cobwebs against its target. */
    public static volatile boolean useCobwebs = true;

    public enum BunnyHopMode { OFF, ON, SMART }
    /**
     * Sprint-jump movement behaviour:
     * <ul>
     *   <li>OFF - bots never sprint-jump.</li>
     *   <li>ON - bots sprint-jump while moving.</li>
     *   <li>SMART - bots sprint-jump only when it is useful.</li>
     * </ul>
     */
    public static volatile BunnyHopMode bunnyHopMode = BunnyHopMode.ON;

    /**
     * If true, a bot picks targets on its own. The per-type gates (targetPlayers/Bots/Mobs)
     * switch each target class on/off.
     */
    public static volatile boolean autoTarget = false;

    /** Auto-target attacks players. */
    public static volatile boolean targetPlayers = true;
    /** Auto-target attacks other bots. */
    public static volatile boolean targetBots = false;
    /** Auto-target attacks mobs. */
    public static volatile boolean targetMobs = false;

    /**
     * Combat difficulty. A preset maps to a bundle of {@link DifficultyParams} values
     * (see {@link DifficultyParams#forPreset}); {@link #difficultyParams} holds the live values,
     * which individual knobs can tweak.
     */
    public enum Difficulty { EASY, MEDIUM, HARD, EXPERT, PERFECT }

    /** Preset the global difficulty was last set to. */
    public static volatile Difficulty difficulty = Difficulty.PERFECT;

    /** The live, applied difficulty values. Initialised to PERFECT. */
    public static volatile DifficultyParams difficultyParams = DifficultyParams.forPreset(Difficulty.PERFECT);

    /**
     * Per-bot difficulty overrides, keyed by bot name. Empty = every bot follows the global
     * {@link #difficultyParams}.
     */
    public static final java.util.Map<String, DifficultyParams> botDifficulties = new java.util.concurrent.ConcurrentHashMap<>();

    /** Per-bot difficulty override for {@code botName}, or null if it follows the global parameters. */
    public static DifficultyParams botDifficultyFor(String botName) {
        // ConcurrentHashMap throws on a null key, so a null name is answered here with null,
        // meaning the bot follows the global parameters.
        return botName == null ? null : botDifficulties.get(botName);
    }

    /** FFA-only: each bot rolls a random difficulty. */
    public static volatile boolean ffaRandomDifficulties = false;

    /** Effective technique accuracy = the global {@link DifficultyParams#accuracy}. */
    public static float getAccuracy() { return (float) difficultyParams.accuracy; }

    /** Rolls whether a single technique lands at the current accuracy. */
    public static boolean roll() { return Math.random() < getAccuracy(); }

    /** Effective clutch accuracy = the global {@link DifficultyParams#clutchAccuracy} (water-bucket clutches). */
    public static float getClutchAccuracy() { return (float) difficultyParams.clutchAccuracy; }

    /** Rolls whether a single water-bucket clutch lands. */
    public static boolean rollClutch() { return Math.random() < getClutchAccuracy(); }

    /** Bridge movement style. */
    public enum BridgeMode { NINJA, GOD, MOONWALK }

    /** In-game chat log verbosity. */
    public enum GameLogs { DETAILED, BRIEF, SIMPLE }

    /** Minecart attack modes. */
    public enum CartMode { PRE_CART, PRE_RAIL, INSTA_CART, XBOW_CART, SMART }

    /** How a bot uses its carts. */
    public enum CartDoctrine { GUIDE, RELENTLESS }

    /** Global cart doctrine. */
    public static volatile CartDoctrine cartDoctrine = CartDoctrine.RELENTLESS;

    /** Global switch for minecart combat. OFF = bots never cart. */
    public static volatile boolean useCarting = true;

    /** Bot attack reach, in blocks. Default 3 (vanilla). */
    public static final double VANILLA_ATTACK_RANGE = 3.0;
    /**
     * Starts at the vanilla 3-block reach. The constant keeps the vanilla value while attackRange
     * may be changed at runtime. Like the other fields here it is volatile, so a write on one
     * thread is seen by readers on others.
     */
    public static volatile double attackRange = VANILLA_ATTACK_RANGE;

    /** Bot stats toggle. */
    public static volatile boolean statsEnabled = true;

    public static volatile BridgeMode bridgeMode = BridgeMode.NINJA;
    public static volatile GameLogs gameLogs = GameLogs.BRIEF;
    public static volatile CartMode cartMode = CartMode.SMART;

    /** When true, bots ignore players in Creative. */
    public static volatile boolean ignoreCreative = true;

    /** When true, bots open doors. */
    public static volatile boolean openDoors = true;

    /** When true, bots with nothing to do wander around. Default off. */
    public static volatile boolean wanderWhenIdle = false;

    /** When true, bots use ender pearls. Default off. */
    public static volatile boolean useEnderPearl = false;

    /** When true, a bot never leaves its fight. */
    public static volatile boolean botDontLeave = false;

    /** When true, bots chase targets with ender pearls. Default ON. */
    public static volatile boolean pearlChasing = true;

    /** When true (default), a bot leaves when it dies. */
    public static volatile boolean botLeaveOnDeath = true;

    /** When true, a bot escapes with chorus fruit. */
    public static volatile boolean chorusEscape = true;

    /** When true, a burning bot escapes out of lava/fire. Default off. */
    public static volatile boolean fireEscape = false;

    /** When true, a bot re-gears from an ender chest. */
    public static volatile boolean enderChestRegear = true;

    /** Bot names to spawn, separated by ';'. */
    public static volatile String namePool = "";

    /** When true, bots take items from shulker boxes. Default ON. */
    public static volatile boolean shulkerSteal = true;

    /** When true, bots re-gear from shulker boxes. Default ON. */
    public static volatile boolean shulkerRegear = true;

    /** When true, bot name tags are shown. Default OFF. */
    public static volatile boolean showTags = false;

    /** When true, bots spread out. Default OFF. */
    public static volatile boolean spreadOut = false;

    /** Per-bot technique configuration. */
    public static volatile TechniqueConfig techniques = new TechniqueConfig();

    /** When true, a bot caught in a cobweb escapes it. */
    public static volatile boolean webEscape = true;

    /** When true, a bot uses a water bucket to clutch. */
    public static volatile boolean waterBucketClutch = true;

    /** When true, bots use bows. */
    public static volatile boolean useBows = true;

    /** When true, a bot caught in a cobweb hits the web. OFF by default. */
    public static volatile boolean hitWeb = false;

    /** When true (default ON), bots pick up loot. */
    public static volatile boolean pickupLoot = true;

    /** Build-up target height, in blocks above the bot. Default 4. */
    public static volatile double buildUpMinHeight = 4.0;

    /** Spoofed bot ping (ms). */
    public static volatile int botPing = 0;

    /** When true (default ON), bots use block explosions. */
    public static volatile boolean doBlockExplosion = true;

    /** When true (default), bots don't jump while under a speed effect. */
    public static volatile boolean speedNoJump = true;

    /** When true (default ON), bots use a totem with the mace. */
    public static volatile boolean maceTotem = true;

    /** When true (default), chasing bots spread out. */
    public static volatile boolean chaseSpread = true;

    /** When true, bots place blocks while moving. False by default. */
    public static volatile boolean placeBlocksMoving = false;

    /** When true (default OFF), bots get advancements. */
    public static volatile boolean botAdvancements = false;

    /** When true (default), bots spawn mobs. */
    public static volatile boolean botSpawnMobs = true;

    /** Radius (blocks) within which bots collect loot. */
    public static volatile double lootPackRadius = 100.0;

    /** How a bot heals. */
    public enum HealingMode { ADVANCED, OLD }

    /** The active healing mode. Default ADVANCED. */
    public static volatile HealingMode healingMode = HealingMode.ADVANCED;

    /** What a bot keeps in its offhand. */
    public enum OffhandPreference { AUTO, TOTEM, SHIELD }

    /** The offhand preference. Default AUTO. */
    public static volatile OffhandPreference offhandPreference = OffhandPreference.AUTO;

    /** Health, in hearts, for the offhand totem. Default 4.0. */
    public static volatile double offhandTotemHearts = 4.0;

    /** Strafe while in attack reach. Default ON. */
    public static volatile boolean strafeInCombo = true;

    /** Spawn area: dimension + corners. Null dimension = off. */
    public static volatile String spawnAreaDim = null;
    /**
     * Corners default to 0.0 and only matter while spawnAreaDim is non-null. Nothing here requires
     * X1 to be below X2. Each coordinate is a separate volatile, so while a new area is being
     * written a reader can see some corners updated and others not.
     */
    public static volatile double spawnAreaX1, spawnAreaY1, spawnAreaZ1, spawnAreaX2, spawnAreaY2, spawnAreaZ2;

    /** When true, bots use the orbital strike. Default off. */
    public static volatile boolean useOrbitalStrike = false;

    /**
     * Per-bot play style, assigned from {@link #playStyleChances} or set per bot.
     * ADAPTIVE resolves to a concrete style per bot.
     */
    public enum PlayStyle { DEFAULT, SAFE, AGGRESSIVE, ADAPTIVE, DEFENSIVE, BALANCED }

    /** Per-bot resolved play style for ADAPTIVE-assigned bots. */
    private static final java.util.Map<String, PlayStyle> adaptiveResolved = new java.util.concurrent.ConcurrentHashMap<>();

    /** Resolved style for an ADAPTIVE-assigned bot, or DEFAULT if none. */
    public static PlayStyle adaptiveResolvedFor(String botName) {
        // Same null guard as botDifficultyFor, because the ConcurrentHashMap would throw on a null
        // key.
        if (botName == null) return PlayStyle.DEFAULT;
        return adaptiveResolved.getOrDefault(botName, PlayStyle.DEFAULT);
    }

    /** Caches the resolved style for an ADAPTIVE-assigned bot (no-op on null/ADAPTIVE). */
    public static void setAdaptiveResolved(String botName, PlayStyle style) {
        // ADAPTIVE is never stored because this cache holds only concrete styles. As a result
        // adaptiveResolvedFor never returns ADAPTIVE.
        if (botName == null || style == null || style == PlayStyle.ADAPTIVE) return;
        // put returns the previous value, so the first resolution (prev null) also invalidates.
        // Setting the same style again does not.
        PlayStyle prev = adaptiveResolved.put(botName, style);
        if (prev != style) EffectiveSettings.invalidate(); // resolved style + bias are derived from this
    }

    /** Integer weights for rolling a play style. */
    public static final java.util.Map<PlayStyle, Integer> playStyleChances = new java.util.concurrent.ConcurrentHashMap<>(java.util.Map.of(
            PlayStyle.DEFAULT, 25, PlayStyle.SAFE, 15, PlayStyle.DEFENSIVE, 15, PlayStyle.BALANCED, 20, PlayStyle.AGGRESSIVE, 25,
            PlayStyle.ADAPTIVE, 0));

    /** Rolls a style weighted by {@link #playStyleChances}; null if every weight is 0. */
    public static PlayStyle rollPlayStyle(java.util.Random rng) {
        // Negative weights count as 0 both here and in the walk below, so they can never shift
        // another style's bucket. The default weights sum to 100.
        int total = 0;
        for (int w : playStyleChances.values()) total += Math.max(0, w);
        // Random.nextInt rejects a bound of 0 or less, so an all-zero or all-negative table
        // returns null instead of throwing.
        if (total <= 0) return null;
        int r = rng.nextInt(total);
        // Buckets are laid out in PlayStyle declaration order, not map order, so reordering the
        // enum changes which style a given r picks. With the default weights the order is DEFAULT,
        // SAFE, AGGRESSIVE, ADAPTIVE, DEFENSIVE, BALANCED. That gives r 0-24 DEFAULT, 25-39 SAFE,
        // 40-64 AGGRESSIVE, 65-79 DEFENSIVE and 80-99 BALANCED. ADAPTIVE has weight 0, so it is
        // skipped and never rolled.
        for (PlayStyle s : PlayStyle.values()) {
            int w = Math.max(0, playStyleChances.getOrDefault(s, 0));
            if (w == 0) continue;
            if (r < w) return s;
            r -= w;
        }
        // Another thread can change the map between the sum and the walk. If the weights shrank, r
        // may run past every bucket, and this fallback is returned.
        return PlayStyle.DEFAULT;
    }

    /** Per-bot assigned play style, keyed by bot name. Absent = DEFAULT. */
    public static final java.util.Map<String, PlayStyle> playStyles = new java.util.concurrent.ConcurrentHashMap<>();
    // Lower-cased index of playStyles for case-insensitive lookups.
    private static final Map<String, PlayStyle> playStylesNorm = new ConcurrentHashMap<>();

    /**
     * An exact-case key wins; otherwise the lower-cased index is used, so "Bob" and "bob" resolve
     * alike. Entries put straight into playStyles are only found case-insensitively after
     * reindexPlayStyles.
     */
    public static PlayStyle playStyleFor(String botName) {
        if (botName == null) return PlayStyle.DEFAULT;
        PlayStyle direct = playStyles.get(botName);
        if (direct != null) return direct;
        return playStylesNorm.getOrDefault(botName.toLowerCase(java.util.Locale.ROOT), PlayStyle.DEFAULT);
    }

    /**
     * Null or blank names are ignored. The two maps are updated in separate steps, so a concurrent
     * reader may briefly see one change without the other.
     */
    public static void setPlayStyle(String botName, PlayStyle style) {
        if (botName == null || botName.isBlank()) return;
        // Drops every case variant of the name, so at most one spelling of a bot stays in
        // playStyles after this call.
        playStyles.keySet().removeIf(k -> k.equalsIgnoreCase(botName));
        playStylesNorm.remove(botName.toLowerCase(java.util.Locale.ROOT));
        // Null or DEFAULT clears the entry rather than storing it, since an absent name already
        // means DEFAULT.
        if (style != null && style != PlayStyle.DEFAULT) {
            playStyles.put(botName, style);
            playStylesNorm.put(botName.toLowerCase(java.util.Locale.ROOT), style);
        }
    }

    /** Rebuilds the lower-cased index from {@link #playStyles}. */
    public static void reindexPlayStyles() {
        // Cleared first so that names removed from playStyles do not linger in the index. If two
        // keys differ only in case, whichever is visited last wins, and map iteration order is
        // unspecified.
        playStylesNorm.clear();
        for (Map.Entry<String, PlayStyle> e : playStyles.entrySet()) {
            playStylesNorm.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
    }

    /** Global retreat-health threshold in hearts. */
    public static volatile double retreatHealthHearts = 4.0;

    /** When true, bots use scaffolding. Currently OFF. */
    public static volatile boolean useScaffolding = false;

    /** When true, bots throw splash potions from their kit. Default off. */
    public static volatile boolean kitPotionDoSplash = false;

    /** When true, a bot goes mining. */
    public static volatile boolean gotoMining = true;
    /** When true, bots use the advanced spawn. */
    public static volatile boolean advancedSpawn = false;

    /** Silent /tellarix commands. OFF by default. */
    public static volatile boolean silentCommands = false;

    /** When true, null-portal bots join a team. */
    public static volatile boolean nullPortalJoinTeam = true;

    /** Name tag colour; "none" = no colour. */
    public static volatile String nameTagColour = "none";

    /** Team for null-portal bots. */
    public static volatile String nullPortalTeam = "null";

    /** When true, the null portal is broken after spawning. Off by default. */
    public static volatile boolean nullPortalBreakAfterSpawn = false;

    /** When true, null-portal bots get a skin. Default ON. */
    public static volatile boolean nullPortalSkin = true;

    public static volatile double nullPortalJamatopChance = 0.9;
    public static volatile double nullPortalCommanderChance = 4.0;

    public static volatile double nullPortalSpecialChance = 15.0;

    public static volatile String nullPortalCommanderKit = "";

    public static volatile String nullPortalSpecialKit = "";

    public static volatile String nullPortalLeader = "jamatop";

    public static volatile String nullPortalSpokeKit = "";

    /** When true, riptide works anywhere. */
    public static volatile boolean riptideAnywhere = false;

    public static volatile boolean useElytraMace = true;
    public static volatile boolean useElytraSpear = true;

    /** Master switch for the spear dash. Default ON. */
    public static volatile boolean useSpearDash = true;

    /** Master switch for the stun slam. */
    public static volatile boolean useStunSlam = true;

    /** Whether bots drain a webbed player's water. */
    public static volatile boolean useWebDrain = true;

    /** % chance a bot uses the web drain. */
    public static volatile int webDrainChance = 100;

    /** % chance a bot jump-resets. 0 disables it. */
    public static volatile int jumpResetChance = 50;

    /** % chance a bot counter-stuns its target. */
    public static volatile int counterStunChance = 30;

    /** Random gear configuration. */
    public static RandomGearConfig randomGearConfig = new RandomGearConfig();

    /** Random gear configuration for chest loot. */
    public static RandomGearConfig randomChestLootConfig = new RandomGearConfig();

    /** When true, a bot uses its shield on a mace dive. */
    public static volatile boolean shieldOnMaceDive = true;

    /** When true, shield cooldown is fast. */
    public static volatile boolean fastShieldCooldown = false;

    /** When true, bots catch themselves with ender pearls. Default ON. */
    public static volatile boolean usePearlCatch = true;
    public static volatile boolean elytraGlide = true;

    /** When true, bot movement is frozen. Off by default. */
    public static volatile boolean movementFrozen = false;
}
