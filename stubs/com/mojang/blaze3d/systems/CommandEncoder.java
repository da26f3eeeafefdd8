// Stand-in for blaze3d's command encoder (CommandEncoder): only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;
import net.minecraft.class_1011;

// No GPU: buffer writes land in the buffer's bytes; nothing else happens.
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor) {
        return new RenderPass();
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor,
            GpuTextureView depthTexture, OptionalDouble clearDepth) {
        return new RenderPass();
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer source) {
        // The slice length is never checked, so extra bytes run on past the slice, while the
        // game's encoder throws for a source larger than its slice.
        ByteBuffer target = slice.buffer().data().duplicate();
        target.position(Math.toIntExact(slice.offset()));
        target.put(source.duplicate());
    }

    public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
        return new GpuBuffer.MappedView(buffer.data().duplicate().clear());
    }

    public void writeToTexture(GpuTexture texture, class_1011 image, int mipLevel, int depth, int destX, int destY,
            int width, int height, int sourceX, int sourceY) {
    }

    // The stand-in device has no GPU timer, as a device that refuses the query.
    public GpuQuery timerQueryBegin() {
        throw new IllegalStateException("GPU timer queries are not supported by this device");
    }

    public void timerQueryEnd(GpuQuery query) {
    }
}
