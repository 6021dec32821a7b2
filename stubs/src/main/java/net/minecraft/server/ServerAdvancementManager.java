// Stand-in for the Paper/Minecraft host (not the real server): the server's advancement tree (empty: this world has no advancements).
package net.minecraft.server;

public class ServerAdvancementManager {
}
