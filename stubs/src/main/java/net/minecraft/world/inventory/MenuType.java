// Stand-in for the Paper/Minecraft host (not the real server): a menu kind.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    /** Makes a client-side copy of a menu of this kind. */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }

    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>("generic_9x1", ChestMenu::oneRow);
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>("generic_9x2", ChestMenu::twoRows);
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>("generic_9x3", ChestMenu::threeRows);
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>("generic_9x4", ChestMenu::fourRows);
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>("generic_9x5", ChestMenu::fiveRows);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>("generic_9x6", ChestMenu::sixRows);
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>("anvil", AnvilMenu::new);

    private final String name;
    private final MenuSupplier<T> constructor;

    private MenuType(String name, MenuSupplier<T> constructor) {
        this.name = name;
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    /** Rows of a generic chest menu (0 for other kinds). */
    public int rows() { return name.startsWith("generic_9x") ? name.charAt(10) - '0' : 0; }

    @Override public String toString() { return "minecraft:" + name; }
}
