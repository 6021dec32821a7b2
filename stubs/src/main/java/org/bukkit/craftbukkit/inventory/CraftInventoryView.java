// Stand-in for the Paper/Minecraft host (not the real server): the plugin-side view of an open menu: its top container, its viewer and the menu.
package org.bukkit.craftbukkit.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class CraftInventoryView implements InventoryView {
    private final Player player;
    private final CraftInventory top;
    private final AbstractContainerMenu menu;

    public CraftInventoryView(Player player, CraftInventory top, AbstractContainerMenu menu) {
        this.player = player;
        this.top = top;
        this.menu = menu;
    }

    @Override public Inventory getTopInventory() { return top; }

    public Player getPlayer() { return player; }

    public AbstractContainerMenu getHandle() { return menu; }
}
