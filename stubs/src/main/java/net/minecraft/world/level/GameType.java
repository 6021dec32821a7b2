// Stand-in for the Paper/Minecraft host (not the real server): game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, SPECTATOR;

    public boolean isCreative() { return this == CREATIVE; }
}
