// Stand-in for the Paper/Minecraft host (not the real server): a TNT minecart: a burning projectile or fire sets it off (power 4); other hits break it.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MinecartTNT extends Entity {
    public MinecartTNT(EntityType<? extends MinecartTNT> type, Level level) {
        super(type, level);
    }

    @Override public boolean isPickable() { return true; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved()) return false;
        Entity direct = source.getDirectEntity();
        if (source.isFire() || source.is("explosion") || direct != null && direct.isOnFire()) {
            explode(level, source.getEntity());
            return true;
        }
        discard();
        level.addFreshEntity(new ItemEntity(level, getX(), getY(), getZ(), new ItemStack(Items.TNT_MINECART)));
        return true;
    }

    public void explode(ServerLevel level, Entity causing) {
        if (isRemoved()) return;
        discard();
        // The blast power is always 4 here, while the game makes a moving cart's blast bigger the
        // faster it goes.
        level.explode(this, causing, getX(), getY(), getZ(), 4.0f);
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        Vec3 d = getDeltaMovement();
        setDeltaMovement(d.x * 0.95, d.y - 0.04, d.z * 0.95);
        move(getDeltaMovement());
        if (isOnFire() && level() instanceof ServerLevel sl) explode(sl, null);
    }
}
