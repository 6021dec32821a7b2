// Stand-in for the Paper/Minecraft host (not the real server): the plugin-side view of a server entity.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.bukkit.event.entity.EntityDamageEvent;

public class CraftEntity implements org.bukkit.entity.Entity {
    protected final Entity entity;
    private EntityDamageEvent lastDamageCause;

    public CraftEntity(Entity entity) {
        this.entity = entity;
    }

    /** The wrapper kind that fits a server entity. */
    public static CraftEntity getEntity(Entity entity) {
        // Knows only three wrapper kinds, where CraftBukkit picks a class per entity type.
        if (entity instanceof ServerPlayer p) return new CraftPlayer(p);
        if (entity instanceof LivingEntity l) return new CraftLivingEntity(l);
        return new CraftEntity(entity);
    }

    public Entity getHandle() { return entity; }

    @Override public UUID getUniqueId() { return entity.getUUID(); }

    @Override public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }

    public void setLastDamageCause(EntityDamageEvent event) { this.lastDamageCause = event; }

    @Override public String getName() { return entity.getName().getString(); }

    @Override public String toString() { return getClass().getSimpleName() + "{" + ChatFormatting.stripFormatting(getName()) + "}"; }

    @Override public boolean equals(Object o) { return o instanceof CraftEntity c && c.entity == entity; }

    @Override public int hashCode() { return entity.hashCode(); }
}
