package tellarix.compat;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;

/**
 * Anvil menu whose clicks are offered to interceptClick first; clicks it does
 * not consume go to the stock anvil handling.
 */
public abstract class VexAnvilMenu extends AnvilMenu {
    protected VexAnvilMenu(int containerId, Inventory inv, ContainerLevelAccess access) {
        super(containerId, inv, access);
    }

    @Override
    public final void clicked(int slotId, int button, ContainerInput clickType, net.minecraft.world.entity.player.Player player) {
        // Other click types such as swap, throw or drag are still offered to interceptClick, with
        // plain false.
        boolean plain = clickType == ContainerInput.PICKUP || clickType == ContainerInput.QUICK_MOVE;
        // The button is not passed on, so interceptClick cannot tell left-clicks from
        // right-clicks.
        if (this.interceptClick(slotId, plain, player)) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    // plain is true for pickup and quick-move clicks; returns true when the
    // click was handled and must not reach the stock anvil
    protected abstract boolean interceptClick(int slotId, boolean plain, net.minecraft.world.entity.player.Player player);
}
