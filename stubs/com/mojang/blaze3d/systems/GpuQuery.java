// Stand-in for blaze3d's GPU timer query (GpuQuery): only the members this mod calls.
package com.mojang.blaze3d.systems;

import java.util.OptionalLong;

// No GPU timer: a query never has a value.
public class GpuQuery implements AutoCloseable {
    private final OptionalLong value = OptionalLong.empty();

    public OptionalLong getValue() {
        return value;
    }

    @Override
    public void close() {
    }
}
