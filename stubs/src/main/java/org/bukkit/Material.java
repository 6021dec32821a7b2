// Stand-in for the Paper/Minecraft host (not the real server): block and item kinds of the flat world, and whether right-clicking the block does something.
package org.bukkit;

public enum Material {
    AIR(false),
    STONE(false),
    GRASS_BLOCK(false),
    DIRT(false),
    BEDROCK(false),
    WATER(false),
    LAVA(false),
    COBWEB(false),
    CHEST(true),
    CRAFTING_TABLE(true),
    FURNACE(true),
    OAK_DOOR(true),
    LEVER(true),
    STONE_BUTTON(true);

    private final boolean interactable;

    Material(boolean interactable) {
        this.interactable = interactable;
    }

    /** True for blocks that react to a right-click (containers, doors, switches). */
    public boolean isInteractable() {
        return interactable;
    }
}
