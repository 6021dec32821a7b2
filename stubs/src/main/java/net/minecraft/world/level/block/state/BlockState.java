// Stand-in for the Paper/Minecraft host (not the real server): a block with property values.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag); }

    public boolean isAir() { return block == Blocks.AIR; }

    public FluidState getFluidState() { return block.getFluidState(this); }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        // Each call builds a fresh state, where vanilla returns a shared precomputed one. Compare
        // states with equals, not ==.
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(p, value);
        return new BlockState(block, copy);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this); }

    /** True for a block whose collision is a full cube. */
    public boolean isSolid() {
        VoxelShape s = block.getCollisionShape(this);
        return !s.isEmpty() && s.bounds().getXsize() >= 1 && s.bounds().getYsize() >= 1 && s.bounds().getZsize() >= 1;
    }

    /**
     * Every face counts as sturdy only when the collision bounds fill the cube. Vanilla checks the
     * support shape of the face asked for.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isSolid(); }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return isSolid(); }

    public boolean canBeReplaced() { return block.isReplaceable(); }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.getDestroyTime(); }

    /** Fraction of the block broken per tick by this player (1 = breaks in one tick). */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float hardness = block.getDestroyTime();
        if (hardness < 0) return 0.0f;
        if (hardness == 0) return 1.0f;
        float speed = player.getDestroySpeed(this);
        boolean harvest = !block.requiresCorrectToolForDrops() || player.hasCorrectToolForDrops(this);
        return speed / hardness / (harvest ? 30.0f : 100.0f);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
