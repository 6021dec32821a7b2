// Stand-in for the Paper/Minecraft host (not the real server): what kind of click a player made.
package org.bukkit.event.block;

public enum Action {
    /**
     * Bukkit's also has the left clicks and PHYSICAL.
     */
    RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR
}
