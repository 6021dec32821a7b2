// Stand-in for the Paper/Minecraft host (not the real server): a player's advancement progress; this world has no advancements, so there is nothing to clear or reload.
package net.minecraft.server;

public class PlayerAdvancements {
    public void clearTriggers() {}

    public void reload(ServerAdvancementManager manager) {}
}
