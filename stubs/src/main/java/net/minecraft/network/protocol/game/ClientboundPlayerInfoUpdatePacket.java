// Stand-in for the Paper/Minecraft host (not the real server): tells clients about players in the tab list.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps the players themselves and no action set, unlike Minecraft's packet, which holds actions
 * and one entry per player.
 */
public record ClientboundPlayerInfoUpdatePacket(List<ServerPlayer> entries) implements Packet<PacketListener> {
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(java.util.Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(List.copyOf(players));
    }
}
