/*
 * Saves the BotSettings statics and each team from TeamManager.allTeams() to one pretty-printed
 * JSON file, and writes them back into the same fields at load. save builds a root object with a
 * "global" and a "teams" section through saveGlobal and saveTeams, then replaces the file by
 * renaming a temp file over it. load parses the file and passes the sections to loadGlobal and
 * then loadTeams, and these write straight into the static settings and the team objects. Two
 * static flags link the calls: loadFailed, set by a failed load, makes save return without
 * writing, and migratingEnderRegear, set by loadGlobal, is read by loadTeamsInner, so global must
 * be loaded before teams. The small readers at the end turn an absent value, and some malformed
 * ones, into the fallback passed in, which is usually the field's current value.
 */
package tellarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.team.TeamManager;

/**
 * Saves and loads TellaRix's settings as tellarix_settings.json in the server
 * directory. Stores global settings and teams.
 */
public final class SettingsPersistence {
    /**
     * Set during load when the saved file predates the enderchestregear
     * on-by-default marker; the world and every loaded team then get it turned on.
     * Files saved with the marker keep whatever they recorded.
     */
    private static boolean migratingEnderRegear = false;
    /**
     * Set when the settings file exists but could not be read/parsed. Until the
     * next clean load, save() skips entirely so the unreadable file is not
     * overwritten.
     */
    private static boolean loadFailed = false;

    /**
     * Logs under its own named category, not the mod-wide TellaRix.LOGGER that loadGlobal uses for
     * the migration notice.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Settings");
    /**
     * Used by save for the final text and by saveTeams to turn the name lists into JSON arrays;
     * the output is indented over many lines, not compact.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Only static methods are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private SettingsPersistence() {
    }

    /**
     * Every read, write, temp file and backup path comes from this one location, so moving the
     * file needs a change only here.
     */
    private static Path settingsFile(MinecraftServer server) {
        return server.getServerDirectory().resolve("tellarix_settings.json");
    }

    /** Writes all current settings to tellarix_settings.json in the server directory. */
    public static void save(MinecraftServer server) {
        // A failed load earlier in this session blocks every save until load runs again and
        // succeeds, because load clears the flag first. Without this check, a save would replace
        // the unreadable file with whatever is in memory.
        if (loadFailed) {
            // The file on disk could not be read this session; leave it untouched.
            LOGGER.warn("[TellaRix] Settings not saved: {} failed to load this session (a copy was kept as .corrupt-*). " +
                    "Fix or remove it and restart.", settingsFile(server));
            return;
        }
        // Global settings go under "global" and each team under "teams", the two keys load looks
        // for; load accepts a file where either key is missing.
        JsonObject root = new JsonObject();
        root.add("global", saveGlobal());
        root.add("teams", saveTeams());
        // Write to a temp file, then atomically rename over the real one, so an
        // interrupted write never leaves a truncated settings file.
        Path file = settingsFile(server);
        // The temp file sits beside the target as tellarix_settings.json.tmp. This keeps the rename
        // on the same file system, which an atomic move requires.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // Nothing is thrown to the caller. An IOException from the write or from either move is
        // logged and dropped, and a leftover .tmp file is overwritten by the next save's
        // writeString.
        try {
            Files.writeString(tmp, GSON.toJson(root));
            try {
                // ATOMIC_MOVE replaces the target in one step on file systems that support it.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                // This fallback runs only when the file system cannot move atomically. The plain
                // REPLACE_EXISTING move still overwrites the target but does not replace it in one
                // step, and its own failures go to the outer catch.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.error("[TellaRix] Failed to save settings", e);
        }
    }

    /**
     * Reads the global fields from BotSettings into one flat object. The keys must match what
     * loadGlobal reads, and several are spelled differently from the team section: spreadout,
     * showtags, shulkerregear and enderchestregear here, against spreadOut, shulkerRegear and
     * enderChestRegear in saveTeams. Enums are stored by name(), which both the exact-match
     * enumVal and the upper-casing enumOr accept on load.
     */
    private static JsonObject saveGlobal() {
        JsonObject g = new JsonObject();
        g.addProperty("equipArmor", BotSettings.equipArmor);
        g.addProperty("usePotions", BotSettings.usePotions);
        g.addProperty("revengeMode", BotSettings.revengeMode);
        g.addProperty("retreat", BotSettings.retreat);
        g.addProperty("useCobwebs", BotSettings.useCobwebs);
        g.addProperty("bunnyHopMode", BotSettings.bunnyHopMode.name());
        g.addProperty("autoTarget", BotSettings.autoTarget);
        g.addProperty("targetPlayers", BotSettings.targetPlayers);
        g.addProperty("targetBots", BotSettings.targetBots);
        g.addProperty("targetMobs", BotSettings.targetMobs);
        // The difficulty is saved by name and its full parameter set is saved separately.
        // loadGlobal rebuilds the preset from the name and then reads these saved parameters onto
        // it.
        g.addProperty("difficulty", BotSettings.difficulty.name());
        JsonObject gDiffParams = new JsonObject();
        BotSettings.difficultyParams.writeTo(gDiffParams);
        g.add("difficultyParams", gDiffParams);
        JsonObject gTech = new JsonObject();
        BotSettings.techniques.writeTo(gTech);
        g.add("techniques", gTech);
        JsonObject gRgc = new JsonObject();
        BotSettings.randomGearConfig.writeTo(gRgc);
        g.add("randomGearConfig", gRgc);
        JsonObject gRcl = new JsonObject();
        BotSettings.randomChestLootConfig.writeTo(gRcl);
        g.add("randomChestLootConfig", gRcl);
        g.addProperty("useCarting", BotSettings.useCarting);
        g.addProperty("bridgeMode", BotSettings.bridgeMode.name());
        g.addProperty("attackRange", BotSettings.attackRange);
        // The key is statsOn although the field is statsEnabled; loadGlobal reads the same key
        // back.
        g.addProperty("statsOn", BotSettings.statsEnabled);
        JsonObject psChances = new JsonObject();
        // Writes one property for each play style present in the map, keyed by the enum constant
        // name; loadGlobal looks up each PlayStyle constant by that name.
        BotSettings.playStyleChances.forEach((k, v) -> psChances.addProperty(k.name(), v));
        g.add("playStyleChances", psChances);
        g.addProperty("cartMode", BotSettings.cartMode.name());
        g.addProperty("wanderWhenIdle", BotSettings.wanderWhenIdle);
        g.addProperty("ignoreCreative", BotSettings.ignoreCreative);
        g.addProperty("useEnderPearl", BotSettings.useEnderPearl);
        g.addProperty("botDontLeave", BotSettings.botDontLeave);
        g.addProperty("botAdvancements", BotSettings.botAdvancements);
        g.addProperty("botSpawnMobs", BotSettings.botSpawnMobs);
        g.addProperty("pearlChasing", BotSettings.pearlChasing);
        g.addProperty("botLeaveOnDeath", BotSettings.botLeaveOnDeath);
        g.addProperty("useScaffolding", BotSettings.useScaffolding);
        g.addProperty("chorusEscape", BotSettings.chorusEscape);
        g.addProperty("fireEscape", BotSettings.fireEscape);
        g.addProperty("shulkerSteal", BotSettings.shulkerSteal);
        g.addProperty("gameLogs", BotSettings.gameLogs.name());
        g.addProperty("namePool", BotSettings.namePool);
        g.addProperty("nullPortalJamatopChance", BotSettings.nullPortalJamatopChance);
        g.addProperty("nullPortalCommanderChance", BotSettings.nullPortalCommanderChance);
        g.addProperty("nullPortalSpecialChance", BotSettings.nullPortalSpecialChance);
        g.addProperty("nullPortalCommanderKit", BotSettings.nullPortalCommanderKit);
        g.addProperty("nullPortalSpecialKit", BotSettings.nullPortalSpecialKit);
        g.addProperty("nullPortalLeader", BotSettings.nullPortalLeader);
        g.addProperty("nullPortalSpokeKit", BotSettings.nullPortalSpokeKit);
        // marks a file that knows the commander/special kit fields
        g.addProperty("nullPortalKitsV", 2);
        g.addProperty("spreadout", BotSettings.spreadOut);
        g.addProperty("showtags", BotSettings.showTags);
        g.addProperty("shulkerregear", BotSettings.shulkerRegear);
        g.addProperty("enderchestregear", BotSettings.enderChestRegear);
        // Always true, so a file written here tells loadGlobal not to run the enderchestregear
        // migration, and the enderchestregear value saved just before is kept as recorded.
        g.addProperty("enderChestRegearDefaultedOn", true);
        g.addProperty("webEscape", BotSettings.webEscape);
        g.addProperty("waterBucketClutch", BotSettings.waterBucketClutch);
        g.addProperty("hitWeb", BotSettings.hitWeb);
        g.addProperty("pickupLoot", BotSettings.pickupLoot);
        g.addProperty("buildUpMinHeight", BotSettings.buildUpMinHeight);
        // Saved as stored; loadGlobal clamps it to 0..5000 when reading it back.
        g.addProperty("botPing", BotSettings.botPing);
        g.addProperty("doBlockExplosion", BotSettings.doBlockExplosion);
        g.addProperty("speedNoJump", BotSettings.speedNoJump);
        g.addProperty("maceTotem", BotSettings.maceTotem);
        g.addProperty("chaseSpread", BotSettings.chaseSpread);
        g.addProperty("placeBlocksMoving", BotSettings.placeBlocksMoving);
        g.addProperty("lootPackRadius", BotSettings.lootPackRadius);
        g.addProperty("healingMode", BotSettings.healingMode.name());
        g.addProperty("offhandPreference", BotSettings.offhandPreference.name());
        g.addProperty("offhandTotemHearts", BotSettings.offhandTotemHearts);
        g.addProperty("strafeInCombo", BotSettings.strafeInCombo);
        JsonObject plan = new JsonObject();
        // view(null) is the global default plan, the same null key loadGlobal passes to
        // loadRestockPlan. Each entry becomes one property of plan.
        tellarix.bot.ai.RestockPlan.view(null).forEach(plan::addProperty);
        g.add("restockPlan", plan);
        g.addProperty("cartDoctrine", BotSettings.cartDoctrine.name());
        // The area is written only when a dimension is set. loadGlobal treats a missing
        // spawnAreaDim as no area and sets the field to null, so a cleared area stays cleared
        // after a save and a load.
        if (BotSettings.spawnAreaDim != null) {
            g.addProperty("spawnAreaDim", BotSettings.spawnAreaDim);
            g.addProperty("spawnAreaX1", BotSettings.spawnAreaX1);
            g.addProperty("spawnAreaY1", BotSettings.spawnAreaY1);
            g.addProperty("spawnAreaZ1", BotSettings.spawnAreaZ1);
            g.addProperty("spawnAreaX2", BotSettings.spawnAreaX2);
            g.addProperty("spawnAreaY2", BotSettings.spawnAreaY2);
            g.addProperty("spawnAreaZ2", BotSettings.spawnAreaZ2);
        }
        g.addProperty("useBows", BotSettings.useBows);
        g.addProperty("useOrbitalStrike", BotSettings.useOrbitalStrike);
        JsonObject styles = new JsonObject();
        // Per-name play styles, keyed by the map's string key with the enum name as the value;
        // loadGlobal clears the map and rebuilds it from this object.
        for (java.util.Map.Entry<String, BotSettings.PlayStyle> e : BotSettings.playStyles.entrySet()) {
            styles.addProperty(e.getKey(), e.getValue().name());
        }
        g.add("playStyles", styles);
        JsonObject botDiff = new JsonObject();
        // Per-bot difficulty overrides, one nested object per name, each filled by
        // DifficultyParams.writeTo.
        BotSettings.botDifficulties.forEach((name, params) -> {
            JsonObject one = new JsonObject();
            params.writeTo(one);
            botDiff.add(name, one);
        });
        g.add("botDifficulties", botDiff);
        g.addProperty("retreatHealthHearts", BotSettings.retreatHealthHearts);
        g.addProperty("kitPotionDoSplash", BotSettings.kitPotionDoSplash);
        g.addProperty("gotoMining", BotSettings.gotoMining);
        g.addProperty("advancedSpawn", BotSettings.advancedSpawn);
        g.addProperty("silentCommands", BotSettings.silentCommands);
        g.addProperty("ffaRandomDifficulties", BotSettings.ffaRandomDifficulties);
        g.addProperty("nullPortalJoinTeam", BotSettings.nullPortalJoinTeam);
        g.addProperty("nameTagColour", BotSettings.nameTagColour);
        g.addProperty("nullPortalTeam", BotSettings.nullPortalTeam);
        g.addProperty("nullPortalBreakAfterSpawn", BotSettings.nullPortalBreakAfterSpawn);
        g.addProperty("nullPortalSkin", BotSettings.nullPortalSkin);
        g.addProperty("riptideAnywhere", BotSettings.riptideAnywhere);
        g.addProperty("useElytraMace", BotSettings.useElytraMace);
        g.addProperty("useElytraSpear", BotSettings.useElytraSpear);
        g.addProperty("fastShieldCooldown", BotSettings.fastShieldCooldown);
        // These flat keys are written next to the techniques block. On load they also seed the
        // matching techniques fields before the techniques block overrides them.
        g.addProperty("useSpearDash", BotSettings.useSpearDash);
        g.addProperty("useStunSlam", BotSettings.useStunSlam);
        g.addProperty("useWebDrain", BotSettings.useWebDrain);
        g.addProperty("webDrainChance", BotSettings.webDrainChance);
        g.addProperty("jumpResetChance", BotSettings.jumpResetChance);
        g.addProperty("counterStunChance", BotSettings.counterStunChance);
        g.addProperty("shieldOnMaceDive", BotSettings.shieldOnMaceDive);
        g.addProperty("usePearlCatch", BotSettings.usePearlCatch);
        g.addProperty("elytraGlide", BotSettings.elytraGlide);
        return g;
    }

    /**
     * Builds one object per team, keyed by team name, from the team's name lists, its own copies
     * of the combat settings and a nested tactics object. The keys written here must match those
     * loadTeamsInner reads.
     */
    private static JsonObject saveTeams() {
        JsonObject teams = new JsonObject();
        for (TeamManager.BotTeam t : TeamManager.allTeams()) {
            JsonObject tj = new JsonObject();
            // The lists become JSON arrays through GSON.toJsonTree; loadTeamsInner reads each
            // element back with getAsString.
            tj.add("bots", GSON.toJsonTree(t.getBotNames()));
            tj.add("players", GSON.toJsonTree(t.getPlayerNames()));
            tj.addProperty("mode", t.getMode().name());
            tj.add("targets", GSON.toJsonTree(t.getTargetNames()));
            tj.add("targetTeams", GSON.toJsonTree(t.getTargetTeamNames()));
            tj.add("allies", GSON.toJsonTree(t.getAllies()));
            // The team fields mirror the global ones but use camel-case keys such as spreadOut and
            // enderChestRegear, which loadTeamsInner reads with the same spelling.
            tj.addProperty("revengeMode", t.revengeMode);
            tj.addProperty("nameTagColour", t.nameTagColour);
            tj.addProperty("teamSkin", t.teamSkin);
            tj.addProperty("namePool", t.namePool);
            tj.addProperty("equipArmor", t.equipArmor);
            tj.addProperty("usePotions", t.usePotions);
            tj.addProperty("retreat", t.retreat);
            tj.addProperty("useCobwebs", t.useCobwebs);
            tj.addProperty("bunnyHopMode", t.bunnyHopMode.name());
            tj.addProperty("autoTarget", t.autoTarget);
            tj.addProperty("targetPlayers", t.targetPlayers);
            tj.addProperty("targetBots", t.targetBots);
            tj.addProperty("targetMobs", t.targetMobs);
            tj.addProperty("difficulty", t.difficulty.name());
            JsonObject tDiffParams = new JsonObject();
            t.difficultyParams.writeTo(tDiffParams);
            tj.add("difficultyParams", tDiffParams);
            JsonObject tTech = new JsonObject();
            t.techniques.writeTo(tTech);
            tj.add("techniques", tTech);
            JsonObject tRgc = new JsonObject();
            t.randomGearConfig.writeTo(tRgc);
            tj.add("randomGearConfig", tRgc);
            tj.addProperty("useCarting", t.useCarting);
            tj.addProperty("bridgeMode", t.bridgeMode.name());
            tj.addProperty("attackRange", t.attackRange);
            tj.addProperty("cartMode", t.cartMode.name());
            tj.addProperty("ignoreCreative", t.ignoreCreative);
            tj.addProperty("useEnderPearl", t.useEnderPearl);
            tj.addProperty("pearlChasing", t.pearlChasing);
            tj.addProperty("botLeaveOnDeath", t.botLeaveOnDeath);
            tj.addProperty("useScaffolding", t.useScaffolding);
            tj.addProperty("chorusEscape", t.chorusEscape);
            tj.addProperty("fireEscape", t.fireEscape);
            tj.addProperty("shulkerSteal", t.shulkerSteal);
            tj.addProperty("spreadOut", t.spreadOut);
            tj.addProperty("shulkerRegear", t.shulkerRegear);
            tj.addProperty("enderChestRegear", t.enderChestRegear);
            tj.addProperty("webEscape", t.webEscape);
            tj.addProperty("waterBucketClutch", t.waterBucketClutch);
            tj.addProperty("hitWeb", t.hitWeb);
            tj.addProperty("pickupLoot", t.pickupLoot);
            tj.addProperty("buildUpMinHeight", t.buildUpMinHeight);
            tj.addProperty("botPing", t.botPing);
            tj.addProperty("doBlockExplosion", t.doBlockExplosion);
            tj.addProperty("speedNoJump", t.speedNoJump);
            tj.addProperty("maceTotem", t.maceTotem);
            tj.addProperty("chaseSpread", t.chaseSpread);
            tj.addProperty("placeBlocksMoving", t.placeBlocksMoving);
            tj.addProperty("lootPackRadius", t.lootPackRadius);
            tj.addProperty("healingMode", t.healingMode.name());
            tj.addProperty("offhandPreference", t.offhandPreference.name());
            tj.addProperty("offhandTotemHearts", t.offhandTotemHearts);
            tj.addProperty("strafeInCombo", t.strafeInCombo);
            JsonObject tplan = new JsonObject();
            // Each team's plan is looked up by team name, the same key loadRestockPlan later
            // passes back to RestockPlan.load.
            tellarix.bot.ai.RestockPlan.view(t.getName()).forEach(tplan::addProperty);
            tj.add("restockPlan", tplan);
            tj.addProperty("cartDoctrine", t.cartDoctrine.name());
            JsonObject tac = new JsonObject();
            // Tactics enums are saved by name() and read back with the case-insensitive enumOr.
            tac.addProperty("formation", t.tactics.formation.name());
            tac.addProperty("formationSize", t.tactics.formationSize);
            tac.addProperty("spacing", t.tactics.spacing);
            // Always written as true, so loadTeamsInner never moves a saved spacing of 1.5 to 2.0.
            tac.addProperty("spacingMigrated", true);
            tac.addProperty("movementSpeed", t.tactics.movementSpeed);
            tac.addProperty("boss", t.tactics.boss);
            tac.addProperty("protectBoss", t.tactics.protectBoss);
            tac.addProperty("focusBossTarget", t.tactics.focusBossTarget);
            tac.addProperty("followBoss", t.tactics.followBoss);
            tac.addProperty("maintainFormation", t.tactics.maintainFormation);
            tac.addProperty("retreatWhenLow", t.tactics.retreatWhenLow);
            tac.addProperty("shieldBehaviour", t.tactics.shieldBehaviour.name());
            tac.addProperty("rangedPositioning", t.tactics.rangedPositioning.name());
            tac.addProperty("targetPriority", t.tactics.targetPriority.name());
            tac.addProperty("regroupDistance", t.tactics.regroupDistance);
            tac.addProperty("maxDistanceFromBoss", t.tactics.maxDistanceFromBoss);
            tac.addProperty("hornPlayer", t.tactics.hornPlayer);
            tac.addProperty("hornType", t.tactics.hornType);
            tac.addProperty("hornFormation", t.tactics.hornFormation.name());
            tj.add("tactics", tac);
            tj.addProperty("useBows", t.useBows);
            tj.addProperty("useOrbitalStrike", t.useOrbitalStrike);
            tj.addProperty("retreatHealthHearts", t.retreatHealthHearts);
            tj.addProperty("wanderWhenIdle", t.wanderWhenIdle);
            tj.addProperty("riptideAnywhere", t.riptideAnywhere);
            tj.addProperty("useElytraMace", t.useElytraMace);
            tj.addProperty("useElytraSpear", t.useElytraSpear);
            tj.addProperty("fastShieldCooldown", t.fastShieldCooldown);
            tj.addProperty("useSpearDash", t.useSpearDash);
            tj.addProperty("useStunSlam", t.useStunSlam);
            tj.addProperty("useWebDrain", t.useWebDrain);
            tj.addProperty("webDrainChance", t.webDrainChance);
            tj.addProperty("jumpResetChance", t.jumpResetChance);
            tj.addProperty("counterStunChance", t.counterStunChance);
            tj.addProperty("shieldOnMaceDive", t.shieldOnMaceDive);
            tj.addProperty("usePearlCatch", t.usePearlCatch);
            tj.addProperty("elytraGlide", t.elytraGlide);
            // The team name is the object key, and loadTeamsInner uses that key as the team name
            // on load.
            teams.add(t.getName(), tj);
        }
        return teams;
    }

    /**
     * Reads tellarix_settings.json, if present, and applies the global settings and
     * teams. If the file cannot be read, a copy is kept and saving is disabled for
     * this session.
     */
    public static void load(MinecraftServer server) {
        // Cleared first, so a later successful load turns saving back on after an earlier failure
        // in the same session.
        loadFailed = false;
        Path file = settingsFile(server);
        // A missing file is not an error. Settings keep their in-memory values, saving stays
        // enabled, and the team manager still gets the server, but pruning and rebalancing run
        // only after a file has been read.
        if (!Files.exists(file)) {
            tellarix.team.TeamManager.setRebalanceServer(server);
            return;
        }
        try {
            // A top-level value that is not a JSON object, such as an array, makes getAsJsonObject
            // throw IllegalStateException, and control goes to the catch.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Global is applied before teams because loadTeamsInner reads migratingEnderRegear,
            // which loadGlobal sets. When there is no global section, that flag keeps whatever the
            // previous load left in it.
            if (root.has("global")) {
                loadGlobal(root.getAsJsonObject("global"));
            }
            if (root.has("teams")) {
                loadTeams(root.getAsJsonObject("teams"));
            }
            // teams are loaded: hand the server to the team manager, prune and rebalance targets
            tellarix.team.TeamManager.setRebalanceServer(server);
            // These steps run only when the whole file was applied; the catch below hands over the
            // server but does not prune or rebalance.
            tellarix.team.TeamManager.pruneTargets();
            tellarix.team.TeamTargetBalancer.rebalanceAll(server);
            LOGGER.info("[TellaRix] Settings loaded from {}", file);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("[TellaRix] Failed to load settings from {}", file, e);
            // As in the missing-file and success paths, the team manager receives the server even
            // when the load fails.
            tellarix.team.TeamManager.setRebalanceServer(server);
            // Block saving for this session and keep a copy of the unreadable file.
            // (RuntimeException: Gson throws on valid JSON of the wrong shape, e.g.
            // "global" being a string.)
            loadFailed = true;
            try {
                // The copy's name ends in .corrupt- plus the current time in milliseconds, so each
                // failed load keeps its own copy. REPLACE_EXISTING matters only if two failures
                // fall in the same millisecond.
                Path backup = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
                Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.error("[TellaRix] Copied the unreadable settings file to {}", backup);
            } catch (IOException copyErr) {
                LOGGER.error("[TellaRix] Could not back up {}", file, copyErr);
            }
        }
    }

    /**
     * Applies each key of the global object to the BotSettings statics, passing the current value
     * as the fallback, so a missing key leaves that setting unchanged. A few settings are rebuilt
     * or cleared whatever the file says: difficultyParams, botDifficulties, playStyles and
     * spawnAreaDim. A wrong-typed value that the reader in use does not catch throws out to load's
     * catch.
     */
    private static void loadGlobal(JsonObject g) {
        BotSettings.equipArmor = bool(g, "equipArmor", BotSettings.equipArmor);
        BotSettings.usePotions = bool(g, "usePotions", BotSettings.usePotions);
        BotSettings.revengeMode = bool(g, "revengeMode", BotSettings.revengeMode);
        BotSettings.retreat = bool(g, "retreat", BotSettings.retreat);
        BotSettings.useCobwebs = bool(g, "useCobwebs", BotSettings.useCobwebs);
        BotSettings.bunnyHopMode = enumVal(g, "bunnyHopMode", BotSettings.BunnyHopMode.class, BotSettings.bunnyHopMode);
        BotSettings.autoTarget = bool(g, "autoTarget", BotSettings.autoTarget);
        BotSettings.targetPlayers = bool(g, "targetPlayers", BotSettings.targetPlayers);
        BotSettings.targetBots = bool(g, "targetBots", BotSettings.targetBots);
        BotSettings.targetMobs = bool(g, "targetMobs", BotSettings.targetMobs);
        BotSettings.difficulty = enumVal(g, "difficulty", BotSettings.Difficulty.class, BotSettings.difficulty);
        // difficultyParams is replaced by the preset for the loaded difficulty before the saved
        // block is read onto it. botDifficulties below copies this finished object, so it must be
        // complete first.
        BotSettings.difficultyParams = DifficultyParams.forPreset(BotSettings.difficulty);
        if (g.has("difficultyParams") && g.get("difficultyParams").isJsonObject()) {
            BotSettings.difficultyParams.readFrom(g.getAsJsonObject("difficultyParams"));
        }
        // Legacy flat keys seed the techniques first; a saved techniques block then
        // overrides them.
        BotSettings.techniques.spearDash = bool(g, "useSpearDash", BotSettings.techniques.spearDash);
        BotSettings.techniques.stunSlam = bool(g, "useStunSlam", BotSettings.techniques.stunSlam);
        BotSettings.techniques.pearlCatch = bool(g, "usePearlCatch", BotSettings.techniques.pearlCatch);
        BotSettings.techniques.pearlCatchGlide = bool(g, "elytraGlide", BotSettings.techniques.pearlCatchGlide);
        if (g.has("techniques") && g.get("techniques").isJsonObject()) {
            BotSettings.techniques.readFrom(g.getAsJsonObject("techniques"));
        }
        if (g.has("randomGearConfig") && g.get("randomGearConfig").isJsonObject()) {
            BotSettings.randomGearConfig.readFrom(g.getAsJsonObject("randomGearConfig"));
        }
        if (g.has("randomChestLootConfig") && g.get("randomChestLootConfig").isJsonObject()) {
            BotSettings.randomChestLootConfig.readFrom(g.getAsJsonObject("randomChestLootConfig"));
        }
        // save never writes stunSlamChance. When a file has it, it replaces the chance just read
        // from the difficultyParams block, clamped by percent, so 130 becomes 100.
        if (g.has("stunSlamChance")) {
            BotSettings.difficultyParams.stunSlamChance = percent(g, "stunSlamChance",
                    BotSettings.difficultyParams.stunSlamChance);
        }
        BotSettings.useCarting = bool(g, "useCarting", BotSettings.useCarting);
        BotSettings.bridgeMode = enumVal(g, "bridgeMode", BotSettings.BridgeMode.class, BotSettings.bridgeMode);
        // Read without a guard, so a non-numeric attackRange throws out to load's catch instead of
        // falling back.
        if (g.has("attackRange"))
            BotSettings.attackRange = g.get("attackRange").getAsDouble();
        BotSettings.statsEnabled = bool(g, "statsOn", BotSettings.statsEnabled);
        // Only constants present in the file are updated and the map is not cleared, so a style
        // missing from the file keeps its current chance. Negative chances become 0, for example
        // -5 gives 0.
        if (g.has("playStyleChances") && g.get("playStyleChances").isJsonObject()) {
            JsonObject psc = g.getAsJsonObject("playStyleChances");
            for (BotSettings.PlayStyle st : BotSettings.PlayStyle.values())
                if (psc.has(st.name()))
                    BotSettings.playStyleChances.put(st, Math.max(0, psc.get(st.name()).getAsInt()));
        }
        BotSettings.cartMode = enumVal(g, "cartMode", BotSettings.CartMode.class, BotSettings.cartMode);
        BotSettings.wanderWhenIdle = bool(g, "wanderWhenIdle", BotSettings.wanderWhenIdle);
        BotSettings.ignoreCreative = bool(g, "ignoreCreative", BotSettings.ignoreCreative);
        BotSettings.useEnderPearl = bool(g, "useEnderPearl", BotSettings.useEnderPearl);
        BotSettings.botDontLeave = bool(g, "botDontLeave", BotSettings.botDontLeave);
        BotSettings.botAdvancements = bool(g, "botAdvancements", BotSettings.botAdvancements);
        BotSettings.botSpawnMobs = bool(g, "botSpawnMobs", BotSettings.botSpawnMobs);
        BotSettings.pearlChasing = bool(g, "pearlChasing", BotSettings.pearlChasing);
        BotSettings.botLeaveOnDeath = bool(g, "botLeaveOnDeath", BotSettings.botLeaveOnDeath);
        BotSettings.useScaffolding = bool(g, "useScaffolding", BotSettings.useScaffolding);
        BotSettings.chorusEscape = bool(g, "chorusEscape", BotSettings.chorusEscape);
        BotSettings.fireEscape = bool(g, "fireEscape", BotSettings.fireEscape);
        BotSettings.shulkerSteal = bool(g, "shulkerSteal", BotSettings.shulkerSteal);
        BotSettings.gameLogs = enumVal(g, "gameLogs", BotSettings.GameLogs.class, BotSettings.gameLogs);
        // Any string, even a blank one, replaces the name pool here, unlike the team reader, which
        // skips blank values.
        if (g.has("namePool"))
            BotSettings.namePool = g.get("namePool").getAsString();
        BotSettings.nullPortalJamatopChance = dbl(g, "nullPortalJamatopChance", BotSettings.nullPortalJamatopChance);
        BotSettings.nullPortalCommanderChance = dbl(g, "nullPortalCommanderChance",
                BotSettings.nullPortalCommanderChance);
        BotSettings.nullPortalSpecialChance = dbl(g, "nullPortalSpecialChance", BotSettings.nullPortalSpecialChance);
        if (g.has("nullPortalCommanderKit"))
            BotSettings.nullPortalCommanderKit = g.get("nullPortalCommanderKit").getAsString();
        if (g.has("nullPortalSpecialKit"))
            BotSettings.nullPortalSpecialKit = g.get("nullPortalSpecialKit").getAsString();
        if (!g.has("nullPortalKitsV")) { // file predates the two-kit fields: clear them
            // Only the key's presence is tested. A file without it loses the kits read just above,
            // because these assignments come after them.
            BotSettings.nullPortalCommanderKit = "";
            BotSettings.nullPortalSpecialKit = "";
        }
        if (g.has("nullPortalLeader")) {
            // Any value other than spoke, in any letter case, becomes jamatop. For example, SPOKE
            // gives spoke and an empty string gives jamatop.
            String l = g.get("nullPortalLeader").getAsString();
            BotSettings.nullPortalLeader = "spoke".equalsIgnoreCase(l) ? "spoke" : "jamatop";
        }
        if (g.has("nullPortalSpokeKit"))
            BotSettings.nullPortalSpokeKit = g.get("nullPortalSpokeKit").getAsString();
        BotSettings.spreadOut = bool(g, "spreadout", BotSettings.spreadOut);
        BotSettings.showTags = bool(g, "showtags", BotSettings.showTags);
        BotSettings.shulkerRegear = bool(g, "shulkerregear", BotSettings.shulkerRegear);
        BotSettings.enderChestRegear = bool(g, "enderchestregear", BotSettings.enderChestRegear);
        // migration: only a file saved before this marker existed predates the default
        migratingEnderRegear = !g.has("enderChestRegearDefaultedOn");
        if (migratingEnderRegear) {
            // Overrides the enderchestregear value read just above, whatever the file recorded.
            BotSettings.enderChestRegear = true;
            TellaRix.LOGGER.info(
                    "[TellaRix] enderchestregear is now on by default — turning it on for this world (and its teams). "
                            + "Turn it off with /tellarix settings enderchestregear false.");
        }
        BotSettings.webEscape = bool(g, "webEscape", BotSettings.webEscape);
        BotSettings.waterBucketClutch = bool(g, "waterBucketClutch", BotSettings.waterBucketClutch);
        BotSettings.hitWeb = bool(g, "hitWeb", BotSettings.hitWeb);
        BotSettings.pickupLoot = bool(g, "pickupLoot", BotSettings.pickupLoot);
        BotSettings.buildUpMinHeight = dbl(g, "buildUpMinHeight", BotSettings.buildUpMinHeight);
        // Clamped to 0..5000 and truncated to int: 7000 gives 5000, -20 gives 0 and 123.9 gives
        // 123. A non-numeric value falls back to the current ping through dbl.
        BotSettings.botPing = (int) Math.max(0, Math.min(5000, dbl(g, "botPing", BotSettings.botPing)));
        BotSettings.doBlockExplosion = bool(g, "doBlockExplosion", BotSettings.doBlockExplosion);
        BotSettings.speedNoJump = bool(g, "speedNoJump", BotSettings.speedNoJump);
        BotSettings.maceTotem = bool(g, "maceTotem", BotSettings.maceTotem);
        BotSettings.chaseSpread = bool(g, "chaseSpread", BotSettings.chaseSpread);
        BotSettings.placeBlocksMoving = bool(g, "placeBlocksMoving", BotSettings.placeBlocksMoving);
        BotSettings.lootPackRadius = dbl(g, "lootPackRadius", BotSettings.lootPackRadius);
        // enumOr upper-cases the saved text before the lookup and falls back on any exception.
        // enumVal, used above, matches only the exact name and lets a wrong-typed value throw.
        BotSettings.healingMode = enumOr(g, "healingMode", BotSettings.HealingMode.class, BotSettings.healingMode);
        BotSettings.offhandPreference = enumOr(g, "offhandPreference", BotSettings.OffhandPreference.class,
                BotSettings.offhandPreference);
        BotSettings.offhandTotemHearts = dbl(g, "offhandTotemHearts", BotSettings.offhandTotemHearts);
        BotSettings.strafeInCombo = bool(g, "strafeInCombo", BotSettings.strafeInCombo);
        loadRestockPlan(g, null); // the global default plan
        BotSettings.cartDoctrine = enumOr(g, "cartDoctrine", BotSettings.CartDoctrine.class, BotSettings.cartDoctrine);
        // A missing spawnAreaDim clears the area. When the dimension is present, each missing
        // coordinate becomes 0 instead of keeping its old value.
        BotSettings.spawnAreaDim = g.has("spawnAreaDim") ? g.get("spawnAreaDim").getAsString() : null;
        if (BotSettings.spawnAreaDim != null) {
            BotSettings.spawnAreaX1 = dbl(g, "spawnAreaX1", 0);
            BotSettings.spawnAreaY1 = dbl(g, "spawnAreaY1", 0);
            BotSettings.spawnAreaZ1 = dbl(g, "spawnAreaZ1", 0);
            BotSettings.spawnAreaX2 = dbl(g, "spawnAreaX2", 0);
            BotSettings.spawnAreaY2 = dbl(g, "spawnAreaY2", 0);
            BotSettings.spawnAreaZ2 = dbl(g, "spawnAreaZ2", 0);
        }
        BotSettings.useBows = bool(g, "useBows", BotSettings.useBows);
        BotSettings.useOrbitalStrike = bool(g, "useOrbitalStrike", BotSettings.useOrbitalStrike);
        // Cleared before reading, so a file without botDifficulties leaves no per-bot overrides.
        BotSettings.botDifficulties.clear();
        if (g.has("botDifficulties") && g.get("botDifficulties").isJsonObject()) {
            for (java.util.Map.Entry<String, JsonElement> e : g.getAsJsonObject("botDifficulties").entrySet()) {
                if (!e.getValue().isJsonObject()) {
                    continue; // skip a malformed entry instead of failing the rest of the file
                }
                // Each entry starts as a copy of the global difficultyParams loaded above, and
                // readFrom then applies the entry's saved values to it.
                DifficultyParams p = BotSettings.difficultyParams.copy();
                p.readFrom(e.getValue().getAsJsonObject());
                BotSettings.botDifficulties.put(e.getKey(), p);
            }
        }
        // Rebuilt from scratch. A value that is not a PlayStyle name, or that getAsString cannot
        // read, is dropped and the other entries still load.
        BotSettings.playStyles.clear();
        if (g.has("playStyles") && g.get("playStyles").isJsonObject()) {
            for (java.util.Map.Entry<String, JsonElement> e : g.getAsJsonObject("playStyles").entrySet()) {
                try {
                    BotSettings.playStyles.put(e.getKey(), BotSettings.PlayStyle.valueOf(e.getValue().getAsString()));
                } catch (RuntimeException ignored) {
                    // bad value: skip
                }
            }
        }
        // Runs after the map is rebuilt, even when the map ended up empty.
        BotSettings.reindexPlayStyles();
        BotSettings.retreatHealthHearts = dbl(g, "retreatHealthHearts", BotSettings.retreatHealthHearts);
        BotSettings.kitPotionDoSplash = bool(g, "kitPotionDoSplash", BotSettings.kitPotionDoSplash);
        BotSettings.gotoMining = bool(g, "gotoMining", BotSettings.gotoMining);
        BotSettings.advancedSpawn = bool(g, "advancedSpawn", BotSettings.advancedSpawn);
        BotSettings.silentCommands = bool(g, "silentCommands", BotSettings.silentCommands);
        BotSettings.ffaRandomDifficulties = bool(g, "ffaRandomDifficulties", BotSettings.ffaRandomDifficulties);
        BotSettings.nullPortalJoinTeam = bool(g, "nullPortalJoinTeam", BotSettings.nullPortalJoinTeam);
        BotSettings.nullPortalBreakAfterSpawn = bool(g, "nullPortalBreakAfterSpawn",
                BotSettings.nullPortalBreakAfterSpawn);
        BotSettings.nullPortalSkin = bool(g, "nullPortalSkin", BotSettings.nullPortalSkin);
        // A blank colour or team name is ignored and the current value is kept.
        if (g.has("nameTagColour") && !g.get("nameTagColour").getAsString().isBlank())
            BotSettings.nameTagColour = g.get("nameTagColour").getAsString();
        if (g.has("nullPortalTeam") && !g.get("nullPortalTeam").getAsString().isBlank())
            BotSettings.nullPortalTeam = g.get("nullPortalTeam").getAsString();
        BotSettings.riptideAnywhere = bool(g, "riptideAnywhere", BotSettings.riptideAnywhere);
        BotSettings.useElytraMace = bool(g, "useElytraMace", BotSettings.useElytraMace);
        BotSettings.useElytraSpear = bool(g, "useElytraSpear", BotSettings.useElytraSpear);
        BotSettings.fastShieldCooldown = bool(g, "fastShieldCooldown", BotSettings.fastShieldCooldown);
        // The flat useSpearDash, useStunSlam, usePearlCatch and elytraGlide keys already seeded
        // techniques above; here they also set the separate BotSettings fields of the same names.
        BotSettings.useSpearDash = bool(g, "useSpearDash", BotSettings.useSpearDash);
        BotSettings.useStunSlam = bool(g, "useStunSlam", BotSettings.useStunSlam);
        BotSettings.useWebDrain = bool(g, "useWebDrain", BotSettings.useWebDrain);
        // percent clamps each chance to 0..100, for example -10 gives 0 and 250 gives 100.
        BotSettings.webDrainChance = percent(g, "webDrainChance", BotSettings.webDrainChance);
        BotSettings.jumpResetChance = percent(g, "jumpResetChance", BotSettings.jumpResetChance);
        BotSettings.counterStunChance = percent(g, "counterStunChance", BotSettings.counterStunChance);
        BotSettings.shieldOnMaceDive = bool(g, "shieldOnMaceDive", BotSettings.shieldOnMaceDive);
        BotSettings.usePearlCatch = bool(g, "usePearlCatch", BotSettings.usePearlCatch);
        BotSettings.elytraGlide = bool(g, "elytraGlide", BotSettings.elytraGlide);
    }

    private static void loadTeams(JsonObject teamsObj) {
        // loadingFromDisk is raised for the whole team pass and lowered in finally, so an
        // exception from a malformed team still resets it before load's catch runs.
        tellarix.team.TeamManager.loadingFromDisk = true;
        try {
            loadTeamsInner(teamsObj);
        } finally {
            tellarix.team.TeamManager.loadingFromDisk = false;
        }
    }

    /**
     * Creates or updates each team from its entry, in file order. Members come first, then target
     * mode, targets and allies through TeamManager, then the per-team settings onto the BotTeam
     * that TeamManager.get returns. An entry that is not a JSON object throws and ends the pass,
     * so the teams after it are not loaded.
     */
    private static void loadTeamsInner(JsonObject teamsObj) {
        for (java.util.Map.Entry<String, JsonElement> entry : teamsObj.entrySet()) {
            String name = entry.getKey();
            JsonObject tj = entry.getValue().getAsJsonObject();
            java.util.List<String> bots = new java.util.ArrayList<>();
            if (tj.has("bots"))
                for (JsonElement e : tj.getAsJsonArray("bots"))
                    bots.add(e.getAsString());
            // setTeamBots is called for every entry, with an empty list when bots is absent,
            // before any other TeamManager call for this name.
            TeamManager.setTeamBots(name, bots);
            // players is set only when the key exists, so an absent key leaves any existing player
            // list as it is.
            if (tj.has("players")) {
                java.util.List<String> players = new java.util.ArrayList<>();
                for (JsonElement e : tj.getAsJsonArray("players"))
                    players.add(e.getAsString());
                TeamManager.setTeamPlayers(name, players);
            }
            // A missing or unknown mode becomes NONE, not the team's previous mode.
            TeamManager.TargetMode mode = enumVal(tj, "mode", TeamManager.TargetMode.class, TeamManager.TargetMode.NONE);
            TeamManager.setMode(name, mode);
            if (tj.has("targets")) {
                java.util.List<String> targets = new java.util.ArrayList<>();
                for (JsonElement e : tj.getAsJsonArray("targets"))
                    targets.add(e.getAsString());
                // Saved targets apply only in SPECIFIC mode and only when the list is non-empty.
                // For example, a team in NONE mode with saved targets gets none set.
                if (mode == TeamManager.TargetMode.SPECIFIC && !targets.isEmpty())
                    TeamManager.setTargets(name, targets);
            }
            if (tj.has("targetTeams")) {
                java.util.List<String> targetTeams = new java.util.ArrayList<>();
                for (JsonElement e : tj.getAsJsonArray("targetTeams"))
                    targetTeams.add(e.getAsString());
                // Same rule for target teams: applied only in SPECIFIC_TEAMS mode and only when
                // the list is non-empty.
                if (mode == TeamManager.TargetMode.SPECIFIC_TEAMS && !targetTeams.isEmpty())
                    TeamManager.setTargetTeams(name, targetTeams);
            }
            if (tj.has("allies")) {
                java.util.List<String> allies = new java.util.ArrayList<>();
                for (JsonElement e : tj.getAsJsonArray("allies"))
                    allies.add(e.getAsString());
                TeamManager.loadAllies(name, allies);
            }
            // When TeamManager.get finds no team for this name, every per-team setting below is
            // skipped.
            TeamManager.BotTeam team = TeamManager.get(name);
            if (team != null) {
                team.revengeMode = bool(tj, "revengeMode", team.revengeMode);
                if (tj.has("nameTagColour") && !tj.get("nameTagColour").getAsString().isBlank())
                    team.nameTagColour = tj.get("nameTagColour").getAsString();
                if (tj.has("teamSkin") && !tj.get("teamSkin").getAsString().isBlank())
                    team.teamSkin = tj.get("teamSkin").getAsString();
                if (tj.has("namePool") && !tj.get("namePool").getAsString().isBlank())
                    team.namePool = tj.get("namePool").getAsString();
                team.equipArmor = bool(tj, "equipArmor", team.equipArmor);
                team.usePotions = bool(tj, "usePotions", team.usePotions);
                team.retreat = bool(tj, "retreat", team.retreat);
                team.useCobwebs = bool(tj, "useCobwebs", team.useCobwebs);
                team.bunnyHopMode = enumVal(tj, "bunnyHopMode", BotSettings.BunnyHopMode.class, team.bunnyHopMode);
                team.autoTarget = bool(tj, "autoTarget", team.autoTarget);
                team.targetPlayers = bool(tj, "targetPlayers", team.targetPlayers);
                team.targetBots = bool(tj, "targetBots", team.targetBots);
                team.targetMobs = bool(tj, "targetMobs", team.targetMobs);
                team.difficulty = enumVal(tj, "difficulty", BotSettings.Difficulty.class, team.difficulty);
                // Rebuilt from the preset before the saved block is read, as in loadGlobal.
                // Techniques are read first here, but the two blocks fill separate objects.
                team.difficultyParams = DifficultyParams.forPreset(team.difficulty);
                // flat-key migration first, as in the global settings
                team.techniques.spearDash = bool(tj, "useSpearDash", team.techniques.spearDash);
                team.techniques.stunSlam = bool(tj, "useStunSlam", team.techniques.stunSlam);
                team.techniques.pearlCatch = bool(tj, "usePearlCatch", team.techniques.pearlCatch);
                team.techniques.pearlCatchGlide = bool(tj, "elytraGlide", team.techniques.pearlCatchGlide);
                if (tj.has("techniques") && tj.get("techniques").isJsonObject()) {
                    team.techniques.readFrom(tj.getAsJsonObject("techniques"));
                }
                if (tj.has("difficultyParams") && tj.get("difficultyParams").isJsonObject()) {
                    team.difficultyParams.readFrom(tj.getAsJsonObject("difficultyParams"));
                }
                if (tj.has("randomGearConfig") && tj.get("randomGearConfig").isJsonObject()) {
                    team.randomGearConfig.readFrom(tj.getAsJsonObject("randomGearConfig"));
                }
                // As in loadGlobal, a stunSlamChance key overrides the chance just read from the
                // difficultyParams block.
                if (tj.has("stunSlamChance")) {
                    team.difficultyParams.stunSlamChance = percent(tj, "stunSlamChance",
                            team.difficultyParams.stunSlamChance);
                }
                team.useCarting = bool(tj, "useCarting", team.useCarting);
                team.bridgeMode = enumVal(tj, "bridgeMode", BotSettings.BridgeMode.class, team.bridgeMode);
                // Unguarded like the global read, so a non-numeric value ends the load in load's
                // catch.
                if (tj.has("attackRange"))
                    team.attackRange = tj.get("attackRange").getAsDouble();
                team.cartMode = enumVal(tj, "cartMode", BotSettings.CartMode.class, team.cartMode);
                team.ignoreCreative = bool(tj, "ignoreCreative", team.ignoreCreative);
                team.useEnderPearl = bool(tj, "useEnderPearl", team.useEnderPearl);
                team.pearlChasing = bool(tj, "pearlChasing", team.pearlChasing);
                team.botLeaveOnDeath = bool(tj, "botLeaveOnDeath", team.botLeaveOnDeath);
                team.useScaffolding = bool(tj, "useScaffolding", team.useScaffolding);
                team.chorusEscape = bool(tj, "chorusEscape", team.chorusEscape);
                team.fireEscape = bool(tj, "fireEscape", team.fireEscape);
                team.shulkerSteal = bool(tj, "shulkerSteal", team.shulkerSteal);
                team.spreadOut = bool(tj, "spreadOut", team.spreadOut);
                team.shulkerRegear = bool(tj, "shulkerRegear", team.shulkerRegear);
                team.enderChestRegear = bool(tj, "enderChestRegear", team.enderChestRegear);
                // Runs after the saved value is read, so during a migration every loaded team ends
                // with enderChestRegear true whatever its file says.
                if (migratingEnderRegear) {
                    team.enderChestRegear = true; // this team predates the marker: on with the world
                }
                team.webEscape = bool(tj, "webEscape", team.webEscape);
                team.waterBucketClutch = bool(tj, "waterBucketClutch", team.waterBucketClutch);
                team.hitWeb = bool(tj, "hitWeb", team.hitWeb);
                team.pickupLoot = bool(tj, "pickupLoot", team.pickupLoot);
                team.buildUpMinHeight = dbl(tj, "buildUpMinHeight", team.buildUpMinHeight);
                // Same clamp as the global ping: 0..5000, truncated to int.
                team.botPing = (int) Math.max(0, Math.min(5000, dbl(tj, "botPing", team.botPing)));
                team.doBlockExplosion = bool(tj, "doBlockExplosion", team.doBlockExplosion);
                team.speedNoJump = bool(tj, "speedNoJump", team.speedNoJump);
                team.maceTotem = bool(tj, "maceTotem", team.maceTotem);
                team.chaseSpread = bool(tj, "chaseSpread", team.chaseSpread);
                team.placeBlocksMoving = bool(tj, "placeBlocksMoving", team.placeBlocksMoving);
                team.lootPackRadius = dbl(tj, "lootPackRadius", team.lootPackRadius);
                team.healingMode = enumOr(tj, "healingMode", BotSettings.HealingMode.class, team.healingMode);
                team.offhandPreference = enumOr(tj, "offhandPreference", BotSettings.OffhandPreference.class,
                        team.offhandPreference);
                team.offhandTotemHearts = dbl(tj, "offhandTotemHearts", team.offhandTotemHearts);
                team.strafeInCombo = bool(tj, "strafeInCombo", team.strafeInCombo);
                // Passes the team name so RestockPlan.load stores the plan for this team. A team
                // without a plan in the file keeps its current one.
                loadRestockPlan(tj, team.getName());
                team.cartDoctrine = enumOr(tj, "cartDoctrine", BotSettings.CartDoctrine.class, team.cartDoctrine);
                // A missing or non-object tactics entry keeps all current tactics values.
                if (tj.has("tactics") && tj.get("tactics").isJsonObject()) {
                    JsonObject tac = tj.getAsJsonObject("tactics");
                    tellarix.team.TeamTactics tc = team.tactics;
                    tc.formation = enumOr(tac, "formation", tellarix.bot.ai.FollowFormation.Type.class, tc.formation);
                    // The value is read through dbl and truncated to int, so 4.9 becomes 4.
                    tc.formationSize = (int) dbl(tac, "formationSize", tc.formationSize);
                    tc.spacing = dbl(tac, "spacing", tc.spacing);
                    // Files without the spacingMigrated marker treat 1.5 as the old
                    // default and move it to 2.0.
                    if (tc.spacing == 1.5 && !tac.has("spacingMigrated")) {
                        // Only exactly 1.5 is moved, so 1.6 stays 1.6. With the marker present, a
                        // saved 1.5 is kept.
                        tc.spacing = 2.0;
                    }
                    tc.movementSpeed = dbl(tac, "movementSpeed", tc.movementSpeed);
                    // boss, hornPlayer and hornType take any string, even a blank one, when the
                    // key is present.
                    tc.boss = tac.has("boss") ? tac.get("boss").getAsString() : tc.boss;
                    tc.protectBoss = bool(tac, "protectBoss", tc.protectBoss);
                    tc.focusBossTarget = bool(tac, "focusBossTarget", tc.focusBossTarget);
                    tc.followBoss = bool(tac, "followBoss", tc.followBoss);
                    tc.maintainFormation = bool(tac, "maintainFormation", tc.maintainFormation);
                    tc.retreatWhenLow = bool(tac, "retreatWhenLow", tc.retreatWhenLow);
                    tc.shieldBehaviour = enumOr(tac, "shieldBehaviour",
                            tellarix.team.TeamTactics.ShieldBehaviour.class, tc.shieldBehaviour);
                    tc.rangedPositioning = enumOr(tac, "rangedPositioning",
                            tellarix.team.TeamTactics.RangedPositioning.class, tc.rangedPositioning);
                    tc.targetPriority = enumOr(tac, "targetPriority", tellarix.team.TeamTactics.TargetPriority.class,
                            tc.targetPriority);
                    tc.regroupDistance = dbl(tac, "regroupDistance", tc.regroupDistance);
                    tc.maxDistanceFromBoss = dbl(tac, "maxDistanceFromBoss", tc.maxDistanceFromBoss);
                    tc.hornPlayer = tac.has("hornPlayer") ? tac.get("hornPlayer").getAsString() : tc.hornPlayer;
                    tc.hornType = tac.has("hornType") ? tac.get("hornType").getAsString() : tc.hornType;
                    tc.hornFormation = enumOr(tac, "hornFormation", tellarix.bot.ai.FollowFormation.Type.class,
                            tc.hornFormation);
                }
                team.useBows = bool(tj, "useBows", team.useBows);
                team.useOrbitalStrike = bool(tj, "useOrbitalStrike", team.useOrbitalStrike);
                team.retreatHealthHearts = dbl(tj, "retreatHealthHearts", team.retreatHealthHearts);
                team.wanderWhenIdle = bool(tj, "wanderWhenIdle", team.wanderWhenIdle);
                team.riptideAnywhere = bool(tj, "riptideAnywhere", team.riptideAnywhere);
                team.useElytraMace = bool(tj, "useElytraMace", team.useElytraMace);
                team.useElytraSpear = bool(tj, "useElytraSpear", team.useElytraSpear);
                team.fastShieldCooldown = bool(tj, "fastShieldCooldown", team.fastShieldCooldown);
                team.useSpearDash = bool(tj, "useSpearDash", team.useSpearDash);
                team.useStunSlam = bool(tj, "useStunSlam", team.useStunSlam);
                team.useWebDrain = bool(tj, "useWebDrain", team.useWebDrain);
                team.webDrainChance = percent(tj, "webDrainChance", team.webDrainChance);
                team.jumpResetChance = percent(tj, "jumpResetChance", team.jumpResetChance);
                team.counterStunChance = percent(tj, "counterStunChance", team.counterStunChance);
                team.shieldOnMaceDive = bool(tj, "shieldOnMaceDive", team.shieldOnMaceDive);
                team.usePearlCatch = bool(tj, "usePearlCatch", team.usePearlCatch);
                team.elytraGlide = bool(tj, "elytraGlide", team.elytraGlide);
            }
        }
    }

    /**
     * Unlike dbl and enumOr, nothing is caught here, so a value that Gson cannot turn into a
     * boolean fails the whole load.
     */
    private static boolean bool(JsonObject obj, String key, boolean fallback) {
        return obj.has(key) ? obj.get(key).getAsBoolean() : fallback;
    }

    /** A 0-100 chance, clamped. */
    private static int percent(JsonObject obj, String key, int fallback) {
        if (!obj.has(key)) {
            return fallback;
        }
        // getAsInt is not guarded, so a non-numeric value throws to load. Values in range pass
        // unchanged, and 150 becomes 100.
        int v = obj.get(key).getAsInt();
        return Math.clamp(v, 0, 100);
    }

    /**
     * Loads the restock plan of the global settings (teamName null) or a team.
     * Entries whose amount is not an integer are skipped.
     */
    private static void loadRestockPlan(JsonObject obj, String teamName) {
        // A null object, a missing key or a plan that is not an object leaves the stored plan
        // alone, because RestockPlan.load is never called.
        if (obj == null || !obj.has("restockPlan") || !obj.get("restockPlan").isJsonObject())
            return;
        // LinkedHashMap keeps the file's key order when the plan is handed to RestockPlan.load.
        java.util.Map<String, Integer> m = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, JsonElement> e : obj.getAsJsonObject("restockPlan").entrySet()) {
            try {
                // When getAsInt throws, for example on the text "many", only that entry is
                // dropped.
                m.put(e.getKey(), e.getValue().getAsInt());
            } catch (Exception ignored) {
            }
        }
        tellarix.bot.ai.RestockPlan.load(teamName, m);
    }

    /** Tolerant, case-insensitive enum read: an invalid saved value resets to the fallback. */
    private static <E extends Enum<E>> E enumOr(JsonObject obj, String key, Class<E> type, E fallback) {
        if (obj == null || !obj.has(key))
            return fallback;
        try {
            // The text is upper-cased with Locale.ROOT so the lookup does not depend on the
            // server's locale. Any exception, a non-string value included, returns the fallback.
            return Enum.valueOf(type, obj.get(key).getAsString().toUpperCase(java.util.Locale.ROOT));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Tolerant double read: a wrong-typed value resets to the fallback instead of
     * failing the whole file.
     */
    private static double dbl(JsonObject obj, String key, double fallback) {
        try {
            // A missing key and a value that getAsDouble rejects, such as the text "far", both
            // give the fallback. A numeric string such as "2.5" parses to 2.5.
            return obj.has(key) ? obj.get(key).getAsDouble() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Enum read: an unknown constant name resets to the fallback instead of throwing. */
    private static <E extends Enum<E>> E enumVal(JsonObject obj, String key, Class<E> cls, E fallback) {
        if (!obj.has(key)) {
            return fallback;
        }
        try {
            // Matches the exact constant name, so a name that differs only in letter case falls
            // back. A getAsString failure other than IllegalArgumentException is not caught and
            // reaches load's catch.
            return Enum.valueOf(cls, obj.get(key).getAsString());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
