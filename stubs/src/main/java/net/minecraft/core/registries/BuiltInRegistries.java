// Stand-in for the Paper/Minecraft host (not the real server): the registries; entries are filled in by Items, Blocks, MobEffects, etc.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;

public final class BuiltInRegistries {
    /**
     * ITEM, BLOCK, FLUID and ENTITY_TYPE are plain registries here, so an unknown id gives null
     * where the game's defaulted registries give air, empty or pig.
     */
    public static final Registry<net.minecraft.world.item.Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = new Registry<>(Registries.FLUID);
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = new Registry<>(Registries.MOB_EFFECT);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = new Registry<>(Registries.ATTRIBUTE);
    public static final Registry<net.minecraft.world.item.alchemy.Potion> POTION = new Registry<>(Registries.POTION);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(Registries.DATA_COMPONENT_TYPE);
    /** Data-driven in the real game; here a fixed list that registryAccess() also hands out. */
    public static final Registry<net.minecraft.world.item.enchantment.Enchantment> ENCHANTMENT = new Registry<>(Registries.ENCHANTMENT);
    public static final Registry<net.minecraft.world.item.Instrument> INSTRUMENT = new Registry<>(Registries.INSTRUMENT);

    private BuiltInRegistries() {}
}
