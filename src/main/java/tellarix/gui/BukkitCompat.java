package tellarix.gui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Shared compatibility helpers for GUI menus. */
final class BukkitCompat {

    private BukkitCompat() {}

    /**
     * Sets the {@code player} field of an {@link AbstractContainerMenu} to the viewer's Bukkit entity,
     * obtained via {@code getBukkitEntity()}. Done by reflection; any failure is ignored.
     */
    static void setMenuPlayer(AbstractContainerMenu menu, Inventory playerInventory) {
        try {
            // Resolved on the player's runtime class, so no compile-time reference to the Bukkit
            // entity type is needed.
            Method getBukkitEntity =
                playerInventory.player.getClass().getMethod("getBukkitEntity");
            Object craftPlayer = getBukkitEntity.invoke(playerInventory.player);
            // Only fields declared on AbstractContainerMenu itself are found; a
            // NoSuchFieldException is swallowed and leaves the menu unchanged.
            Field playerField = AbstractContainerMenu.class.getDeclaredField("player");
            // Required before set() can write a non-public field.
            playerField.setAccessible(true);
            playerField.set(menu, craftPlayer);
        } catch (Exception ignored) {
        }
    }
}
