// Stand-in for the Paper/Minecraft host (not the real server): finds the first entity along a ray.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The nearest entity in the area whose box the segment from-to passes through, within maxDistSqr of from. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistSqr) {
        EntityHitResult best = null;
        double bestD = maxDistSqr;
        Vec3 d = to.subtract(from);
        for (Entity e : shooter.level().getEntities(shooter, area, filter)) {
            AABB box = e.getBoundingBox().inflate(0.3);
            if (box.contains(from)) {
                if (bestD >= 0) {
                    best = new EntityHitResult(e, from);
                    bestD = 0;
                }
                continue;
            }
            // This samples 40 points along the segment instead of clipping the box exactly as the
            // real method does. A box shorter along the ray than a fortieth of the segment can be
            // missed, and every box is widened by a fixed 0.3.
            for (int i = 1; i <= 40; i++) {
                Vec3 p = from.add(d.scale(i / 40.0));
                if (box.contains(p)) {
                    double dist = from.distanceToSqr(p);
                    if (dist < bestD) {
                        bestD = dist;
                        best = new EntityHitResult(e, p);
                    }
                    break;
                }
            }
        }
        return best;
    }
}
