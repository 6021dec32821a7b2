// Stand-in for the Paper/Minecraft host (not the real server): the potions.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class Potions {
    /**
     * Only a subset of vanilla potions is registered here: night vision, leaping, water breathing,
     * luck and several long or strong variants such as long poison or strong slowness are absent,
     * so looking them up by id finds nothing.
     */
    public static final Holder<Potion> WATER = register("water");
    public static final Holder<Potion> AWKWARD = register("awkward");
    public static final Holder<Potion> SWIFTNESS = register("swiftness", new MobEffectInstance(MobEffects.SPEED, 3600, 0));
    public static final Holder<Potion> LONG_SWIFTNESS = register("long_swiftness", new MobEffectInstance(MobEffects.SPEED, 9600, 0));
    public static final Holder<Potion> STRONG_SWIFTNESS = register("strong_swiftness", new MobEffectInstance(MobEffects.SPEED, 1800, 1));
    public static final Holder<Potion> STRENGTH = register("strength", new MobEffectInstance(MobEffects.STRENGTH, 3600, 0));
    public static final Holder<Potion> LONG_STRENGTH = register("long_strength", new MobEffectInstance(MobEffects.STRENGTH, 9600, 0));
    public static final Holder<Potion> STRONG_STRENGTH = register("strong_strength", new MobEffectInstance(MobEffects.STRENGTH, 1800, 1));
    public static final Holder<Potion> HEALING = register("healing", new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1, 0));
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing", new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1, 1));
    public static final Holder<Potion> HARMING = register("harming", new MobEffectInstance(MobEffects.INSTANT_DAMAGE, 1, 0));
    public static final Holder<Potion> STRONG_HARMING = register("strong_harming", new MobEffectInstance(MobEffects.INSTANT_DAMAGE, 1, 1));
    public static final Holder<Potion> REGENERATION = register("regeneration", new MobEffectInstance(MobEffects.REGENERATION, 900, 0));
    public static final Holder<Potion> STRONG_REGENERATION = register("strong_regeneration", new MobEffectInstance(MobEffects.REGENERATION, 450, 1));
    public static final Holder<Potion> FIRE_RESISTANCE = register("fire_resistance", new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 3600, 0));
    public static final Holder<Potion> LONG_FIRE_RESISTANCE = register("long_fire_resistance", new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 9600, 0));
    public static final Holder<Potion> INVISIBILITY = register("invisibility", new MobEffectInstance(MobEffects.INVISIBILITY, 3600, 0));
    public static final Holder<Potion> POISON = register("poison", new MobEffectInstance(MobEffects.POISON, 900, 0));
    public static final Holder<Potion> SLOWNESS = register("slowness", new MobEffectInstance(MobEffects.SLOWNESS, 1800, 0));
    public static final Holder<Potion> WEAKNESS = register("weakness", new MobEffectInstance(MobEffects.WEAKNESS, 1800, 0));
    public static final Holder<Potion> TURTLE_MASTER = register("turtle_master",
            new MobEffectInstance(MobEffects.SLOWNESS, 400, 3), new MobEffectInstance(MobEffects.RESISTANCE, 400, 2));
    public static final Holder<Potion> SLOW_FALLING = register("slow_falling", new MobEffectInstance(MobEffects.SLOW_FALLING, 1800, 0));

    private Potions() {}

    private static Holder<Potion> register(String id, MobEffectInstance... effects) {
        return BuiltInRegistries.POTION.wrapAsHolder(
                BuiltInRegistries.POTION.register(Identifier.withDefaultNamespace(id), new Potion(effects)));
    }
}
