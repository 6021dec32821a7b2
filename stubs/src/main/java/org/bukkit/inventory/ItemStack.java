// Stand-in for the Paper/Minecraft host (not the real server): an item stack as plugins see it; the host's subclass wraps a server stack.
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack {
    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    protected ItemStack() {
        this(Material.AIR, 0);
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
}
