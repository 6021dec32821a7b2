// Stand-in for the Paper/Minecraft host (not the real server): a spear-like weapon that hits what it runs into while held out.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** delayTicks: use ticks before the charge is live; damageMultiplier: extra damage per block/tick of closing speed. */
public record KineticWeapon(int delayTicks, float damageMultiplier, double reach) {
    /**
     * Hits every living entity in front of the holder within reach: the item's attack damage plus the
     * closing speed times the multiplier. Returns how many were hit.
     */
    public int damageEntities(ItemStack stack, int ticksUsed, LivingEntity holder, EquipmentSlot slot) {
        if (!(holder.level() instanceof ServerLevel level) || ticksUsed < 0) return 0;
        Vec3 look = holder.getLookAngle();
        Vec3 eye = holder.getEyePosition();
        AABB area = holder.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        int hits = 0;
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, area, e -> e != holder && e.isAlive());
        for (LivingEntity e : near) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            if (to.length() > reach + 1.0 || to.normalize().dot(look) < 0.7) continue;
            double closing = holder.getDeltaMovement().subtract(e.getDeltaMovement()).dot(look);
            if (closing <= 0) continue;
            ItemAttributeModifiers mods = stack.get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
            double base = mods == null ? 1.0 : mods.compute(Attributes.ATTACK_DAMAGE, 1.0, slot);
            float amount = (float) (base + closing * 20.0 * damageMultiplier);
            if (e.hurtServer(level, level.damageSources().mobAttack(holder), amount)) hits++;
        }
        return hits;
    }
}
