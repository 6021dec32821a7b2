// Stand-in for the Paper/Minecraft host (not the real server): a block's collision shape as one box in block-local coordinates (or none).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * One box at most, unlike game shapes; an empty shape's bounds() gives null where the game throws.
 */
public final class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() { return box == null; }

    /** The box's far edge on that axis; negative infinity when empty. */
    public double max(Direction.Axis axis) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return switch (axis) {
            case X -> box.maxX;
            case Y -> box.maxY;
            case Z -> box.maxZ;
        };
    }

    /** The box in block-local coordinates; null when empty. */
    public AABB bounds() { return box; }
}
