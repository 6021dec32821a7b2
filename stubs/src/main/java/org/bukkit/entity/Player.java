// Stand-in for the Paper/Minecraft host (not the real server): a player as plugins see it.
package org.bukkit.entity;

public interface Player extends LivingEntity {
    boolean isSneaking();
}
