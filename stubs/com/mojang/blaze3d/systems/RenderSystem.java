// Stand-in for blaze3d's render system (RenderSystem): only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_10366;
import net.minecraft.class_12137;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static GpuBufferSlice projectionMatrix;
    private static class_10366 projectionType = class_10366.field_54953;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static void setProjectionMatrix(GpuBufferSlice matrix, class_10366 type) {
        projectionMatrix = matrix;
        projectionType = type;
    }

    public static class_10366 getProjectionType() {
        return projectionType;
    }

    public static class_5590 getSequentialBuffer(VertexFormat.class_5596 drawMode) {
        // Makes a new generator on each call, so its index buffer is built again each time; the
        // game keeps one per draw mode and grows it.
        return new class_5590(drawMode);
    }

    // The game's sampler cache; the mod reaches it only through getSamplerCache().
    public static final class SamplerCache {
        private final Map<List<Object>, class_12137> samplers = new HashMap<>();

        public class_12137 method_75293(AddressMode addressU, AddressMode addressV, FilterMode minFilter,
                FilterMode magFilter, boolean mipmaps) {
            return samplers.computeIfAbsent(List.of(addressU, addressV, minFilter, magFilter, mipmaps),
                    key -> new class_12137(addressU, addressV, minFilter, magFilter, mipmaps));
        }

        public class_12137 method_75294(FilterMode filter) {
            return method_75293(AddressMode.REPEAT, AddressMode.REPEAT, filter, filter, false);
        }

        public class_12137 method_75297(FilterMode filter) {
            return method_75293(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, filter, filter, false);
        }
    }

    // Quad index buffer: each quad's four vertices become the triangles 0-1-2 and 2-3-0, as ints.
    public static final class class_5590 {
        private final VertexFormat.class_5596 drawMode;
        private GpuBuffer buffer;

        class_5590(VertexFormat.class_5596 drawMode) {
            this.drawMode = drawMode;
        }

        public GpuBuffer method_68274(int indexCount) {
            int quads = (indexCount + 5) / 6;
            if (buffer == null || buffer.size() < quads * 6L * Integer.BYTES) {
                ByteBuffer indices = ByteBuffer.allocate(quads * 6 * Integer.BYTES).order(ByteOrder.nativeOrder());
                for (int quad = 0; quad < quads; quad++) {
                    int first = quad * 4;
                    indices.putInt(first).putInt(first + 1).putInt(first + 2)
                            .putInt(first + 2).putInt(first + 3).putInt(first);
                }
                indices.flip();
                buffer = DEVICE.createBuffer(() -> "Auto Storage index buffer", GpuBuffer.USAGE_COPY_DST, indices);
            }
            return buffer;
        }

        public VertexFormat.class_5595 method_31924() {
            // Always field_27373, the int type the buffer above is filled with; the game's
            // generator picks a smaller type while the vertex count allows.
            return VertexFormat.class_5595.field_27373;
        }
    }
}
