// Stand-in for the Paper/Minecraft host (not the real server): the items, with their default components.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.InstrumentComponent;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers a fixed set of items under the default namespace as the class loads. Each item is
 * built from Item.Properties that set stack size, durability, use kind and duration, and data
 * components. The tool, armor and food helpers turn each item's numbers into attribute-modifier,
 * equippable and food components. The static block then fills item tags from the items registered
 * above.
 */
public final class Items {
    /** Modifier ids the item defaults use. */
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
    public static final Item GRASS_BLOCK = register("grass_block", new BlockItem(Blocks.GRASS_BLOCK, new Item.Properties()));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item SAND = register("sand", new BlockItem(Blocks.SAND, new Item.Properties()));
    public static final Item BEDROCK = register("bedrock", new BlockItem(Blocks.BEDROCK, new Item.Properties()));
    public static final Item COBWEB = register("cobweb", new BlockItem(Blocks.COBWEB, new Item.Properties()));
    public static final Item OBSIDIAN = register("obsidian", new BlockItem(Blocks.OBSIDIAN, new Item.Properties()));
    public static final Item CRYING_OBSIDIAN = register("crying_obsidian", new BlockItem(Blocks.CRYING_OBSIDIAN, new Item.Properties()));
    public static final Item GLOWSTONE = register("glowstone", new BlockItem(Blocks.GLOWSTONE, new Item.Properties()));
    public static final Item RESPAWN_ANCHOR = register("respawn_anchor", new BlockItem(Blocks.RESPAWN_ANCHOR, new Item.Properties()));
    public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));
    public static final Item BARREL = register("barrel", new BlockItem(Blocks.BARREL, new Item.Properties()));
    public static final Item ENDER_CHEST = register("ender_chest", new BlockItem(Blocks.ENDER_CHEST, new Item.Properties()));
    public static final Item CRAFTING_TABLE = register("crafting_table", new BlockItem(Blocks.CRAFTING_TABLE, new Item.Properties()));
    public static final Item HOPPER = register("hopper", new BlockItem(Blocks.HOPPER, new Item.Properties()));
    public static final Item TNT = register("tnt", new BlockItem(Blocks.TNT, new Item.Properties()));
    public static final Item SCAFFOLDING = register("scaffolding", new BlockItem(Blocks.SCAFFOLDING, new Item.Properties()));
    public static final Item IRON_BARS = register("iron_bars", new BlockItem(Blocks.IRON_BARS, new Item.Properties()));
    public static final Item END_ROD = register("end_rod", new BlockItem(Blocks.END_ROD, new Item.Properties()));
    public static final Item RAIL = register("rail", new BlockItem(Blocks.RAIL, new Item.Properties()));
    public static final Item REPEATER = register("repeater", new BlockItem(Blocks.REPEATER, new Item.Properties()));
    public static final Item TARGET = register("target", new BlockItem(Blocks.TARGET, new Item.Properties()));
    public static final Item BELL = register("bell", new BlockItem(Blocks.BELL, new Item.Properties()));
    public static final Item GLASS = register("glass", new BlockItem(Blocks.GLASS, new Item.Properties()));
    public static final Item GLASS_PANE = register("glass_pane", new BlockItem(Blocks.GLASS_PANE, new Item.Properties()));
    public static final Item LADDER = register("ladder", new BlockItem(Blocks.LADDER, new Item.Properties()));
    public static final Item VINE = register("vine", new BlockItem(Blocks.VINE, new Item.Properties()));
    public static final Item MAGMA_BLOCK = register("magma_block", new BlockItem(Blocks.MAGMA_BLOCK, new Item.Properties()));
    public static final Item STONE_BUTTON = register("stone_button", new BlockItem(Blocks.STONE_BUTTON, new Item.Properties()));
    public static final Item OAK_BUTTON = register("oak_button", new BlockItem(Blocks.OAK_BUTTON, new Item.Properties()));
    public static final Item OAK_DOOR = register("oak_door", new BlockItem(Blocks.OAK_DOOR, new Item.Properties()));
    public static final Item IRON_DOOR = register("iron_door", new BlockItem(Blocks.IRON_DOOR, new Item.Properties()));
    public static final Item SHULKER_BOX = register("shulker_box", new BlockItem(Blocks.SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item WHITE_STAINED_GLASS_PANE = register("white_stained_glass_pane", new BlockItem(Blocks.WHITE_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item WHITE_SHULKER_BOX = register("white_shulker_box", new BlockItem(Blocks.WHITE_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item WHITE_WOOL = register("white_wool", new BlockItem(Blocks.WHITE_WOOL, new Item.Properties()));
    public static final Item WHITE_DYE = register("white_dye", new Item(new Item.Properties()));
    public static final Item ORANGE_STAINED_GLASS_PANE = register("orange_stained_glass_pane", new BlockItem(Blocks.ORANGE_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item ORANGE_SHULKER_BOX = register("orange_shulker_box", new BlockItem(Blocks.ORANGE_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item ORANGE_WOOL = register("orange_wool", new BlockItem(Blocks.ORANGE_WOOL, new Item.Properties()));
    public static final Item ORANGE_DYE = register("orange_dye", new Item(new Item.Properties()));
    public static final Item MAGENTA_STAINED_GLASS_PANE = register("magenta_stained_glass_pane", new BlockItem(Blocks.MAGENTA_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item MAGENTA_SHULKER_BOX = register("magenta_shulker_box", new BlockItem(Blocks.MAGENTA_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item MAGENTA_WOOL = register("magenta_wool", new BlockItem(Blocks.MAGENTA_WOOL, new Item.Properties()));
    public static final Item MAGENTA_DYE = register("magenta_dye", new Item(new Item.Properties()));
    public static final Item LIGHT_BLUE_STAINED_GLASS_PANE = register("light_blue_stained_glass_pane", new BlockItem(Blocks.LIGHT_BLUE_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item LIGHT_BLUE_SHULKER_BOX = register("light_blue_shulker_box", new BlockItem(Blocks.LIGHT_BLUE_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item LIGHT_BLUE_WOOL = register("light_blue_wool", new BlockItem(Blocks.LIGHT_BLUE_WOOL, new Item.Properties()));
    public static final Item LIGHT_BLUE_DYE = register("light_blue_dye", new Item(new Item.Properties()));
    public static final Item YELLOW_STAINED_GLASS_PANE = register("yellow_stained_glass_pane", new BlockItem(Blocks.YELLOW_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item YELLOW_SHULKER_BOX = register("yellow_shulker_box", new BlockItem(Blocks.YELLOW_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item YELLOW_WOOL = register("yellow_wool", new BlockItem(Blocks.YELLOW_WOOL, new Item.Properties()));
    public static final Item YELLOW_DYE = register("yellow_dye", new Item(new Item.Properties()));
    public static final Item LIME_STAINED_GLASS_PANE = register("lime_stained_glass_pane", new BlockItem(Blocks.LIME_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item LIME_SHULKER_BOX = register("lime_shulker_box", new BlockItem(Blocks.LIME_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item LIME_WOOL = register("lime_wool", new BlockItem(Blocks.LIME_WOOL, new Item.Properties()));
    public static final Item LIME_DYE = register("lime_dye", new Item(new Item.Properties()));
    public static final Item PINK_STAINED_GLASS_PANE = register("pink_stained_glass_pane", new BlockItem(Blocks.PINK_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item PINK_SHULKER_BOX = register("pink_shulker_box", new BlockItem(Blocks.PINK_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item PINK_WOOL = register("pink_wool", new BlockItem(Blocks.PINK_WOOL, new Item.Properties()));
    public static final Item PINK_DYE = register("pink_dye", new Item(new Item.Properties()));
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", new BlockItem(Blocks.GRAY_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item GRAY_SHULKER_BOX = register("gray_shulker_box", new BlockItem(Blocks.GRAY_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item GRAY_WOOL = register("gray_wool", new BlockItem(Blocks.GRAY_WOOL, new Item.Properties()));
    public static final Item GRAY_DYE = register("gray_dye", new Item(new Item.Properties()));
    public static final Item LIGHT_GRAY_STAINED_GLASS_PANE = register("light_gray_stained_glass_pane", new BlockItem(Blocks.LIGHT_GRAY_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item LIGHT_GRAY_SHULKER_BOX = register("light_gray_shulker_box", new BlockItem(Blocks.LIGHT_GRAY_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item LIGHT_GRAY_WOOL = register("light_gray_wool", new BlockItem(Blocks.LIGHT_GRAY_WOOL, new Item.Properties()));
    public static final Item LIGHT_GRAY_DYE = register("light_gray_dye", new Item(new Item.Properties()));
    public static final Item CYAN_STAINED_GLASS_PANE = register("cyan_stained_glass_pane", new BlockItem(Blocks.CYAN_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item CYAN_SHULKER_BOX = register("cyan_shulker_box", new BlockItem(Blocks.CYAN_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item CYAN_WOOL = register("cyan_wool", new BlockItem(Blocks.CYAN_WOOL, new Item.Properties()));
    public static final Item CYAN_DYE = register("cyan_dye", new Item(new Item.Properties()));
    public static final Item PURPLE_STAINED_GLASS_PANE = register("purple_stained_glass_pane", new BlockItem(Blocks.PURPLE_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item PURPLE_SHULKER_BOX = register("purple_shulker_box", new BlockItem(Blocks.PURPLE_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item PURPLE_WOOL = register("purple_wool", new BlockItem(Blocks.PURPLE_WOOL, new Item.Properties()));
    public static final Item PURPLE_DYE = register("purple_dye", new Item(new Item.Properties()));
    public static final Item BLUE_STAINED_GLASS_PANE = register("blue_stained_glass_pane", new BlockItem(Blocks.BLUE_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item BLUE_SHULKER_BOX = register("blue_shulker_box", new BlockItem(Blocks.BLUE_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item BLUE_WOOL = register("blue_wool", new BlockItem(Blocks.BLUE_WOOL, new Item.Properties()));
    public static final Item BLUE_DYE = register("blue_dye", new Item(new Item.Properties()));
    public static final Item BROWN_STAINED_GLASS_PANE = register("brown_stained_glass_pane", new BlockItem(Blocks.BROWN_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item BROWN_SHULKER_BOX = register("brown_shulker_box", new BlockItem(Blocks.BROWN_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item BROWN_WOOL = register("brown_wool", new BlockItem(Blocks.BROWN_WOOL, new Item.Properties()));
    public static final Item BROWN_DYE = register("brown_dye", new Item(new Item.Properties()));
    public static final Item GREEN_STAINED_GLASS_PANE = register("green_stained_glass_pane", new BlockItem(Blocks.GREEN_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item GREEN_SHULKER_BOX = register("green_shulker_box", new BlockItem(Blocks.GREEN_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item GREEN_WOOL = register("green_wool", new BlockItem(Blocks.GREEN_WOOL, new Item.Properties()));
    public static final Item GREEN_DYE = register("green_dye", new Item(new Item.Properties()));
    public static final Item RED_STAINED_GLASS_PANE = register("red_stained_glass_pane", new BlockItem(Blocks.RED_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item RED_SHULKER_BOX = register("red_shulker_box", new BlockItem(Blocks.RED_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item RED_WOOL = register("red_wool", new BlockItem(Blocks.RED_WOOL, new Item.Properties()));
    public static final Item RED_DYE = register("red_dye", new Item(new Item.Properties()));
    public static final Item BLACK_STAINED_GLASS_PANE = register("black_stained_glass_pane", new BlockItem(Blocks.BLACK_STAINED_GLASS_PANE, new Item.Properties()));
    public static final Item BLACK_SHULKER_BOX = register("black_shulker_box", new BlockItem(Blocks.BLACK_SHULKER_BOX, new Item.Properties().stacksTo(1)));
    public static final Item BLACK_WOOL = register("black_wool", new BlockItem(Blocks.BLACK_WOOL, new Item.Properties()));
    public static final Item BLACK_DYE = register("black_dye", new Item(new Item.Properties()));
    public static final Item OAK_PLANKS = register("oak_planks", new BlockItem(Blocks.OAK_PLANKS, new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new BlockItem(Blocks.OAK_LOG, new Item.Properties()));
    public static final Item OAK_BOAT = register("oak_boat", new BoatItem(new Item.Properties()));
    public static final Item SPRUCE_PLANKS = register("spruce_planks", new BlockItem(Blocks.SPRUCE_PLANKS, new Item.Properties()));
    public static final Item SPRUCE_LOG = register("spruce_log", new BlockItem(Blocks.SPRUCE_LOG, new Item.Properties()));
    public static final Item SPRUCE_BOAT = register("spruce_boat", new BoatItem(new Item.Properties()));
    public static final Item BIRCH_PLANKS = register("birch_planks", new BlockItem(Blocks.BIRCH_PLANKS, new Item.Properties()));
    public static final Item BIRCH_LOG = register("birch_log", new BlockItem(Blocks.BIRCH_LOG, new Item.Properties()));
    public static final Item BIRCH_BOAT = register("birch_boat", new BoatItem(new Item.Properties()));
    public static final Item JUNGLE_PLANKS = register("jungle_planks", new BlockItem(Blocks.JUNGLE_PLANKS, new Item.Properties()));
    public static final Item JUNGLE_LOG = register("jungle_log", new BlockItem(Blocks.JUNGLE_LOG, new Item.Properties()));
    public static final Item JUNGLE_BOAT = register("jungle_boat", new BoatItem(new Item.Properties()));
    public static final Item ACACIA_PLANKS = register("acacia_planks", new BlockItem(Blocks.ACACIA_PLANKS, new Item.Properties()));
    public static final Item ACACIA_LOG = register("acacia_log", new BlockItem(Blocks.ACACIA_LOG, new Item.Properties()));
    public static final Item ACACIA_BOAT = register("acacia_boat", new BoatItem(new Item.Properties()));
    public static final Item DARK_OAK_PLANKS = register("dark_oak_planks", new BlockItem(Blocks.DARK_OAK_PLANKS, new Item.Properties()));
    public static final Item DARK_OAK_LOG = register("dark_oak_log", new BlockItem(Blocks.DARK_OAK_LOG, new Item.Properties()));
    public static final Item DARK_OAK_BOAT = register("dark_oak_boat", new BoatItem(new Item.Properties()));
    public static final Item MANGROVE_PLANKS = register("mangrove_planks", new BlockItem(Blocks.MANGROVE_PLANKS, new Item.Properties()));
    public static final Item MANGROVE_LOG = register("mangrove_log", new BlockItem(Blocks.MANGROVE_LOG, new Item.Properties()));
    public static final Item MANGROVE_BOAT = register("mangrove_boat", new BoatItem(new Item.Properties()));
    public static final Item CHERRY_PLANKS = register("cherry_planks", new BlockItem(Blocks.CHERRY_PLANKS, new Item.Properties()));
    public static final Item CHERRY_LOG = register("cherry_log", new BlockItem(Blocks.CHERRY_LOG, new Item.Properties()));
    public static final Item CHERRY_BOAT = register("cherry_boat", new BoatItem(new Item.Properties()));
    public static final Item WOODEN_SWORD = register("wooden_sword", new Item(tool(59, 3, -2.4)));
    public static final Item WOODEN_AXE = register("wooden_axe", new Item(tool(59, 6, -3.2)));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Item(tool(59, 1, -2.8)));
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", new Item(tool(59, 1.5, -3.0)));
    public static final Item WOODEN_HOE = register("wooden_hoe", new Item(tool(59, 0, -3.0)));
    public static final Item STONE_SWORD = register("stone_sword", new Item(tool(131, 4, -2.4)));
    public static final Item STONE_AXE = register("stone_axe", new Item(tool(131, 8, -3.2)));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item(tool(131, 2, -2.8)));
    public static final Item STONE_SHOVEL = register("stone_shovel", new Item(tool(131, 2.5, -3.0)));
    /**
     * Every hoe gets -3.0 attack speed here. Vanilla keeps -3.0 only for wooden and golden hoes,
     * and gives stone -2.0, iron -1.0, and diamond and netherite 0.0. With the base speed of 4, a
     * stone hoe here swings at 1 per second rather than 2.
     */
    public static final Item STONE_HOE = register("stone_hoe", new Item(tool(131, 0, -3.0)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(tool(250, 5, -2.4)));
    public static final Item IRON_AXE = register("iron_axe", new Item(tool(250, 8, -3.1)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(tool(250, 3, -2.8)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item(tool(250, 3.5, -3.0)));
    public static final Item IRON_HOE = register("iron_hoe", new Item(tool(250, 0, -3.0)));
    public static final Item GOLDEN_SWORD = register("golden_sword", new Item(tool(32, 3, -2.4)));
    public static final Item GOLDEN_AXE = register("golden_axe", new Item(tool(32, 6, -3.0)));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", new Item(tool(32, 1, -2.8)));
    public static final Item GOLDEN_SHOVEL = register("golden_shovel", new Item(tool(32, 1.5, -3.0)));
    public static final Item GOLDEN_HOE = register("golden_hoe", new Item(tool(32, 0, -3.0)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(tool(1561, 6, -2.4)));
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item(tool(1561, 8, -3.0)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(tool(1561, 4, -2.8)));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new Item(tool(1561, 4.5, -3.0)));
    public static final Item DIAMOND_HOE = register("diamond_hoe", new Item(tool(1561, 0, -3.0)));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new Item(tool(2031, 7, -2.4)));
    public static final Item NETHERITE_AXE = register("netherite_axe", new Item(tool(2031, 9, -3.0)));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item(tool(2031, 5, -2.8)));
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel", new Item(tool(2031, 5.5, -3.0)));
    public static final Item NETHERITE_HOE = register("netherite_hoe", new Item(tool(2031, 0, -3.0)));
    public static final Item WOODEN_SPEAR = register("wooden_spear", new Item(tool(59, 1, -2.9).component(DataComponents.KINETIC_WEAPON, new KineticWeapon(10, 0.6f, 4.5)).component(DataComponents.PIERCING_WEAPON, new PiercingWeapon(4.5f)).use(Item.UseKind.SPEAR, 72000)));
    public static final Item STONE_SPEAR = register("stone_spear", new Item(tool(131, 2, -2.9).component(DataComponents.KINETIC_WEAPON, new KineticWeapon(10, 0.7f, 4.5)).component(DataComponents.PIERCING_WEAPON, new PiercingWeapon(4.5f)).use(Item.UseKind.SPEAR, 72000)));
    public static final Item COPPER_SPEAR = register("copper_spear", new Item(tool(190, 2, -2.9).component(DataComponents.KINETIC_WEAPON, new KineticWeapon(10, 0.7f, 4.5)).component(DataComponents.PIERCING_WEAPON, new PiercingWeapon(4.5f)).use(Item.UseKind.SPEAR, 72000)));
    public static final Item IRON_SPEAR = register("iron_spear", new Item(tool(250, 3, -2.9).component(DataComponents.KINETIC_WEAPON, new KineticWeapon(10, 0.8f, 4.5)).component(DataComponents.PIERCING_WEAPON, new PiercingWeapon(4.5f)).use(Item.UseKind.SPEAR, 72000)));
    public static final Item GOLDEN_SPEAR = register("golden_spear", new Item(tool(32, 1, -2.9).component(DataComponents.KINETIC_WEAPON, new KineticWeapon(10, 0.6f, 4.5)).component(DataComponents.PIERCING_WEAPON, new PiercingWeapon(4.5f)).use(Item.UseKind.SPEAR, 72000)));
    public static final Item DIAMOND_SPEAR = register("diamond_spear", new Item(tool(1561, 4, -2.9).component(DataComponents.KINETIC_WEAPON, new KineticWeapon(10, 0.9f, 4.5)).component(DataComponents.PIERCING_WEAPON, new PiercingWeapon(4.5f)).use(Item.UseKind.SPEAR, 72000)));
    public static final Item NETHERITE_SPEAR = register("netherite_spear", new Item(tool(2031, 5, -2.9).component(DataComponents.KINETIC_WEAPON, new KineticWeapon(10, 1.0f, 4.5)).component(DataComponents.PIERCING_WEAPON, new PiercingWeapon(4.5f)).use(Item.UseKind.SPEAR, 72000)));
    public static final Item MACE = register("mace", new Item(tool(500, 5, -3.4)));
    public static final Item TRIDENT = register("trident", new Item(tool(250, 8, -2.9).use(Item.UseKind.TRIDENT, 72000)));
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384).use(Item.UseKind.BOW, 72000)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465).use(Item.UseKind.CROSSBOW, 72000)));
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336).component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(0.25f, 1.0f)).component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.OFFHAND)).use(Item.UseKind.BLOCK, 72000)));
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().durability(64)));
    public static final Item SHEARS = register("shears", new Item(new Item.Properties().durability(238)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item LEATHER_HELMET = register("leather_helmet", new Item(armor(EquipmentSlot.HEAD, 55, 1, 0, 0)));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new Item(armor(EquipmentSlot.CHEST, 80, 3, 0, 0)));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", new Item(armor(EquipmentSlot.LEGS, 75, 2, 0, 0)));
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item(armor(EquipmentSlot.FEET, 65, 1, 0, 0)));
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", new Item(armor(EquipmentSlot.HEAD, 165, 2, 0, 0)));
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", new Item(armor(EquipmentSlot.CHEST, 240, 5, 0, 0)));
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings", new Item(armor(EquipmentSlot.LEGS, 225, 4, 0, 0)));
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots", new Item(armor(EquipmentSlot.FEET, 195, 1, 0, 0)));
    public static final Item GOLDEN_HELMET = register("golden_helmet", new Item(armor(EquipmentSlot.HEAD, 77, 2, 0, 0)));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", new Item(armor(EquipmentSlot.CHEST, 112, 5, 0, 0)));
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", new Item(armor(EquipmentSlot.LEGS, 105, 3, 0, 0)));
    public static final Item GOLDEN_BOOTS = register("golden_boots", new Item(armor(EquipmentSlot.FEET, 91, 1, 0, 0)));
    public static final Item IRON_HELMET = register("iron_helmet", new Item(armor(EquipmentSlot.HEAD, 165, 2, 0, 0)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item(armor(EquipmentSlot.CHEST, 240, 6, 0, 0)));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new Item(armor(EquipmentSlot.LEGS, 225, 5, 0, 0)));
    public static final Item IRON_BOOTS = register("iron_boots", new Item(armor(EquipmentSlot.FEET, 195, 2, 0, 0)));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new Item(armor(EquipmentSlot.HEAD, 363, 3, 2, 0)));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new Item(armor(EquipmentSlot.CHEST, 528, 8, 2, 0)));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", new Item(armor(EquipmentSlot.LEGS, 495, 6, 2, 0)));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", new Item(armor(EquipmentSlot.FEET, 429, 3, 2, 0)));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", new Item(armor(EquipmentSlot.HEAD, 407, 3, 3, 0.1)));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new Item(armor(EquipmentSlot.CHEST, 592, 8, 3, 0.1)));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", new Item(armor(EquipmentSlot.LEGS, 555, 6, 3, 0.1)));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", new Item(armor(EquipmentSlot.FEET, 481, 3, 3, 0.1)));
    public static final Item TURTLE_HELMET = register("turtle_helmet", new Item(armor(EquipmentSlot.HEAD, 275, 2, 0, 0)));
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().durability(432).component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.CHEST))));
    public static final Item PLAYER_HEAD = register("player_head", new Item(new Item.Properties().component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD))));
    public static final Item ZOMBIE_HEAD = register("zombie_head", new Item(new Item.Properties().component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD))));
    public static final Item SKELETON_SKULL = register("skeleton_skull", new Item(new Item.Properties().component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD))));
    public static final Item CREEPER_HEAD = register("creeper_head", new Item(new Item.Properties().component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD))));
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Item(new Item.Properties().component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD))));
    public static final Item CARVED_PUMPKIN = register("carved_pumpkin", new Item(new Item.Properties().component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD))));
    /**
     * food() gives only nutrition, saturation and the always-edible flag. In vanilla, the golden
     * apple, the enchanted golden apple and chorus fruit get their status effects or teleport from
     * a consumable component, and none is attached to them here.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(food(4, 9.6f, true, 32)));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(food(4, 9.6f, true, 32)));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(food(8, 12.8f, false, 32)));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(food(6, 14.4f, false, 32)));
    public static final Item CHORUS_FRUIT = register("chorus_fruit", new Item(food(4, 2.4f, true, 32)));
    public static final Item BREAD = register("bread", new Item(food(5, 6.0f, false, 32)));
    public static final Item APPLE = register("apple", new Item(food(4, 2.4f, false, 32)));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item(food(8, 12.8f, false, 32)));
    public static final Item BAKED_POTATO = register("baked_potato", new Item(food(5, 6.0f, false, 32)));
    public static final Item DRIED_KELP = register("dried_kelp", new Item(food(1, 0.6f, false, 16)));
    public static final Item CARROT = register("carrot", new Item(food(3, 3.6f, false, 32)));
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item(food(2, 0.4f, false, 32)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    /**
     * This goes through food(), so its use kind is EAT. The vanilla honey bottle plays the
     * drinking animation for its 40 ticks and also clears poison, which nothing sets here.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(food(6, 1.2f, true, 40).stacksTo(16).remainder(GLASS_BOTTLE)));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).use(Item.UseKind.DRINK, 32).remainder(GLASS_BOTTLE)));
    public static final Item SPLASH_POTION = register("splash_potion", new Item(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).use(Item.UseKind.THROW, 0)));
    public static final Item LINGERING_POTION = register("lingering_potion", new Item(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).use(Item.UseKind.THROW, 0)));
    /**
     * No remainder is set, unlike POTION and HONEY_BOTTLE. In vanilla, drinking milk leaves an
     * empty bucket in hand and clears status effects.
     */
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().stacksTo(1).use(Item.UseKind.DRINK, 32)));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties().stacksTo(64).use(Item.UseKind.THROW, 0)));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16).use(Item.UseKind.THROW, 0)));
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16).use(Item.UseKind.THROW, 0)));
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16).use(Item.UseKind.THROW, 0)));
    public static final Item WIND_CHARGE = register("wind_charge", new Item(new Item.Properties().stacksTo(64).use(Item.UseKind.THROW, 0)));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(new Item.Properties().stacksTo(64)));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));
    public static final Item END_CRYSTAL = register("end_crystal", new Item(new Item.Properties().stacksTo(64)));
    public static final Item ARMOR_STAND = register("armor_stand", new Item(new Item.Properties().stacksTo(16)));
    public static final Item TNT_MINECART = register("tnt_minecart", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MINECART = register("minecart", new Item(new Item.Properties().stacksTo(1)));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties().stacksTo(64)));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().stacksTo(1).use(Item.UseKind.SPYGLASS, 1200)));
    public static final Item GOAT_HORN = register("goat_horn", new Item(new Item.Properties().stacksTo(1).component(DataComponents.INSTRUMENT, new InstrumentComponent(Instruments.PONDER_GOAT_HORN)).use(Item.UseKind.HORN, 140)));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", new Item(new Item.Properties()));
    public static final Item TIPPED_ARROW = register("tipped_arrow", new Item(new Item.Properties()));
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item BREEZE_ROD = register("breeze_rod", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item ENDER_EYE = register("ender_eye", new Item(new Item.Properties()));
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item RABBIT_FOOT = register("rabbit_foot", new Item(new Item.Properties()));
    public static final Item SLIME_BALL = register("slime_ball", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item SUGAR = register("sugar", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));

    static {
        // Tags are filled here by matching item-id suffixes once, when the class loads. The
        // vanilla server instead binds tags from data-pack lists when data is loaded or reloaded.
        tag(ItemTags.SWORDS, "_sword");
        tag(ItemTags.AXES, "_axe");
        tag(ItemTags.PICKAXES, "_pickaxe");
        tag(ItemTags.SHOVELS, "_shovel");
        tag(ItemTags.HOES, "_hoe");
        tag(ItemTags.SPEARS, "_spear");
        // Only the plain *_log items above end with "_log". The vanilla LOGS tag also holds wood
        // blocks, stripped logs and nether stems.
        tag(ItemTags.LOGS, "_log");
        BuiltInRegistries.ITEM.tag(ItemTags.ARROWS, ARROW, SPECTRAL_ARROW, TIPPED_ARROW);
        BuiltInRegistries.ITEM.tag(ItemTags.RAILS, RAIL);
    }

    private Items() {}

    private static Item register(String id, Item item) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(id), item);
    }

    private static void tag(net.minecraft.tags.TagKey<Item> tag, String suffix) {
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            if (id.getPath().endsWith(suffix)) BuiltInRegistries.ITEM.tag(tag, BuiltInRegistries.ITEM.getValue(id));
        }
    }

    /** A melee tool: durability, attack damage added to the holder's base 1, attack speed added to 4. */
    private static Item.Properties tool(int durability, double damage, double speed) {
        return new Item.Properties().durability(durability).component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, damage, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build());
    }

    private static Item.Properties armor(EquipmentSlot slot, int durability, double armor, double toughness, double knockbackResistance) {
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(slot);
        Identifier id = Identifier.withDefaultNamespace("armor." + slot.getName());
        ItemAttributeModifiers.Builder mods = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, armor, AttributeModifier.Operation.ADD_VALUE), group)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, toughness, AttributeModifier.Operation.ADD_VALUE), group);
        if (knockbackResistance > 0) {
            mods.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, knockbackResistance, AttributeModifier.Operation.ADD_VALUE), group);
        }
        return new Item.Properties().durability(durability).component(DataComponents.EQUIPPABLE, new Equippable(slot))
                .component(DataComponents.ATTRIBUTE_MODIFIERS, mods.build());
    }

    private static Item.Properties food(int nutrition, float saturation, boolean always, int eatTicks) {
        return new Item.Properties().component(DataComponents.FOOD, new FoodProperties(nutrition, saturation, always))
                .use(Item.UseKind.EAT, eatTicks);
    }
}
