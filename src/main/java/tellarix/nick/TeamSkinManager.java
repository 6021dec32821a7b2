package tellarix.nick;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.platform.Internals;
import tellarix.team.TeamManager;

/**
 * Team skins: every online bot on a team with a {@code teamSkin} wears that skin, resolved
 * from {@link SkinStorage#TEAM_DIR} through the same MineSkin + cache pipeline as nick skins.
 * Runs on the server tick, so the skin also reaches bots that join a team later.
 *
 * <p>Applies by replacing the textures property on the bot's current GameProfile. Nicked bots
 * are left alone; bots that leave a skinned team get the team skin taken off again.
 */
public final class TeamSkinManager {
    private TeamSkinManager() {}

    // Ticks between team skin checks.
    private static final int CHECK_INTERVAL = 40;

    // Resolved textures, keyed by lowercased skin name.
    private static final Map<String, String[]> TEXTURES = new ConcurrentHashMap<>();
    // Absent = resolvable now. A failed resolve backs off, doubling from 1 min up to 30 min.
    private static final Map<String, long[]> FAILED = new ConcurrentHashMap<>(); // [due, delay]
    private static final long RETRY_MIN_MS = 60_000L;
    private static final long RETRY_MAX_MS = 1_800_000L;
    // Bot UUID -> the team texture value this manager put on it, so it can be taken off again.
    private static final Map<UUID, String> DRESSED = new ConcurrentHashMap<>();

    private static int tickCounter = 0;

    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    /** Resolve a skin now, ignoring any backoff. */
    public static void warm(MinecraftServer server, String skinName) {
        if (skinName == null || skinName.isBlank()) return;
        // A deliberate warm bypasses any backoff.
        FAILED.remove(key(skinName));
        resolve(server, skinName);
    }

    private static void resolve(MinecraftServer server, String skinName) {
        String k = key(skinName);
        // Only one resolve per skin is in flight. Later callers return until it completes.
        if (RESOLVING.putIfAbsent(k, Boolean.TRUE) != null) return;
        SkinStorage.getTexture(server, SkinStorage.TEAM_DIR, skinName).whenComplete((tex, err) -> {
            // The in-flight mark is cleared before anything else, so a later check can start a new
            // resolve.
            RESOLVING.remove(k);
            if (err == null && tex != null) {
                FAILED.remove(k);
                TEXTURES.put(k, tex);
                TellaRix.LOGGER.info("[TellaRix] Team skin '{}' ready", skinName);
                return;
            }
            // Async failures arrive wrapped, so the cause holds the useful message.
            Throwable cause = err == null ? null
                    : (err.getCause() != null ? err.getCause() : err);
            // Exponential backoff per skin: repeat failures are not retried on every check.
            long now = System.currentTimeMillis();
            // The entry stays until a success or a warm, so each further failure doubles the
            // previous delay.
            long[] next = FAILED.compute(k, (kk, prev) -> {
                // Successive delays are 60, 120, 240, 480 and 960 s. The sixth would be 1920 s and
                // is capped at 1800 s, which then repeats.
                long delay = prev == null ? RETRY_MIN_MS : Math.min(prev[1] * 2, RETRY_MAX_MS);
                return new long[] { now + delay, delay };
            });
            TellaRix.LOGGER.warn("[TellaRix] Team skin '{}' could not be loaded: {} (retrying in {}s)",
                    skinName,
                    cause == null ? "unknown error" : cause.getMessage(),
                    next[1] / 1000);
        });
    }

    private static final Map<String, Boolean> RESOLVING = new ConcurrentHashMap<>();
    private static boolean backingOff(String skinName) {
        long[] f = FAILED.get(key(skinName));
        return f != null && System.currentTimeMillis() < f[0];
    }

    /** How many of the team's ONLINE bots currently wear the team skin. */
    public static int wearing(MinecraftServer server, TeamManager.BotTeam team) {
        // Wearing is judged by texture value, so a nicked bot in another skin does not count.
        String[] tex = team.teamSkin == null ? null : TEXTURES.get(key(team.teamSkin));
        if (tex == null) return 0;
        int n = 0;
        for (ServerPlayer bot : botsOf(server, team)) {
            if (tex[0].equals(currentTexture(bot))) n++;
        }
        return n;
    }

    public static int online(MinecraftServer server, TeamManager.BotTeam team) {
        return botsOf(server, team).size();
    }

    /** True when this skin's texture is resolved. */
    public static boolean isReady(String skinName) {
        return skinName != null && TEXTURES.containsKey(key(skinName));
    }

    /** Strip the skin back off a team's online bots. */
    public static void revert(MinecraftServer server, TeamManager.BotTeam team) {
        for (ServerPlayer bot : botsOf(server, team)) {
            // Any textures property is removed here, not only one this manager put on.
            DRESSED.remove(bot.getUUID());
            if (currentTexture(bot) == null) continue;
            applyTexture(bot, null);
        }
    }

    /**
     * Every {@link #CHECK_INTERVAL} ticks: dress the bots of skinned teams whose texture is
     * resolved (starting a resolve otherwise), then undress bots this manager dressed that are
     * no longer on a skinned team.
     */
    public static void onServerTick(MinecraftServer server) {
        if (++tickCounter < CHECK_INTERVAL) return;
        tickCounter = 0;

        // All online bots of skinned teams are recorded, even while the texture is unresolved, so
        // the undress pass does not strip a bot whose skin is still loading.
        Set<UUID> seen = new HashSet<>();
        for (TeamManager.BotTeam team : TeamManager.allTeams()) {
            String skin = team.teamSkin;
            if (skin == null || skin.isBlank()) continue;
            List<ServerPlayer> bots = botsOf(server, team);
            for (ServerPlayer bot : bots) {
                seen.add(bot.getUUID());
            }
            String[] tex = TEXTURES.get(key(skin));
            if (tex == null) {
                // Not resolved yet -- a later check applies it once the fetch completes.
                if (!backingOff(skin)) resolve(server, skin);
                continue;
            }
            for (ServerPlayer bot : bots) {
                // Nicked bots keep their nick's look.
                if (NickManager.isNicked(bot) || tex[0].equals(currentTexture(bot))) continue;
                applyTexture(bot, tex);
                DRESSED.put(bot.getUUID(), tex[0]);
            }
        }
        Iterator<Map.Entry<UUID, String>> it = DRESSED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, String> e = it.next();
            if (seen.contains(e.getKey())) continue;
            // The entry is dropped even when the bot is offline, so a returning bot is not
            // undressed later.
            it.remove();
            // Only undress a bot still wearing the texture we put on it.
            ServerPlayer bot = server.getPlayerList().getPlayer(e.getKey());
            // A bot whose textures were changed by something else keeps them.
            if (bot != null && e.getValue().equals(currentTexture(bot))) {
                applyTexture(bot, null);
            }
        }
    }

    /** The value of the player's first textures property, or null. */
    private static String currentTexture(ServerPlayer p) {
        // Only the first textures property is read.
        for (Property prop : p.getGameProfile().properties().get("textures")) {
            return prop.value();
        }
        return null;
    }

    /** Replace the textures property ({@code tex} = {value, signature}; null removes it). */
    private static void applyTexture(ServerPlayer p, String[] tex) {
        GameProfile cur = p.getGameProfile();
        Multimap<String, Property> backing = LinkedHashMultimap.create();
        cur.properties().forEach((k, v) -> {
            if (!"textures".equals(k)) backing.put(k, v);
        });
        if (tex != null) {
            // A missing or empty signature gives an unsigned property.
            Property prop = tex[1] != null && !tex[1].isEmpty()
                    ? new Property("textures", tex[0], tex[1])
                    : new Property("textures", tex[0]);
            backing.put("textures", prop);
        }
        // The id and name are kept, so a nick name survives a skin change.
        Internals.get().setGameProfile(p, new GameProfile(cur.id(), cur.name(), new PropertyMap(backing)));
        refresh(p);
    }

    /** Re-send the player's info and re-track their entity for every other player. */
    private static void refresh(ServerPlayer p) {
        ServerLevel level = p.level();
        PlayerList playerList = level.getServer().getPlayerList();

        playerList.broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(p.getUUID())));
        playerList.broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(p)));

        ChunkMap.TrackedEntity tracked = Internals.get().trackedEntity(level.getChunkSource().chunkMap, p.getId());
        if (tracked == null) return;
        for (ServerPlayer viewer : playerList.getPlayers()) {
            if (viewer == p) continue;
            tracked.removePlayer(viewer);
            tracked.updatePlayer(viewer);
        }
    }

    /** The team's online bots, by exact name or through the bot tracker. */
    private static List<ServerPlayer> botsOf(MinecraftServer server, TeamManager.BotTeam team) {
        List<ServerPlayer> out = new ArrayList<>();
        for (String name : team.getBotNames()) {
            // The exact name is tried first and the bot tracker second. A name listed twice yields
            // the bot twice.
            ServerPlayer p = server.getPlayerList().getPlayerByName(name);
            if (p == null) {
                p = BotManager.resolveTrackedBotPlayer(server, name);
            }
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }
}
