// Stand-in for the Paper/Minecraft host (not the real server): factory for damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final DamageSource fall = new DamageSource("fall", null, null);
    private final DamageSource onFire = new DamageSource("on_fire", null, null);
    private final DamageSource lava = new DamageSource("lava", null, null);
    private final DamageSource drown = new DamageSource("drown", null, null);
    private final DamageSource starve = new DamageSource("starve", null, null);
    private final DamageSource magic = new DamageSource("magic", null, null);
    private final DamageSource wither = new DamageSource("wither", null, null);
    private final DamageSource outOfWorld = new DamageSource("out_of_world", null, null);
    private final DamageSource lightning = new DamageSource("lightning_bolt", null, null);

    public DamageSource fall() { return fall; }
    public DamageSource onFire() { return onFire; }
    public DamageSource lava() { return lava; }
    public DamageSource drown() { return drown; }
    public DamageSource starve() { return starve; }
    public DamageSource magic() { return magic; }
    public DamageSource wither() { return wither; }
    public DamageSource fellOutOfWorld() { return outOfWorld; }
    public DamageSource lightningBolt() { return lightning; }

    public DamageSource playerAttack(Player attacker) { return new DamageSource("player_attack", attacker, attacker); }
    public DamageSource mobAttack(LivingEntity attacker) {
        // A player attacker gets player_attack in this stub; the game's mobAttack always gives
        // mob_attack.
        return attacker instanceof Player p ? playerAttack(p) : new DamageSource("mob_attack", attacker, attacker);
    }
    public DamageSource arrow(Entity arrow, Entity shooter) { return new DamageSource("arrow", arrow, shooter); }
    public DamageSource thrown(Entity projectile, Entity thrower) { return new DamageSource("thrown", projectile, thrower); }
    public DamageSource trident(Entity trident, Entity thrower) { return new DamageSource("trident", trident, thrower); }
    public DamageSource indirectMagic(Entity potion, Entity thrower) { return new DamageSource("indirect_magic", potion, thrower); }
    /**
     * This stays explosion even when both entities are given, where the game picks
     * player_explosion.
     */
    public DamageSource explosion(Entity direct, Entity causing) { return new DamageSource("explosion", direct, causing); }
    public DamageSource enderPearl(Entity pearl, Entity thrower) { return new DamageSource("ender_pearl", pearl, thrower); }
}
