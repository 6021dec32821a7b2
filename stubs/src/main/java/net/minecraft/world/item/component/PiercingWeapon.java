// Stand-in for the Paper/Minecraft host (not the real server): a spear's jab: one hit on every entity along the look line within reach, and the Lunge push.
package net.minecraft.world.item.component;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record PiercingWeapon(float reach) {
    /** Hits what lies on the look line; damage is the attack damage scaled by the recharge. */
    public void attack(LivingEntity attacker, EquipmentSlot slot) {
        if (!(attacker.level() instanceof ServerLevel level)) return;
        float scale = attacker instanceof Player p ? p.getAttackStrengthScale(0.5f) : 1.0f;
        float damage = (float) attacker.getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2f + scale * scale * 0.8f);
        Vec3 eye = attacker.getEyePosition();
        Vec3 look = attacker.getLookAngle();
        AABB area = attacker.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area, e -> e != attacker && e.isAlive())) {
            AABB box = e.getBoundingBox().inflate(0.3);
            boolean onLine = false;
            for (int i = 0; i <= 20 && !onLine; i++) onLine = box.contains(eye.add(look.scale(reach * i / 20.0)));
            if (!onLine) continue;
            if (e.hurtServer(level, level.damageSources().mobAttack(attacker), damage)) {
                e.knockback(0.4, -look.x, -look.z);
                attacker.setLastHurtMob(e);
            }
        }
        // Lunge: the jab also throws the attacker along its level look; not while gliding or in water.
        int lunge = attacker.getItemBySlot(slot).getEnchantments().getLevel(Enchantments.LUNGE);
        double flat = Math.sqrt(look.x * look.x + look.z * look.z);
        if (lunge > 0 && flat > 1.0E-4 && !attacker.isFallFlying() && !attacker.isInWater()) {
            attacker.push(look.x / flat * 0.45 * lunge, 0, look.z / flat * 0.45 * lunge);
        }
        if (attacker instanceof Player p) p.resetAttackStrengthTicker();
    }
}
