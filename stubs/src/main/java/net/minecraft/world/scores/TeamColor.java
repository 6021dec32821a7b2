// Stand-in for the Paper/Minecraft host (not the real server): team colours.
package net.minecraft.world.scores;

import java.util.List;

public enum TeamColor {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED,
    LIGHT_PURPLE, YELLOW, WHITE;

    public static final List<TeamColor> VALUES = List.of(values());
}
