// Stand-in for the Paper/Minecraft host (not the real server): a block (a bed, an anchor) explodes; listeners may change which blocks it destroys.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

/**
 * Not Cancellable here, unlike Bukkit's; only blockList can be edited.
 */
public class BlockExplodeEvent extends BlockEvent {
    private final List<Block> blocks;

    /** {@code blocks} is kept (not copied): what listeners leave in it is what gets destroyed. */
    public BlockExplodeEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = blocks;
    }

    public List<Block> blockList() { return blocks; }
}
