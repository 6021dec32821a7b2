// Stand-in for the Paper/Minecraft host (not the real server): a block position in a world and what is there.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    int getX();

    int getY();

    int getZ();

    Material getType();

    World getWorld();
}
