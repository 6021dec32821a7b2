// Stand-in for the Paper/Minecraft host (not the real server): a boat: floats on water and carries a rider; hits break it.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractBoat extends Entity {
    private float damage;

    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
    }

    @Override public boolean isPickable() { return true; }

    /** Right-click boards the boat. */
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, Vec3 at) {
        if (player.isShiftKeyDown()) return net.minecraft.world.InteractionResult.PASS;
        return player.startRiding(this) ? net.minecraft.world.InteractionResult.SUCCESS : net.minecraft.world.InteractionResult.PASS;
    }

    @Override protected boolean canAddPassenger(Entity p) { return getPassengers().size() < 2; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved()) return false;
        damage += amount * 10.0f;
        // Breaking only discards the boat. A real boat also drops its item when broken by a player
        // who is not in creative.
        if (damage > 40.0f || source.isCreativePlayer()) discard();
        return true;
    }

    /** The rider steers: forward input pushes along the rider's yaw. */
    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        Entity rider = getFirstPassenger();
        if (rider instanceof LivingEntity l) {
            setYRot(l.getYRot());
            if (l.zza != 0) moveRelative(0.04f * Math.signum(l.zza), new Vec3(0, 0, 1));
        }
        Vec3 d = getDeltaMovement();
        double dy = isInWater() ? Math.min(d.y + 0.04, 0.1) : d.y - 0.04;
        setDeltaMovement(d.x, dy, d.z);
        move(getDeltaMovement());
        float friction = isInWater() ? 0.9f : onGround() ? 0.5f : 0.9f;
        d = getDeltaMovement();
        setDeltaMovement(d.x * friction, d.y * 0.9, d.z * friction);
    }

    @Override public float maxUpStep() { return 0.0f; }
}
