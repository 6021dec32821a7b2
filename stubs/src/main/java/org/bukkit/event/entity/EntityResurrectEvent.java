// Stand-in for the Paper/Minecraft host (not the real server): a dying entity may be saved by a totem; with no totem in hand the event starts cancelled.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

public class EntityResurrectEvent extends EntityEvent implements Cancellable {
    /**
     * Final here; Bukkit's has setCancelled, so listeners there can change the outcome.
     */
    private final boolean cancelled;

    /** {@code hand}: the hand holding the totem, or null when there is none. */
    public EntityResurrectEvent(LivingEntity entity, EquipmentSlot hand) {
        super(entity);
        this.cancelled = hand == null;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    @Override public boolean isCancelled() { return cancelled; }
}
