// Stand-in for Minecraft's built buffer (class_9801): only the members this mod calls.
package net.minecraft;

import java.nio.ByteBuffer;

public class class_9801 implements AutoCloseable {
    private final ByteBuffer buffer;

    class_9801(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer method_60818() {
        return buffer;
    }

    /**
     * Frees nothing, unlike Minecraft, which releases the memory.
     */
    @Override
    public void close() {
    }
}
