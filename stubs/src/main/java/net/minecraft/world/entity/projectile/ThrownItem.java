// Stand-in for the Paper/Minecraft host (not the real server): a flying arrow, pearl, potion, snowball, wind charge, rocket or trident and what it does when it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ThrownItem extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private Entity owner;
    private boolean critical;
    private double baseDamage = 2.0;
    private float gravity = 0.03f;

    public ThrownItem(EntityType<? extends ThrownItem> type, Level level) {
        super(type, level);
    }

    public ThrownItem(EntityType<? extends ThrownItem> type, Level level, Entity owner, ItemStack item) {
        this(type, level);
        this.owner = owner;
        this.item = item;
        if (item.is(net.minecraft.tags.ItemTags.ARROWS) || item.is(Items.TRIDENT)) gravity = 0.05f;
        if (item.is(Items.TRIDENT)) baseDamage = 8.0;
        if (item.is(Items.WIND_CHARGE) || item.is(Items.FIREWORK_ROCKET)) gravity = 0.0f;
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    public void setCritArrow(boolean c) { this.critical = c; }

    /** Sends it off along a direction at a speed (blocks per tick), inheriting the thrower's motion. */
    public void shoot(Vec3 dir, float speed) {
        setDeltaMovement(dir.normalize().scale(speed).add(owner == null ? Vec3.ZERO : new Vec3(owner.getDeltaMovement().x, owner.onGround() ? 0 : owner.getDeltaMovement().y, owner.getDeltaMovement().z)));
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved() || !(level() instanceof ServerLevel sl)) return;
        Vec3 from = position();
        Vec3 d = getDeltaMovement();
        Vec3 to = from.add(d);
        Entity hitEntity = null;
        double best = Double.MAX_VALUE;
        for (Entity e : sl.getEntities(this, getBoundingBox().expandTowards(d).inflate(1.0), e -> e.isAlive() && !e.isSpectator()
                && (e != owner || tickCount > 5) && (e instanceof LivingEntity || e.isPickable()))) {
            AABB box = e.getBoundingBox().inflate(0.3);
            for (int i = 0; i <= 10; i++) {
                Vec3 p = from.add(d.scale(i / 10.0));
                if (box.contains(p)) {
                    double dist = p.distanceToSqr(from);
                    if (dist < best) {
                        best = dist;
                        hitEntity = e;
                    }
                    break;
                }
            }
        }
        if (hitEntity != null) {
            setPos(from.add(d.scale(Math.sqrt(best) / Math.max(1.0E-6, d.length()))));
            onHitEntity(sl, hitEntity, d);
            return;
        }
        if (!sl.isClearPath(from, to) || !sl.getBlockCollisions(getBoundingBox().expandTowards(d)).isEmpty()) {
            Vec3 last = from;
            for (int i = 1; i <= 20; i++) {
                Vec3 p = from.add(d.scale(i / 20.0));
                BlockPos bp = BlockPos.containing(p);
                if (!sl.getBlockState(bp).getCollisionShape(sl, bp).isEmpty()) break;
                last = p;
            }
            setPos(last);
            onHitBlock(sl);
            return;
        }
        setPos(to);
        double drag = isInWater() ? 0.6 : 0.99;
        setDeltaMovement(d.x * drag, d.y * drag - gravity, d.z * drag);
        if (item.is(Items.FIREWORK_ROCKET) && tickCount > 30) onImpact(sl);
        else if (tickCount > 1200 || getY() < sl.getMinY() - 64) discard();
    }

    private DamageSource source(ServerLevel sl) {
        if (item.is(Items.TRIDENT)) return sl.damageSources().trident(this, owner == null ? this : owner);
        if (item.is(net.minecraft.tags.ItemTags.ARROWS)) return sl.damageSources().arrow(this, owner == null ? this : owner);
        return sl.damageSources().thrown(this, owner == null ? this : owner);
    }

    protected void onHitEntity(ServerLevel sl, Entity target, Vec3 motion) {
        if (item.is(net.minecraft.tags.ItemTags.ARROWS) || item.is(Items.TRIDENT)) {
            int dmg = Mth.ceil(Mth.clamp(motion.length() * baseDamage, 0.0, Integer.MAX_VALUE));
            if (item.is(Items.TRIDENT)) dmg = (int) baseDamage;
            if (critical) dmg += random.nextInt(dmg / 2 + 2);
            if (target.hurtServer(sl, source(sl), dmg) && target instanceof LivingEntity l) {
                if (isOnFire()) l.igniteForSeconds(5.0f);
                ItemStack bow = owner instanceof LivingEntity o ? o.getMainHandItem() : ItemStack.EMPTY;
                int punch = bow.getEnchantments().getLevel(Enchantments.PUNCH);
                if (punch > 0) {
                    Vec3 h = new Vec3(motion.x, 0, motion.z).normalize().scale(punch * 0.6);
                    l.push(h.x, 0.1, h.z);
                }
            }
            if (item.is(Items.TRIDENT)) returnOrDrop(sl);
            discard();
            return;
        }
        if (item.is(Items.SNOWBALL) || item.is(Items.EGG)) target.hurtServer(sl, source(sl), 0.0f);
        onImpact(sl);
    }

    protected void onHitBlock(ServerLevel sl) {
        if (item.is(net.minecraft.tags.ItemTags.ARROWS)) {
            // An arrow hitting a block is removed at once and leaves a plain arrow item. A real
            // arrow sticks in the block as an entity. Tipped and spectral arrows leave nothing
            // here.
            if (!(owner instanceof Player p && p.getAbilities().instabuild) && item.is(Items.ARROW)) {
                ItemEntity drop = new ItemEntity(sl, getX(), getY(), getZ(), new ItemStack(Items.ARROW));
                sl.addFreshEntity(drop);
            }
            discard();
            return;
        }
        if (item.is(Items.TRIDENT)) {
            returnOrDrop(sl);
            discard();
            return;
        }
        onImpact(sl);
    }

    /** Loyalty brings the trident back at once; otherwise it lies where it landed. */
    private void returnOrDrop(ServerLevel sl) {
        if (item.getEnchantments().getLevel(Enchantments.LOYALTY) > 0 && owner instanceof Player p && p.isAlive()) {
            // A loyal trident goes straight into the owner's inventory, where the real one flies
            // back over several ticks. If the inventory is full it falls through to the dropped
            // item.
            if (p.getInventory().add(item.copy())) return;
        }
        // The real trident stays in the world as a trident entity to pick up, not as a plain item
        // entity.
        sl.addFreshEntity(new ItemEntity(sl, getX(), getY(), getZ(), item.copy()));
    }

    /** Throwables: pearls teleport, potions splash, wind charges and rockets burst. */
    private void onImpact(ServerLevel sl) {
        if (item.is(Items.ENDER_PEARL) && owner instanceof LivingEntity o && o.isAlive() && o.level() == sl) {
            o.stopRiding();
            o.teleportTo(getX(), getY(), getZ());
            o.hurtServer(sl, sl.damageSources().enderPearl(this, o), 5.0f);
        } else if (item.is(Items.SPLASH_POTION) || item.is(Items.LINGERING_POTION)) {
            PotionContents pc = item.get(DataComponents.POTION_CONTENTS);
            if (pc != null) {
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.0, 2.0, 4.0), LivingEntity::isAlive)) {
                    double dist = e.distanceToSqr(this);
                    if (dist >= 16.0) continue;
                    // On the real server the full strength goes to the entity the potion hit
                    // directly. Here it goes to the thrower, and every other entity gets 1 -
                    // distance/4. At distance 2 that is 0.5, which is too low for instant effects,
                    // and a 3600-tick effect becomes 1800 ticks.
                    double scale = e == owner ? 1.0 : 1.0 - Math.sqrt(dist) / 4.0;
                    for (MobEffectInstance m : pc.getAllEffects()) {
                        if (m.getEffect().value().isInstantenous()) {
                            if (scale > 0.5) e.addEffect(m, owner);
                        } else {
                            int dur = (int) (scale * m.getDuration() + 0.5);
                            if (dur > 20) e.addEffect(new MobEffectInstance(m.getEffect(), dur, m.getAmplifier()), owner);
                        }
                    }
                }
            }
        } else if (item.is(Items.WIND_CHARGE)) {
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(2.5), LivingEntity::isAlive)) {
                Vec3 away = e.position().add(0, e.getBbHeight() / 2, 0).subtract(position());
                double len = away.length();
                if (len > 2.5) continue;
                double power = (1.0 - len / 2.5) * 1.2;
                Vec3 push = (len < 1.0E-4 ? new Vec3(0, 1, 0) : away.normalize()).scale(power);
                e.push(push.x, push.y + 0.3 * power, push.z);
                e.resetFallDistance();
            }
        } else if (item.is(Items.FIREWORK_ROCKET)) {
            // Rockets here carry no stars; each bursts like a one-star rocket: a small blast with no block damage.
            for (Entity e : sl.getEntities(this, getBoundingBox().inflate(2.5))) {
                double d = Math.sqrt(e.distanceToSqr(position()));
                if (d <= 2.5 && sl.isClearPath(position(), e.getBoundingBox().getCenter())) {
                    e.hurtServer(sl, sl.damageSources().explosion(this, owner), (float) (7.0 * (1.0 - d / 2.5)));
                }
            }
        }
        discard();
    }
}
