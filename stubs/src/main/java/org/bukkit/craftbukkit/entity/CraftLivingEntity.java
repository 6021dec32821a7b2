// Stand-in for the Paper/Minecraft host (not the real server): the plugin-side view of a living entity.
package org.bukkit.craftbukkit.entity;

import net.minecraft.world.entity.LivingEntity;

public class CraftLivingEntity extends CraftEntity implements org.bukkit.entity.LivingEntity {
    public CraftLivingEntity(LivingEntity entity) {
        super(entity);
    }

    @Override public LivingEntity getHandle() { return (LivingEntity) entity; }
}
