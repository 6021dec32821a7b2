package tellarix;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;

import tellarix.nick.NickManager;
import tellarix.settings.TechniqueConfig;
import tellarix.team.TeamManager;

/**
 * Source of truth for "what settings does THIS bot use, this tick?". Resolves:
 *
 * <ol>
 *   <li><b>Team override</b> — if the bot belongs to a team, the field is
 *       read straight off its {@link TeamManager.BotTeam}.</li>
 *   <li><b>Global defaults</b> — otherwise the {@link BotSettings} static
 *       fields are used.</li>
 *   <li><b>Per-bot difficulty</b> — {@link BotSettings#botDifficultyFor}, when
 *       non-null, takes precedence for {@link #difficultyParams()}.</li>
 *   <li><b>ADAPTIVE PlayStyle</b> — an ADAPTIVE style is resolved through
 *       {@link BotSettings#adaptiveResolvedFor} to a concrete style.</li>
 *   <li><b>PlayStyle transform</b> — see the table below for what each style
 *       does to {@link #retreat} and {@link #retreatHealthHearts}.</li>
 * </ol>
 *
 * <h3>PlayStyle transform table</h3>
 * | Style       | retreat           | retreat health (hearts)   |
 * |-------------|-------------------|---------------------------|
 * | SAFE        | true              | min(10, base + 3)         |
 * | DEFENSIVE   | true              | min(10, base + 1.5)       |
 * | AGGRESSIVE  | false             | max(1, base * 0.5)        |
 * | other       | team / global     | base                      |
 */
public final class EffectiveSettings {

    /**
     * Captured once at construction. The team's own fields are still read live on every accessor
     * call.
     */
    private final TeamManager.BotTeam team;
    /**
     * Already resolved in the constructor, so this is never ADAPTIVE.
     */
    private final BotSettings.PlayStyle playStyle;
    /** Per-bot resolved difficulty params. When set, takes precedence over
     *  both the team override slot and the global
     *  {@link BotSettings#difficultyParams}. Null means "inherit team/global
     *  difficulty". */
    private final DifficultyParams botDifficulty;

    // Per-tick cache of resolved views, keyed by bot name. Flushed whenever
    // the server tick advances or the epoch changes. See {@link #invalidate()}.
    private static final ConcurrentHashMap<String, EffectiveSettings> CACHE =
        new ConcurrentHashMap<>();
    /**
     * Shared across threads. Volatile so that a tick or epoch recorded by one thread is seen by
     * the next check in another.
     */
    private static volatile int  cachedTick  = -1;
    private static volatile long cachedEpoch = -1L;
    /** Monotonic counter bumped by {@link #invalidate()}. The cache
     *  notices a mismatch and re-allocates per-bot views on the next read. */
    private static final AtomicLong EPOCH
        = new AtomicLong();

    /** Forces a fresh resolution for the rest of the current tick so the
     *  next accessor read rebuilds instead of returning the cached entry. */
    public static void invalidate() { EPOCH.incrementAndGet(); }

    /** Cached factory accessor — see {@link #CACHE} comment. Returns a
     *  fresh-resolved instance only on the first call per (bot, tick,
     *  epoch) tuple; subsequent calls return the memoised view. Without a
     *  bot name or a running server nothing is cached. */
    public static EffectiveSettings of(String botName) {
        // A null name skips both the nick mapping and the cache, so each call builds a new view.
        if (botName == null) return new EffectiveSettings(null);
        // Nicknames map to the real name, so a bot looked up under either name shares one cache
        // entry and one set of settings.
        botName = NickManager.realNameOf(botName);
        MinecraftServer server = TellaRix.SERVER;
        // Without a server there is no tick to key on, so every call resolves afresh.
        if (server == null) return new EffectiveSettings(botName);
        int tick = server.getTickCount();
        long ep  = EPOCH.get();
        // Any change of tick or epoch drops the whole map, not just this bot's entry, so the cache
        // only ever holds views from the current tick and epoch.
        if (tick != cachedTick || ep != cachedEpoch) {
            CACHE.clear();
            cachedTick  = tick;
            cachedEpoch = ep;
        }
        // Builds the view once per name within a tick and epoch. Later callers get the same
        // object, with the same snapshot of team, per-bot difficulty and style.
        return CACHE.computeIfAbsent(botName, EffectiveSettings::new);
    }

    /**
     * Only the team reference, the per-bot difficulty and the play style are captured here. A
     * change to any of them during a tick is seen after invalidate() or on the next tick.
     */
    public EffectiveSettings(String botName) {
        this.team = TeamManager.getTeamForBot(botName);
        // Read the per-bot difficulty once at construction.
        this.botDifficulty = BotSettings.botDifficultyFor(botName);
        BotSettings.PlayStyle raw = BotSettings.playStyleFor(botName);
        // ADAPTIVE must be resolved to a concrete style before any of the
        // style-dependent accessors run.
        this.playStyle = (raw == BotSettings.PlayStyle.ADAPTIVE)
            ? BotSettings.adaptiveResolvedFor(botName)
            : raw;
    }

    // ─────────────────────────────────────────────────────────────
    //  COMBAT / POTION / RETREAT
    // ─────────────────────────────────────────────────────────────

    public BotSettings.PlayStyle playStyle()     { return playStyle; }

    public boolean equipArmor()  { return team != null ? team.equipArmor  : BotSettings.equipArmor; }
    public boolean usePotions()  { return team != null ? team.usePotions  : BotSettings.usePotions; }
    /** Retreat flag — always true when {@link #retreatOrdered} is set,
     *  otherwise decided by play style, then team / global default. */
    public boolean retreat() {
        // Checked before the style switch, so a team order to retreat overrides the false that
        // AGGRESSIVE would give.
        if (retreatOrdered()) return true;
        return switch (playStyle) {
            case SAFE     -> true;
            case DEFENSIVE-> true;
            case AGGRESSIVE -> false;
            default -> team != null ? team.retreat : BotSettings.retreat;
        };
    }

    /** True when the bot's team tactics order a retreat when low. */
    public boolean retreatOrdered() {
        // A bot with no team, or a team with no tactics, never has a retreat ordered.
        return team != null && team.tactics != null && team.tactics.retreatWhenLow;
    }

    /** True if the bot is allowed to lay cobwebs in fights (team → BotSettings). */
    public boolean useCobwebs() { return team != null ? team.useCobwebs : BotSettings.useCobwebs; }

    public BotSettings.BunnyHopMode bunnyHopMode()   { return team != null ? team.bunnyHopMode   : BotSettings.bunnyHopMode; }
    public boolean autoTarget()  { return team != null ? team.autoTarget  : BotSettings.autoTarget; }
    public boolean targetPlayers() { return team != null ? team.targetPlayers : BotSettings.targetPlayers; }
    public boolean targetBots()    { return team != null ? team.targetBots    : BotSettings.targetBots; }
    public boolean targetMobs()    { return team != null ? team.targetMobs    : BotSettings.targetMobs; }

    public BotSettings.Difficulty difficulty() {
        // Reports the team or global tier only. A per-bot entry used by difficultyParams() does
        // not change this value.
        return team != null ? team.difficulty : BotSettings.difficulty;
    }

    /**
     * Return the params table the bot's roll gates + behaviour-fields
     * consult. Three-tier resolution:
     * <ol>
     *   <li>Bot-scoped override, when non-null.</li>
     *   <li>Team override slot, when the bot belongs to a team.</li>
     *   <li>Global {@link BotSettings#difficultyParams}.</li>
     * </ol>
     */
    public DifficultyParams difficultyParams() {
        // Returns the stored object itself, not a copy. Writing to it changes the params for every
        // bot that resolves to the same source.
        if (botDifficulty != null) return botDifficulty;
        return team != null
            ? team.difficultyParams
            : BotSettings.difficultyParams;
    }

    public boolean revengeMode() { return team != null ? team.revengeMode : BotSettings.revengeMode; }

    public boolean useCarting() {
        return team != null ? team.useCarting : BotSettings.useCarting;
    }

    public BotSettings.BridgeMode bridgeMode() {
        return team != null ? team.bridgeMode : BotSettings.bridgeMode;
    }

    public double attackRange() {
        return team != null ? team.attackRange : BotSettings.attackRange;
    }

    public BotSettings.CartMode cartMode() {
        return team != null ? team.cartMode : BotSettings.cartMode;
    }
    public boolean ignoreCreative() {
        return team != null ? team.ignoreCreative : BotSettings.ignoreCreative;
    }
    public boolean useEnderPearl() {
        return team != null ? team.useEnderPearl : BotSettings.useEnderPearl;
    }
    public boolean pearlChasing() {
        return team != null ? team.pearlChasing : BotSettings.pearlChasing;
    }
    /** Effective {@code botLeaveOnDeath}: team value when the bot is in a
     *  team, otherwise the global one. */
    public boolean botLeaveOnDeath() {
        return team != null ? team.botLeaveOnDeath : BotSettings.botLeaveOnDeath;
    }
    public boolean useScaffolding() {
        return team != null ? team.useScaffolding : BotSettings.useScaffolding;
    }
    public boolean chorusEscape() {
        return team != null ? team.chorusEscape : BotSettings.chorusEscape;
    }
    public boolean fireEscape() {
        return team != null ? team.fireEscape : BotSettings.fireEscape;
    }
    public boolean shulkerSteal() {
        return team != null ? team.shulkerSteal : BotSettings.shulkerSteal;
    }
    /** Reads the team value when the bot belongs to a team; otherwise the
     *  global {@code BotSettings.spreadOut} default applies. */
    public boolean spreadOut() {
        return team != null ? team.spreadOut : BotSettings.spreadOut;
    }
    public boolean shulkerRegear() {
        return team != null ? team.shulkerRegear : BotSettings.shulkerRegear;
    }
    public boolean enderChestRegear() {
        return team != null ? team.enderChestRegear : BotSettings.enderChestRegear;
    }
    public boolean webEscape() {
        return team != null ? team.webEscape : BotSettings.webEscape;
    }
    public boolean waterBucketClutch() {
        return team != null ? team.waterBucketClutch : BotSettings.waterBucketClutch;
    }
    public boolean hitWeb() {
        return team != null ? team.hitWeb : BotSettings.hitWeb;
    }
    public boolean pickupLoot() {
        return team != null ? team.pickupLoot : BotSettings.pickupLoot;
    }
    public int botPing() {
        return team != null ? team.botPing : BotSettings.botPing;
    }

    /**
     * Resolved from:
     * <ul>
     *   <li>team override</li>
     *   <li>global BotSettings default</li>
     * </ul>
     * No playStyle / difficulty modulation. */
    public boolean speedNoJump() {
        return team != null ? team.speedNoJump : BotSettings.speedNoJump;
    }
    public boolean maceTotem() {
        return team != null ? team.maceTotem : BotSettings.maceTotem;
    }
    public boolean chaseSpread() {
        return team != null ? team.chaseSpread : BotSettings.chaseSpread;
    }

    public boolean placeBlocksMoving() {
        return team != null ? team.placeBlocksMoving : BotSettings.placeBlocksMoving;
    }
    /** Minimum height threshold for building up. */
    public double buildUpMinHeight() {
        return team != null ? team.buildUpMinHeight : BotSettings.buildUpMinHeight;
    }
    /** Loot pack radius. See {@link BotSettings#lootPackRadius}. */
    public double lootPackRadius() {
        return team != null ? team.lootPackRadius : BotSettings.lootPackRadius;
    }
    /** Healing mode. Reads the team value when the bot belongs to a team,
     *  otherwise {@code BotSettings.healingMode}. */
    public BotSettings.HealingMode healingMode() {
        return team != null ? team.healingMode : BotSettings.healingMode;
    }
    /** Offhand-item-selection strategy. Reads the team value when the
     *  bot belongs to a team, otherwise {@code BotSettings.offhandPreference}. */
    public BotSettings.OffhandPreference offhandPreference() {
        return team != null ? team.offhandPreference : BotSettings.offhandPreference;
    }
    /** Offhand totem HP threshold (hearts). See
     *  {@link BotSettings#offhandTotemHearts}. */
    public double offhandTotemHearts() {
        return team != null ? team.offhandTotemHearts : BotSettings.offhandTotemHearts;
    }
    /** Strafe-in-combo opt-in. Honours team override; falls through to
     *  {@code BotSettings.strafeInCombo} otherwise. */
    public boolean strafeInCombo() {
        return team != null ? team.strafeInCombo : BotSettings.strafeInCombo;
    }
    /** Cart doctrine. Honours team override; falls through to
     *  {@code BotSettings.cartDoctrine} otherwise. */
    public BotSettings.CartDoctrine cartDoctrine() {
        return team != null ? team.cartDoctrine : BotSettings.cartDoctrine;
    }
    /** Bows opt-in. Honours team override; falls
     *  through to {@code BotSettings.useBows} otherwise. */
    public boolean useBows() {
        return team != null ? team.useBows : BotSettings.useBows;
    }

    public boolean useOrbitalStrike() {
        return team != null ? team.useOrbitalStrike : BotSettings.useOrbitalStrike;
    }

    /** Retreat health floor (hearts). What each play style
     * does to the team / global threshold:
     *   • SAFE      → +3 hearts, capped at 10
     *   • DEFENSIVE → +1.5 hearts, capped at 10
     *   • AGGRESSIVE→ halved, at least 1
     *   • other     → base (no shift) */
    public double retreatHealthHearts() {
        // For base 8: SAFE gives 10 (11 capped), DEFENSIVE gives 9.5, AGGRESSIVE gives 4. For base
        // 1.5, AGGRESSIVE gives 1 rather than 0.75.
        double base = team != null ? team.retreatHealthHearts : BotSettings.retreatHealthHearts;
        return switch (playStyle) {
            case SAFE       -> Math.min(10.0, base + 3.0);
            case DEFENSIVE  -> Math.min(10.0, base + 1.5);
            case AGGRESSIVE -> Math.max(1.0,  base * 0.5);
            default -> base;
        };
    }

    /** Idle wander toggle. */
    public boolean wanderWhenIdle() {
        return team != null ? team.wanderWhenIdle : BotSettings.wanderWhenIdle;
    }

    public boolean riptideAnywhere() {
        return team != null ? team.riptideAnywhere : BotSettings.riptideAnywhere;
    }
    public boolean useElytraMace() {
        return team != null ? team.useElytraMace : BotSettings.useElytraMace;
    }
    public boolean useElytraSpear() {
        return team != null ? team.useElytraSpear : BotSettings.useElytraSpear;
    }

    /** Spear-dash technique toggle — see {@link TechniqueConfig#spearDash}. */
    public boolean useSpearDash() {
        // Technique toggles come from the resolved TechniqueConfig as a whole, not from separate
        // boolean fields on the team.
        return techniques().spearDash;
    }

    /** Stun-slam technique toggle — see {@link TechniqueConfig#stunSlam}. */
    public boolean useStunSlam() {
        return techniques().stunSlam;
    }

    public boolean useWebDrain() {
        return team != null ? team.useWebDrain : BotSettings.useWebDrain;
    }
    public int webDrainChance() {
        return team != null ? team.webDrainChance : BotSettings.webDrainChance;
    }
    public int jumpResetChance() {
        return team != null ? team.jumpResetChance : BotSettings.jumpResetChance;
    }
    public int counterStunChance() {
        return team != null ? team.counterStunChance : BotSettings.counterStunChance;
    }
    /**
     * Stun-slam percent chance, taken from the resolved difficulty params.
     */
    public int stunSlamChance() {
        // Unlike webDrainChance, jumpResetChance and counterStunChance, this follows the per-bot
        // difficulty override.
        return difficultyParams().stunSlamChance;
    }

    public boolean shieldOnMaceDive() {
        return team != null ? team.shieldOnMaceDive : BotSettings.shieldOnMaceDive;
    }

    /** Fast shield cooldown. Honours team →
     *  global resolution like {@code useElytraMace} / {@code useElytraSpear}. */
    public boolean fastShieldCooldown() {
        return team != null ? team.fastShieldCooldown : BotSettings.fastShieldCooldown;
    }

    /** Pearl-catch toggle. Reads through {@link #techniques()}. */
    public boolean usePearlCatch() {
        return techniques().pearlCatch;
    }
    /** Pearl-catch variant. Reads through TechniqueConfig. */
    public TechniqueConfig.PearlCatchVariant pearlCatchType() {
        return techniques().pearlCatchVariant;
    }
    /** Whether the bot glides during a pearl catch. Reads through TechniqueConfig. */
    public boolean elytraGlide() {
        return techniques().pearlCatchGlide;
    }

    /** Team technique config, or the global one when the bot has no team. */
    public TechniqueConfig techniques() {
        return team != null
            ? team.techniques
            : BotSettings.techniques;
    }

    /**
     * Probability gate read from {@link #difficultyParams()}.{@link DifficultyParams#accuracy}.
     * At 0.0 the roll never succeeds; at 1.0 it always does.
     */
    public float getAccuracy() {
        return (float) difficultyParams().accuracy;
    }

    /**
     * Roll honouring {@link #getAccuracy()}. Convenience wrapper so
     * callers needing a single accuracy gate can drop the
     * ThreadLocalRandom.current().nextDouble() &lt; var boilerplate.
     */
    public boolean roll() {
        // nextDouble is in [0, 1), so accuracy 0 never passes, 1.0 always passes, and 0.7 passes
        // on about 70% of draws.
        return ThreadLocalRandom.current().nextDouble() < getAccuracy();
    }

    /**
     * Accuracy used for a "clutch" roll, from
     * {@link DifficultyParams#clutchAccuracy}.
     */
    public float getClutchAccuracy() {
        return (float) difficultyParams().clutchAccuracy;
    }

    /** Roll using the clutch accuracy (see {@link #getClutchAccuracy()}). */
    public boolean rollClutch() {
        return ThreadLocalRandom.current().nextDouble() < getClutchAccuracy();
    }

    /**
     * Effective webDrain dice for the current bot. Returns true with
     * probability {@code webDrainChance()} percent — fires only when
     * {@code useWebDrain} is true AND the dice lands.
     */
    public boolean rollWebDrain() {
        // The toggle is checked before the dice, so no random number is drawn when the feature is
        // off.
        if (!useWebDrain()) return false;
        int c = webDrainChance();
        // Out-of-range chances clamp: 0 or less never fires and 100 or more always fires, both
        // without a draw. A chance of 30 fires when draw × 100 falls in [0, 30), which is 30% of
        // the time.
        if (c <= 0) return false;
        if (c >= 100) return true;
        return ThreadLocalRandom.current().nextDouble() * 100.0 < c;
    }

    /**
     * Effective jumpReset dice.
     */
    public boolean rollJumpReset() {
        // Same clamping and percentage rule as rollWebDrain, but with no on/off toggle in front.
        int c = jumpResetChance();
        if (c <= 0) return false;
        if (c >= 100) return true;
        return ThreadLocalRandom.current().nextDouble() * 100.0 < c;
    }

    /**
     * Effective counter-stun dice.
     */
    public boolean rollCounterStun() {
        // Same clamping and percentage rule as rollJumpReset.
        int c = counterStunChance();
        if (c <= 0) return false;
        if (c >= 100) return true;
        return ThreadLocalRandom.current().nextDouble() * 100.0 < c;
    }

    /**
     * Stun-slam dice on {@link #stunSlamChance} alone, ignoring the
     * {@link #useStunSlam} toggle.
     */
    public boolean rollStunSlamChanceOnly() {
        // Draws only when 0 < chance < 100. EASY's 20 fires 20% of the time, and PERFECT's 100
        // always fires without a draw.
        int c = stunSlamChance();
        if (c <= 0) return false;
        if (c >= 100) return true;
        return ThreadLocalRandom.current().nextDouble() * 100.0 < c;
    }

    /**
     * Combined stun-slam gate: the {@link #useStunSlam} flag is on AND
     * the {@link #stunSlamChance} dice landed.
     */
    public boolean rollStunSlam() {
        // The toggle is checked first, so a disabled technique neither fires nor consumes a random
        // number.
        if (!useStunSlam()) return false;
        return rollStunSlamChanceOnly();
    }

}
