// Stand-in for the Paper/Minecraft host (not the real server): the plugin-side view of a block position in a level.
package org.bukkit.craftbukkit.block;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;

public class CraftBlock implements org.bukkit.block.Block {
    private final ServerLevel level;
    private final BlockPos pos;

    public CraftBlock(ServerLevel level, BlockPos pos) {
        this.level = level;
        this.pos = pos.immutable();
    }

    public BlockPos getPosition() { return pos; }

    @Override public int getX() { return pos.getX(); }
    @Override public int getY() { return pos.getY(); }
    @Override public int getZ() { return pos.getZ(); }

    /** The block's kind, or AIR for kinds the plugin API does not list. */
    @Override public Material getType() {
        String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).getPath().toUpperCase(Locale.ROOT);
        try {
            return Material.valueOf(id);
        } catch (IllegalArgumentException e) {
            return Material.AIR;
        }
    }

    /**
     * A new wrapper per call where the game returns the level's one CraftWorld; compare with
     * equals, not ==.
     */
    @Override public World getWorld() { return new CraftWorld(level); }
}
