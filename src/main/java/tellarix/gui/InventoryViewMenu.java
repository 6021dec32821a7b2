package tellarix.gui;

import java.util.UUID;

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
import tellarix.util.EquipmentSync;

/**
 * View a player's LIVE inventory — and edit it in place.
 *
 * The non-decor top slots are bound DIRECTLY to the target's {@link Inventory}
 * (main 36 + armour + off-hand), so moving items in/out of the GUI moves them on the target itself.
 * After each change the target's equipment is synced via {@link EquipmentSync}.
 */
public class InventoryViewMenu extends VexMenu {

    /**
     * Six rows give 54 top slots, with ids 0..53; this bound is reused in the click and
     * shift-click checks.
     */
    private static final int ROWS = 6;

    // 54-slot GUI layout (row width 9): rows 0-2 = main inventory 9..35, row 3 = hotbar 0..8,
    // row 4 = label, armour, off-hand and fillers, row 5 = fillers.
    private static final int GUI_LABEL   = 36; // player head label, far-left of row 4
    private static final int GUI_HELMET  = 37;
    private static final int GUI_CHEST   = 38;
    private static final int GUI_LEGS    = 39;
    private static final int GUI_BOOTS   = 40;
    private static final int GUI_SEP     = 41; // filler between boots and off-hand
    private static final int GUI_OFFHAND = 42;

    /** Decoration — label and fillers; never bound to the live inventory. */
    private static boolean isDecor(int guiSlot) {
        // Slots 43 and 44 are the fillers to the right of the off-hand.
        return guiSlot == GUI_LABEL || guiSlot == GUI_SEP || guiSlot == 43 || guiSlot == 44
                || (guiSlot >= 45 && guiSlot < 54);
    }

    /** GUI slot → {@link Inventory} index, or -1 for decor.  */
    private static int invIndex(int guiSlot) {
        // Example: GUI 0 maps to Inventory 9 and GUI 26 maps to 35, so the main inventory fills
        // the first three rows.
        if (guiSlot >= 0 && guiSlot < 27) return 9 + guiSlot;              // main 9..35
        // Example: GUI 27 maps to hotbar 0 and GUI 35 maps to 8, which places the hotbar under the
        // main rows as in vanilla.
        if (guiSlot >= 27 && guiSlot < 36) return guiSlot - 27;          // hotbar 0..8
        return switch (guiSlot) {
            // The order is reversed because Inventory stores boots at 36 up to helmet at 39, while
            // the GUI shows the helmet first.
            case GUI_HELMET -> 39;
            case GUI_CHEST  -> 38;
            case GUI_LEGS   -> 37;
            case GUI_BOOTS  -> 36;
            case GUI_OFFHAND-> 40;
            // Label, separator and filler slots return -1 and become locked decor slots.
            default       -> -1;
        };
    }

    /** Decoration backing for the locked slots. */
    private final SimpleContainer decor = new SimpleContainer(ROWS * 9);

    private final MinecraftServer server;
    /**
     * Only the UUID is kept, so every access looks up the current player entity, or gets null once
     * the target is offline.
     */
    private final UUID targetId;

    public InventoryViewMenu(int containerId, Inventory viewerInventory,
                             MinecraftServer server, ServerPlayer target) {
        super(MenuType.GENERIC_9x6, containerId, viewerInventory);
        BukkitCompat.setMenuPlayer(this, viewerInventory);
        this.server   = server;
        this.targetId = target.getUUID();

        // Decor must be filled before the locked slots are created over it.
        buildStaticDecor(target);

        // ── Target's live inventory, bound directly (edits go straight to the entity) ──
        Inventory targetInv = target.getInventory();
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                // Slots are added in GUI order, so the menu slot id equals the GUI index 0..53;
                // viewer slots follow at 54..89.
                int gui = col + row * 9;
                int x = 8 + col * 18;
                // At 18 pixels per slot, GUI 10 (row 1, column 1) sits at (26, 36).
                int y = 18 + row * 18;
                int idx = invIndex(gui);
                this.addSlot(idx < 0
                        ? new KitListMenu.LockedSlot(decor, gui, x, y)
                        : new Slot(targetInv, idx, x, y));
            }
        }

        // ── Viewer's own inventory (interactive) ──
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.addSlot(new Slot(viewerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18));
        // The hotbar y is 161, which is 103 + 3 × 18 plus a 4-pixel gap below the main rows.
        for (int col = 0; col < 9; col++)
            this.addSlot(new Slot(viewerInventory, col, 8 + col * 18, 161));
    }

    /** Fills the decor slots: a player-head label at {@link #GUI_LABEL} and gray panes elsewhere. */
    private void buildStaticDecor(ServerPlayer target) {
        ItemStack fill = KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), " ");
        // The label is only tagged when the target carries the "tellarix" tag.
        String tag = McCompat.tags(target).contains("tellarix") ? " §7(TellaRix)" : "";

        decor.setItem(GUI_LABEL, KitListMenu.makeItem(Items.PLAYER_HEAD,
                "§f" + target.getName().getString() + tag,
                "§7Live inventory — §aeditable",
                "§7Drop items in or take them out;",
                "§7the bot has them straight away."));

        // Slot 41 is GUI_SEP.
        decor.setItem(41, fill.copy());
        decor.setItem(43, fill.copy());
        decor.setItem(44, fill.copy());

        // Bottom row of fillers.
        for (int i = 45; i < 54; i++) decor.setItem(i, fill.copy());
    }

    private ServerPlayer target() {
        return this.server.getPlayerList().getPlayer(this.targetId);
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // Decoration is locked; the bounds check excludes ids outside the top grid, such as the click-outside id.
        if (slotId >= 0 && slotId < ROWS * 9 && isDecor(slotId)) return;
        vanillaClick(slotId, button, player);
        // Equipment syncs after every non-decor click, including clicks in the viewer's own
        // inventory.
        syncEquipment();
    }

    private void syncEquipment() {
        ServerPlayer t = target();
        // The sync is skipped when the target is no longer online.
        if (t != null) EquipmentSync.syncNow(t);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        // Decor can't be shift-clicked.
        if (index >= 0 && index < ROWS * 9 && isDecor(index)) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        // 54 is the first viewer slot.
        int botEnd = ROWS * 9;
        if (index < botEnd) {
            // From the target's inventory → viewer's inventory.
            if (!this.moveItemStackTo(stack, botEnd, this.slots.size(), true))
                return ItemStack.EMPTY;
        } else {
            // From the viewer's inventory → target's main inventory and hotbar.
            if (!this.moveItemStackTo(stack, 0, 36, false))
                return ItemStack.EMPTY;
        }

        // An emptied source slot is cleared; otherwise it is marked changed so the remaining count
        // is saved.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        syncEquipment();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        ServerPlayer target = target();
        // The menu closes once the target logs out or dies.
        return target != null && target.isAlive();
    }
}
