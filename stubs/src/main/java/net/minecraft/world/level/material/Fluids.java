// Stand-in for the Paper/Minecraft host (not the real server): the fluids (only still water and lava occur in this world).
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid("empty", false, null));
    public static final Fluid WATER = register("water", new Fluid("water", true, FluidTags.WATER));
    public static final Fluid LAVA = register("lava", new Fluid("lava", true, FluidTags.LAVA));

    private Fluids() {}

    private static Fluid register(String id, Fluid f) {
        return BuiltInRegistries.FLUID.register(Identifier.withDefaultNamespace(id), f);
    }
}
