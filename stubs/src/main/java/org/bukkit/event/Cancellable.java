// Stand-in for the Paper/Minecraft host (not the real server): an event a listener can stop.
package org.bukkit.event;

public interface Cancellable {
    /**
     * Bukkit's Cancellable also has setCancelled.
     */
    boolean isCancelled();
}
