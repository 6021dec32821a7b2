package tellarix.compat;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.inventory.InventoryView;

/**
 * Base menu with a lazily built bukkit view whose top inventory is derived
 * from the menu's slots.
 */
public abstract class VexMenuBase extends AbstractContainerMenu {

    protected final net.minecraft.world.entity.player.Inventory viewer;
    private org.bukkit.inventory.InventoryView bukkitView;

    protected VexMenuBase(net.minecraft.world.inventory.MenuType<?> type, int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        super((net.minecraft.world.inventory.MenuType<?>) type, containerId);
        this.viewer = inventory;
    }

    // the top inventory is the container of the slots before the viewer's own
    public InventoryView getBukkitView() {
        // The view is built once and cached, so slots added after the first call do not change its
        // top inventory.
        if (this.bukkitView == null) {
            Container topInventory = this.topContainer();
            this.bukkitView = new CraftInventoryView(this.viewer.player.getBukkitEntity(), new CraftInventory(topInventory), this);
        }
        return this.bukkitView;
    }

    private Container topContainer() {
        if (this.slots.isEmpty()) {
            // A menu with no slots gets a zero-size top inventory.
            return new SimpleContainer(0);
        }
        // count the viewer's slots (at most 36) at the end of the slot list;
        // everything before them belongs to the top inventory
        int viewerRun = 0;
        // The scan runs from the end and stops at the first non-viewer slot or after 36 viewer
        // slots. Example: 27 chest slots plus 36 player slots gives viewerRun 36 and topSize 27.
        for (int i = this.slots.size() - 1; i >= 0 && viewerRun < 36; --i) {
            if (this.slots.get(i).container == this.viewer) {
                viewerRun++;
            } else {
                break;
            }
        }
        int topSize = this.slots.size() - viewerRun;
        Container top = this.slots.get(0).container;
        // The first slot's container is taken when its size equals topSize. Otherwise any later
        // top slot whose container matches that size is used.
        if (top.getContainerSize() == topSize) {
            return top;
        }
        for (int i = 1; i < topSize; i++) {
            Container check = this.slots.get(i).container;
            if (check.getContainerSize() == topSize) {
                return check;
            }
        }
        // If nothing matches, the result is a new empty container of topSize that is not linked to
        // the menu's slots.
        return new SimpleContainer(topSize);
    }
}
