// Stand-in for Minecraft's post effect processor (class_279): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.PostEffectProcessorAccessor;

import java.util.ArrayList;
import java.util.List;

public class class_279 implements PostEffectProcessorAccessor {
    private final List<class_283> field_1497;

    public class_279(List<class_283> passes) {
        this.field_1497 = new ArrayList<>(passes);
    }

    // Rendering is a GPU job, which the stand-in does not do.
    public void method_1258(class_276 framebuffer, class_9922 allocator) {
    }

    @Override
    public List<class_283> brisarix$getPasses() {
        return field_1497;
    }
}
