// Stand-in for the Paper/Minecraft host (not the real server): the order handlers run in, LOWEST first and MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    /**
     * Bukkit's also has LOW and HIGHEST.
     */
    LOWEST, NORMAL, HIGH, MONITOR
}
