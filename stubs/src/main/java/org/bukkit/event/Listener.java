// Stand-in for the Paper/Minecraft host (not the real server): marks an object whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
