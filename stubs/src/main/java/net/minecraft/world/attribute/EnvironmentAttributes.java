// Stand-in for the Paper/Minecraft host (not the real server): per-dimension environment attributes.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Boolean> WATER_EVAPORATES = new EnvironmentAttribute<>("water_evaporates", false);

    private EnvironmentAttributes() {}
}
