// Stand-in for Mojang DataFixerUpper's DynamicOps: only the members this mod calls.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
