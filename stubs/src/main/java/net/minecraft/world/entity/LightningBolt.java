// Stand-in for the Paper/Minecraft host (not the real server): a lightning bolt: hurts and ignites what is near on its first tick, then goes.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        // Starts no block fires, unlike the game's bolt, which sets fire where it strikes.
        if (life == 2 && level() instanceof ServerLevel sl) {
            for (Entity e : sl.getEntities(this, getBoundingBox().inflate(3.0, 6.0, 3.0), Entity::isAlive)) {
                e.igniteForSeconds(8.0f);
                e.hurtServer(sl, sl.damageSources().lightningBolt(), 5.0f);
            }
        }
        if (--life < 0) discard();
    }

    @Override protected net.minecraft.world.phys.AABB makeBoundingBox() {
        return new net.minecraft.world.phys.AABB(getX(), getY(), getZ(), getX(), getY(), getZ());
    }
}
