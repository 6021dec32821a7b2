// Stand-in for the Paper/Minecraft host (not the real server): marks hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
