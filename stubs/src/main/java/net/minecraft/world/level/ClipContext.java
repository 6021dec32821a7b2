// Stand-in for the Paper/Minecraft host (not the real server): a ray to trace through blocks: from, to, which block shapes and fluids stop it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    /** Which shape of a block the ray stops at. */
    public enum Block { COLLIDER, OUTLINE, VISUAL }

    /** Which fluids the ray stops at. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }

    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    /** {@code entity}: whose view the ray is; every ray here sees the same blocks. */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Block block() { return block; }
    public Fluid fluid() { return fluid; }
}
