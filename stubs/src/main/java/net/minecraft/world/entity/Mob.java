// Stand-in for the Paper/Minecraft host (not the real server): a mob (no AI here: it stands where it is put and falls).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
