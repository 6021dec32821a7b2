// Stand-in for the Paper/Minecraft host (not the real server): block state properties.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final Property<Boolean> POWERED = new Property<>("powered");
    public static final Property<Boolean> OPEN = new Property<>("open");
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new Property<>("half");
    /**
     * No value ranges here. Vanilla limits charges to 0 through 4.
     */
    public static final Property<Integer> RESPAWN_ANCHOR_CHARGES = new Property<>("charges");

    private BlockStateProperties() {}
}
