// Stand-in for the Paper/Minecraft host (not the real server): advancement triggers; there are no advancements here, so a trigger grants nothing.
package net.minecraft.advancements.triggers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class CriteriaTriggers {
    public static final EntityHurtPlayerTrigger ENTITY_HURT_PLAYER = new EntityHurtPlayerTrigger();
    public static final PlayerHurtEntityTrigger PLAYER_HURT_ENTITY = new PlayerHurtEntityTrigger();

    private CriteriaTriggers() {}

    /** Something hurt a player. */
    public static final class EntityHurtPlayerTrigger {
        public void trigger(ServerPlayer player, DamageSource source, float original, float dealt, boolean blocked) {
            // no advancement listens for it
        }
    }

    /** A player hurt something. */
    public static final class PlayerHurtEntityTrigger {
        public void trigger(ServerPlayer player, Entity entity, DamageSource source, float original, float dealt, boolean blocked) {
            // no advancement listens for it
        }
    }
}
