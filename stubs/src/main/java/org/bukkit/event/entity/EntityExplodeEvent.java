// Stand-in for the Paper/Minecraft host (not the real server): an entity (TNT, a creeper) explodes; listeners may change which blocks it destroys.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * Not Cancellable and without a yield, unlike Bukkit's; listeners can only edit blockList.
 */
public class EntityExplodeEvent extends EntityEvent {
    private final Location location;
    private final List<Block> blocks;

    /** {@code blocks} is kept (not copied): what listeners leave in it is what gets destroyed. */
    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks) {
        super(entity);
        this.location = location;
        this.blocks = blocks;
    }

    public Location getLocation() { return location; }
    public List<Block> blockList() { return blocks; }
}
