// Stand-in for the Paper/Minecraft host (not the real server): an entity kind: its size and how to make one.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    /** Makes a new entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;

    EntityType(EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public float getEyeHeight() { return eyeHeight; }

    /** A new entity, or null for kinds that cannot be made this way (players). */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public Holder<EntityType<?>> builtInRegistryHolder() { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this); }

    @Override public String toString() {
        net.minecraft.resources.Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity?" : id.toString();
    }
}
