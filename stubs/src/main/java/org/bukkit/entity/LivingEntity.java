// Stand-in for the Paper/Minecraft host (not the real server): an entity with health as plugins see it.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
