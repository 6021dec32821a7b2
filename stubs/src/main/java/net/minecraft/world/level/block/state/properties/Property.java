// Stand-in for the Paper/Minecraft host (not the real server): a named block state property.
package net.minecraft.world.level.block.state.properties;

/**
 * Unlike the game's abstract Property, this can be built directly and holds only a name.
 */
public class Property<T extends Comparable<T>> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
