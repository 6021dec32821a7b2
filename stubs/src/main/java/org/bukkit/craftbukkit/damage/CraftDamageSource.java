// Stand-in for the Paper/Minecraft host (not the real server): the plugin-side view of a damage source.
package org.bukkit.craftbukkit.damage;

import net.minecraft.world.damagesource.DamageSource;

import org.bukkit.entity.Entity;

public record CraftDamageSource(DamageSource handle) implements org.bukkit.damage.DamageSource {
    @Override public Entity getCausingEntity() { return handle.getEntity() == null ? null : handle.getEntity().getBukkitEntity(); }
}
