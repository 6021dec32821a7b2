// Stand-in for the Paper/Minecraft host (not the real server): an entity is about to be knocked back, and by what kind of thing.
package io.papermc.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.entity.EntityEvent;

public class EntityKnockbackEvent extends EntityEvent implements Cancellable {
    private final Cause cause;
    private boolean cancelled;

    public EntityKnockbackEvent(Entity entity, Cause cause) {
        super(entity);
        this.cause = cause;
    }

    public Cause getCause() { return cause; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public enum Cause {
        DAMAGE, ENTITY_ATTACK, EXPLOSION, SHIELD_BLOCK, SWEEP_ATTACK, PUSH, UNKNOWN
    }
}
