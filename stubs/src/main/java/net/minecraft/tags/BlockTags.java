// Stand-in for the Paper/Minecraft host (not the real server): block tags (members are put in by Blocks).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> CLIMBABLE = bind("climbable");
    public static final TagKey<Block> BUTTONS = bind("buttons");
    public static final TagKey<Block> LOGS = bind("logs");
    public static final TagKey<Block> DOORS = bind("doors");
    public static final TagKey<Block> RAILS = bind("rails");

    private BlockTags() {}

    private static TagKey<Block> bind(String name) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
