// Stand-in for the Paper/Minecraft host (not the real server): the blocks of this world.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Blocks register under default-namespace names as the class loads, with hardness, tool rule and
 * collision box set inline. Blocks that vanilla gives facing or connection properties carry none
 * here and keep one fixed shape.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().noCollision().replaceable().strength(0)));
    public static final Block STONE = register("stone", new Block(Block.Properties.of().strength(1.5f).tool(Block.Tool.PICKAXE, true)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, true)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Properties.of().strength(0.6f).tool(Block.Tool.SHOVEL, false)));
    public static final Block DIRT = register("dirt", new Block(Block.Properties.of().strength(0.5f).tool(Block.Tool.SHOVEL, false)));
    public static final Block SAND = register("sand", new FallingBlock(Block.Properties.of().strength(0.5f).tool(Block.Tool.SHOVEL, false)));
    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of().strength(-1.0f)));
    /**
     * Water and lava are plain blocks that carry a fluid state, unlike vanilla, where they are
     * liquid blocks with a level property.
     */
    public static final Block WATER = register("water", new Block(Block.Properties.of().noCollision().replaceable().strength(100.0f).fluid(Fluids.WATER.defaultFluidState())));
    public static final Block LAVA = register("lava", new Block(Block.Properties.of().noCollision().replaceable().strength(100.0f).fluid(Fluids.LAVA.defaultFluidState())));
    public static final Block COBWEB = register("cobweb", new Block(Block.Properties.of().noCollision().strength(4.0f).tool(Block.Tool.SWORD, true).stuck(0.25)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Block.Properties.of().strength(50.0f).tool(Block.Tool.PICKAXE, true)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Block.Properties.of().strength(50.0f).tool(Block.Tool.PICKAXE, true)));
    public static final Block GLOWSTONE = register("glowstone", new Block(Block.Properties.of().strength(0.3f)));
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", new RespawnAnchorBlock(Block.Properties.of().strength(50.0f).tool(Block.Tool.PICKAXE, true).property(BlockStateProperties.RESPAWN_ANCHOR_CHARGES, 0)));
    public static final Block CHEST = register("chest", new ContainerBlock(false, Block.Properties.of().strength(2.5f).tool(Block.Tool.AXE, false).shape(Shapes.box(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375))));
    public static final Block BARREL = register("barrel", new ContainerBlock(true, Block.Properties.of().strength(2.5f).tool(Block.Tool.AXE, false)));
    public static final Block ENDER_CHEST = register("ender_chest", new Block(Block.Properties.of().strength(22.5f).tool(Block.Tool.PICKAXE, true).shape(Shapes.box(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375))));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Block.Properties.of().strength(2.5f).tool(Block.Tool.AXE, false)));
    public static final Block HOPPER = register("hopper", new Block(Block.Properties.of().strength(3.0f).tool(Block.Tool.PICKAXE, true)));
    public static final Block TNT = register("tnt", new Block(Block.Properties.of().strength(0)));
    public static final Block SCAFFOLDING = register("scaffolding", new Block(Block.Properties.of().strength(0).shape(Shapes.box(0, 0.875, 0, 1, 1, 1))));
    /**
     * Iron bars and every glass pane collide only as a thin centre post here. Vanilla panes and
     * bars also reach toward connecting neighbours on four sides.
     */
    public static final Block IRON_BARS = register("iron_bars", new Block(Block.Properties.of().strength(5.0f).tool(Block.Tool.PICKAXE, true).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block END_ROD = register("end_rod", new Block(Block.Properties.of().strength(0).shape(Shapes.box(0.375, 0, 0.375, 0.625, 1, 0.625))));
    public static final Block RAIL = register("rail", new Block(Block.Properties.of().noCollision().strength(0.7f)));
    /**
     * The repeater has no facing, delay, locked or powered property here, unlike vanilla.
     */
    public static final Block REPEATER = register("repeater", new Block(Block.Properties.of().strength(0).shape(Shapes.box(0, 0, 0, 1, 0.125, 1))));
    public static final Block TARGET = register("target", new Block(Block.Properties.of().strength(0.5f)));
    public static final Block BELL = register("bell", new Block(Block.Properties.of().strength(5.0f).tool(Block.Tool.PICKAXE, true).shape(Shapes.box(0.25, 0.25, 0.25, 0.75, 1, 0.75))));
    public static final Block GLASS = register("glass", new Block(Block.Properties.of().strength(0.3f)));
    public static final Block GLASS_PANE = register("glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    /**
     * Vanilla ladders have a facing property and hug the wall they face. Here every ladder has the
     * one box against the +z side of its cell.
     */
    public static final Block LADDER = register("ladder", new Block(Block.Properties.of().strength(0.4f).tool(Block.Tool.AXE, false).shape(Shapes.box(0, 0, 0.8125, 1, 1, 1))));
    public static final Block VINE = register("vine", new Block(Block.Properties.of().noCollision().replaceable().strength(0.2f)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Block.Properties.of().strength(0.5f).tool(Block.Tool.PICKAXE, true)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK, Block.Properties.of().strength(3.0f).tool(Block.Tool.AXE, false).shape(Shapes.box(0, 0, 0, 1, 1, 0.1875))));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(BlockSetType.IRON, Block.Properties.of().strength(5.0f).tool(Block.Tool.PICKAXE, true).shape(Shapes.box(0, 0, 0, 1, 1, 0.1875))));
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock(20, Block.Properties.of().strength(0.5f)));
    public static final Block OAK_BUTTON = register("oak_button", new ButtonBlock(30, Block.Properties.of().strength(0.5f)));
    public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block WHITE_STAINED_GLASS_PANE = register("white_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block WHITE_SHULKER_BOX = register("white_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block WHITE_WOOL = register("white_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block ORANGE_STAINED_GLASS_PANE = register("orange_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block ORANGE_SHULKER_BOX = register("orange_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block ORANGE_WOOL = register("orange_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block MAGENTA_STAINED_GLASS_PANE = register("magenta_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block MAGENTA_SHULKER_BOX = register("magenta_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block MAGENTA_WOOL = register("magenta_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block LIGHT_BLUE_STAINED_GLASS_PANE = register("light_blue_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block LIGHT_BLUE_SHULKER_BOX = register("light_blue_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block LIGHT_BLUE_WOOL = register("light_blue_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block YELLOW_STAINED_GLASS_PANE = register("yellow_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block YELLOW_SHULKER_BOX = register("yellow_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block YELLOW_WOOL = register("yellow_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block LIME_STAINED_GLASS_PANE = register("lime_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block LIME_SHULKER_BOX = register("lime_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block LIME_WOOL = register("lime_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block PINK_STAINED_GLASS_PANE = register("pink_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block PINK_SHULKER_BOX = register("pink_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block PINK_WOOL = register("pink_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block GRAY_SHULKER_BOX = register("gray_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block GRAY_WOOL = register("gray_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block LIGHT_GRAY_STAINED_GLASS_PANE = register("light_gray_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block LIGHT_GRAY_SHULKER_BOX = register("light_gray_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block LIGHT_GRAY_WOOL = register("light_gray_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block CYAN_STAINED_GLASS_PANE = register("cyan_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block CYAN_SHULKER_BOX = register("cyan_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block CYAN_WOOL = register("cyan_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block PURPLE_STAINED_GLASS_PANE = register("purple_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block PURPLE_SHULKER_BOX = register("purple_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block PURPLE_WOOL = register("purple_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block BLUE_STAINED_GLASS_PANE = register("blue_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block BLUE_SHULKER_BOX = register("blue_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block BLUE_WOOL = register("blue_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block BROWN_STAINED_GLASS_PANE = register("brown_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block BROWN_SHULKER_BOX = register("brown_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block BROWN_WOOL = register("brown_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block GREEN_STAINED_GLASS_PANE = register("green_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block GREEN_SHULKER_BOX = register("green_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block GREEN_WOOL = register("green_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block RED_STAINED_GLASS_PANE = register("red_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block RED_SHULKER_BOX = register("red_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block RED_WOOL = register("red_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block BLACK_STAINED_GLASS_PANE = register("black_stained_glass_pane", new Block(Block.Properties.of().strength(0.3f).shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625))));
    public static final Block BLACK_SHULKER_BOX = register("black_shulker_box", new ShulkerBoxBlock(Block.Properties.of().strength(2.0f).tool(Block.Tool.PICKAXE, false)));
    public static final Block BLACK_WOOL = register("black_wool", new Block(Block.Properties.of().strength(0.8f)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block OAK_LOG = register("oak_log", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block SPRUCE_LOG = register("spruce_log", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block BIRCH_LOG = register("birch_log", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block JUNGLE_PLANKS = register("jungle_planks", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block JUNGLE_LOG = register("jungle_log", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block ACACIA_PLANKS = register("acacia_planks", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block ACACIA_LOG = register("acacia_log", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block MANGROVE_PLANKS = register("mangrove_planks", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block MANGROVE_LOG = register("mangrove_log", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block CHERRY_PLANKS = register("cherry_planks", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));
    public static final Block CHERRY_LOG = register("cherry_log", new Block(Block.Properties.of().strength(2.0f).tool(Block.Tool.AXE, false)));

    static {
        // These tags hold only the blocks listed here. Vanilla fills them from data packs, where
        // climbable also holds other vines, buttons holds every wooden and blackstone button,
        // rails holds the powered, detector and activator rails, doors holds every other door, and
        // logs holds stripped logs, woods and nether stems.
        BuiltInRegistries.BLOCK.tag(BlockTags.CLIMBABLE, LADDER, VINE, SCAFFOLDING);
        BuiltInRegistries.BLOCK.tag(BlockTags.BUTTONS, STONE_BUTTON, OAK_BUTTON);
        BuiltInRegistries.BLOCK.tag(BlockTags.RAILS, RAIL);
        BuiltInRegistries.BLOCK.tag(BlockTags.DOORS, OAK_DOOR, IRON_DOOR);
        BuiltInRegistries.BLOCK.tag(BlockTags.LOGS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG);
    }

    private Blocks() {}

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), block);
    }
}
