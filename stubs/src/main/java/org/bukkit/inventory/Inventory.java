// Stand-in for the Paper/Minecraft host (not the real server): a container of item slots as plugins see it.
package org.bukkit.inventory;

public interface Inventory {
}
