/*
 * Keeps a static, in-memory registry of named bot teams. Each team holds bot and player members, a
 * targeting mode with either target players or target teams, alliances, per-bot target assignments
 * and a large block of combat-setting overrides that are seeded from the BotSettings globals when
 * the team is created. Team names are resolved by exact key first and then case-insensitively, and
 * member names are always compared ignoring case. Membership changes bump a roster version, which
 * makes cached bot-to-team and member-to-team lookups stale and runs target pruning. Once a server
 * is registered, bot-roster and target-player changes also ask TeamTargetBalancer to rebalance.
 */
package tellarix.team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.BotSettings;
import tellarix.DifficultyParams;
import tellarix.bot.BotManager;
import tellarix.bot.loadout.RandomGearConfig;
import tellarix.nick.NickManager;
import tellarix.settings.TechniqueConfig;
import tellarix.stats.Stats;

/**
 * Never instantiated. All state is static, and the synchronized static methods share the class
 * lock to guard the maps and sets.
 */
public final class TeamManager {

    /**
     * setTargets switches a team between NONE and SPECIFIC, and setTargetTeams between NONE and
     * SPECIFIC_TEAMS. ALL_PLAYERS is reached only through setMode. Pruning drops SPECIFIC or
     * SPECIFIC_TEAMS back to NONE once their target set empties.
     */
    public enum TargetMode { NONE, ALL_PLAYERS, SPECIFIC, SPECIFIC_TEAMS }

    /**
     * The getters return read-only views of live insertion-ordered sets, so callers see later
     * changes but cannot edit them. Rosters, targets and allies are changed only through
     * TeamManager, which reaches the private sets directly.
     */
    public static final class BotTeam {
        private final String name;
        /**
         * setTeamBots keeps this free of case-insensitive duplicates and strips each name. It also
         * removes the same names from every other team, so a bot sits in at most one team's set.
         */
        private final Set<String> botNames = new LinkedHashSet<>();
        /**
         * addPlayerToTeam and setTeamPlayers first remove the name from other teams, which keeps
         * each player on at most one team.
         */
        private final Set<String> playerNames = new LinkedHashSet<>();
        private TargetMode mode = TargetMode.NONE;
        /**
         * Target players for SPECIFIC mode, stored stripped with blanks skipped.
         * pruneStaleSpecificPlayerTargets drops entries that resolve to this team's own members.
         */
        private final Set<String> targetNames = new LinkedHashSet<>();
        // Names of OTHER teams that THIS team should attack (used when mode == SPECIFIC_TEAMS).
        private final Set<String> targetTeamNames = new LinkedHashSet<>();
        // Names of other teams this team considers allied with; addAlliance/removeAlliance keep
        // both directions in sync. Empty by default.
        private final Set<String> allies = new LinkedHashSet<>();
        /**
         * Maps a bot name to the player it should chase. getAssignedTarget reads it only in
         * SPECIFIC or SPECIFIC_TEAMS mode and matches keys ignoring case. removeBotFromAllTeams
         * drops a bot's entry.
         */
        private final Map<String, String> botTargetAssignments = new HashMap<>();
        public volatile boolean revengeMode = true;
        public final TeamTactics tactics = new TeamTactics();
        /**
         * getOrCreate does not copy these three, so every new team starts with these literal
         * defaults.
         */
        public volatile String nameTagColour = "none";
        public volatile String teamSkin = "";
        public volatile String namePool = "";

        // ---- Team combat-settings overrides (mirror of BotSettings.*) ----
        // getOrCreate seeds each field from the matching BotSettings global when a team is created.
        public volatile BotSettings.BridgeMode bridgeMode = BotSettings.BridgeMode.NINJA;
        public volatile double  attackRange          = 3.0;
        public volatile boolean equipArmor           = true;
        public volatile boolean usePotions           = true;
        public volatile boolean retreat              = false;
        public volatile boolean useCobwebs           = true;
        public volatile BotSettings.BunnyHopMode bunnyHopMode = BotSettings.BunnyHopMode.ON;
        public volatile boolean    autoTarget        = false;
        public volatile boolean    targetPlayers     = true;
        public volatile boolean    targetBots        = false;
        public volatile boolean    targetMobs        = false;
        public volatile BotSettings.Difficulty difficulty = BotSettings.Difficulty.PERFECT;
        /**
         * getOrCreate replaces this with the result of copy() on the global params, so the team
         * does not hold the global object itself.
         */
        public volatile DifficultyParams difficultyParams = DifficultyParams.forPreset(BotSettings.Difficulty.PERFECT);
        public volatile boolean    useCarting        = true;
        public volatile BotSettings.CartMode cartMode = BotSettings.CartMode.SMART;
        public volatile boolean    ignoreCreative    = true;
        public volatile boolean    useEnderPearl     = false;
        public volatile boolean    pearlChasing      = true;
        /**
         * Unlike the fields around it, getOrCreate sets this to true for every new team instead of
         * reading a global.
         */
        public volatile boolean    botLeaveOnDeath   = true;
        public volatile boolean    useScaffolding    = false;
        public volatile boolean    chorusEscape      = true;
        public volatile boolean    fireEscape        = false;
        public volatile boolean    shulkerSteal      = true;
        /**
         * Initializers like this read the globals when each BotTeam is constructed, and
         * getOrCreate then assigns the same globals again.
         */
        public volatile boolean    spreadOut         = BotSettings.spreadOut;
        public volatile boolean    shulkerRegear     = BotSettings.shulkerRegear;
        public volatile boolean    enderChestRegear  = BotSettings.enderChestRegear;
        public volatile boolean    webEscape         = true;
        public volatile boolean    waterBucketClutch = true;
        public volatile boolean    hitWeb            = false;
        public volatile boolean    pickupLoot        = true;
        public volatile double     buildUpMinHeight  = 4.0;
        public volatile int        botPing           = 0;
        public volatile boolean    doBlockExplosion = true;
        public volatile boolean    speedNoJump      = true;
        public volatile boolean    maceTotem        = true;
        public volatile boolean    chaseSpread      = true;
        public volatile boolean    placeBlocksMoving = false;
        public volatile double     lootPackRadius   = 100.0;
        public volatile BotSettings.HealingMode healingMode = BotSettings.HealingMode.ADVANCED;
        public volatile BotSettings.OffhandPreference offhandPreference = BotSettings.OffhandPreference.AUTO;
        public volatile double     offhandTotemHearts = 4.0;
        public volatile boolean    strafeInCombo = true;
        public volatile BotSettings.CartDoctrine cartDoctrine = BotSettings.CartDoctrine.RELENTLESS;
        public volatile boolean    useBows = true;
        public volatile boolean    useOrbitalStrike = false;
        public volatile double     retreatHealthHearts = 4.0;
        public volatile boolean    wanderWhenIdle = false;
        public volatile boolean    riptideAnywhere = false;
        public volatile boolean    useElytraMace = true;
        public volatile boolean    useElytraSpear = true;
        public volatile boolean    useSpearDash = true;
        public volatile boolean    useStunSlam = true;
        public volatile boolean    useWebDrain = true;
        public volatile int        webDrainChance = 100;
        public volatile int        jumpResetChance = 50;
        public volatile int        counterStunChance = 30;
        /**
         * getOrCreate assigns copy() of the global config here too, as it does for
         * difficultyParams and techniques.
         */
        public RandomGearConfig randomGearConfig = new RandomGearConfig();
        public volatile boolean    shieldOnMaceDive  = true;
        public volatile boolean    fastShieldCooldown = false;
        public volatile boolean    usePearlCatch     = true;
        public volatile boolean    elytraGlide       = true;

        /**
         * Per-team technique toggles (cobweb drain, jump reset, water-clutch, etc.).
         * Seeded from global {@code BotSettings.techniques} on team creation.
         */
        public volatile TechniqueConfig techniques = new TechniqueConfig();

        /**
         * Within this class only getOrCreate constructs teams, passing the same name it uses as
         * the TEAMS key.
         */
        BotTeam(String name) { this.name = name; }

        public String getName() { return name; }
        public Set<String> getBotNames() { return Collections.unmodifiableSet(botNames); }
        public Set<String> getPlayerNames() { return Collections.unmodifiableSet(playerNames); }
        public TargetMode getMode() { return mode; }
        public Set<String> getTargetNames() { return Collections.unmodifiableSet(targetNames); }
        public Set<String> getTargetTeamNames() { return Collections.unmodifiableSet(targetTeamNames); }
        public Set<String> getAllies() { return Collections.unmodifiableSet(allies); }

        public Map<String, String> getBotTargetAssignments() { return Collections.unmodifiableMap(botTargetAssignments); }
        public boolean isRevengeMode() { return revengeMode; }
        void clearTargetAssignments() { botTargetAssignments.clear(); }
        /**
         * Null bot or target names are ignored, so this path never stores nulls. A repeat call for
         * the same exact bot key replaces its target.
         */
        void setTargetAssignment(String botName, String targetPlayer) {
            if (botName == null || targetPlayer == null) return;
            botTargetAssignments.put(botName, targetPlayer);
        }
    }

    /**
     * Keyed by the spelling given at creation and kept in insertion order. allTeams, teamNames and
     * the first-match scans in resolve and getTeamFor* all follow creation order.
     */
    private static final Map<String, BotTeam> TEAMS = new LinkedHashMap<>();

    /**
     * Incremented under the class lock on each roster change. Cache entries carry the version they
     * were built at and count as stale once it moves on.
     */
    private static volatile long rosterVersion = 0L;

    /**
     * team may be null, so a lookup that found no team is cached as well.
     */
    private static final class TeamCacheEntry {
        final long version;

        final BotTeam team;

        TeamCacheEntry(long version, BotTeam team) { this.version = version; this.team = team; }
    }
    /**
     * Both caches are keyed by the lower-cased real name. The bot cache is cleared on each bump.
     * The member cache is not cleared and relies only on the version check.
     */
    private static final Map<String, TeamCacheEntry> teamForBotCache = new HashMap<>();
    private static final Map<String, TeamCacheEntry> teamForMemberCache = new HashMap<>();
    /**
     * A map is cleared only when its size is already above this before an insert. It can therefore
     * grow to 513 entries, and the next miss then empties it.
     */
    private static final int MEMBER_CACHE_MAX = 512;

    /**
     * Called only from synchronized methods. Pruning runs right after the bump, so it can save
     * settings in the middle of delete or a roster setter.
     */
    private static void bumpRosterVersion() {
        rosterVersion++;
        teamForBotCache.clear();
        pruneTargets();
    }

    /**
     * After a roster change or a load: drops hunted players who joined the hunting team and target
     * teams that still do not resolve, and saves when either changed. Not while loading, when
     * later teams are not there yet.
     */
    public static synchronized void pruneTargets() {
        MinecraftServer server = rebalanceServer;
        // With no registered server, or while loading from disk, nothing is pruned or saved.
        if (server == null || loadingFromDisk) return;
        // The player prune is run into a variable first. The team prune is the left operand of the
        // ||, so both always run and neither is short-circuited.
        boolean changed = pruneStaleSpecificPlayerTargets(server);
        if (pruneInvalidTargetTeamEntries() || changed) tellarix.SettingsPersistence.save(server);
    }

    private TeamManager() { }

    /**
     * An exact key hit returns immediately. Otherwise teams are scanned in creation order for a
     * case-insensitive match, so "red" finds a team stored as "Red". A null name yields null.
     */
    private static BotTeam resolve(String name) {
        if (name == null) return null;
        BotTeam exact = TEAMS.get(name);
        if (exact != null) return exact;
        for (BotTeam t : TEAMS.values()) {
            if (t.name.equalsIgnoreCase(name)) return t;
        }
        return null;
    }

    /**
     * Returns the stored spelling, for example "Red" for "red", or null when no team matches.
     */
    public static synchronized String canonicalName(String name) {
        BotTeam t = resolve(name);
        return t == null ? null : t.name;
    }

    /**
     * While true, getOrCreate skips the teams_created counter and pruneTargets does nothing.
     */
    public static volatile boolean loadingFromDisk = false;

    public static synchronized BotTeam getOrCreate(String name) {
        // Resolving first means a case variant such as "RED" reuses the existing "Red" team
        // instead of creating a second entry.
        BotTeam existing = resolve(name);
        if (existing != null) {
            return existing;
        }
        // The new team is keyed by the name exactly as passed. Since resolve just failed, the
        // lambda always runs here and seeds every override from the current globals.
        return TEAMS.computeIfAbsent(name, n -> {
            if (!loadingFromDisk) Stats.inc("teams_created");
            BotTeam t = new BotTeam(n);

            t.bridgeMode = BotSettings.bridgeMode;
            t.attackRange = BotSettings.attackRange;
            t.equipArmor = BotSettings.equipArmor;
            t.usePotions = BotSettings.usePotions;
            t.retreat = BotSettings.retreat;
            t.useCobwebs = BotSettings.useCobwebs;
            t.bunnyHopMode = BotSettings.bunnyHopMode;
            t.autoTarget = BotSettings.autoTarget;
            t.targetPlayers = BotSettings.targetPlayers;
            t.targetBots = BotSettings.targetBots;
            t.targetMobs = BotSettings.targetMobs;
            t.difficulty = BotSettings.difficulty;
            t.difficultyParams = BotSettings.difficultyParams.copy();
            t.useCarting = BotSettings.useCarting;
            t.cartMode = BotSettings.cartMode;
            t.techniques = BotSettings.techniques.copy();
            t.ignoreCreative = BotSettings.ignoreCreative;
            t.useEnderPearl = BotSettings.useEnderPearl;
            t.pearlChasing = BotSettings.pearlChasing;
            t.botLeaveOnDeath = true;
            t.useScaffolding = BotSettings.useScaffolding;
            t.chorusEscape = BotSettings.chorusEscape;
            t.fireEscape = BotSettings.fireEscape;
            t.shulkerSteal = BotSettings.shulkerSteal;
            t.spreadOut = BotSettings.spreadOut;
            t.shulkerRegear = BotSettings.shulkerRegear;
            t.enderChestRegear = BotSettings.enderChestRegear;
            t.webEscape = BotSettings.webEscape;
            t.waterBucketClutch = BotSettings.waterBucketClutch;
            t.hitWeb = BotSettings.hitWeb;
            t.pickupLoot = BotSettings.pickupLoot;
            t.buildUpMinHeight = BotSettings.buildUpMinHeight;
            t.botPing = BotSettings.botPing;
            t.doBlockExplosion = BotSettings.doBlockExplosion;
            t.speedNoJump = BotSettings.speedNoJump;
            t.maceTotem = BotSettings.maceTotem;
            t.chaseSpread = BotSettings.chaseSpread;
            t.placeBlocksMoving = BotSettings.placeBlocksMoving;
            t.lootPackRadius = BotSettings.lootPackRadius;
            t.healingMode = BotSettings.healingMode;
            t.offhandPreference = BotSettings.offhandPreference;
            t.offhandTotemHearts = BotSettings.offhandTotemHearts;
            t.strafeInCombo = BotSettings.strafeInCombo;
            t.cartDoctrine = BotSettings.cartDoctrine;
            t.useBows = BotSettings.useBows;
            t.useOrbitalStrike = BotSettings.useOrbitalStrike;
            t.retreatHealthHearts = BotSettings.retreatHealthHearts;
            t.wanderWhenIdle = BotSettings.wanderWhenIdle;
            t.riptideAnywhere = BotSettings.riptideAnywhere;
            t.useElytraMace = BotSettings.useElytraMace;
            t.useElytraSpear = BotSettings.useElytraSpear;
            t.useSpearDash = BotSettings.useSpearDash;
            t.useStunSlam = BotSettings.useStunSlam;
            t.useWebDrain = BotSettings.useWebDrain;
            t.webDrainChance = BotSettings.webDrainChance;
            t.jumpResetChance = BotSettings.jumpResetChance;
            t.counterStunChance = BotSettings.counterStunChance;
            t.randomGearConfig = BotSettings.randomGearConfig.copy();
            t.shieldOnMaceDive = BotSettings.shieldOnMaceDive;
            t.fastShieldCooldown = BotSettings.fastShieldCooldown;
            t.usePearlCatch = BotSettings.usePearlCatch;
            t.elytraGlide = BotSettings.elytraGlide;
            // Snapshot the global revenge-mode default so a newly-created team starts in the
            // same state the operator has currently configured globally. setTeamRevengeMode
            // flips this team's revengeMode field directly without touching the global.
            t.revengeMode = BotSettings.revengeMode;
            return t;
        });
    }

    public static synchronized BotTeam get(String name) {
        return resolve(name);
    }

    public static synchronized boolean exists(String name) {
        return resolve(name) != null;
    }

    /**
     * Does nothing for an unknown name. Otherwise it removes the team by its stored name, then
     * strips that name from every other team's allies and target-team list.
     */
    public static synchronized void delete(String name) {
        BotTeam gone = resolve(name);
        if (gone == null) return;
        TEAMS.remove(gone.name);
        // The bump may already prune target-team entries that no longer resolve. The loop below
        // still cleans them when pruning is skipped because no server is set or a load is running.
        bumpRosterVersion();

        for (BotTeam t : TEAMS.values()) {
            t.allies.removeIf(s -> s.equalsIgnoreCase(gone.name));

            t.targetTeamNames.removeIf(s -> s.equalsIgnoreCase(gone.name));
            // A team that was aiming only at the deleted team has nothing left to attack and falls
            // back to NONE.
            if (t.mode == TargetMode.SPECIFIC_TEAMS && t.targetTeamNames.isEmpty()) {
                t.mode = TargetMode.NONE;
            }
        }
    }

    /**
     * The list is a fresh copy, but the BotTeam objects in it are the live ones.
     */
    public static synchronized List<BotTeam> allTeams() {
        return new ArrayList<>(TEAMS.values());
    }

    public static synchronized Set<String> teamNames() {
        return new LinkedHashSet<>(TEAMS.keySet());
    }

    /**
     * Linear scan. A null query returns false and null elements are skipped.
     */
    private static boolean containsIgnoreCase(Collection<String> set, String query) {
        if (query == null) return false;
        for (String s : set) {
            if (s != null && s.equalsIgnoreCase(query)) return true;
        }
        return false;
    }

    /**
     * Removes every case variant, so removing "steve" also drops "Steve".
     */
    private static void removeIgnoreCase(Set<String> set, String value) {
        if (value == null) return;
        set.removeIf(s -> s != null && s.equalsIgnoreCase(value));
    }

    /**
     * Checks both bot and player rosters, using the given name as is and not through NickManager.
     */
    public static synchronized boolean isMemberOfTeam(String teamName, String memberName) {
        BotTeam t = resolve(teamName);
        if (t == null || memberName == null) return false;
        return containsIgnoreCase(t.botNames, memberName) || containsIgnoreCase(t.playerNames, memberName);
    }

    /**
     * Replaces the team's whole bot roster and creates the team if needed. For example, ["A", "a",
     * " B "] becomes ["A", "B"], because the first spelling wins and names are stripped. Those
     * names are then taken out of every other team.
     */
    public static synchronized void setTeamBots(String teamName, Collection<String> bots) {
        BotTeam team = getOrCreate(teamName);

        LinkedHashSet<String> clean = new LinkedHashSet<>();
        for (String b : bots) {
            if (b == null || b.isBlank()) continue;
            // Practice bots are never put on a team.
            if (BotManager.isPracticeBot(b)) continue;
            if (containsIgnoreCase(clean, b)) continue;
            clean.add(b.strip());
        }

        for (BotTeam t : TEAMS.values()) {
            if (t == team) continue;
            for (String bot : clean) {
                removeIgnoreCase(t.botNames, bot);
            }
        }
        team.botNames.clear();
        team.botNames.addAll(clean);
        bumpRosterVersion();
        // Rebalancing runs only after a server has been registered with setRebalanceServer.
        if (rebalanceServer != null) {
            TeamTargetBalancer.rebalance(rebalanceServer, team.name);
        }
    }

    /**
     * Merges into a copy of the current roster and delegates to setTeamBots. The return value is
     * the growth of that merged set. For example, a roster [A] given [a, B] becomes [A, B] and
     * returns 1.
     */
    public static synchronized int addBotsToTeam(String teamName, Collection<String> bots) {
        BotTeam team = getOrCreate(teamName);

        LinkedHashSet<String> merged = new LinkedHashSet<>(team.botNames);
        int before = merged.size();
        for (String b : bots) {
            if (BotManager.isPracticeBot(b)) continue;
            if (containsIgnoreCase(merged, b)) continue;
            merged.add(b);
        }
        setTeamBots(teamName, merged);
        return merged.size() - before;
    }

    /**
     * Returns how many names were removed, and 0 for an unknown team. A known team bumps the
     * version and rebalances even when nothing was removed.
     */
    public static synchronized int removeBotsFromTeam(String teamName, Collection<String> bots) {
        BotTeam t = resolve(teamName);
        if (t == null) return 0;
        int before = t.botNames.size();
        for (String b : bots) removeIgnoreCase(t.botNames, b);
        bumpRosterVersion();
        if (rebalanceServer != null) TeamTargetBalancer.rebalance(rebalanceServer, t.name);
        return before - t.botNames.size();
    }

    /**
     * Null until setRebalanceServer is called. While null, rebalancing and pruneTargets are
     * skipped.
     */
    private static MinecraftServer rebalanceServer;

    public static synchronized void setRebalanceServer(MinecraftServer server) {
        rebalanceServer = server;
    }

    /**
     * Takes the bot off every roster and drops its target-assignment key in each team. The version
     * is bumped only if some roster actually shrank.
     */
    public static synchronized boolean removeBotFromAllTeams(String botName) {
        if (botName == null || botName.isBlank()) return false;

        // Looked up before removal, because afterwards the bot no longer maps to any team.
        BotTeam affected = getTeamForBot(botName);
        boolean changed = false;
        for (BotTeam t : TEAMS.values()) {
            int before = t.botNames.size();
            removeIgnoreCase(t.botNames, botName);
            if (t.botNames.size() != before) changed = true;
            t.botTargetAssignments.keySet().removeIf(k -> k != null && k.equalsIgnoreCase(botName));
        }
        if (changed) bumpRosterVersion();

        if (changed && affected != null && rebalanceServer != null
                && affected.getMode() == TargetMode.SPECIFIC) {
            // Rebalances only a SPECIFIC team that still has two or more target players.
            if (affected.getTargetNames().size() >= 2) {
                TeamTargetBalancer.rebalance(rebalanceServer, affected.getName());
            }
        }
        return changed;
    }

    /**
     * Returns null for a teamless bot and for any mode other than SPECIFIC or SPECIFIC_TEAMS.
     * Otherwise it scans the assignments for a key matching the name ignoring case.
     */
    public static synchronized String getAssignedTarget(String botName) {
        BotTeam team = getTeamForBot(botName);
        if (team == null) return null;
        if (team.getMode() != TargetMode.SPECIFIC && team.getMode() != TargetMode.SPECIFIC_TEAMS) return null;
        for (Map.Entry<String, String> e : team.botTargetAssignments.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(botName)) return e.getValue();
        }
        return null;
    }

    /**
     * Moves the player: every team, the target team included, drops the name before it is added.
     * The team is created if missing. No rebalance runs here.
     */
    public static synchronized void addPlayerToTeam(String teamName, String playerName) {
        for (BotTeam t : TEAMS.values()) {
            removeIgnoreCase(t.playerNames, playerName);
        }
        BotTeam team = getOrCreate(teamName);
        team.playerNames.add(playerName);
        bumpRosterVersion();
    }

    /**
     * A null player or unknown team is a no-op. Otherwise the version is bumped even if the player
     * was not on the team.
     */
    public static synchronized void removePlayerFromTeam(String teamName, String playerName) {
        BotTeam team = resolve(teamName);
        if (team == null || playerName == null) return;
        removeIgnoreCase(team.playerNames, playerName);
        bumpRosterVersion();
    }

    /**
     * Replaces the player roster with the stripped, non-blank, case-insensitively unique names and
     * takes them off other teams. A null collection clears the roster.
     */
    public static synchronized void setTeamPlayers(String teamName, Collection<String> players) {
        BotTeam team = getOrCreate(teamName);
        Set<String> previous = new LinkedHashSet<>(team.playerNames);

        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (players != null) {
            for (String p : players) {
                if (p == null || p.isBlank()) continue;
                String trimmed = p.strip();
                if (!containsIgnoreCase(normalized, trimmed)) normalized.add(trimmed);
            }
        }
        for (BotTeam t : TEAMS.values()) {
            if (t == team) continue;
            for (String p : normalized) removeIgnoreCase(t.playerNames, p);
        }
        for (String old : previous) {
            if (!containsIgnoreCase(normalized, old)) removeIgnoreCase(team.playerNames, old);
        }
        team.playerNames.clear();
        team.playerNames.addAll(normalized);
        bumpRosterVersion();
    }

    /**
     * The name is passed through NickManager.realNameOf before the lookup. A cache hit at the
     * current version is returned, including a cached null. Otherwise the first team in creation
     * order listing the bot wins.
     */
    public static synchronized BotTeam getTeamForBot(String botName) {
        if (botName == null) return null;
        botName = NickManager.realNameOf(botName);

        String key = botName.toLowerCase(Locale.ROOT);
        TeamCacheEntry cached = teamForBotCache.get(key);
        if (cached != null && cached.version == rosterVersion) return cached.team;
        BotTeam found = null;
        for (BotTeam t : TEAMS.values()) {
            if (containsIgnoreCase(t.botNames, botName)) {
                found = t;
                break;
            }
        }
        if (teamForBotCache.size() > MEMBER_CACHE_MAX) teamForBotCache.clear();
        teamForBotCache.put(key, new TeamCacheEntry(rosterVersion, found));
        return found;
    }

    /**
     * Works like getTeamForBot but matches bot or player rosters and uses its own cache.
     */
    public static synchronized BotTeam getTeamForMember(String memberName) {
        if (memberName == null) return null;
        memberName = NickManager.realNameOf(memberName);

        String key = memberName.toLowerCase(Locale.ROOT);
        TeamCacheEntry cached = teamForMemberCache.get(key);
        if (cached != null && cached.version == rosterVersion) return cached.team;
        BotTeam found = null;
        for (BotTeam t : TEAMS.values()) {
            if (containsIgnoreCase(t.botNames, memberName)
                    || containsIgnoreCase(t.playerNames, memberName)) {
                found = t;
                break;
            }
        }
        if (teamForMemberCache.size() > MEMBER_CACHE_MAX) teamForMemberCache.clear();
        teamForMemberCache.put(key, new TeamCacheEntry(rosterVersion, found));
        return found;
    }

    /**
     * True when both names map to the same team, or when the bot's team lists the other's team
     * among its allies. Only the bot's side of the alliance is checked.
     */
    public static synchronized boolean isAlliedWithBot(String botName, String otherName) {
        BotTeam mine = getTeamForBot(botName);
        if (mine == null) return false;
        BotTeam theirs = getTeamForMember(otherName);
        if (theirs == null) return false;

        // Team names come from TEAMS keys, so a plain equals is enough to tell whether both are
        // the same team.
        if (theirs.getName().equals(mine.getName())) return true;
        return containsIgnoreCase(mine.allies, theirs.getName());
    }

    /**
     * Both teams must exist and differ. Each stores the other's canonical name. Returns true if
     * either side gained an entry. No version bump or save happens here.
     */
    public static synchronized boolean addAlliance(String teamA, String teamB) {
        BotTeam a = resolve(teamA);
        BotTeam b = resolve(teamB);
        if (a == null || b == null || a == b) return false;
        boolean changed = false;
        if (!containsIgnoreCase(a.allies, b.getName())) { a.allies.add(b.getName()); changed = true; }
        if (!containsIgnoreCase(b.allies, a.getName())) { b.allies.add(a.getName()); changed = true; }
        return changed;
    }

    /**
     * A team that no longer resolves falls back to the raw name. That way, for example,
     * removeAlliance("Red", "gone") still makes Red drop a stale "gone" entry.
     */
    public static synchronized boolean removeAlliance(String teamA, String teamB) {
        BotTeam a = resolve(teamA);
        BotTeam b = resolve(teamB);
        boolean changed = false;

        String nameA = a != null ? a.name : teamA;
        String nameB = b != null ? b.name : teamB;
        if (a != null) changed |= a.allies.removeIf(s -> s.equalsIgnoreCase(nameB));
        if (b != null) changed |= b.allies.removeIf(s -> s.equalsIgnoreCase(nameA));
        return changed;
    }

    /**
     * Returns how many allies this team listed, and removes this team from each ally that still
     * resolves.
     */
    public static synchronized int clearAlliances(String teamName) {
        BotTeam t = resolve(teamName);
        if (t == null) return 0;
        int n = t.allies.size();
        for (String allyName : new ArrayList<>(t.allies)) {
            BotTeam other = resolve(allyName);
            if (other != null) other.allies.removeIf(s -> s.equalsIgnoreCase(t.name));
        }
        t.allies.clear();
        return n;
    }

    /**
     * Replaces the ally set with stripped, non-blank names as given. It does not resolve them or
     * add the reverse entries, so the result can be one-sided.
     */
    public static synchronized void loadAllies(String teamName, Collection<String> allyNames) {
        BotTeam t = resolve(teamName);
        if (t == null) return;
        t.allies.clear();
        for (String a : allyNames) {
            if (a != null && !a.isBlank()) t.allies.add(a.strip());
        }
    }

    /**
     * Sets the mode without checking targets and without rebalancing. An unknown team is ignored.
     */
    public static synchronized void setMode(String teamName, TargetMode mode) {
        BotTeam t = resolve(teamName);
        if (t != null) t.mode = mode;
    }

    public static synchronized void setTeamRevengeMode(String teamName, boolean value) {
        BotTeam t = resolve(teamName);
        if (t != null) t.revengeMode = value;
    }

    /**
     * Replaces the target players and sets SPECIFIC, or NONE when none remain. This overrides
     * SPECIFIC_TEAMS while leaving targetTeamNames in place. Duplicates are dropped only when
     * their spelling matches exactly.
     */
    public static synchronized void setTargets(String teamName, Collection<String> players) {
        BotTeam t = resolve(teamName);
        if (t == null) return;
        t.targetNames.clear();
        for (String p : players) {
            if (p != null && !p.isBlank()) t.targetNames.add(p.strip());
        }
        t.mode = t.targetNames.isEmpty() ? TargetMode.NONE : TargetMode.SPECIFIC;
        if (rebalanceServer != null) {
            TeamTargetBalancer.rebalance(rebalanceServer, t.name);
        }
    }

    /**
     * Not synchronized and usable on any collection. The query is stripped, but stored names are
     * compared as they are.
     */
    public static boolean targetNamesContains(Collection<String> names, String query) {
        if (query == null || names == null) return false;
        String want = query.strip();
        for (String n : names) {
            if (n != null && n.equalsIgnoreCase(want)) return true;
        }
        return false;
    }

    /**
     * Edits the given set directly. It returns false after removing a match, which keeps the
     * stored spelling's removal, and true after adding the stripped name. For example, toggling
     * "steve " on {"Steve"} removes "Steve".
     */
    public static boolean toggleTargetName(Set<String> targets, String name) {
        String existing = findTargetNameIgnoreCase(targets, name);
        if (existing != null) {
            targets.remove(existing);
            return false;
        }
        targets.add(name.strip());
        return true;
    }

    /**
     * Returns the stored spelling of the match, so callers can remove that exact element.
     */
    private static String findTargetNameIgnoreCase(Set<String> names, String query) {
        if (query == null || names == null) return null;
        String want = query.strip();
        for (String n : names) {
            if (n != null && n.equalsIgnoreCase(want)) return n;
        }
        return null;
    }

    /**
     * Replaces the target-team list while skipping nulls and the team itself. It stores canonical
     * names where they resolve and raw names otherwise. For example, Red given ["blue", "red",
     * "Blue"] stores ["Blue"]. The mode becomes SPECIFIC_TEAMS, or NONE when the list is empty,
     * and no rebalance runs.
     */
    public static synchronized void setTargetTeams(String teamName, Collection<String> teamNames) {
        BotTeam t = resolve(teamName);
        if (t == null) return;
        t.targetTeamNames.clear();
        for (String otherTeam : teamNames) {
            if (otherTeam == null || otherTeam.equalsIgnoreCase(t.name)) continue;
            BotTeam other = resolve(otherTeam);
            String stored = other != null ? other.name : otherTeam;
            if (!containsIgnoreCase(t.targetTeamNames, stored)) {
                t.targetTeamNames.add(stored);
            }
        }
        t.mode = t.targetTeamNames.isEmpty() ? TargetMode.NONE : TargetMode.SPECIFIC_TEAMS;
    }

    /**
     * Checks every team that has target players, whatever its mode, removing through the iterator.
     * A SPECIFIC team left with no targets drops to NONE, and that also counts as a change.
     */
    public static synchronized boolean pruneStaleSpecificPlayerTargets(MinecraftServer server) {
        boolean changed = false;
        for (BotTeam t : TEAMS.values()) {
            if (t.targetNames.isEmpty()) continue;
            Iterator<String> it = t.targetNames.iterator();
            while (it.hasNext()) {
                String targetName = it.next();
                if (shouldRemoveSpecificPlayerTarget(server, t, targetName)) {
                    it.remove();
                    changed = true;
                }
            }
            if (t.mode == TargetMode.SPECIFIC && t.targetNames.isEmpty()) {
                t.mode = TargetMode.NONE;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * A target is removed only if it resolves to an online player who is now a member of the
     * attacking team. Names that cannot be resolved are kept.
     */
    private static boolean shouldRemoveSpecificPlayerTarget(MinecraftServer server, BotTeam attackerTeam,
                                                          String targetName) {
        // Tracked bots are tried first, then players that are not bots.
        ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, targetName);
        if (p == null) p = BotManager.resolveNonBotPlayerByName(server, targetName);
        if (p == null) {

            if (BotManager.isTrackedBotName(targetName)) {

                return false;
            }

            return false;
        }

        String resolved = p.getName().getString();
        BotTeam targetMemberTeam = getTeamForMember(resolved);
        if (targetMemberTeam != null && targetMemberTeam.getName().equals(attackerTeam.getName())) {

            return true;
        }
        return false;
    }

    /**
     * Drops target-team names that no longer resolve, and any name equal to the team's own. For
     * example, Red with ["Blue", "Red"] after Blue is deleted keeps nothing and falls from
     * SPECIFIC_TEAMS to NONE.
     */
    public static synchronized boolean pruneInvalidTargetTeamEntries() {
        boolean changed = false;
        for (BotTeam t : TEAMS.values()) {
            if (t.targetTeamNames.isEmpty()) continue;
            int before = t.targetTeamNames.size();
            t.targetTeamNames.removeIf(ot -> resolve(ot) == null || ot.equalsIgnoreCase(t.getName()));
            if (t.targetTeamNames.size() != before) changed = true;
            if (t.mode == TargetMode.SPECIFIC_TEAMS && t.targetTeamNames.isEmpty()) {
                t.mode = TargetMode.NONE;
                changed = true;
            }
        }
        return changed;
    }
}
