// Stand-in for the Paper/Minecraft host (not the real server): something that handles packets.
package net.minecraft.network;

public interface PacketListener {
}
