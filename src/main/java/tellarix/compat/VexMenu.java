package tellarix.compat;

import net.minecraft.world.inventory.ContainerInput;

/**
 * Menu whose clicks all go to vexClicked; the click type of the click being
 * handled is kept so vanillaClick can forward it to the stock handling.
 */
public abstract class VexMenu extends VexMenuBase {

    private ContainerInput current;

    protected VexMenu(net.minecraft.world.inventory.MenuType<?> type, int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        super(type, containerId, inventory);
    }

    @Override
    public final void clicked(int slotId, int button, ContainerInput clickType, net.minecraft.world.entity.player.Player player) {
        // The click type is held only while vexClicked runs. Outside it, current is null.
        this.current = clickType;
        try {
            this.vexClicked(slotId, button, clickType == ContainerInput.QUICK_MOVE, player);
        } finally {
            // The finally block resets current even on an exception, so a later isPlainClick
            // returns false.
            this.current = null;
        }
    }

    // quickMove is true for a shift-click (QUICK_MOVE)
    protected abstract void vexClicked(int slotId, int button, boolean quickMove, net.minecraft.world.entity.player.Player player);

    // true while handling a pickup or quick-move click
    protected final boolean isPlainClick() {
        // This is false outside clicked, because current is null then.
        return this.current == ContainerInput.PICKUP || this.current == ContainerInput.QUICK_MOVE;
    }

    // forwards the current click to the stock click handling
    protected final void vanillaClick(int slotId, int button, net.minecraft.world.entity.player.Player player) {
        // Called outside vexClicked, this forwards a null click type.
        super.clicked(slotId, button, this.current, player);
    }
}
