// Stand-in for the Paper/Minecraft host (not the real server): a plugin-side item stack that wraps a server stack.
package org.bukkit.craftbukkit.inventory;

import net.minecraft.world.item.ItemStack;

public class CraftItemStack extends org.bukkit.inventory.ItemStack {
    private final ItemStack handle;

    private CraftItemStack(ItemStack handle) {
        this.handle = handle;
    }

    /** A copy of the server stack behind a plugin stack (every plugin stack here is one of these). */
    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack stack) {
        // Plain Bukkit stacks give EMPTY; the real method converts them.
        return stack instanceof CraftItemStack c ? c.handle.copy() : ItemStack.EMPTY;
    }

    public static CraftItemStack asBukkitCopy(ItemStack stack) { return new CraftItemStack(stack.copy()); }
}
