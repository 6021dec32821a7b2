// Stand-in for the Paper/Minecraft host (not the real server): a dying entity may be saved by a totem; with no totem in hand the event starts cancelled.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

public class EntityResurrectEvent extends EntityEvent implements Cancellable {
    private final EquipmentSlot hand;
    private boolean cancelled;

    /** {@code hand}: the hand holding the totem, or null when there is none. */
    public EntityResurrectEvent(LivingEntity entity, EquipmentSlot hand) {
        super(entity);
        this.hand = hand;
        this.cancelled = hand == null;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public EquipmentSlot getHand() { return hand; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
