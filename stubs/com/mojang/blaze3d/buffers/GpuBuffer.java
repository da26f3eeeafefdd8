// Stand-in for blaze3d's GPU buffer (GpuBuffer): only the members this mod calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// No GPU: the buffer's bytes are held in memory.
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        // The usage flags are ignored here; blaze3d's buffer keeps them and reports them through
        // usage().
        this.data = ByteBuffer.allocate(Math.toIntExact(size)).order(ByteOrder.nativeOrder());
    }

    public long size() {
        return data.capacity();
    }

    public ByteBuffer data() {
        return data;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return label;
    }

    public static final class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        public MappedView(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer data() {
            return data;
        }

        @Override
        public void close() {
        }
    }
}
