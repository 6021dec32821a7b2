// Stand-in for the Paper/Minecraft host (not the real server): only the kinds of thing that knock an entity back (the knockback is LivingEntity.knockback).
package io.papermc.paper.event.entity;

public class EntityKnockbackEvent {
    public enum Cause {
        DAMAGE, ENTITY_ATTACK, SHIELD_BLOCK, SWEEP_ATTACK, UNKNOWN
    }
}
