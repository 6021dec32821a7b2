/*
 * Keeps the server's bots in one registry keyed by lower-case name, with follow, attack and look
 * orders held in separate maps under the same key. A spawn first passes spawnRefusal and then
 * join, which creates the BotPlayer, gives it a play style and starts a SwordPvpController for it
 * in AI. A queued spawn only stores a Spawn, and the next onServerTick performs the join. Each
 * tick, onServerTick also forgets bots that have left the player list and drives the AI or look
 * order of every live bot not under manual control. forget and killAll take a bot's entries back
 * out of the maps.
 */
package tellarix.bot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.DifficultyParams;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.ai.FollowFormation;
import tellarix.bot.ai.SwordPvpController;
import tellarix.command.ControlCli;
import tellarix.fakeplayer.FakePlayerSettings;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.nick.NickManager;
import tellarix.stats.Stats;
import tellarix.team.TeamFormationOrders;
import tellarix.team.TeamManager;
import tellarix.team.TeamTargetBalancer;
import tellarix.util.BotMath;

/**
 * The bots by name, and the orders given to them.
 *
 * <p>A tracked bot is one that was spawned or queued and has not left: it may not be live yet
 * (a queued spawn joins on the next tick). Orders (follow, attack, look) are kept by bot name.
 * Each server tick drives every live bot's combat AI, except bots under manual control, which
 * are left to their action pack.
 */
public final class BotManager {
    /**
     * Every member is static, so one registry serves the whole server and nothing creates an
     * instance.
     */
    private BotManager() {}

    /** Player names as the game allows them. */
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /** Ticks between two team target rebalances. */
    private static final int BALANCE_INTERVAL = 20;

    /**
     * The place where a bot joins. spawn builds one and uses it at once; queueSpawn parks it in
     * Bot.pending until the next tick.
     */
    private record Spawn(ServerLevel level, Vec3 pos, float yaw, float pitch) {}

    /**
     * bot keeps the spelling passed to setFollowTarget, and followGroupAlive hands it back to the
     * resolvers. A rowWidth of 0 asks for the formation's default.
     */
    private record Follow(String bot, String leader, FollowFormation.Type formation, int rowWidth) {}

    /** A tracked bot: its name as spawned, its player once joined, a spawn still to do. */
    private static final class Bot {
        /**
         * Keeps the case given at spawn; the BOTS key is its lower-case form, so "Alex" and "alex"
         * count as one bot.
         */
        final String name;
        /**
         * Null until join succeeds. forget finds the entry by comparing this reference, not the
         * name.
         */
        BotPlayer player;
        /**
         * Non-null only between queueSpawn and the next onServerTick, which clears it before
         * joining.
         */
        Spawn pending;
        /** Practice bots stay off team rosters and out of {@code @b}. */
        boolean practice;
        /** In FFA loot mode the bot loots and fights anyone. */
        boolean ffaLoot;

        Bot(String name) { this.name = name; }
    }

    /** Tracked bots by lower-case name, in spawn order. */
    private static final Map<String, Bot> BOTS = new LinkedHashMap<>();
    /**
     * Insertion order is the order in which followGroupAlive lists a leader's followers; setting a
     * new follow for the same bot keeps that bot's original place.
     */
    private static final Map<String, Follow> FOLLOW = new LinkedHashMap<>();
    /**
     * Target names are stored as given; the caller resolves them.
     */
    private static final Map<String, String> ATTACK = new LinkedHashMap<>();
    /** Who a bot keeps facing, by bot name. */
    private static final Map<String, String> LOOK = new LinkedHashMap<>();

    /**
     * Counts onServerTick calls; its remainders pace the settings reapply and the team balancer.
     * killAll does not reset it.
     */
    private static int tickCount;

    private static String key(String name) {
        // Locale.ROOT keeps the folding the same whatever the server's default locale is, so keys
        // match across locales.
        return name.toLowerCase(Locale.ROOT);
    }

    // ---- registry ----

    /** Names of the tracked bots, live or about to join. */
    public static Collection<String> getBotNames() {
        // A fresh list in spawn order, so callers can keep it while bots join or leave.
        List<String> names = new ArrayList<>();
        for (Bot b : BOTS.values()) names.add(b.name);
        return names;
    }

    public static boolean isTrackedBotName(String name) {
        // Exact names only: unlike lookup, a nick is not resolved here, so spawnRefusal refuses
        // only names already spawned.
        return name != null && BOTS.containsKey(key(name));
    }

    /** The tracked bot named {@code name}, also when it is given by its nick. */
    private static Bot lookup(String name) {
        if (name == null) return null;
        Bot b = BOTS.get(key(name));
        // The exact name wins; only when it finds no bot is the name treated as a nick and mapped
        // through NickManager.realNameOf.
        return b != null ? b : BOTS.get(key(NickManager.realNameOf(name)));
    }

    /** The tracked bot's name as spawned, or null. */
    public static String resolveCanonicalBotName(String name) {
        Bot b = lookup(name);
        return b != null ? b.name : null;
    }

    public static boolean isPracticeBot(String name) {
        Bot b = lookup(name);
        return b != null && b.practice;
    }

    public static boolean isInFfaLootMode(String name) {
        Bot b = lookup(name);
        return b != null && b.ffaLoot;
    }

    /** Sets or clears the bot's practice flag; a practice bot leaves the team rosters. */
    public static void setPracticeBot(String name, boolean on) {
        Bot b = lookup(name);
        if (b == null) return;
        b.practice = on;
        // Turning the flag off does not put the bot back on any team.
        if (on) TeamManager.removeBotFromAllTeams(b.name);
    }

    /**
     * Sets or clears the bot's FFA loot mode. With ffaRandomDifficulties on, the bot plays its
     * FFA time at a randomly rolled difficulty preset, and goes back to the global one after.
     */
    public static void setFfaLootMode(String name, boolean on) {
        Bot b = lookup(name);
        if (b == null) return;
        b.ffaLoot = on;
        // With random difficulties off, only the flag changes and botDifficulties is left as it
        // was.
        if (!BotSettings.ffaRandomDifficulties) return;
        BotSettings.Difficulty[] presets = BotSettings.Difficulty.values();
        // Each preset is equally likely, rolled once per switch to FFA.
        if (on) BotSettings.botDifficulties.put(b.name, DifficultyParams.forPreset(presets[ThreadLocalRandom.current().nextInt(presets.length)]));
        else BotSettings.botDifficulties.remove(b.name);
        // Called after either change so the effective settings are worked out again from the new
        // map.
        EffectiveSettings.invalidate();
    }

    // ---- name resolution ----

    /** The live player of the tracked bot {@code name}, or null. */
    public static ServerPlayer resolveTrackedBotPlayer(MinecraftServer server, String name) {
        Bot b = lookup(name);
        if (b == null || b.player == null) return null;
        // The player list must hold this very object under the bot's UUID. A bot that has
        // disconnected, or another entity now listed under that UUID, gives null instead of a
        // stale player.
        return server.getPlayerList().getPlayer(b.player.getUUID()) == b.player ? b.player : null;
    }

    /** An online player who is not a bot, by name or real (un-nicked) name. */
    public static ServerPlayer resolveNonBotPlayerByName(MinecraftServer server, String name) {
        if (name == null) return null;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Bots are skipped, so a player nicked to a bot's name is still found, and a bot is
            // never returned.
            if (p instanceof BotPlayer) continue;
            // Matches the shown name or the real name, ignoring case; the first match in
            // player-list order wins.
            if (p.getScoreboardName().equalsIgnoreCase(name) || NickManager.realName(p).equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** A tracked bot first, else a player. */
    public static ServerPlayer resolvePlayerOrBotByName(MinecraftServer server, String name) {
        ServerPlayer bot = resolveTrackedBotPlayer(server, name);
        // When a bot and a player answer to the same name, the bot wins.
        return bot != null ? bot : resolveNonBotPlayerByName(server, name);
    }

    /** As {@link #resolvePlayerOrBotByName}, but never {@code self}. */
    public static ServerPlayer resolveOtherPlayerByName(MinecraftServer server, ServerPlayer self, String name) {
        ServerPlayer p = resolvePlayerOrBotByName(server, name);
        // Compared by reference, so only the very player passed as self is excluded.
        return p == self ? null : p;
    }

    // ---- spawning and leaving ----

    /** Why a bot named {@code name} cannot be spawned now, or null when it can. */
    public static String spawnRefusal(MinecraftServer server, String name) {
        // Checked in this order: name format, an existing bot, then an online player. The first
        // failure gives the message.
        if (name == null || !VALID_NAME.matcher(name).matches()) return "A bot name is 1-16 letters, digits or underscores.";
        if (isTrackedBotName(name)) return "There is already a bot named '" + name + "'.";
        if (resolveNonBotPlayerByName(server, name) != null) return "A player named '" + name + "' is online.";
        return null;
    }

    /** Spawns the bot {@code name} now; null when it cannot (see {@link #spawnRefusal}). */
    public static BotPlayer spawn(MinecraftServer server, String name, ServerLevel level, Vec3 pos, float yaw, float pitch) {
        if (spawnRefusal(server, name) != null) return null;
        Bot b = new Bot(name);
        // The entry goes in before the join, and join removes it again if the player cannot be
        // created.
        BOTS.put(key(name), b);
        return join(server, b, new Spawn(level, pos, yaw, pitch));
    }

    /**
     * Tracks {@code name} now and spawns it on the next tick at the given place in dimension
     * {@code dimId} ("namespace:path"). False when the name or the dimension is not usable.
     */
    public static boolean queueSpawn(MinecraftServer server, String name, double x, double y, double z,
                                     float yaw, float pitch, String dimId) {
        String refusal = spawnRefusal(server, name);
        ServerLevel level = null;
        // Compares the full "namespace:path" string of each level; if several levels matched, the
        // last one would be used.
        for (ServerLevel l : server.getAllLevels()) {
            if (l.dimension().identifier().toString().equals(dimId)) level = l;
        }
        // A bad name and an unknown dimension are logged the same way, with the name refusal
        // reported first.
        if (refusal != null || level == null) {
            TellaRix.LOGGER.warn("[TellaRix] Not spawning bot '{}': {}", name,
                    refusal != null ? refusal : "no dimension " + dimId);
            return false;
        }
        Bot b = new Bot(name);
        b.pending = new Spawn(level, new Vec3(x, y, z), yaw, pitch);
        // The name counts as tracked from here on, so a second queueSpawn of the same name before
        // the next tick is refused.
        BOTS.put(key(name), b);
        return true;
    }

    private static BotPlayer join(MinecraftServer server, Bot b, Spawn at) {
        try {
            b.player = BotPlayer.join(server, b.name, at.level(), at.pos(), at.yaw(), at.pitch());
        } catch (RuntimeException e) {
            TellaRix.LOGGER.error("[TellaRix] Bot '{}' could not join", b.name, e);
            BOTS.remove(key(b.name));
            return null;
        }
        // Counted only after the player exists.
        Stats.inc("bot_names." + b.name);
        // a bot with no style of its own gets one rolled, kept like a style set per bot
        if (BotSettings.playStyleFor(b.name) == BotSettings.PlayStyle.DEFAULT) BotSettings.setPlayStyle(b.name, BotSettings.rollPlayStyle(ThreadLocalRandom.current()));
        // Must follow the assignment of b.player, since the controller is built around that
        // player.
        startAi(server, b);
        return b.player;
    }

    /** Drops a bot that is leaving: its entry, orders, manual control and AI. */
    public static void forget(BotPlayer bot) {
        Bot gone = null;
        for (Bot b : BOTS.values()) {
            // The whole map is scanned by reference; the last matching entry would be the one
            // forgotten.
            if (b.player == bot) gone = b;
        }
        if (gone == null) return;
        String k = key(gone.name);
        BOTS.remove(k);
        FOLLOW.remove(k);
        ATTACK.remove(k);
        LOOK.remove(k);
        ControlCli.forget(gone.name);
        // Manual control is dropped under both the spawn name and the current scoreboard name, in
        // case they differ.
        ControlCli.forget(bot.getScoreboardName());
        // Removes the controller from AI and shuts it down.
        stopAi(k);
    }

    /** Removes every bot and forgets queued spawns; the server is stopping. */
    public static void killAll(MinecraftServer server) {
        // A copy is walked, so BOTS may change during the disconnects without breaking the loop.
        // Queued bots with no player are simply dropped by the clear below.
        for (Bot b : new ArrayList<>(BOTS.values())) {
            if (b.player != null) b.player.botPlayerDisconnect(Component.literal("server stopping"));
        }
        BOTS.clear();
        FOLLOW.clear();
        ATTACK.clear();
        LOOK.clear();
    }

    // ---- orders ----

    public static String getFollowTarget(String bot) {
        Follow f = FOLLOW.get(key(bot));
        return f != null ? f.leader() : null;
    }

    public static FollowFormation.Type getFollowFormation(String bot) {
        Follow f = FOLLOW.get(key(bot));
        // NONE when the bot has no follow order.
        return f != null ? f.formation() : FollowFormation.Type.NONE;
    }

    /** Row width of the follow formation; 0 = the formation's default. */
    public static int getFollowRowWidth(String bot) {
        Follow f = FOLLOW.get(key(bot));
        return f != null ? f.rowWidth() : 0;
    }

    public static void setFollowTarget(String bot, String leader, FollowFormation.Type formation, int rowWidth) {
        // Replaces any earlier follow order of this bot.
        FOLLOW.put(key(bot), new Follow(bot, leader, formation, rowWidth));
    }

    public static void clearFollowTarget(String bot) {
        FOLLOW.remove(key(bot));
    }

    /** A follower flies (elytra) while the one it follows is gliding. */
    public static boolean isFollowElytra(String bot) {
        Follow f = FOLLOW.get(key(bot));
        MinecraftServer server = TellaRix.SERVER;
        // False before the server has been set or when the bot follows nobody.
        if (f == null || server == null) return false;
        // Bot-first resolution, so a leader that is itself a bot is found by its tracked name.
        ServerPlayer leader = resolvePlayerOrBotByName(server, f.leader());
        return leader != null && leader.isFallFlying();
    }

    /** The live bots following {@code leader} that fly or walk as {@code fly} says, in order given. */
    public static List<String> followGroupAlive(MinecraftServer server, String leader, boolean fly) {
        List<String> group = new ArrayList<>();
        for (Follow f : FOLLOW.values()) {
            // Leaders match case-insensitively; the leader's own name is not resolved through
            // nicks.
            if (!f.leader().equalsIgnoreCase(leader)) continue;
            ServerPlayer p = resolveTrackedBotPlayer(server, f.bot());
            // Followers not live or dead are left out. Comparing isFollowElytra with fly splits
            // the group into flyers (true) and walkers (false).
            if (p != null && p.isAlive() && isFollowElytra(f.bot()) == fly) group.add(f.bot());
        }
        return group;
    }

    public static String getAttackTarget(String bot) {
        return ATTACK.get(key(bot));
    }

    /** Orders an attack; a bot not told to keep formation leaves the one it follows. */
    public static void setAttackTarget(String bot, String target, boolean keepFormation) {
        ATTACK.put(key(bot), target);
        // Dropping the follow order frees the bot from its formation; with keepFormation it
        // attacks while staying in place in it.
        if (!keepFormation) clearFollowTarget(bot);
    }

    public static void setAttackTarget(String bot, String target) {
        setAttackTarget(bot, target, false);
    }

    public static void clearAttackTarget(String bot) {
        ATTACK.remove(key(bot));
    }

    /** Who {@code bot} is ordered to keep facing, or null. */
    public static String getLookOrder(String bot) {
        return LOOK.get(key(bot));
    }

    /** Orders {@code bot} to keep facing {@code at}: a player's name, or a point as "x y z". */
    public static void setLookOrder(String bot, String at) {
        // Stored unparsed; tickLookAt decides each tick whether it names a point or a player.
        LOOK.put(key(bot), at);
    }

    public static void clearLookOrder(String bot) {
        LOOK.remove(key(bot));
    }

    /** Turns the bot to face the point or the one its look order names, if that one is here. */
    public static void tickLookAt(ServerPlayer bot, MinecraftServer server) {
        // The order is looked up under the bot's real name, so it still applies while the bot
        // wears a nick.
        String order = getLookOrder(NickManager.realName(bot));
        if (order == null) return;
        Vec3 to = lookPoint(order);
        if (to == null) {
            ServerPlayer at = resolveOtherPlayerByName(server, bot, order);
            // Nothing happens when the named player is absent, is the bot itself, or is in another
            // dimension.
            if (at == null || at.level() != bot.level()) return;
            to = at.getEyePosition();
        }
        Vec3 eye = bot.getEyePosition();
        // Yaw and pitch from the bot's eye to the target point; the yaw is applied to both body
        // and head.
        float[] angles = BotMath.getAngles(eye.x, eye.y, eye.z, to.x, to.y, to.z);
        bot.setYRot(angles[0]);
        bot.setXRot(angles[1]);
        bot.setYHeadRot(angles[0]);
    }

    /** The point a look order "x y z" names, or null for a name. */
    private static Vec3 lookPoint(String order) {
        // Split on single spaces: "10 64 -3" gives the point (10, 64, -3), but "10  64 -3" with a
        // double space gives four parts and is treated as a name. Player names hold no spaces, so
        // a valid name never parses as a point.
        String[] xyz = order.split(" ");
        if (xyz.length != 3) return null;
        try {
            return new Vec3(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- tick ----

    /**
     * End of every server tick: queued bots join, bots that left the server by other means are
     * forgotten, the AI of every live bot not under manual control runs, and the team ticks that
     * hang on the bots run.
     */
    public static void onServerTick(MinecraftServer server) {
        tickCount++;
        // A copy is walked because join can remove a failed bot and forget removes a departed one
        // during the loop.
        for (Bot b : new ArrayList<>(BOTS.values())) {
            if (b.pending != null) {
                Spawn at = b.pending;
                // Cleared before the join so the spawn is attempted only once.
                b.pending = null;
                join(server, b, at);
                // A bot that has just joined gets no AI tick until the next server tick.
                continue;
            }
            BotPlayer p = b.player;
            if (p == null) continue;
            // The same reference check as resolveTrackedBotPlayer: a bot missing from the player
            // list has left by some other route and is forgotten here.
            if (server.getPlayerList().getPlayer(p.getUUID()) != p) {
                forget(p);
                continue;
            }
            // Settings are reapplied once every FakePlayerSettings.botPingToTicks ticks.
            if (tickCount % FakePlayerSettings.botPingToTicks == 0) p.applySettings();
            // Manual control is checked under both names, and dead bots are skipped entirely, look
            // orders included.
            if (ControlCli.isManual(b.name) || ControlCli.isManual(p.getScoreboardName()) || !p.isAlive()) continue;
            // A look order is only turned here for a bot without a controller; otherwise the
            // controller handles it.
            if (!tickAi(b)) tickLookAt(p, server);
        }
        // Both pace themselves: formation orders every few ticks, the balancer here.
        TeamFormationOrders.onServerTick(server);
        // With BALANCE_INTERVAL 20, the balancer runs on ticks 20, 40, 60 and so on.
        if (tickCount % BALANCE_INTERVAL == 0) TeamTargetBalancer.tick(server);
    }

    // ---- combat AI: one SwordPvpController per live bot ----

    private static final Map<String, SwordPvpController> AI = new LinkedHashMap<>();

    private static void startAi(MinecraftServer server, Bot b) {
        // Keyed like BOTS; the controller is bound to the player object from this join.
        AI.put(key(b.name), new SwordPvpController(b.player, server));
    }

    private static void stopAi(String k) {
        SwordPvpController ai = AI.remove(k);
        // Shut down only after removal, so no later tick can reach the stopped controller.
        if (ai != null) ai.shutdown();
    }

    /** Runs the bot's AI for this tick; false when it has none. The AI handles look orders itself. */
    private static boolean tickAi(Bot b) {
        SwordPvpController ai = AI.get(key(b.name));
        // Only the false result lets onServerTick turn the bot for its look order itself.
        if (ai == null) return false;
        ai.tick();
        return true;
    }

    public static Collection<SwordPvpController> activeControllers() {
        // A live view of the map's values, not a copy, so it reflects bots that join or leave
        // afterwards.
        return AI.values();
    }

    /** Tells the bot's AI who hit it (revenge). */
    public static void notifyBotHurtBy(String bot, String attacker) {
        Bot b = lookup(bot);
        // Resolved through lookup so a nick works; AI is keyed by the canonical name.
        SwordPvpController ai = b != null ? AI.get(key(b.name)) : null;
        if (ai != null) ai.notifyHurtBy(attacker);
    }

    /** Name of whoever the bot's AI is fighting, or null. */
    public static String currentTargetName(String bot) {
        Bot b = lookup(bot);
        SwordPvpController ai = b != null ? AI.get(key(b.name)) : null;
        LivingEntity target = ai != null ? ai.getTarget() : null;
        // The target's display name, not necessarily the name the bots were ordered with.
        return target != null ? target.getName().getString() : null;
    }
}
