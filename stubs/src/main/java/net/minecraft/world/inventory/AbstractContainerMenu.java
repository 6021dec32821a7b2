// Stand-in for the Paper/Minecraft host (not the real server): an open menu: slots, a carried stack and click handling (pickup, quick-move, swap, throw).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** The slot id of a click outside the window. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private Component title = Component.empty();

    /** There is no client here, so the menu's type and window id are not kept. */
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
    }

    public Component getTitle() { return title; }

    public void setTitle(Component title) { this.title = title; }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int id) { return slots.get(id); }

    public boolean isValidSlotIndex(int id) { return id == -1 || id == SLOT_CLICKED_OUTSIDE || id >= 0 && id < slots.size(); }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Pushes changed slots to the viewer (no client here). */
    public void broadcastChanges() {}

    /** Resends every slot to the viewer (no client here). */
    public void sendAllDataToRemote() {}

    /** The menu closes: a carried stack goes back to the player. */
    public void removed(Player player) {
        // A carried stack always goes back to the inventory here, while the game drops it instead
        // when the player has been removed or has left.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Handles a click: slotId, mouse button (or hotbar key for SWAP), and the kind of click. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input == null || !isValidSlotIndex(slotId)) return;
        switch (input) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                // quickMoveStack runs only once here, while the game calls it again while it
                // returns a stack and the slot still holds the same item.
                quickMoveStack(player, slotId);
            }
            case SWAP -> swap(slotId, button, player);
            case THROW -> {
                if (slotId < 0 || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                if (!slot.hasItem() || !slot.mayPickup(player)) return;
                ItemStack out = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
                slot.onTake(player, out);
                player.drop(out, false);
            }
            case CLONE -> {
                if (slotId < 0 || !player.getAbilities().instabuild || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                if (slot.hasItem()) carried = slot.getItem().copyWithCount(slot.getItem().getMaxStackSize());
            }
            case PICKUP_ALL -> gatherAll(slotId, player);
            // Drag-splitting does nothing here, while the game spreads the carried stack over the
            // dragged slots.
            case QUICK_CRAFT -> { }
        }
    }

    private void pickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (carried.isEmpty()) return;
            player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (carried.isEmpty()) {
            if (here.isEmpty() || !slot.mayPickup(player)) return;
            int take = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
            carried = slot.remove(take);
            slot.onTake(player, carried);
        } else if (here.isEmpty()) {
            if (!slot.mayPlace(carried)) return;
            carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (ItemStack.isSameItemSameComponents(here, carried)) {
            if (!slot.mayPlace(carried)) return;
            carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            ItemStack old = here;
            slot.set(carried);
            carried = old;
            slot.onTake(player, old);
        }
    }

    /** Swaps a slot with a hotbar slot (button 0-8) or the offhand (button 40). */
    private void swap(int slotId, int button, Player player) {
        if (slotId < 0 || !(button >= 0 && button < 9 || button == Inventory.SLOT_OFFHAND)) return;
        Slot slot = slots.get(slotId);
        Inventory inv = player.getInventory();
        ItemStack fromHotbar = inv.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (!inSlot.isEmpty() && !slot.mayPickup(player)) return;
        if (!fromHotbar.isEmpty() && !slot.mayPlace(fromHotbar)) return;
        inv.setItem(button, inSlot);
        slot.set(fromHotbar);
        if (!inSlot.isEmpty()) slot.onTake(player, inSlot);
    }

    private void gatherAll(int slotId, Player player) {
        if (carried.isEmpty()) return;
        // This is one forward pass over every slot here, while the game walks backwards for button
        // 1, skips full stacks on its first pass, and does nothing when the clicked slot holds an
        // item the player may take.
        for (Slot s : slots) {
            if (carried.getCount() >= carried.getMaxStackSize()) break;
            if (s.hasItem() && ItemStack.isSameItemSameComponents(s.getItem(), carried) && s.mayPickup(player)) {
                int n = Math.min(s.getItem().getCount(), carried.getMaxStackSize() - carried.getCount());
                carried.grow(s.remove(n).getCount());
            }
        }
    }

    /** A shift-click's move: the slot's stack into [start, end); the stack as it was, or EMPTY when nothing moved. */
    protected ItemStack quickMoveTo(int index, int start, int end, boolean reverse) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (!moveItemStackTo(stack, start, end, reverse)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    /**
     * Moves a stack into the slots [start, end): first onto matching stacks, then into empty slots;
     * true if anything moved. reverse walks the range from the end.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int move = Math.min(stack.getCount(), max - here.getCount());
                    if (move > 0) {
                        here.grow(move);
                        stack.shrink(move);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int move = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.set(stack.split(move));
                moved = true;
            }
        }
        return moved;
    }

}
