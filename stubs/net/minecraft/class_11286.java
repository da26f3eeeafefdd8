// Stand-in for Minecraft's projection matrix buffer (class_11286): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4f;

public class class_11286 implements AutoCloseable {
    private final String name;
    private GpuBuffer buffer;

    public class_11286(String name) {
        this.name = name;
    }

    public GpuBufferSlice method_71123(Matrix4f projection) {
        if (buffer == null) {
            buffer = RenderSystem.getDevice().createBuffer(() -> name, GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, 64);
        }
        ByteBuffer data = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder());
        projection.get(data);
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
        return buffer.slice();
    }

    @Override
    public void close() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }
}
