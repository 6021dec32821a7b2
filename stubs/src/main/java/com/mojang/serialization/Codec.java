// Stand-in for Mojang's DataFixerUpper (not the real one): turns values into a serialised form (e.g. JSON) and back.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
