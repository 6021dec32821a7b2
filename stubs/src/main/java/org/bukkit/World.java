// Stand-in for the Paper/Minecraft host (not the real server): a world (level) as plugins see it.
package org.bukkit;

public interface World {
    String getName();
}
