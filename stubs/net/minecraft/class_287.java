// Stand-in for Minecraft's buffer builder (class_287): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Writes each vertex's position (three floats) at the start of its vertex-size slot; other
// attributes are accepted and dropped.
public class class_287 implements class_4588 {
    private final class_9799 allocator;
    private final VertexFormat format;
    private int vertices;

    /**
     * The draw mode is ignored here, while Minecraft's builder keeps it and uses it to work out
     * the index count of the built buffer.
     */
    public class_287(class_9799 allocator, VertexFormat.class_5596 drawMode, VertexFormat format) {
        this.allocator = allocator;
        this.format = format;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        ByteBuffer buffer = allocator.buffer().order(ByteOrder.nativeOrder());
        int at = vertices * format.getVertexSize();
        buffer.putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z);
        vertices++;
        return this;
    }

    @Override
    public class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
        org.joml.Vector3f at = entry.method_23761().transformPosition(x, y, z, new org.joml.Vector3f());
        return method_22912(at.x, at.y, at.z);
    }

    @Override
    public class_4588 method_39415(int argb) {
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        return this;
    }

    @Override
    public class_4588 method_22922(int overlay) {
        return this;
    }

    @Override
    public class_4588 method_60803(int light) {
        return this;
    }

    @Override
    public class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) {
        return this;
    }

    public class_9801 method_60800() {
        if (vertices == 0) {
            return null;
        }
        ByteBuffer data = allocator.buffer().duplicate();
        data.position(0).limit(vertices * format.getVertexSize());
        return new class_9801(data.slice().order(ByteOrder.nativeOrder()));
    }
}
