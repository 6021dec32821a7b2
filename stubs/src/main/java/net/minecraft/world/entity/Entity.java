// Stand-in for the Paper/Minecraft host (not the real server): an entity in a level: position, rotation, motion, box, tags, block collision.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_WITH_PLAYER
    }

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    /** How far the entity actually moved last tick. */
    private Vec3 knownMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    protected boolean onGround;
    public boolean horizontalCollision;
    public double fallDistance;
    public int tickCount;
    public int invulnerableTime;
    private int remainingFireTicks;
    private int airSupply = 300;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    public boolean noPhysics;
    private boolean wasTouchingWater;
    private boolean wasEyeInWater;
    private boolean wasInLava;
    /** Movement scale while inside a cobweb-like block; null when free. */
    protected Vec3 stuckSpeedMultiplier;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    protected final RandomSource random = RandomSource.create();
    private Object bukkitEntity;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
    }

    // ---- identity

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }

    public Component getName() { return Component.literal(type.toString()); }
    public String getScoreboardName() { return uuid.toString(); }

    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    /** The Bukkit-side wrapper, made on first use and kept. */
    public org.bukkit.craftbukkit.entity.CraftEntity getBukkitEntity() {
        if (bukkitEntity == null) bukkitEntity = org.bukkit.craftbukkit.entity.CraftEntity.getEntity(this);
        return (org.bukkit.craftbukkit.entity.CraftEntity) bukkitEntity;
    }

    // ---- position and rotation

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getY(double heightFraction) { return position.y + getBbHeight() * heightFraction; }
    public int getBlockY() { return Mth.floor(position.y); }
    public BlockPos blockPosition() { return BlockPos.containing(position); }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox();
    }

    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        absMoveTo(x, y, z, yRot, xRot);
    }

    /** Moves to a point in this level, clearing the fall. */
    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
        fallDistance = 0;
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float r) { if (Float.isFinite(r)) this.yRot = r; }
    public void setXRot(float r) { if (Float.isFinite(r)) this.xRot = Mth.clamp(r % 360.0f, -90.0f, 90.0f); }
    /** A plain entity has no head or body turned apart from itself. */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float r) {}
    public void setYBodyRot(float r) {}

    public Vec3 getViewVector(float partial) { return Vec3.directionFromRotation(getXRot(), getYRot()); }
    public Vec3 getLookAngle() { return getViewVector(1.0f); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 v) { this.deltaMovement = deltaMovement.add(v); }
    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); }
    public Vec3 getKnownMovement() { return knownMovement; }

    // ---- size

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return type.getEyeHeight(); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    public AABB getBoundingBox() { return bb; }

    protected AABB makeBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + getBbHeight(), position.z + w);
    }

    public double distanceTo(Entity e) { return Math.sqrt(distanceToSqr(e)); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    // ---- state flags

    public boolean onGround() { return onGround; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { this.shiftKeyDown = b; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean b) { this.sprinting = b; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean b) { this.swimming = b; }
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public boolean isPickable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean isInvulnerable() { return false; }

    public boolean isInWater() { return wasTouchingWater; }
    public boolean isInLava() { return wasInLava; }
    public boolean isUnderWater() { return wasEyeInWater; }
    /**
     * Rain never counts in this stub; the game's check is also true while the entity stands in
     * rain.
     */
    public boolean isInWaterOrRain() { return wasTouchingWater; }

    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int a) { this.airSupply = a; }
    public int getMaxAirSupply() { return 300; }

    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void igniteForSeconds(float s) { remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(s * 20.0f)); }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean fireImmune() { return false; }

    // ---- riding

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean startRiding(Entity v) { return startRiding(v, false, true); }

    public boolean startRiding(Entity v, boolean force, boolean sendEvent) {
        if (v == this || v == vehicle || v.isRemoved()) return false;
        if (!force && !v.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        setShiftKeyDown(false);
        vehicle = v;
        v.passengers.add(this);
        positionRider(v);
        return true;
    }

    protected boolean canAddPassenger(Entity p) { return passengers.isEmpty(); }

    public void stopRiding() {
        if (vehicle == null) return;
        Entity v = vehicle;
        vehicle = null;
        v.passengers.remove(this);
        setPos(getX(), v.getBoundingBox().maxY, getZ());
    }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }

    protected void positionRider(Entity v) {
        setPos(v.getX(), v.getY() + v.getBbHeight() * 0.75, v.getZ());
    }

    // ---- lifecycle

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
        if (level != null) level.onEntityRemoved(this);
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    /** Damage from anything; plain entities ignore it. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    /** Right-click on this entity by a player; plain entities do nothing. */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return InteractionResult.PASS; }

    /** One game tick. */
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        updateFluidState();
        if (wasTouchingWater) remainingFireTicks = 0;
        if (wasInLava && !fireImmune()) {
            igniteForSeconds(15.0f);
            if (level instanceof ServerLevel sl) hurtServer(sl, level.damageSources().lava(), 4.0f);
            fallDistance *= 0.5;
        }
        if (remainingFireTicks > 0) {
            if (!fireImmune() && remainingFireTicks % 20 == 0 && level instanceof ServerLevel sl) {
                hurtServer(sl, level.damageSources().onFire(), 1.0f);
            }
            remainingFireTicks--;
        }
        if (getY() < level.getMinY() - 64 && level instanceof ServerLevel sl) {
            if (!hurtServer(sl, level.damageSources().fellOutOfWorld(), 4.0f) && !(this instanceof LivingEntity)) discard();
        }
    }

    /** Works out whether the box touches water or lava and whether the eyes are under water. */
    protected void updateFluidState() {
        AABB box = bb.deflate(0.001);
        boolean water = false, lava = false;
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    FluidState f = level.getFluidState(p);
                    if (f.isEmpty() || y + f.getHeight(level, p) < box.minY) continue;
                    if (f.is(FluidTags.WATER)) water = true;
                    if (f.is(FluidTags.LAVA)) lava = true;
                }
            }
        }
        // Touching water here only sets the flags and clears the fall; the game also pushes the
        // entity along the water's flow.
        wasTouchingWater = water;
        wasInLava = lava;
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        FluidState ef = level.getFluidState(eye);
        wasEyeInWater = ef.is(FluidTags.WATER) && getEyeY() < eye.getY() + ef.getHeight(level, eye);
        if (water) fallDistance = 0;
    }

    // ---- movement with block collision

    /** Moves by the given amount, stopping at solid blocks and stepping up low ledges. */
    public void move(Vec3 wanted) {
        if (noPhysics) {
            setPos(getX() + wanted.x, getY() + wanted.y, getZ() + wanted.z);
            knownMovement = wanted;
            return;
        }
        if (stuckSpeedMultiplier != null) {
            wanted = wanted.multiply(stuckSpeedMultiplier);
            stuckSpeedMultiplier = null;
            setDeltaMovement(Vec3.ZERO);
        }
        Vec3 start = position;
        Vec3 moved = collide(bb, wanted);
        boolean xHit = Math.abs(moved.x - wanted.x) > 1.0E-7;
        boolean zHit = Math.abs(moved.z - wanted.z) > 1.0E-7;
        boolean yHit = Math.abs(moved.y - wanted.y) > 1.0E-7;
        if ((xHit || zHit) && (onGround || yHit && wanted.y < 0) && maxUpStep() > 0) {
            Vec3 up = collide(bb, new Vec3(0, maxUpStep(), 0));
            AABB raised = bb.move(up);
            Vec3 across = collide(raised, new Vec3(wanted.x, 0, wanted.z));
            AABB over = raised.move(across);
            Vec3 down = collide(over, new Vec3(0, -up.y + Math.min(0, wanted.y), 0));
            Vec3 stepped = up.add(across).add(down);
            if (stepped.horizontalDistanceSqr() > moved.horizontalDistanceSqr() + 1.0E-7) {
                moved = stepped;
                xHit = Math.abs(moved.x - wanted.x) > 1.0E-7;
                zHit = Math.abs(moved.z - wanted.z) > 1.0E-7;
                yHit = false;
            }
        }
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        knownMovement = position.subtract(start);
        horizontalCollision = xHit || zHit;
        onGround = yHit && wanted.y < 0 || moved.y == 0 && wanted.y == 0 && onGround && standingOnSomething();
        checkFall(moved.y);
        Vec3 d = getDeltaMovement();
        setDeltaMovement(xHit ? 0 : d.x, yHit ? 0 : d.y, zHit ? 0 : d.z);
        checkInsideBlocks();
    }

    private boolean standingOnSomething() {
        return !level.getBlockCollisions(bb.move(0, -0.01, 0)).isEmpty();
    }

    public float maxUpStep() { return 0.0f; }

    /** The part of a movement that is free of blocks, taken axis by axis (Y, then X, then Z). */
    protected Vec3 collide(AABB box, Vec3 m) {
        if (m.lengthSqr() == 0) return m;
        List<AABB> walls = level.getBlockCollisions(box.expandTowards(m));
        double dy = m.y;
        for (AABB w : walls) dy = clipY(w, box, dy);
        box = box.move(0, dy, 0);
        // X is always clipped before Z in this stub; the game moves along the larger horizontal
        // component first, so a diagonal move at a block corner can end elsewhere.
        double dx = m.x;
        for (AABB w : walls) dx = clipX(w, box, dx);
        box = box.move(dx, 0, 0);
        double dz = m.z;
        for (AABB w : walls) dz = clipZ(w, box, dz);
        return new Vec3(dx, dy, dz);
    }

    private static double clipY(AABB w, AABB b, double d) {
        if (b.maxX <= w.minX || b.minX >= w.maxX || b.maxZ <= w.minZ || b.minZ >= w.maxZ) return d;
        if (d > 0 && b.maxY <= w.minY) return Math.min(d, w.minY - b.maxY);
        if (d < 0 && b.minY >= w.maxY) return Math.max(d, w.maxY - b.minY);
        return d;
    }

    private static double clipX(AABB w, AABB b, double d) {
        if (b.maxY <= w.minY || b.minY >= w.maxY || b.maxZ <= w.minZ || b.minZ >= w.maxZ) return d;
        if (d > 0 && b.maxX <= w.minX) return Math.min(d, w.minX - b.maxX);
        if (d < 0 && b.minX >= w.maxX) return Math.max(d, w.maxX - b.minX);
        return d;
    }

    private static double clipZ(AABB w, AABB b, double d) {
        if (b.maxY <= w.minY || b.minY >= w.maxY || b.maxX <= w.minX || b.minX >= w.maxX) return d;
        if (d > 0 && b.maxZ <= w.minZ) return Math.min(d, w.minZ - b.maxZ);
        if (d < 0 && b.minZ >= w.maxZ) return Math.max(d, w.maxZ - b.minZ);
        return d;
    }

    /** Adds up the fall while airborne; on landing, hands it to causeFallDamage. */
    protected void checkFall(double dy) {
        if (onGround) {
            if (fallDistance > 0) {
                double fell = fallDistance;
                fallDistance = 0;
                causeFallDamage(fell, 1.0f, level.damageSources().fall());
            }
        } else if (dy < 0) {
            fallDistance -= dy;
        }
    }

    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) { return false; }

    public void resetFallDistance() { fallDistance = 0; }

    /** Slows the entity inside cobweb-like blocks. */
    protected void checkInsideBlocks() {
        AABB box = bb.deflate(1.0E-5);
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    BlockState s = level.getBlockState(new BlockPos(x, y, z));
                    double f = s.getBlock().stuckFactor();
                    // Only this slowing happens in this stub, and the vertical factor is always
                    // 0.05; in the game every block the entity is inside can also act on it (fire,
                    // cactus, pressure plates) and picks its own factors, such as 0.75 upward for
                    // sweet berry bushes.
                    if (f < 1.0) makeStuckInBlock(s, new Vec3(f, 0.05, f));
                }
            }
        }
    }

    public void makeStuckInBlock(BlockState state, Vec3 factor) {
        fallDistance = 0;
        stuckSpeedMultiplier = factor;
    }

    /** Turns a local (strafe, up, forward) input into world motion for the current yaw, scaled by speed. */
    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(speed);
        float s = Mth.sin(getYRot() * ((float) Math.PI / 180.0f));
        float c = Mth.cos(getYRot() * ((float) Math.PI / 180.0f));
        setDeltaMovement(getDeltaMovement().add(v.x * c - v.z * s, v.y, v.z * c + v.x * s));
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format("%.2f", getX())
                + ", y=" + String.format("%.2f", getY()) + ", z=" + String.format("%.2f", getZ()) + "]";
    }
}
