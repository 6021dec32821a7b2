// Stand-in for the Paper/Minecraft host (not the real server): a crossbow's loaded projectiles.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record ChargedProjectiles(List<ItemStack> items) {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    public static ChargedProjectiles of(ItemStack projectile) { return new ChargedProjectiles(List.of(projectile.copy())); }

    public boolean isEmpty() { return items.isEmpty(); }

    public List<ItemStack> getItems() { return items.stream().map(ItemStack::copy).toList(); }
}
