// Stand-in for the Paper/Minecraft host (not the real server): the player's own inventory screen (armour, main, hotbar, offhand).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory, Player owner) {
        super(null, 0);
        // These are plain slots, so any item fits an armour slot here, and there is no 2x2
        // crafting grid, so armour starts at menu index 0 rather than 5 as in the game.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override public boolean stillValid(Player player) { return true; }

    /** Shift-click: armour and offhand go to the main inventory; main and hotbar swap with each other. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 4 || index == 40) return quickMoveTo(index, 4, 40, false);
        return index < 31 ? quickMoveTo(index, 31, 40, false) : quickMoveTo(index, 4, 31, false);
    }
}
