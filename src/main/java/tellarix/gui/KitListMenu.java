/*
 * Shows the saved kits in a six-row chest menu: the top five rows hold up to 45 kits and the
 * bottom row holds the page arrows and an info book, with the viewer's own inventory below. render
 * reloads the kit names from KitManager and redraws the grid; vexClicked turns pages, opens the
 * delete confirmation, or gives a kit after closing the menu. Grid slots are LockedSlot, so items
 * can't be moved in or out, and clicks outside the grid go to the vanilla handler.
 */
package tellarix.gui;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.kit.KitManager;

/**
 * The saved kits, 45 a page. Left-click takes a kit (it replaces the viewer's inventory);
 * right-click opens {@link KitDeleteConfirmMenu} for it.
 */
public class KitListMenu extends VexMenu {

    /**
     * 54 slots make six rows of nine; slots 0 to 44 list kits and the bottom row, 45 to 53, holds
     * the controls.
     */
    private static final int SIZE = 54;
    private static final int PER_PAGE = 45;
    private static final int SLOT_PREV = 45;
    private static final int SLOT_INFO = 49;
    private static final int SLOT_NEXT = 53;

    private final SimpleContainer container = new SimpleContainer(SIZE);
    private final MinecraftServer server;
    /**
     * Refreshed on every render, so kit indices computed in a click match the page the viewer was
     * last shown.
     */
    private List<String> kits;
    private int page = 0;

    public KitListMenu(int containerId, Inventory playerInventory, MinecraftServer server) {
        super(MenuType.GENERIC_9x6, containerId, playerInventory);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.server = server;
        // The container is filled before the slots are added, so the first sync already carries
        // the items.
        render();
        // Menu slot ids 0 to 53 are the grid, which keeps slotId and container index the same;
        // rows are 18 pixels apart.
        for (int row = 0; row < 6; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        // Player slots 9 to 35 are the main inventory and 0 to 8 the hotbar, placed below the grid
        // as menu slots 54 to 89.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 198));
    }

    /** Re-reads the kit folder, so a kit saved or deleted meanwhile shows up on the next render. */
    private void render() {
        kits = KitManager.names(server);
        // Pages are rounded up: 46 kits give (46 + 44) / 45 = 2 pages, and no kits still give one
        // page.
        int pages = Math.max(1, (kits.size() + PER_PAGE - 1) / PER_PAGE);
        // The page is clamped after reloading, so deleting the last kit on the final page moves
        // the view back one page.
        page = Math.max(0, Math.min(page, pages - 1));
        ItemStack filler = makeItem(McCompat.pane(DyeColor.GRAY), " ");
        // Each slot gets its own copy, so no two slots share a stack instance.
        for (int i = 0; i < SIZE; i++) container.setItem(i, filler.copy());
        // The loop stops at the end of the list, leaving filler after the last kit.
        for (int i = 0; i < PER_PAGE && page * PER_PAGE + i < kits.size(); i++) {
            String kit = kits.get(page * PER_PAGE + i);
            container.setItem(i, makeItem(Items.CHEST, "§e" + kit,
                    "§7Contains §f" + KitManager.countItems(server, kit) + "§7 item(s)",
                    "§8Left-click: take this kit (replaces your inventory)",
                    "§8Right-click: delete it"));
        }
        // Slot 22 is the centre of the kit area.
        if (kits.isEmpty()) {
            container.setItem(22, makeItem(Items.BARRIER, "§cNo kits saved yet",
                    "§7Save your inventory with §e/tellarix kit save <name>§7."));
        }
        container.setItem(SLOT_INFO, makeItem(Items.BOOK, "§6Kits",
                "§7Page §f" + (page + 1) + "§7 of §f" + pages + "§7 — §f" + kits.size() + "§7 kit(s)"));
        // Arrows appear only when a neighbouring page exists; otherwise the filler stays in those
        // slots.
        if (page > 0) container.setItem(SLOT_PREV, makeItem(Items.ARROW, "§ePrevious page"));
        if (page < pages - 1) container.setItem(SLOT_NEXT, makeItem(Items.ARROW, "§eNext page"));
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // Ids outside the grid, including the player inventory and negative ids for clicks outside
        // the window, go to the vanilla click handling.
        if (slotId >= SIZE || slotId < 0) { vanillaClick(slotId, button, player); return; }
        if (!isPlainClick() || !(player instanceof ServerPlayer sp)) return;
        if (slotId == SLOT_PREV || slotId == SLOT_NEXT) {
            // A click on the previous slot on page 0 still lowers the page, but render clamps it
            // back, so stray clicks on filler never leave the range.
            page += slotId == SLOT_NEXT ? 1 : -1;
            render();
            sendAllDataToRemote();
            return;
        }
        // Example: page 1, slot 3 gives kit index 48.
        int idx = page * PER_PAGE + slotId;
        // Bottom-row clicks other than the arrows, and slots past the last kit, do nothing.
        if (slotId >= PER_PAGE || idx >= kits.size()) return;
        String kit = kits.get(idx);
        // Button 1 is a right-click, which opens the delete confirmation in place of this menu.
        if (button == 1) {
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new KitDeleteConfirmMenu(id, inv, server, kit),
                    Component.literal("Delete kit: " + kit)));
            return;
        }
        // The menu closes first: the kit replaces the inventory the menu's lower slots show.
        sp.closeContainer();
        // give returns false when the kit is gone, for example deleted by someone else since the
        // list was drawn.
        sp.sendSystemMessage(Component.literal(KitManager.give(server, sp, kit)
                ? "§a[TellaRix] You took kit '§e" + kit + "§a'."
                : "§c[TellaRix] Kit '§e" + kit + "§c' no longer exists."));
    }

    /**
     * Always valid, since the menu is tied to no block or entity that could go away.
     */
    @Override public boolean stillValid(Player player) { return true; }
    /**
     * Returning EMPTY makes shift-click move nothing in either direction.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    /**
     * Custom names and lore are shown in italics by default, so each line's style turns italics
     * off.
     */
    static ItemStack makeItem(Item item, String name, String... lore) {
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

    /** Grid slot that refuses both pickup and placement; the menus forward grid clicks to vanilla. */
    static final class LockedSlot extends Slot {
        LockedSlot(SimpleContainer c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPickup(Player p) { return false; }
        @Override public boolean mayPlace(ItemStack s) { return false; }
    }
}
