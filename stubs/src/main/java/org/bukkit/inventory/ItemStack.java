// Stand-in for the Paper/Minecraft host (not the real server): an item stack as plugins see it; the host's subclass wraps a server stack.
package org.bukkit.inventory;

/**
 * Bukkit's ItemStack is a concrete class.
 */
public abstract class ItemStack {
}
