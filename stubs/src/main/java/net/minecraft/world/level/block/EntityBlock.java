// Stand-in for the Paper/Minecraft host (not the real server): marks blocks that keep a block entity.
package net.minecraft.world.level.block;

/**
 * Empty here, unlike vanilla, where this interface declares newBlockEntity.
 */
public interface EntityBlock {
}
