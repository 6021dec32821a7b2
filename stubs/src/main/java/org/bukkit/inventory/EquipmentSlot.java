// Stand-in for the Paper/Minecraft host (not the real server): the hands.
package org.bukkit.inventory;

public enum EquipmentSlot {
    /**
     * Bukkit's also lists the armour slots.
     */
    HAND, OFF_HAND
}
