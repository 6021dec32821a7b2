// Stand-in for the Paper/Minecraft host (not the real server): a fluid kind.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    private final boolean source;
    private final TagKey<Fluid> tag;
    private final FluidState defaultState;

    Fluid(String name, boolean source, TagKey<Fluid> tag) {
        this.name = name;
        this.source = source;
        this.tag = tag;
        this.defaultState = new FluidState(this, source ? 8 : 0);
    }

    public FluidState defaultFluidState() { return defaultState; }

    public boolean isSource() { return source; }

    /**
     * Each fluid carries at most one tag here, so only that tag matches; game fluids can sit in
     * several.
     */
    public boolean is(TagKey<Fluid> t) { return tag != null && tag.equals(t); }

    @Override public String toString() { return name; }
}
