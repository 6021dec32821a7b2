// Stand-in for the Paper/Minecraft host (not the real server): a network packet.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
