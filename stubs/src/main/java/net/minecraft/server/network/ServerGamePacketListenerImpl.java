// Stand-in for the Paper/Minecraft host (not the real server): a player's play connection handler: kicks, teleports, latency.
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
    private boolean clientLoaded = true;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.latency = cookie.latency();
        connection.setListener(this);
        player.connection = this;
    }

    public int latency() { return latency; }

    public void setLatency(int latency) { this.latency = latency; }

    public void send(Packet<?> packet) { connection.send(packet); }



    /** After death the client is treated as not loaded until it respawns. */
    public void markClientUnloadedAfterDeath() { clientLoaded = false; }

    public void markClientLoaded() { clientLoaded = true; }

    public void disconnect(Component reason) { disconnect(reason, PlayerKickEvent.Cause.UNKNOWN); }

    /** Kicks the player: the connection closes and the player leaves the server. */
    public void disconnect(Component reason, PlayerKickEvent.Cause cause) {
        if (disconnected) return;
        disconnected = true;
        connection.disconnect(reason);
        server.getPlayerList().remove(player);
    }

    public void disconnect(net.kyori.adventure.text.Component reason) { disconnect(PaperAdventure.asVanilla(reason), PlayerKickEvent.Cause.PLUGIN); }

    public void disconnect(net.kyori.adventure.text.Component reason, PlayerKickEvent.Cause cause) { disconnect(PaperAdventure.asVanilla(reason), cause); }

    /** Moves the player; parts in relatives are added to the current values. */
    public void teleport(PositionMoveRotation pos, Set<Relative> relatives) {
        PositionMoveRotation now = PositionMoveRotation.of(player);
        PositionMoveRotation to = PositionMoveRotation.calculateAbsolute(now, pos, relatives);
        player.stopRiding();
        player.snapTo(to.position().x, to.position().y, to.position().z, to.yRot(), to.xRot());
        player.setYHeadRot(to.yRot());
        player.setDeltaMovement(to.deltaMovement());
        player.resetFallDistance();
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(new PositionMoveRotation(new net.minecraft.world.phys.Vec3(x, y, z), net.minecraft.world.phys.Vec3.ZERO, yRot, xRot), Set.of());
    }

    /** Takes the player's current position as the last known good one (nothing to correct here). */
    public void resetPosition() {
        player.xo = player.getX();
        player.yo = player.getY();
        player.zo = player.getZ();
    }

    public void tick() {}
}
