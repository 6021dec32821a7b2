// Stand-in for the Paper/Minecraft host (not the real server): the plugin-side view of an open menu; the project builds one but reads nothing back from it.
package org.bukkit.craftbukkit.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

public class CraftInventoryView implements InventoryView {
    /**
     * Keeps none of its arguments, where the real view holds them.
     */
    public CraftInventoryView(Player player, CraftInventory top, AbstractContainerMenu menu) {
    }
}
