// Stand-in for the Paper/Minecraft host (not the real server): the cause of some damage: a kind plus the entities behind it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final String type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(String type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** The kind id, e.g. player_attack, fall, lava. */
    public String getMsgId() { return type; }

    /**
     * getMsgId gives the bare id here, such as on_fire, and is compares against it; the game's
     * message ids can differ in form, such as onFire, and broadcastDeath prints this value.
     */
    public boolean is(String kind) { return type.equals(kind); }

    /** The entity responsible (the shooter for an arrow). */
    public Entity getEntity() { return causingEntity; }

    public Entity getDirectEntity() { return directEntity; }

    public Vec3 getSourcePosition() {
        return directEntity != null ? directEntity.position() : null;
    }

    /** Kinds that armour does not reduce. */
    public boolean bypassesArmor() {
        return switch (type) {
            case "fall", "on_fire", "drown", "starve", "out_of_world", "magic", "wither", "generic_kill", "in_wall", "ender_pearl" -> true;
            default -> false;
        };
    }

    public boolean isFire() { return type.equals("on_fire") || type.equals("in_fire") || type.equals("lava"); }

    public boolean isCreativePlayer() {
        return causingEntity instanceof net.minecraft.world.entity.player.Player p && p.isCreative();
    }

    @Override public String toString() { return "DamageSource (" + type + ")"; }
}
