// Stand-in for the Paper/Minecraft host (not the real server): a named item data component type.
package net.minecraft.core.component;

/**
 * Holds only a name, without the codec and stream codec the game's type carries, so component
 * values cannot be encoded through it.
 */
public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) {
        this.name = name;
    }

    @Override public String toString() { return "minecraft:" + name; }
}
