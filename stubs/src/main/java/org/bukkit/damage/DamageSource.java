// Stand-in for the Paper/Minecraft host (not the real server): where a hit came from.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {
    /** The entity responsible (the shooter of an arrow, the attacker of a melee hit), or null. */
    Entity getCausingEntity();
}
