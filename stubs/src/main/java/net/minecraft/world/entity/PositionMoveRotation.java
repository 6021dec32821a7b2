// Stand-in for the Paper/Minecraft host (not the real server): a teleport target.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
    public static PositionMoveRotation of(Entity e) {
        return new PositionMoveRotation(e.position(), e.getDeltaMovement(), e.getYRot(), e.getXRot());
    }

    /** The resulting absolute target when the given parts of this are relative to the current one. */
    public static PositionMoveRotation calculateAbsolute(PositionMoveRotation current, PositionMoveRotation change, java.util.Set<Relative> rel) {
        double x = rel.contains(Relative.X) ? current.position.x + change.position.x : change.position.x;
        double y = rel.contains(Relative.Y) ? current.position.y + change.position.y : change.position.y;
        double z = rel.contains(Relative.Z) ? current.position.z + change.position.z : change.position.z;
        float yr = rel.contains(Relative.Y_ROT) ? current.yRot + change.yRot : change.yRot;
        float xr = rel.contains(Relative.X_ROT) ? current.xRot + change.xRot : change.xRot;
        Vec3 d = change.deltaMovement;
        Vec3 cd = current.deltaMovement;
        // Delta movement is never rotated to the new facing here, unlike Minecraft's ROTATE_DELTA
        // option.
        Vec3 delta = new Vec3(rel.contains(Relative.DELTA_X) ? cd.x + d.x : d.x,
                rel.contains(Relative.DELTA_Y) ? cd.y + d.y : d.y, rel.contains(Relative.DELTA_Z) ? cd.z + d.z : d.z);
        return new PositionMoveRotation(new Vec3(x, y, z), delta, yr, xr);
    }
}
