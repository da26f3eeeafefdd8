// Stand-in for Minecraft's GUI renderer (class_11228): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import java.util.List;

public class class_11228 implements AutoCloseable {
    private final class_11246 state;
    private final List<class_11239<?>> specialRenderers;
    private int frame;

    public class_11228(class_11246 state, class_4597.class_4598 vertexConsumers, class_11661 commandQueue,
            class_11684 dispatcher, List<class_11239<?>> specialRenderers) {
        this.state = state;
        this.specialRenderers = List.copyOf(specialRenderers);
    }

    /**
     * Draws nothing here, while Minecraft's GUI renderer draws the frame's prepared GUI state.
     */
    public void method_70890(GpuBufferSlice fog) {
    }

    public void method_70879() {
        frame++;
    }

    @Override
    public void close() {
    }
}
