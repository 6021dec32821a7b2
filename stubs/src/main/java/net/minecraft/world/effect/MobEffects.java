// Stand-in for the Paper/Minecraft host (not the real server): the status effects (what they do is applied by LivingEntity).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    /**
     * Only these effects exist in this stub; the game's registry has more, such as luck and bad
     * omen.
     */
    public static final Holder<MobEffect> SPEED = register("speed", false);
    public static final Holder<MobEffect> SLOWNESS = register("slowness", false);
    public static final Holder<MobEffect> HASTE = register("haste", false);
    public static final Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue", false);
    public static final Holder<MobEffect> STRENGTH = register("strength", false);
    public static final Holder<MobEffect> INSTANT_HEALTH = register("instant_health", true);
    public static final Holder<MobEffect> INSTANT_DAMAGE = register("instant_damage", true);
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost", false);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", false);
    public static final Holder<MobEffect> RESISTANCE = register("resistance", false);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", false);
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", false);
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", false);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", false);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", false);
    public static final Holder<MobEffect> HUNGER = register("hunger", false);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", false);
    public static final Holder<MobEffect> POISON = register("poison", false);
    public static final Holder<MobEffect> WITHER = register("wither", false);
    public static final Holder<MobEffect> HEALTH_BOOST = register("health_boost", false);
    public static final Holder<MobEffect> ABSORPTION = register("absorption", false);
    public static final Holder<MobEffect> SATURATION = register("saturation", true);
    public static final Holder<MobEffect> GLOWING = register("glowing", false);
    public static final Holder<MobEffect> LEVITATION = register("levitation", false);
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", false);

    private MobEffects() {}

    private static Holder<MobEffect> register(String id, boolean instant) {
        // Each effect here carries only its instant flag; the game's entries also set a category,
        // a colour and attribute modifiers.
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(
                BuiltInRegistries.MOB_EFFECT.register(Identifier.withDefaultNamespace(id), new MobEffect(instant)));
    }
}
