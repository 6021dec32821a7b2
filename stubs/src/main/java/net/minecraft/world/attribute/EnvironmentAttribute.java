// Stand-in for the Paper/Minecraft host (not the real server): a per-dimension setting with a default.
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<T> {
    private final String name;
    private final T defaultValue;

    EnvironmentAttribute(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T defaultValue() { return defaultValue; }

    @Override public String toString() { return "minecraft:" + name; }
}
