// Stand-in for the Paper/Minecraft host (not the real server): the enchantments.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Enchantments {
    public static final Holder<Enchantment> PROTECTION = register("protection");
    public static final Holder<Enchantment> FIRE_PROTECTION = register("fire_protection");
    public static final Holder<Enchantment> FEATHER_FALLING = register("feather_falling");
    public static final Holder<Enchantment> BLAST_PROTECTION = register("blast_protection");
    public static final Holder<Enchantment> PROJECTILE_PROTECTION = register("projectile_protection");
    public static final Holder<Enchantment> RESPIRATION = register("respiration");
    public static final Holder<Enchantment> AQUA_AFFINITY = register("aqua_affinity");
    public static final Holder<Enchantment> THORNS = register("thorns");
    public static final Holder<Enchantment> DEPTH_STRIDER = register("depth_strider");
    public static final Holder<Enchantment> SHARPNESS = register("sharpness");
    public static final Holder<Enchantment> SMITE = register("smite");
    public static final Holder<Enchantment> BANE_OF_ARTHROPODS = register("bane_of_arthropods");
    public static final Holder<Enchantment> KNOCKBACK = register("knockback");
    public static final Holder<Enchantment> FIRE_ASPECT = register("fire_aspect");
    public static final Holder<Enchantment> LOOTING = register("looting");
    public static final Holder<Enchantment> SWEEPING_EDGE = register("sweeping_edge");
    public static final Holder<Enchantment> EFFICIENCY = register("efficiency");
    public static final Holder<Enchantment> SILK_TOUCH = register("silk_touch");
    public static final Holder<Enchantment> UNBREAKING = register("unbreaking");
    public static final Holder<Enchantment> FORTUNE = register("fortune");
    public static final Holder<Enchantment> POWER = register("power");
    public static final Holder<Enchantment> PUNCH = register("punch");
    public static final Holder<Enchantment> FLAME = register("flame");
    public static final Holder<Enchantment> INFINITY = register("infinity");
    public static final Holder<Enchantment> LOYALTY = register("loyalty");
    public static final Holder<Enchantment> IMPALING = register("impaling");
    public static final Holder<Enchantment> RIPTIDE = register("riptide");
    public static final Holder<Enchantment> CHANNELING = register("channeling");
    public static final Holder<Enchantment> MULTISHOT = register("multishot");
    public static final Holder<Enchantment> QUICK_CHARGE = register("quick_charge");
    public static final Holder<Enchantment> PIERCING = register("piercing");
    public static final Holder<Enchantment> DENSITY = register("density");
    public static final Holder<Enchantment> BREACH = register("breach");
    public static final Holder<Enchantment> WIND_BURST = register("wind_burst");
    public static final Holder<Enchantment> LUNGE = register("lunge");
    public static final Holder<Enchantment> MENDING = register("mending");
    public static final Holder<Enchantment> VANISHING_CURSE = register("vanishing_curse");
    public static final Holder<Enchantment> BINDING_CURSE = register("binding_curse");

    private Enchantments() {}

    private static Holder<Enchantment> register(String id) {
        return BuiltInRegistries.ENCHANTMENT.wrapAsHolder(
                BuiltInRegistries.ENCHANTMENT.register(Identifier.withDefaultNamespace(id), new Enchantment()));
    }
}
