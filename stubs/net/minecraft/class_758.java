// Stand-in for Minecraft's fog renderer (class_758): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import java.util.EnumMap;
import java.util.Map;

// No GPU: its fog buffers hold nothing.
public class class_758 {
    private final Map<class_4596, GpuBufferSlice> buffers = new EnumMap<>(class_4596.class);

    public GpuBufferSlice method_71109(class_4596 type) {
        return buffers.computeIfAbsent(type, t -> new GpuBuffer("fog " + t, GpuBuffer.USAGE_UNIFORM, 64).slice());
    }

    public enum class_4596 {
        field_60101
    }
}
