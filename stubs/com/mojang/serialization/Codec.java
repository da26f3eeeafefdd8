// Stand-in for Mojang DataFixerUpper's Codec: only the members this mod calls.
package com.mojang.serialization;

@FunctionalInterface
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
