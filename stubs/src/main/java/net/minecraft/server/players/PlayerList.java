// Stand-in for the Paper/Minecraft host (not the real server): the players on the server: joining, leaving, lookups and broadcasts.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Operators are a plain in-memory set of UUIDs here, so nothing is read from or saved to the
     * server's ops list as the game does.
     */
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Puts a joining player into its level and the list, with a fresh play connection. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        // No player data is loaded and no login packets or join message are sent in this stub,
        // unlike the game, which does all three when a player joins.
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        ServerLevel level = player.level();
        players.add(player);
        level.addNewPlayer(player);
        org.bukkit.craftbukkit.event.CraftEventFactory.callJoin(player);
    }

    /** Takes a player out of the level and the list. */
    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        org.bukkit.craftbukkit.event.CraftEventFactory.callQuit(player);
        player.closeContainer();
        player.stopRiding();
        player.level().removePlayerImmediately(player);
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public void op(UUID id) { ops.add(id); }

    public boolean isOp(UUID id) { return ops.contains(id); }

    /** Sends a packet to every player (packets go nowhere here). */
    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : players) if (p.connection != null) p.connection.send(packet);
    }

    /** A chat line for everyone; it is shown on the console once. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        // The overlay flag is ignored and no player receives the line in this stub; the game sends
        // it to every player's chat, or to the action bar when overlay is true.
        server.print(ChatFormatting.stripFormatting(message.getString()));
    }

    public void broadcastDeath(ServerPlayer player, DamageSource source) {
        String killer = source.getEntity() != null ? " by " + source.getEntity().getName().getString() : "";
        server.print(player.getGameProfile().name() + " died (" + source.getMsgId() + ")" + killer);
    }

    /** Brings a dead player back at spawn. */
    public void tick() {
        for (ServerPlayer p : List.copyOf(players)) if (p.connection != null) p.connection.tick();
    }
}
