// Stand-in for the Paper/Minecraft host (not the real server): a menu kind (a client would draw the menu by it; there is none here).
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = new MenuType<>();
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>();
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>();

    private MenuType() {}
}
