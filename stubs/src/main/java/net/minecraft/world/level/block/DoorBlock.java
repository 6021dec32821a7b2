// Stand-in for the Paper/Minecraft host (not the real server): a two-block door.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public class DoorBlock extends Block {
    public static final Property<Boolean> OPEN = BlockStateProperties.OPEN;
    public static final Property<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final Property<Boolean> POWERED = BlockStateProperties.POWERED;

    private final BlockSetType type;

    public DoorBlock(BlockSetType type, Properties properties) {
        // Only open, half and powered are set here. Vanilla doors also carry facing and hinge.
        super(properties.property(OPEN, false).property(HALF, DoubleBlockHalf.LOWER).property(POWERED, false));
        this.type = type;
    }

    public BlockSetType type() { return type; }
}
