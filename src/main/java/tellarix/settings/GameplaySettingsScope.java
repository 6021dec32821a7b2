/*
 * Gives callers one interface for reading and changing bot gameplay settings, either for one team
 * from TeamManager or for the static fields of BotSettings. A scope holds only a team name. Every
 * scoped getter and setter looks the team up again through team(), and when that lookup yields
 * null it reads or writes the matching BotSettings value instead. A number of settings ignore the
 * scope and always act on BotSettings. Setters change the in-memory values only: call ensureTeam
 * first if writes should land on a team that may not exist yet, and persist afterwards to save.
 */
package tellarix.settings;

import net.minecraft.server.MinecraftServer;

import tellarix.BotSettings;
import tellarix.DifficultyParams;
import tellarix.SettingsPersistence;
import tellarix.stats.Stats;
import tellarix.team.TeamManager;
import tellarix.util.NameTagPainter;

/**
 * Reads and writes gameplay settings either in the global scope ({@link BotSettings})
 * or for a single team, falling back to the global values when no team is present.
 */
public final class GameplaySettingsScope {

    /** {@code null} = the global / default scope. */
    private final String teamName;

    private GameplaySettingsScope(String teamName) {
        // The name is stored as given, with no trimming and no check that the team exists, so a
        // blank or unknown name still counts as team scope for isTeamScope and scopeLabel.
        this.teamName = teamName;
    }

    public static GameplaySettingsScope global() {
        // A null name makes every accessor skip the team lookup and go straight to BotSettings.
        return new GameplaySettingsScope(null);
    }

    public static GameplaySettingsScope forTeam(String teamName) {
        // No team is created here. If TeamManager.get finds nothing for this name, the accessors
        // act on the global values until ensureTeam or other code creates the team.
        return new GameplaySettingsScope(teamName);
    }

    public boolean isTeamScope() {
        // This reflects only whether a name was given, not whether the team exists; teamExists
        // answers that.
        return teamName != null;
    }

    /** The team name in team scope; {@code null} in the global scope. */
    public String teamName() {
        return teamName;
    }

    /** One-line human label for the scope. */
    public String scopeLabel() {
        // The team name is wrapped in Minecraft section-sign formatting codes, highlighted in
        // yellow and then reset, so the label is meant for chat text. For team "red" the text is
        // "team §ered§r".
        return teamName != null ? "team \u00a7e" + teamName + "\u00a7r" : "global";
    }

    /** @return the team in team scope, or null in the global scope. */
    public TeamManager.BotTeam team() {
        // The global scope returns null without touching TeamManager, and that null is what every
        // accessor below uses to fall back to BotSettings.
        if (teamName == null) return null;
        // The team is looked up afresh on each call rather than cached, so a team created or
        // removed after this scope was built is seen by the next accessor call.
        return TeamManager.get(teamName);
    }

    /** Whether the scoped team exists; always {@code true} in the global scope. */
    public boolean teamExists() {
        // This short-circuits for the global scope so callers can use one check for both kinds of
        // scope.
        return teamName == null || TeamManager.exists(teamName);
    }

    /** Creates the scoped team if it doesn't exist yet (no-op in the global scope). */
    public void ensureTeam() {
        // Run this before setters when the team may be new. A setter that finds no team writes the
        // BotSettings field instead, which changes the value for the global scope and for every
        // scope that falls back to it.
        if (teamName != null) TeamManager.getOrCreate(teamName);
    }

    public boolean equipArmor() {
        // The scoped pairs below all follow this pattern: resolve the team, then read or write its
        // field of the same name, or the matching BotSettings static when there is no team. Getter
        // and setter resolve separately, so a read after a write sees the same field only while
        // the team's existence does not change between the calls.
        var t = team();
        return t != null ? t.equipArmor : BotSettings.equipArmor;
    }

    public void setEquipArmor(boolean v) {
        var t = team();
        if (t != null) t.equipArmor = v; else BotSettings.equipArmor = v;
    }

    public boolean revengeMode() {
        var t = team();
        return t != null ? t.revengeMode : BotSettings.revengeMode;
    }

    public void setRevengeMode(boolean v) {
        var t = team();
        if (t != null) t.revengeMode = v; else BotSettings.revengeMode = v;
    }

    public BotSettings.BunnyHopMode bunnyHopMode() {
        var t = team();
        return t != null ? t.bunnyHopMode : BotSettings.bunnyHopMode;
    }

    public void setBunnyHopMode(BotSettings.BunnyHopMode m) {
        var t = team();
        // There is no null check, so whatever mode is given, null included, is stored as is and
        // later returned by bunnyHopMode.
        if (t != null) t.bunnyHopMode = m; else BotSettings.bunnyHopMode = m;
    }

    public boolean retreat() {
        var t = team();
        return t != null ? t.retreat : BotSettings.retreat;
    }

    public void setRetreat(boolean v) {
        var t = team();
        if (t != null) t.retreat = v; else BotSettings.retreat = v;
    }

    public boolean targetPlayers() {
        var t = team();
        return t != null ? t.targetPlayers : BotSettings.targetPlayers;
    }

    public void setTargetPlayers(boolean v) {
        var t = team();
        if (t != null) t.targetPlayers = v; else BotSettings.targetPlayers = v;
    }

    public boolean autoTarget() {
        var t = team();
        return t != null ? t.autoTarget : BotSettings.autoTarget;
    }

    public void setAutoTarget(boolean v) {
        var t = team();
        if (t != null) t.autoTarget = v; else BotSettings.autoTarget = v;
    }

    public boolean targetBots() {
        var t = team();
        return t != null ? t.targetBots : BotSettings.targetBots;
    }

    public void setTargetBots(boolean v) {
        var t = team();
        if (t != null) t.targetBots = v; else BotSettings.targetBots = v;
    }

    public boolean targetMobs() {
        var t = team();
        return t != null ? t.targetMobs : BotSettings.targetMobs;
    }

    public void setTargetMobs(boolean v) {
        var t = team();
        if (t != null) t.targetMobs = v; else BotSettings.targetMobs = v;
    }

    public boolean usePotions() {
        var t = team();
        return t != null ? t.usePotions : BotSettings.usePotions;
    }

    public void setUsePotions(boolean v) {
        var t = team();
        if (t != null) t.usePotions = v; else BotSettings.usePotions = v;
    }

    public BotSettings.Difficulty difficulty() {
        var t = team();
        return t != null ? t.difficulty : BotSettings.difficulty;
    }

    /** Stores the difficulty and resets the live params to its preset. */
    public void setDifficulty(BotSettings.Difficulty d) {
        // Difficulty and params are written together, so after this call they match. The params
        // reference is replaced by DifficultyParams.forPreset(d), so tuning made on the previous
        // params object, such as stunSlamChance below, no longer applies to this scope.
        var t = team();
        if (t != null) {
            t.difficulty = d;
            t.difficultyParams = DifficultyParams.forPreset(d);
        } else {
            BotSettings.difficulty = d;
            BotSettings.difficultyParams = DifficultyParams.forPreset(d);
        }
    }

    public DifficultyParams difficultyParams() {
        var t = team();
        // The object returned is the one the team or BotSettings holds, not a copy made here.
        // Changes made through it, as setStunSlamChance does, act on the live settings.
        return t != null ? t.difficultyParams : BotSettings.difficultyParams;
    }

    public boolean useCarting() {
        var t = team();
        return t != null ? t.useCarting : BotSettings.useCarting;
    }

    public void setUseCarting(boolean v) {
        var t = team();
        if (t != null) t.useCarting = v; else BotSettings.useCarting = v;
    }

    public boolean statsEnabled() {
        // Stats collection is global only; the team, if any, is not consulted.
        return BotSettings.statsEnabled;
    }

    public void setStatsEnabled(boolean v) {
        BotSettings.statsEnabled = v;
        // Turning stats off also clears collected data through Stats.clear, so switching off and
        // back on starts from empty. Turning stats on clears nothing.
        if (!v) Stats.clear();
    }

    public double attackRange() {
        var t = team();
        // No bounds are enforced here, so zero or negative ranges are stored and returned as
        // given.
        return t != null ? t.attackRange : BotSettings.attackRange;
    }

    public void setAttackRange(double r) {
        var t = team();
        if (t != null) t.attackRange = r; else BotSettings.attackRange = r;
    }

    public BotSettings.BridgeMode bridgeMode() {
        var t = team();
        return t != null ? t.bridgeMode : BotSettings.bridgeMode;
    }

    public void setBridgeMode(BotSettings.BridgeMode m) {
        var t = team();
        if (t != null) t.bridgeMode = m; else BotSettings.bridgeMode = m;
    }

    public BotSettings.CartMode cartMode() {
        var t = team();
        return t != null ? t.cartMode : BotSettings.cartMode;
    }

    public void setCartMode(BotSettings.CartMode m) {
        var t = team();
        if (t != null) t.cartMode = m; else BotSettings.cartMode = m;
    }

    public boolean wanderWhenIdle() {
        var t = team();
        return t != null ? t.wanderWhenIdle : BotSettings.wanderWhenIdle;
    }

    public void setWanderWhenIdle(boolean v) {
        var t = team();
        if (t != null) t.wanderWhenIdle = v; else BotSettings.wanderWhenIdle = v;
    }

    public boolean ignoreCreative() {
        var t = team();
        return t != null ? t.ignoreCreative : BotSettings.ignoreCreative;
    }

    public void setIgnoreCreative(boolean v) {
        var t = team();
        if (t != null) t.ignoreCreative = v; else BotSettings.ignoreCreative = v;
    }

    public BotSettings.GameLogs gameLogs() {
        // Game logs, advancements, mob spawning and the stay setting are global only and ignore
        // the team even in team scope.
        return BotSettings.gameLogs;
    }

    public void setGameLogs(BotSettings.GameLogs v) {
        BotSettings.gameLogs = v;
    }

    public boolean botAdvancements() {
        return BotSettings.botAdvancements;
    }

    public void setBotAdvancements(boolean v) {
        BotSettings.botAdvancements = v;
    }

    public boolean botSpawnMobs() {
        return BotSettings.botSpawnMobs;
    }

    public void setBotSpawnMobs(boolean v) {
        BotSettings.botSpawnMobs = v;
    }

    public boolean botDontLeave() {
        return BotSettings.botDontLeave;
    }

    public void setBotDontLeave(boolean v) {
        BotSettings.botDontLeave = v;
    }

    public boolean useEnderPearl() {
        var t = team();
        return t != null ? t.useEnderPearl : BotSettings.useEnderPearl;
    }

    public void setUseEnderPearl(boolean v) {
        var t = team();
        if (t != null) t.useEnderPearl = v; else BotSettings.useEnderPearl = v;
    }

    public boolean pearlChasing() {
        var t = team();
        return t != null ? t.pearlChasing : BotSettings.pearlChasing;
    }

    public void setPearlChasing(boolean v) {
        var t = team();
        if (t != null) t.pearlChasing = v; else BotSettings.pearlChasing = v;
    }

    public boolean botLeaveOnDeath() {
        var t = team();
        return t != null ? t.botLeaveOnDeath : BotSettings.botLeaveOnDeath;
    }

    public void setBotLeaveOnDeath(boolean v) {
        var t = team();
        if (t != null) t.botLeaveOnDeath = v; else BotSettings.botLeaveOnDeath = v;
    }

    public boolean useScaffolding() {
        var t = team();
        return t != null ? t.useScaffolding : BotSettings.useScaffolding;
    }

    public void setUseScaffolding(boolean v) {
        var t = team();
        if (t != null) t.useScaffolding = v; else BotSettings.useScaffolding = v;
    }

    public boolean chorusEscape() {
        var t = team();
        return t != null ? t.chorusEscape : BotSettings.chorusEscape;
    }

    public void setChorusEscape(boolean v) {
        var t = team();
        if (t != null) t.chorusEscape = v; else BotSettings.chorusEscape = v;
    }

    public boolean fireEscape() {
        var t = team();
        return t != null ? t.fireEscape : BotSettings.fireEscape;
    }

    public void setFireEscape(boolean v) {
        var t = team();
        if (t != null) t.fireEscape = v; else BotSettings.fireEscape = v;
    }

    public boolean shulkerSteal() {
        var t = team();
        return t != null ? t.shulkerSteal : BotSettings.shulkerSteal;
    }

    public void setShulkerSteal(boolean v) {
        var t = team();
        if (t != null) t.shulkerSteal = v; else BotSettings.shulkerSteal = v;
    }

    public boolean enderChestRegear() {
        var t = team();
        return t != null ? t.enderChestRegear : BotSettings.enderChestRegear;
    }

    public void setEnderChestRegear(boolean v) {
        var t = team();
        if (t != null) t.enderChestRegear = v; else BotSettings.enderChestRegear = v;
    }

    public boolean spreadOut() {
        var t = team();
        return t != null ? t.spreadOut : BotSettings.spreadOut;
    }

    public void setSpreadOut(boolean v) {
        var t = team();
        if (t != null) t.spreadOut = v; else BotSettings.spreadOut = v;
    }

    public boolean showTags() {
        // Tag visibility is global only, unlike the nametag colour further down, which a team may
        // override.
        return BotSettings.showTags;
    }

    public void setShowTags(boolean v) {
        BotSettings.showTags = v;
    }

    public boolean shulkerRegear() {
        var t = team();
        return t != null ? t.shulkerRegear : BotSettings.shulkerRegear;
    }

    public void setShulkerRegear(boolean v) {
        var t = team();
        if (t != null) t.shulkerRegear = v; else BotSettings.shulkerRegear = v;
    }

    public boolean webEscape() {
        var t = team();
        return t != null ? t.webEscape : BotSettings.webEscape;
    }

    public void setWebEscape(boolean v) {
        var t = team();
        if (t != null) t.webEscape = v; else BotSettings.webEscape = v;
    }

    public boolean waterBucketClutch() {
        var t = team();
        return t != null ? t.waterBucketClutch : BotSettings.waterBucketClutch;
    }

    public void setWaterBucketClutch(boolean v) {
        var t = team();
        if (t != null) t.waterBucketClutch = v; else BotSettings.waterBucketClutch = v;
    }

    public boolean hitWeb() {
        var t = team();
        return t != null ? t.hitWeb : BotSettings.hitWeb;
    }

    public void setHitWeb(boolean v) {
        var t = team();
        if (t != null) t.hitWeb = v; else BotSettings.hitWeb = v;
    }

    public BotSettings.HealingMode healingMode() {
        var t = team();
        return t != null ? t.healingMode : BotSettings.healingMode;
    }

    public void setHealingMode(BotSettings.HealingMode v) {
        var t = team();
        if (t != null) t.healingMode = v; else BotSettings.healingMode = v;
    }

    public BotSettings.OffhandPreference offhandPreference() {
        var t = team();
        return t != null ? t.offhandPreference : BotSettings.offhandPreference;
    }

    public void setOffhandPreference(BotSettings.OffhandPreference v) {
        var t = team();
        if (t != null) t.offhandPreference = v; else BotSettings.offhandPreference = v;
    }

    public double offhandTotemHearts() {
        // The value is stored as given, with no clamping, unlike the 0-100 chance settings.
        var t = team();
        return t != null ? t.offhandTotemHearts : BotSettings.offhandTotemHearts;
    }

    public void setOffhandTotemHearts(double v) {
        var t = team();
        if (t != null) t.offhandTotemHearts = v; else BotSettings.offhandTotemHearts = v;
    }

    public boolean strafeInCombo() {
        var t = team();
        return t != null ? t.strafeInCombo : BotSettings.strafeInCombo;
    }

    public void setStrafeInCombo(boolean v) {
        var t = team();
        if (t != null) t.strafeInCombo = v; else BotSettings.strafeInCombo = v;
    }

    public int botPing() {
        var t = team();
        // Ping is not clamped either, so a negative or very large value is stored as given.
        return t != null ? t.botPing : BotSettings.botPing;
    }

    public void setBotPing(int v) {
        var t = team();
        if (t != null) t.botPing = v; else BotSettings.botPing = v;
    }

    public boolean placeBlocksMoving() {
        var t = team();
        return t != null ? t.placeBlocksMoving : BotSettings.placeBlocksMoving;
    }

    public void setPlaceBlocksMoving(boolean v) {
        var t = team();
        if (t != null) t.placeBlocksMoving = v; else BotSettings.placeBlocksMoving = v;
    }

    public boolean chaseSpread() {
        var t = team();
        return t != null ? t.chaseSpread : BotSettings.chaseSpread;
    }

    public void setChaseSpread(boolean v) {
        var t = team();
        if (t != null) t.chaseSpread = v; else BotSettings.chaseSpread = v;
    }

    public boolean maceTotem() {
        var t = team();
        return t != null ? t.maceTotem : BotSettings.maceTotem;
    }

    public void setMaceTotem(boolean v) {
        var t = team();
        if (t != null) t.maceTotem = v; else BotSettings.maceTotem = v;
    }

    public boolean speedNoJump() {
        var t = team();
        return t != null ? t.speedNoJump : BotSettings.speedNoJump;
    }

    public void setSpeedNoJump(boolean v) {
        var t = team();
        if (t != null) t.speedNoJump = v; else BotSettings.speedNoJump = v;
    }

    public boolean doBlockExplosion() {
        var t = team();
        return t != null ? t.doBlockExplosion : BotSettings.doBlockExplosion;
    }

    public void setDoBlockExplosion(boolean v) {
        var t = team();
        if (t != null) t.doBlockExplosion = v; else BotSettings.doBlockExplosion = v;
    }

    public double buildUpMinHeight() {
        var t = team();
        return t != null ? t.buildUpMinHeight : BotSettings.buildUpMinHeight;
    }

    public void setBuildUpMinHeight(double v) {
        var t = team();
        if (t != null) t.buildUpMinHeight = v; else BotSettings.buildUpMinHeight = v;
    }

    public double lootPackRadius() {
        var t = team();
        return t != null ? t.lootPackRadius : BotSettings.lootPackRadius;
    }

    public void setLootPackRadius(double v) {
        var t = team();
        if (t != null) t.lootPackRadius = v; else BotSettings.lootPackRadius = v;
    }

    public boolean pickupLoot() {
        var t = team();
        return t != null ? t.pickupLoot : BotSettings.pickupLoot;
    }

    public void setPickupLoot(boolean v) {
        var t = team();
        if (t != null) t.pickupLoot = v; else BotSettings.pickupLoot = v;
    }

    public BotSettings.CartDoctrine cartDoctrine() {
        var t = team();
        return t != null ? t.cartDoctrine : BotSettings.cartDoctrine;
    }

    public void setCartDoctrine(BotSettings.CartDoctrine v) {
        var t = team();
        if (t != null) t.cartDoctrine = v; else BotSettings.cartDoctrine = v;
    }

    public boolean useBows() {
        var t = team();
        return t != null ? t.useBows : BotSettings.useBows;
    }

    public void setUseBows(boolean v) {
        var t = team();
        if (t != null) t.useBows = v; else BotSettings.useBows = v;
    }

    public boolean useOrbitalStrike() {
        var t = team();
        return t != null ? t.useOrbitalStrike : BotSettings.useOrbitalStrike;
    }

    public void setUseOrbitalStrike(boolean v) {
        var t = team();
        if (t != null) t.useOrbitalStrike = v; else BotSettings.useOrbitalStrike = v;
    }

    public double retreatHealthHearts() {
        var t = team();
        return t != null ? t.retreatHealthHearts : BotSettings.retreatHealthHearts;
    }

    public void setRetreatHealthHearts(double v) {
        var t = team();
        if (t != null) t.retreatHealthHearts = v; else BotSettings.retreatHealthHearts = v;
    }

    public boolean kitPotionDoSplash() {
        // The kit potion, goto mining, advanced spawn, silent command and null portal team-join
        // settings are global only in both scopes.
        return BotSettings.kitPotionDoSplash;
    }

    public void setKitPotionDoSplash(boolean v) {
        BotSettings.kitPotionDoSplash = v;
    }

    public boolean gotoMining() {
        return BotSettings.gotoMining;
    }

    public void setGotoMining(boolean v) {
        BotSettings.gotoMining = v;
    }

    public boolean advancedSpawn() {
        return BotSettings.advancedSpawn;
    }

    public void setAdvancedSpawn(boolean v) {
        BotSettings.advancedSpawn = v;
    }

    public boolean silentCommands() {
        return BotSettings.silentCommands;
    }

    public void setSilentCommands(boolean v) {
        BotSettings.silentCommands = v;
    }

    public boolean nullPortalJoinTeam() {
        return BotSettings.nullPortalJoinTeam;
    }

    public void setNullPortalJoinTeam(boolean v) {
        BotSettings.nullPortalJoinTeam = v;
    }

    /** Nametag colour: BotSettings global unless this scope is a team with its own colour. */
    public String nameTagColour() {
        var t = team();
        // A team colour wins only when it is set and is not the literal "none". A team with null
        // or "none" shows the global BotSettings colour: a team with "none" and a global "red"
        // yields "red".
        return (t != null && t.nameTagColour != null && !"none".equals(t.nameTagColour))
                ? t.nameTagColour : BotSettings.nameTagColour;
    }

    public void setNameTagColour(String v) {
        var t = team();
        // The raw value is stored, so writing "none" to a team makes it inherit the global colour
        // again. In team scope the global colour is untouched.
        if (t != null) t.nameTagColour = v; else BotSettings.nameTagColour = v;
        // NameTagPainter.repaint is called after every write, in both scopes, so painted tags
        // follow the new value.
        NameTagPainter.repaint();
    }

    public String nullPortalTeam() {
        // The null portal team is global only; the team scope is ignored.
        return BotSettings.nullPortalTeam;
    }

    public void setNullPortalTeam(String v) {
        // The input is trimmed before both the check and the store. Null and all-whitespace names
        // both become empty and are rejected with IllegalArgumentException, leaving the previous
        // value in place. For "  blue " the stored value is "blue".
        String t = v == null ? "" : v.trim();
        if (t.isEmpty()) throw new IllegalArgumentException("Team name can't be empty.");
        BotSettings.nullPortalTeam = t;
    }

    public boolean fastShieldCooldown() {
        var t = team();
        return t != null ? t.fastShieldCooldown : BotSettings.fastShieldCooldown;
    }

    public void setFastShieldCooldown(boolean v) {
        var t = team();
        if (t != null) t.fastShieldCooldown = v; else BotSettings.fastShieldCooldown = v;
    }

    public boolean useSpearDash() {
        // Technique toggles live on the scope's TechniqueConfig, so they share its team-or-global
        // resolution. Spear dash, pearl catch and glide read and write fields directly, while stun
        // slam and backstab are written through methods of TechniqueConfig.
        return techniqueConfig().spearDash;
    }

    public void setUseSpearDash(boolean v) {
        techniqueConfig().spearDash = v;
    }

    public boolean useStunSlam() {
        return techniqueConfig().stunSlam;
    }

    public void setUseStunSlam(boolean v) {
        // The value goes through TechniqueConfig.setStunSlam rather than the field, so whatever
        // that method does besides storing also runs here. useStunSlam still reads the stunSlam
        // field directly.
        techniqueConfig().setStunSlam(v);
    }

    public boolean useBackstab() {
        // The value is read through backstabEnabled() rather than a field, so the result is
        // whatever that method returns, which need not equal the value last passed to
        // setUseBackstab.
        return techniqueConfig().backstabEnabled();
    }

    public void setUseBackstab(boolean v) {
        techniqueConfig().setBackstab(v);
    }

    public boolean useWebDrain() {
        var t = team();
        return t != null ? t.useWebDrain : BotSettings.useWebDrain;
    }

    public void setUseWebDrain(boolean v) {
        var t = team();
        if (t != null) t.useWebDrain = v; else BotSettings.useWebDrain = v;
    }

    /** 0-100; clamped on write. */
    public int webDrainChance() {
        var t = team();
        return t != null ? t.webDrainChance : BotSettings.webDrainChance;
    }

    public void setWebDrainChance(int v) {
        var t = team();
        // The value is clamped to 0-100 before the scope is chosen: 150 stores 100, -5 stores 0,
        // 40 stores 40. The getter does no clamping, so a value put into the field by other code
        // is returned as is. The jump reset and counter stun setters below clamp the same way.
        int c = Math.max(0, Math.min(100, v));
        if (t != null) t.webDrainChance = c; else BotSettings.webDrainChance = c;
    }

    /** 0-100; clamped on write. */
    public int jumpResetChance() {
        var t = team();
        return t != null ? t.jumpResetChance : BotSettings.jumpResetChance;
    }

    public void setJumpResetChance(int v) {
        var t = team();
        int c = Math.max(0, Math.min(100, v));
        if (t != null) t.jumpResetChance = c; else BotSettings.jumpResetChance = c;
    }

    /** 0-100; clamped on write. */
    public int counterStunChance() {
        var t = team();
        return t != null ? t.counterStunChance : BotSettings.counterStunChance;
    }

    public void setCounterStunChance(int v) {
        var t = team();
        int c = Math.max(0, Math.min(100, v));
        if (t != null) t.counterStunChance = c; else BotSettings.counterStunChance = c;
    }

    /** Stored on this scope's difficulty params; 0-100, clamped on write. */
    public int stunSlamChance() {
        // Unlike the other chances, this is not a team or BotSettings field but a field of the
        // scope's DifficultyParams. It reverts to the preset's value whenever setDifficulty
        // installs new params.
        return difficultyParams().stunSlamChance;
    }

    public void setStunSlamChance(int v) {
        // This mutates the live params object in place. Set the difficulty first and this second,
        // or the value is lost. The clamp matches the other chances: 250 becomes 100.
        difficultyParams().stunSlamChance = Math.max(0, Math.min(100, v));
    }

    public boolean shieldOnMaceDive() {
        var t = team();
        return t != null ? t.shieldOnMaceDive : BotSettings.shieldOnMaceDive;
    }

    public void setShieldOnMaceDive(boolean v) {
        var t = team();
        if (t != null) t.shieldOnMaceDive = v; else BotSettings.shieldOnMaceDive = v;
    }

    /** The live technique sub-object for this scope. */
    public TechniqueConfig techniqueConfig() {
        var t = team();
        // Each technique accessor calls this again, so with no team they all act on
        // BotSettings.techniques, and a team created between two calls switches them to the team's
        // own object.
        return t != null ? t.techniques : BotSettings.techniques;
    }

    public TechniqueConfig.PearlCatchVariant pearlCatchType() {
        return techniqueConfig().pearlCatchVariant;
    }

    public void setPearlCatchType(TechniqueConfig.PearlCatchVariant v) {
        techniqueConfig().pearlCatchVariant = v;
    }

    public boolean usePearlCatch() {
        return techniqueConfig().pearlCatch;
    }

    public void setUsePearlCatch(boolean v) {
        techniqueConfig().pearlCatch = v;
    }

    public boolean elytraGlide() {
        return techniqueConfig().pearlCatchGlide;
    }

    public void setElytraGlide(boolean v) {
        techniqueConfig().pearlCatchGlide = v;
    }

    public boolean useCobwebs() {
        var t = team();
        return t != null ? t.useCobwebs : BotSettings.useCobwebs;
    }

    public void setUseCobwebs(boolean v) {
        var t = team();
        if (t != null) t.useCobwebs = v; else BotSettings.useCobwebs = v;
    }

    public boolean riptideAnywhere() {
        var t = team();
        return t != null ? t.riptideAnywhere : BotSettings.riptideAnywhere;
    }

    public void setRiptideAnywhere(boolean v) {
        var t = team();
        if (t != null) t.riptideAnywhere = v; else BotSettings.riptideAnywhere = v;
    }

    public boolean useElytraMace() {
        var t = team();
        return t != null ? t.useElytraMace : BotSettings.useElytraMace;
    }

    public void setUseElytraMace(boolean v) {
        var t = team();
        if (t != null) t.useElytraMace = v; else BotSettings.useElytraMace = v;
    }

    public boolean useElytraSpear() {
        var t = team();
        return t != null ? t.useElytraSpear : BotSettings.useElytraSpear;
    }

    public void setUseElytraSpear(boolean v) {
        var t = team();
        if (t != null) t.useElytraSpear = v; else BotSettings.useElytraSpear = v;
    }

    /** Turns auto-target off in the current scope when no target type is enabled. */
    public void reconcileAutoTarget() {
        // The three target types are checked through this scope, so a team is judged by its own
        // flags. With all three off, auto-target is cleared on the same team or globally. This
        // never turns auto-target on, so enabling a target type later leaves it off. Call after
        // changing any target flag.
        if (!targetPlayers() && !targetBots() && !targetMobs()) setAutoTarget(false);
    }

    /** Saves the settings through {@link SettingsPersistence}. */
    public void persist(MinecraftServer server) {
        // The scope plays no part: the server is handed to SettingsPersistence.save in the same
        // way for team and global scope. Call this after setters, since none of them save on their
        // own.
        SettingsPersistence.save(server);
    }
}
