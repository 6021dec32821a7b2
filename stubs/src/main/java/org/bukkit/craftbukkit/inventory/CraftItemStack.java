// Stand-in for the Paper/Minecraft host (not the real server): a plugin-side item stack that wraps a server stack.
package org.bukkit.craftbukkit.inventory;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.bukkit.Material;

public class CraftItemStack extends org.bukkit.inventory.ItemStack {
    private final ItemStack handle;

    private CraftItemStack(ItemStack handle) {
        super(material(handle), handle.getCount());
        this.handle = handle;
    }

    private static Material material(ItemStack s) {
        if (s.isEmpty()) return Material.AIR;
        try {
            return Material.valueOf(s.getItem().id().getPath().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Material.AIR;
        }
    }

    /** A copy of the server stack behind a plugin stack (or one of the same material and amount). */
    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack stack) {
        if (stack == null) return ItemStack.EMPTY;
        if (stack instanceof CraftItemStack c) return c.handle.copy();
        if (stack.getType() == Material.AIR) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(stack.getType().name().toLowerCase(Locale.ROOT)));
        return item == null ? ItemStack.EMPTY : new ItemStack(item, stack.getAmount());
    }

    public static CraftItemStack asBukkitCopy(ItemStack stack) { return new CraftItemStack(stack.copy()); }

    public ItemStack handle() { return handle; }
}
