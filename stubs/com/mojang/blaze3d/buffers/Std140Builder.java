// Stand-in for blaze3d's std140 writer (Std140Builder): only the members this mod calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;

public class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(stack.malloc(size));
    }

    private void align(int alignment) {
        int offset = buffer.position() - start;
        int aligned = (offset + alignment - 1) / alignment * alignment;
        buffer.position(start + aligned);
    }

    public Std140Builder putFloat(float value) {
        align(4);
        buffer.putFloat(value);
        return this;
    }


    public Std140Builder putVec2(float x, float y) {
        align(8);
        buffer.putFloat(x).putFloat(y);
        return this;
    }

    public Std140Builder putVec3(float x, float y, float z) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putMat4f(Matrix4fc matrix) {
        align(16);
        int at = buffer.position();
        matrix.get(at, buffer);
        buffer.position(at + 64);
        return this;
    }

    public ByteBuffer get() {
        return buffer.duplicate().flip().position(start);
    }
}
