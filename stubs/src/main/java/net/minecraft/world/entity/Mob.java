// Stand-in for the Paper/Minecraft host (not the real server): the mob type; this world spawns no mobs, so a search for them finds none.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    /**
     * Private here, unlike Minecraft's protected constructor, so no subclass can exist.
     */
    private Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
