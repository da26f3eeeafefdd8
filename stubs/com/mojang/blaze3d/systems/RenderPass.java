// Stand-in for blaze3d's render pass (RenderPass): only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.class_12137;

// No GPU: a pass draws nothing.
public class RenderPass implements AutoCloseable {
    public void setPipeline(RenderPipeline pipeline) {
    }

    public void setUniform(String name, GpuBuffer buffer) {
    }

    public void setUniform(String name, GpuBufferSlice slice) {
    }

    public void bindTexture(String name, GpuTextureView texture, class_12137 sampler) {
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.class_5595 indexType) {
    }

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
    }

    /**
     * Calls after close do nothing here; the game's render pass throws IllegalStateException once
     * closed.
     */
    @Override
    public void close() {
    }
}
