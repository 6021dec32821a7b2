// Stand-in for the Paper/Minecraft host (not the real server): the plugin-side view of a server container; the project builds one but reads nothing back from it.
package org.bukkit.craftbukkit.inventory;

import net.minecraft.world.Container;

public class CraftInventory implements org.bukkit.inventory.Inventory {
    /**
     * Drops the container the real class wraps.
     */
    public CraftInventory(Container inventory) {
    }
}
