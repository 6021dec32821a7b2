// Stand-in for the Paper/Minecraft host (not the real server): the direction of a connection.
package net.minecraft.network.protocol;

/**
 * Has only SERVERBOUND, while Minecraft's enum also has CLIENTBOUND.
 */
public enum PacketFlow { SERVERBOUND }
