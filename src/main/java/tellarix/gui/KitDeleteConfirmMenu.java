/*
 * A two-step confirmation menu for deleting a named kit, shown in a 9x3 chest layout. The top 27
 * slots show items held in a private container, and refresh repaints them according to finalStep.
 * vexClicked reads only slots 11 and 15: in step 1 the right slot moves to the final step and the
 * left slot closes the menu. In the final step the left slot deletes the kit through KitManager
 * and the right slot closes the menu. The viewer's own inventory fills the lower slots as ordinary
 * slots.
 */
package tellarix.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.kit.KitManager;

/**
 * Two-step kit deletion confirmation.
 *
 * <pre>
 * Step 1: Cancel (left), kit info (center), Delete (right)
 *   ├─ Cancel → closes the menu
 *   └─ Delete → final step
 *
 * Final step: Yes, delete (left), warning (center), No (right)
 *   ├─ Yes → deletes the kit and closes the menu
 *   └─ No  → closes the menu
 * </pre>
 */
public class KitDeleteConfirmMenu extends VexMenu {

    /**
     * Backs the 27 top slots, and refresh overwrites every one of them.
     */
    private final SimpleContainer container = new SimpleContainer(27);
    private final MinecraftServer server;
    private final String kitName;
    /**
     * Only ever changes from false to true, so an open menu never goes back to step 1.
     */
    private boolean finalStep = false;

    // Middle-row layout: [11][12][13][14][15]
    private static final int SLOT_LEFT   = 11;
    private static final int SLOT_CENTER = 13;
    private static final int SLOT_RIGHT  = 15;

    public KitDeleteConfirmMenu(int containerId,
            Inventory playerInventory,
            MinecraftServer server,
            String kitName) {
        super(MenuType.GENERIC_9x3, containerId, playerInventory);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.server = server;
        this.kitName = kitName;
        // Fills the container before the slots that read from it are added.
        refresh();
        // Menu slot ids 0-26 are the top grid, 27-53 the main inventory and 54-62 the hotbar, so
        // ids 11, 13 and 15 fall in the middle row of the top grid.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.addSlot(new KitListMenu.LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++)
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
    }

    private void refresh() {
        ItemStack filler = KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), " ");
        // Every slot is reset to filler first, so no button from the previous step is left behind.
        for (int i = 0; i < 27; i++)
            container.setItem(i, filler.copy());
        if (!finalStep) {
            // Step 1: Cancel left, kit center, Delete right
            container.setItem(SLOT_CENTER, KitListMenu.makeItem(
                    Items.CHEST, "§e§l" + kitName,
                    "§7Contains §f" + KitManager.countItems(server, kitName) + "§7 item(s)"));
            container.setItem(SLOT_LEFT,  KitListMenu.makeItem(
                    McCompat.pane(DyeColor.LIME),  "§aCancel",   "§7Keep this kit."));
            container.setItem(SLOT_RIGHT, KitListMenu.makeItem(
                    McCompat.pane(DyeColor.RED),   "§cDelete",   "§7Are you sure you want to", "§7delete kit §e" + kitName + "§7?"));
        } else {
            // Final step: Yes red left, warning center, No green right
            container.setItem(SLOT_CENTER, KitListMenu.makeItem(
                    Items.BARRIER, "§c§l⚠ Cannot be undone!", "§4Deleting: §e" + kitName));
            container.setItem(SLOT_LEFT,  KitListMenu.makeItem(
                    McCompat.pane(DyeColor.RED),   "§c§lYes, delete forever!", "§4This cannot be undone!"));
            container.setItem(SLOT_RIGHT, KitListMenu.makeItem(
                    McCompat.pane(DyeColor.LIME),  "§aNo, go back",        "§7Kit will not be deleted."));
        }
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        if (!finalStep) {
            if (slotId == SLOT_RIGHT) {
                // The panel is rebuilt, then sendAllDataToRemote pushes the new items to the
                // client straight away.
                finalStep = true;
                refresh();
                sendAllDataToRemote();
            } else if (slotId == SLOT_LEFT) {
                player.closeContainer();
            }
        } else {
            if (slotId == SLOT_LEFT) {
                // Deletion needs slot 15 in step 1 and then slot 11, so clicking the same spot
                // twice never deletes.
                KitManager.delete(server, kitName);
                player.closeContainer();
                if (player instanceof ServerPlayer sp)
                    sp.sendSystemMessage(Component.literal("§a[TellaRix] Kit '§e" + kitName + "§a' has been deleted."));
            } else if (slotId == SLOT_RIGHT) {
                player.closeContainer();
            }
        }
        // Runs for every click, including clicks that have just closed the menu.
        vanillaClick(slotId, button, player);
    }

    /**
     * The menu stays open regardless of the player's state.
     */
    @Override public boolean stillValid(Player player) { return true; }
    /**
     * Shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
