// Stand-in for the Paper/Minecraft host (not the real server): values keyed by Identifier, in registration order, with tags.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public <V extends T> V register(Identifier id, V value) {
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        // Registering an id a second time silently replaces the first entry here, where the game's
        // registry throws on a duplicate key.
        byId.put(id, ref);
        byValue.put(value, ref);
        return value;
    }

    public T getValue(Identifier id) {
        Bootstrap.bootStrap();
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? null : ref.value();
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    public Identifier getKey(T value) {
        Bootstrap.bootStrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        Bootstrap.bootStrap();
        return Optional.ofNullable(byId.get(id));
    }

    public Holder.Reference<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        if (ref == null) throw new IllegalStateException("Not registered in " + key.identifier() + ": " + value);
        return ref;
    }

    public java.util.Set<Identifier> keySet() {
        Bootstrap.bootStrap();
        return byId.keySet();
    }

    public Stream<T> stream() {
        Bootstrap.bootStrap();
        return byId.values().stream().map(Holder.Reference::value);
    }

    @Override public Iterator<T> iterator() {
        return stream().iterator();
    }

    /** Puts the given values into a tag. */
    @SafeVarargs
    public final void tag(TagKey<T> tag, T... values) {
        for (T v : values) wrapAsHolder(v).tags.add(tag);
    }

}
