// Stand-in for the Paper/Minecraft host (not the real server): the plugin-side view of a server container.
package org.bukkit.craftbukkit.inventory;

import net.minecraft.world.Container;

public class CraftInventory implements org.bukkit.inventory.Inventory {
    protected final Container inventory;

    public CraftInventory(Container inventory) {
        this.inventory = inventory;
    }

    public Container getInventory() { return inventory; }

    @Override public int getSize() { return inventory.getContainerSize(); }
}
