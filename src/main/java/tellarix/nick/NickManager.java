package tellarix.nick;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.util.List;
import java.util.Locale;
import java.util.Map;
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

/**
 * Per-player nickname state. The real profile is remembered by UUID; a nickname replaces the
 * player's GameProfile name (and optionally its skin) and is re-sent to all clients.
 */
public final class NickManager {
    private NickManager() {}

    /**
     * original is the profile from before the first nick. nickName is compared with the live
     * profile to tell whether the entry still applies.
     */
    private record Nick(GameProfile original, String nickName) {}

    private static final Map<UUID, Nick> ORIGINALS = new ConcurrentHashMap<>();
    /** lowercased nick -> uuid, for reverse-resolving nicked names. */
    private static final Map<String, UUID> BY_NICK = new ConcurrentHashMap<>();

    /** True only while this player is actually wearing our nick — the map entry alone is
     *  stale if the player's GameProfile was swapped by something else. */
    private static boolean current(ServerPlayer p, Nick n) {
        // Exact, case-sensitive comparison with the live profile name.
        return n != null && n.nickName().equals(p.getGameProfile().name());
    }

    public static boolean isNicked(ServerPlayer p) {
        return current(p, ORIGINALS.get(p.getUUID()));
    }

    public static String realName(ServerPlayer p) {
        Nick n = ORIGINALS.get(p.getUUID());
        return current(p, n) ? n.original().name() : p.getScoreboardName();
    }

    /** Map a possibly-nicked name back to the real one. */
    public static String realNameOf(String name) {
        // Nobody nicked: nothing to resolve.
        if (name == null || BY_NICK.isEmpty()) return name;
        UUID id = BY_NICK.get(name.toLowerCase(Locale.ROOT));
        if (id == null) return name;
        MinecraftServer server = TellaRix.SERVER;
        ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(id);
        Nick n = ORIGINALS.get(id);
        // Only resolve a name that is an online player's current nick right now.
        if (p != null && current(p, n) && n.nickName().equalsIgnoreCase(name)) {
            // Tracked bot names are kept as given.
            if (BotManager.isTrackedBotName(name)) return name;
            return n.original().name();
        }
        return name;
    }

    private static void unindex(UUID id, Nick n) {
        // The two-argument remove drops the key only while it still maps to this UUID, so another
        // player's entry for the same lowercased nick survives.
        if (n != null) BY_NICK.remove(n.nickName().toLowerCase(Locale.ROOT), id);
    }

    /** Apply (or change) a nickname. {@code skinTex} = {value, signature} or null for name-only
     *  (then the current skin is kept). */
    public static void apply(ServerPlayer p, String newName, String[] skinTex) {
        Nick prev = ORIGINALS.get(p.getUUID());
        // Keep the ORIGINAL profile across re-nicks.
        GameProfile original = current(p, prev) ? prev.original() : p.getGameProfile();
        unindex(p.getUUID(), prev);
        ORIGINALS.put(p.getUUID(), new Nick(original, newName));
        BY_NICK.put(newName.toLowerCase(Locale.ROOT), p.getUUID());

        // Properties come from the current profile, not the original, so a re-nick without a skin
        // keeps the skin from the previous nick.
        GameProfile cur = p.getGameProfile();
        Multimap<String, Property> backing = LinkedHashMultimap.create();
        cur.properties().forEach((k, v) -> {
            // With a new skin, the old textures property must not ride along beside it.
            if (skinTex == null || !"textures".equals(k)) backing.put(k, v);
        });
        if (skinTex != null) {
            backing.put("textures", new Property("textures", skinTex[0], skinTex[1]));
        }
        // The UUID is kept so clients treat this as the same player.
        GameProfile nicked = new GameProfile(cur.id(), newName, new PropertyMap(backing));
        Internals.get().setGameProfile(p, nicked);
        refresh(p);
    }

    /** Remove a nickname, back to the original identity. */
    public static boolean stop(ServerPlayer p) {
        // The entry is removed even when stale, so a stale entry is cleared and false is returned
        // without touching the profile.
        Nick n = ORIGINALS.remove(p.getUUID());
        unindex(p.getUUID(), n);
        if (!current(p, n)) return false;
        Internals.get().setGameProfile(p, n.original());
        refresh(p);
        return true;
    }

    public static String originalName(UUID id) {
        Nick n = ORIGINALS.get(id);
        return n == null ? null : n.original().name();
    }

    /** Drop all nick state for a player. */
    public static void forget(UUID id) {
        // Only the maps are cleared. The player's profile is left as it is.
        unindex(id, ORIGINALS.remove(id));
    }

    /**
     * Re-sync the player's identity for all clients: drop + re-add in player info
     * so tab/chat update, then re-track their entity for every other player so nametags
     * and skins update.
     */
    private static void refresh(ServerPlayer p) {
        ServerLevel level = p.level();
        PlayerList playerList = level.getServer().getPlayerList();

        // The entry is removed first so that the initializing update that follows adds it again
        // with the new name and properties.
        playerList.broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(p.getUUID())));
        playerList.broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(p)));

        // Get the TrackedEntity via Internals and remove+re-add each viewer on it.
        ChunkMap.TrackedEntity tracked = Internals.get().trackedEntity(level.getChunkSource().chunkMap, p.getId());
        // Without a tracked entity, only the player list is refreshed.
        if (tracked == null) return;
        for (ServerPlayer viewer : playerList.getPlayers()) {
            // A player is not tracked by itself.
            if (viewer == p) continue;
            tracked.removePlayer(viewer);
            tracked.updatePlayer(viewer);
        }
    }
}
