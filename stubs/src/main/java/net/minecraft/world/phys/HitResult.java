// Stand-in for the Paper/Minecraft host (not the real server): where a ray stopped.
package net.minecraft.world.phys;

public abstract class HitResult {
    /** What a ray hit. */
    public enum Type { MISS, BLOCK, ENTITY }

    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() { return location; }

    public abstract Type getType();
}
