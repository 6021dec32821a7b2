// Stand-in for the Paper/Minecraft host (not the real server): a network protocol description.
package net.minecraft.network;

public interface ProtocolInfo<T extends PacketListener> {
}
