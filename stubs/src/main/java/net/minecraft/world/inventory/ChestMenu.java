// Stand-in for the Paper/Minecraft host (not the real server): a chest's or barrel's menu: its container's slots, then the player's inventory (27 main, 9 hotbar).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int size;

    private ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container) {
        super(type, containerId);
        this.container = container;
        this.size = container.getContainerSize();
        for (int i = 0; i < size; i++) addSlot(new Slot(container, i, 0, 0));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, 0, 0));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 0, 0));
        container.startOpen(inventory.player);
    }

    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, container);
    }

    /**
     * This is always true here, while the game asks the container, which checks how far away the
     * player is.
     */
    @Override public boolean stillValid(Player player) { return true; }

    /** A shift-click moves the stack between the container and the player's inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return index < size ? quickMoveTo(index, size, slots.size(), true) : quickMoveTo(index, 0, size, false);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
