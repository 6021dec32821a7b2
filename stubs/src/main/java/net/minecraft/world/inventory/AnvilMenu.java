// Stand-in for the Paper/Minecraft host (not the real server): an anvil menu: an item in the first slot comes out renamed (or joined with the second) in the result slot.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class AnvilMenu extends AbstractContainerMenu {
    public static final int INPUT_SLOT = 0;
    public static final int RESULT_SLOT = 2;

    private final SimpleContainer inputs = new SimpleContainer(2) {
        @Override public void setChanged() { createResult(); }
    };
    private final SimpleContainer result = new SimpleContainer(1);
    private String itemName;

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId);
        addSlot(new Slot(inputs, 0, 27, 47));
        addSlot(new Slot(inputs, 1, 76, 47));
        addSlot(new Slot(result, 0, 134, 47) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }

            // Taking the result costs no experience levels here, while the game charges them.
            @Override public void onTake(Player p, ItemStack stack) {
                inputs.setItem(0, ItemStack.EMPTY);
                ItemStack extra = inputs.getItem(1);
                if (!extra.isEmpty()) extra.shrink(1);
                inputs.setChanged();
            }
        });
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 142));
    }

    public String getItemName() { return itemName; }

    /** The typed name; the result is rebuilt. */
    public boolean setItemName(String name) {
        // Any name is kept and true returned here, while the game returns false and keeps the old
        // name for one over 50 characters.
        this.itemName = name;
        createResult();
        return true;
    }

    /** The first input, renamed to the typed name, with the second input's enchantments added. */
    public void createResult() {
        ItemStack in = inputs.getItem(0);
        if (in.isEmpty()) {
            result.setItem(0, ItemStack.EMPTY);
            return;
        }
        ItemStack out = in.copy();
        if (itemName != null && !itemName.isBlank() && !itemName.equals(in.getHoverName().getString())) {
            out.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
        } else if (itemName != null && itemName.isBlank()) {
            out.remove(DataComponents.CUSTOM_NAME);
        }
        ItemStack extra = inputs.getItem(1);
        if (!extra.isEmpty()) {
            // Every enchantment of the second input goes onto the result here, whether or not it
            // fits the item, while the game leaves out ones that do not fit or that clash, and it
            // also repairs and prices the result.
            ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(out.getEnchantments());
            ItemEnchantments add = extra.getOrDefault(DataComponents.STORED_ENCHANTMENTS, extra.getEnchantments());
            for (var e : add.entrySet()) m.upgrade(e.getKey(), e.getValue());
            out.set(DataComponents.ENCHANTMENTS, m.toImmutable());
        }
        result.setItem(0, out);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack before = index < 3 ? quickMoveTo(index, 3, slots.size(), true) : quickMoveTo(index, 0, 2, false);
        if (index == RESULT_SLOT && !before.isEmpty()) slots.get(index).onTake(player, before);
        return before;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < 2; i++) {
            ItemStack s = inputs.removeItemNoUpdate(i);
            if (!s.isEmpty()) player.getInventory().placeItemBackInInventory(s);
        }
    }
}
