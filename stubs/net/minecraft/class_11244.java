// Stand-in for Minecraft's simple GUI element render state (class_11244): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public interface class_11244 {
    RenderPipeline comp_4055();

    void method_70917(class_4588 vertices);

    class_11231 comp_4056();

    class_8030 comp_4069();

    class_8030 comp_4274();
}
