// Stand-in for the Paper/Minecraft host (not the real server): the material of a door or button set.
package net.minecraft.world.level.block.state.properties;

/**
 * Only canOpenByHand is kept here. Vanilla also holds sounds and more.
 */
public record BlockSetType(boolean canOpenByHand) {
    public static final BlockSetType OAK = new BlockSetType(true);
    public static final BlockSetType IRON = new BlockSetType(false);
}
