// Stand-in for the Paper/Minecraft host (not the real server): a block that gravity pulls down (sand): it drops into the air below when placed.
package net.minecraft.world.level.block;

/**
 * Adds nothing to Block here. Vanilla falling blocks turn into falling entities when unsupported.
 */
public class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }
}
