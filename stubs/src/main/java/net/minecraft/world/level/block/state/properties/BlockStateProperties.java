// Stand-in for the Paper/Minecraft host (not the real server): block state properties.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final Property<Boolean> POWERED = bool("powered");
    public static final Property<Boolean> OPEN = bool("open");
    public static final Property<Boolean> WATERLOGGED = bool("waterlogged");
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new Property<>("half", List.of(DoubleBlockHalf.values()));
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing", List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    public static final Property<Integer> LEVEL = new Property<>("level", List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15));
    public static final Property<Integer> RESPAWN_ANCHOR_CHARGES = new Property<>("charges", List.of(0, 1, 2, 3, 4));

    private BlockStateProperties() {}

    private static Property<Boolean> bool(String name) {
        return new Property<>(name, List.of(false, true));
    }
}
