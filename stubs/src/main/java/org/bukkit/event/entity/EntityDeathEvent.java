// Stand-in for the Paper/Minecraft host (not the real server): a living entity died.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.LivingEntity;

/**
 * No drops or dropped experience here, unlike Bukkit's.
 */
public class EntityDeathEvent extends EntityEvent {
    private final DamageSource damageSource;

    public EntityDeathEvent(LivingEntity entity, DamageSource damageSource) {
        super(entity);
        this.damageSource = damageSource;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }
}
