// Stand-in for Minecraft's buffer allocator (class_9799): only the members this mod calls.
package net.minecraft;

import java.nio.ByteBuffer;

public class class_9799 implements AutoCloseable {
    private ByteBuffer buffer;

    private class_9799(int size) {
        // Fixed-size heap buffer, unlike Minecraft's growable native memory.
        this.buffer = ByteBuffer.allocate(size);
    }

    public static class_9799 method_72201(int size) {
        return new class_9799(size);
    }

    ByteBuffer buffer() {
        if (buffer == null) {
            throw new IllegalStateException("Buffer allocator is closed");
        }
        return buffer;
    }

    @Override
    public void close() {
        buffer = null;
    }
}
