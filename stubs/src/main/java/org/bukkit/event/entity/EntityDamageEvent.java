// Stand-in for the Paper/Minecraft host (not the real server): an entity is about to take damage; the amount is split into a base and the changes each protection makes.
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

/**
 * Not Cancellable and without setDamage here, unlike Bukkit's: listeners can read the damage but
 * not change or stop it.
 */
public class EntityDamageEvent extends EntityEvent {
    private final DamageSource damageSource;
    private final Map<DamageModifier, Double> modifiers;

    /** {@code modifiers}: BASE is the raw damage; each reduction (e.g. ABSORPTION) is negative. */
    public EntityDamageEvent(Entity damagee, DamageSource damageSource, Map<DamageModifier, Double> modifiers) {
        super(damagee);
        this.damageSource = damageSource;
        this.modifiers = new EnumMap<>(modifiers);
    }

    public DamageSource getDamageSource() { return damageSource; }

    public boolean isApplicable(DamageModifier modifier) {
        return modifiers.containsKey(modifier);
    }

    public double getDamage(DamageModifier modifier) {
        return modifiers.getOrDefault(modifier, 0.0);
    }

    /** The damage left after every modifier. */
    public double getFinalDamage() {
        double total = 0;
        for (double v : modifiers.values()) total += v;
        return total;
    }


    public enum DamageModifier {
        BASE, BLOCKING, ARMOR, RESISTANCE, MAGIC, ABSORPTION
    }
}
