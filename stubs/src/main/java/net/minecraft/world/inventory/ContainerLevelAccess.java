// Stand-in for the Paper/Minecraft host (not the real server): where a block menu was opened; the menus here are opened nowhere (NULL).
package net.minecraft.world.inventory;

public interface ContainerLevelAccess {
    ContainerLevelAccess NULL = new ContainerLevelAccess() {};
}
