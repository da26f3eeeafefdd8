// Stand-in for Minecraft's post effect pass (class_283): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.PostEffectPassAccessor;
import com.mojang.blaze3d.buffers.GpuBuffer;
import java.util.HashMap;
import java.util.Map;

public class class_283 implements PostEffectPassAccessor {
    private final Map<String, GpuBuffer> field_60123 = new HashMap<>();

    @Override
    public Map<String, GpuBuffer> brisarix$getUniformBuffers() {
        return field_60123;
    }
}
