// Stand-in for blaze3d's GPU device (GpuDevice): only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

// No GPU: textures and buffers only hold values; pipelines never compile.
public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public CommandEncoder createCommandEncoder() {
        return encoder;
    }

    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return new CompiledRenderPipeline(pipeline, false);
    }

    public GpuTexture createTexture(String label, int usage, TextureFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        // Usage and depthOrLayers are dropped, so every texture here has one layer and no usage
        // flags; the game's texture keeps both.
        return new GpuTexture(label, format, width, height, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), usage, size);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, data.remaining());
        buffer.data().put(data.duplicate()).clear();
        return buffer;
    }

    public String getVendor() {
        return "none";
    }

    public String getRenderer() {
        return "no GPU (stand-in device)";
    }

    public String getBackendName() {
        return "none";
    }

    public String getVersion() {
        return "0";
    }
}
