// Stand-in for the Paper/Minecraft host (not the real server): upper or lower half of a two-block block.
package net.minecraft.world.level.block.state.properties;

/**
 * toString gives UPPER or LOWER here; the game's enum prints its lower-case serialized name.
 */
public enum DoubleBlockHalf {
    UPPER, LOWER
}
