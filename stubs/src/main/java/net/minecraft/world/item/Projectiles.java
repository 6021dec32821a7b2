// Stand-in for the Paper/Minecraft host (not the real server): launches arrows and thrown items from a shooter's eyes along its look.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownItem;
import net.minecraft.world.level.Level;

public final class Projectiles {
    private Projectiles() {}

    public static ThrownItem shootArrow(Level level, LivingEntity shooter, ItemStack arrow, float speed, boolean critical) {
        ThrownItem t = new ThrownItem(EntityTypes.ARROW, level, shooter, arrow.copyWithCount(1));
        t.setCritArrow(critical);
        t.shoot(shooter.getLookAngle(), speed);
        level.addFreshEntity(t);
        return t;
    }

    /** Pearls, potions, snowballs, wind charges and tridents. */
    public static ThrownItem throwItem(Level level, LivingEntity thrower, ItemStack stack) {
        ThrownItem t = new ThrownItem(EntityTypes.THROWN_ITEM, level, thrower, stack.copyWithCount(1));
        // Experience bottles are thrown at 0.5 here with the potions' 20-degree upward tilt,
        // unlike vanilla, which throws them at 0.7.
        float speed = stack.is(Items.TRIDENT) ? 2.5f : stack.is(Items.WIND_CHARGE) ? 1.5f
                : stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION) || stack.is(Items.EXPERIENCE_BOTTLE) ? 0.5f : 1.5f;
        net.minecraft.world.phys.Vec3 dir = thrower.getLookAngle();
        if (speed == 0.5f) dir = net.minecraft.world.phys.Vec3.directionFromRotation(thrower.getXRot() - 20.0f, thrower.getYRot());
        t.shoot(dir, speed);
        level.addFreshEntity(t);
        return t;
    }
}
