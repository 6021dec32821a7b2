// Stand-in for the Paper/Minecraft host (not the real server): an open menu as plugins see it: the container on top of the viewer's own inventory.
package org.bukkit.inventory;

public interface InventoryView {
}
