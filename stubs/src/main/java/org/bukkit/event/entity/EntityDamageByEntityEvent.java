// Stand-in for the Paper/Minecraft host (not the real server): an entity is about to take damage from another entity.
package org.bukkit.event.entity;

import java.util.Map;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageSource damageSource,
                                     Map<DamageModifier, Double> modifiers) {
        super(damagee, damageSource, modifiers);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
