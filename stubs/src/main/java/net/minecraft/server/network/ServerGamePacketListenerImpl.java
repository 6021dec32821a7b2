// Stand-in for the Paper/Minecraft host (not the real server): a player's play connection handler: kicks, teleports, latency; there is no client to load or unload.
package net.minecraft.server.network;

import java.util.Set;

import io.papermc.paper.adventure.PaperAdventure;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

import org.bukkit.event.player.PlayerKickEvent;

public class ServerGamePacketListenerImpl implements PacketListener {
    protected final MinecraftServer server;
    public final Connection connection;
    public final ServerPlayer player;
    private int latency;
    private boolean disconnected;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.latency = cookie.latency();
        connection.setListener(this);
        player.connection = this;
    }

    public int latency() { return latency; }

    public void send(Packet<?> packet) { connection.send(packet); }

    public void markClientUnloadedAfterDeath() {}

    /** Kicks the player: the connection closes and the player leaves the server. */
    public void disconnect(Component reason, PlayerKickEvent.Cause cause) {
        // The cause is ignored and no PlayerKickEvent is fired in this stub, unlike Paper, which
        // calls the event first and keeps the player connected if it is cancelled.
        if (disconnected) return;
        disconnected = true;
        connection.disconnect(reason);
        server.getPlayerList().remove(player);
    }

    public void disconnect(net.kyori.adventure.text.Component reason) { disconnect(PaperAdventure.asVanilla(reason), PlayerKickEvent.Cause.PLUGIN); }

    public void disconnect(net.kyori.adventure.text.Component reason, PlayerKickEvent.Cause cause) { disconnect(PaperAdventure.asVanilla(reason), cause); }

    /** Moves the player; parts in relatives are added to the current values. */
    public void teleport(PositionMoveRotation pos, Set<Relative> relatives) {
        // The player is moved at once in this stub; the game also sends a position packet and
        // waits for the client to confirm it.
        PositionMoveRotation now = PositionMoveRotation.of(player);
        PositionMoveRotation to = PositionMoveRotation.calculateAbsolute(now, pos, relatives);
        player.stopRiding();
        player.snapTo(to.position().x, to.position().y, to.position().z, to.yRot(), to.xRot());
        player.setYHeadRot(to.yRot());
        player.setDeltaMovement(to.deltaMovement());
        player.resetFallDistance();
    }

    /** There is no client whose position could be corrected here. */
    public void resetPosition() {}

    /** No packets come in to handle. */
    public void tick() {}
}
