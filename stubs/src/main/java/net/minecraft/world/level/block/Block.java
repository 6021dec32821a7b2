// Stand-in for the Paper/Minecraft host (not the real server): a block kind: collision, fluid, hardness, the tool that breaks it.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    /** Which tool breaks a block fastest. */
    public enum Tool { NONE, PICKAXE, AXE, SHOVEL, SWORD }

    protected final Properties properties;
    private BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this, new LinkedHashMap<>(properties.defaults));
    }

    public BlockState defaultBlockState() { return defaultState; }

    /**
     * The state argument is ignored here, so every state of a block has the same collision shape;
     * in the game the shape can depend on the state.
     */
    public VoxelShape getCollisionShape(BlockState state) { return properties.shape; }

    public FluidState getFluidState(BlockState state) { return properties.fluid; }

    public float getDestroyTime() { return properties.hardness; }

    public Tool preferredTool() { return properties.tool; }

    public boolean requiresCorrectToolForDrops() { return properties.requiresTool; }

    public boolean isReplaceable() { return properties.replaceable; }

    /** How much an entity inside the block is slowed (1 = not at all). */
    public double stuckFactor() { return properties.stuck; }

    /** Block entity for this block at a position, or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    /** A right-click on the block with an item; most blocks leave it to the item. */
    public InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** A plain right-click on the block; most blocks do nothing. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /**
     * Only an item registered under the block's own id counts here, while the game asks which item
     * places this block.
     */
    public Item asItem() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? net.minecraft.world.item.Items.AIR : BuiltInRegistries.ITEM.getOptional(id).orElse(net.minecraft.world.item.Items.AIR);
    }

    @Override public String toString() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "?" : id) + "}";
    }

    /** Builder for block behaviour. */
    public static class Properties {
        VoxelShape shape = Shapes.block();
        FluidState fluid = Fluids.EMPTY.defaultFluidState();
        /**
         * Starts at 1 here, while the game's Properties.of() starts with a destroy time of 0.
         */
        float hardness = 1.0f;
        Tool tool = Tool.NONE;
        boolean requiresTool;
        boolean replaceable;
        double stuck = 1.0;
        final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();

        public static Properties of() { return new Properties(); }

        public Properties noCollision() { shape = Shapes.empty(); return this; }
        public Properties shape(VoxelShape s) { shape = s; return this; }
        public Properties fluid(FluidState f) { fluid = f; return this; }
        public Properties strength(float h) { hardness = h; return this; }
        public Properties tool(Tool t, boolean required) { tool = t; requiresTool = required; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties stuck(double factor) { stuck = factor; return this; }
        public <T extends Comparable<T>> Properties property(Property<T> p, T value) { defaults.put(p, value); return this; }
    }
}
