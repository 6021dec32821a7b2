// Stand-in for the Paper/Minecraft host (not the real server): the plugin-side view of a level.
package org.bukkit.craftbukkit;

import net.minecraft.server.level.ServerLevel;

public class CraftWorld implements org.bukkit.World {
    private final ServerLevel level;

    public CraftWorld(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getHandle() { return level; }

    /**
     * Uses the dimension path, where the real CraftWorld returns the world's level name.
     */
    @Override public String getName() { return level.dimension().identifier().getPath(); }

    @Override public boolean equals(Object o) { return o instanceof CraftWorld w && w.level == level; }

    @Override public int hashCode() { return level.hashCode(); }
}
