// Stand-in for the Paper/Minecraft host (not the real server): the fluid in a block.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return type.isSource(); }

    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }

    /** Height of the fluid surface within its block (a source block is 8/9 full). */
    public float getHeight(BlockGetter level, BlockPos pos) {
        // Ignores level and pos, so water under water still gives 8/9, where the game gives a full
        // 1.
        return isEmpty() ? 0.0f : amount / 9.0f;
    }
}
