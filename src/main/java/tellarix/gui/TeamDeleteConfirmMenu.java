/*
 * Shows a 27-slot screen that asks whether to delete one named team, with the name kept from
 * construction and shown on the confirm and info items. The constructor fills the grid with gray
 * panes and places the three items, then adds the locked grid slots followed by the player's
 * inventory and hotbar. A confirm click deletes the team through TeamManager, saves settings when
 * a server is reachable, messages the player and closes the menu. Cancel just closes the menu, and
 * any other click goes to vanillaClick.
 */
package tellarix.gui;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import tellarix.SettingsPersistence;
import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.team.TeamManager;

/**
 * Confirmation menu for deleting a single team.
 * Two buttons: Confirm Delete (lime) and Cancel (red).
 */
public final class TeamDeleteConfirmMenu extends VexMenu {

    /**
     * Three rows of nine, matching GENERIC_9x3, so ids 0..26 address the grid and higher ids
     * address the player's inventory.
     */
    private static final int SIZE = 27;
    private static final int SLOT_CONFIRM = 11;  // lime — delete
    private static final int SLOT_CANCEL  = 15;  // red  — cancel

    private final SimpleContainer container = new SimpleContainer(SIZE);
    private final String teamName;

    /**
     * @param containerId     MC container id
     * @param playerInventory viewer's inventory
     * @param teamName        team name to delete on confirm
     */
    public TeamDeleteConfirmMenu(int containerId, Inventory playerInventory, String teamName) {
        super(MenuType.GENERIC_9x3, containerId, playerInventory);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        // The stored name is the only per-menu state, and it is passed unchanged to
        // TeamManager.delete on confirm.
        this.teamName = teamName;

        ItemStack filler = makeItem(McCompat.pane(DyeColor.GRAY), " ");
        // Each slot gets its own copy, so the 27 stacks are independent.
        for (int i = 0; i < SIZE; i++) container.setItem(i, filler.copy());

        container.setItem(SLOT_CONFIRM, makeItem(
                McCompat.pane(DyeColor.LIME),
                "§a✔ Confirm Delete",
                "§7This will permanently delete",
                "§7team §e" + teamName + "§7.",
                "§cThis cannot be undone!"));

        // Slot 13 is the middle of the second row, between confirm (11) and cancel (15).
        container.setItem(13, makeItem(Items.BARRIER,
                "§c⚠ Delete Team: §e" + teamName,
                "§7Are you sure you want to",
                "§7delete this team?"));

        container.setItem(SLOT_CANCEL, makeItem(
                McCompat.pane(DyeColor.RED),
                "§c✖ Cancel",
                "§7Keep the team."));

        // Grid slots are added first so their menu ids 0..26 equal the container indices the click
        // handler compares against; inventory indices 9..35 follow, then hotbar 0..8 at y 142.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        if (slotId == SLOT_CONFIRM) {
            // The team is removed before the player check, so a confirm from a non-server player
            // still deletes it, only without the save or the message.
            TeamManager.delete(teamName);
            if (player instanceof ServerPlayer sp && sp.level() instanceof ServerLevel sl) {
                MinecraftServer srv = sl.getServer();
                // Saving after the delete keeps the stored settings from still listing the team,
                // and it is skipped when the level gives no server.
                if (srv != null) SettingsPersistence.save(srv);
                sp.sendSystemMessage(Component.literal(
                        "[TellaRix] §aDeleted team §e" + teamName + "§a. (Its bots are still in the world.)"));
            }
            player.closeContainer();
            return;
        }
        if (slotId == SLOT_CANCEL) {
            player.closeContainer();
            return;
        }
        // Every other id, including the locked grid slots, is passed to vanillaClick.
        vanillaClick(slotId, button, player);
    }

    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int i) { return ItemStack.EMPTY; }

    /**
     * Names and lore are styled non-italic to override the default italics on custom names, and
     * lore is set only when lines are given.
     */
    private static ItemStack makeItem(Item item, String name, String... lore) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(name).setStyle(Style.EMPTY.withItalic(false)));
        if (lore.length > 0) {
            List<Component> lines = Arrays.stream(lore)
                    .map(l -> (Component) Component.literal(l).setStyle(Style.EMPTY.withItalic(false)))
                    .toList();
            stack.set(DataComponents.LORE, new ItemLore(lines));
        }
        return stack;
    }

    /**
     * Grid slots refuse both pickup and placement, so the panes and buttons cannot be taken out or
     * replaced.
     */
    private static final class LockedSlot extends Slot {
        LockedSlot(SimpleContainer c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPickup(Player p) { return false; }
        @Override public boolean mayPlace(ItemStack s) { return false; }
    }
}
