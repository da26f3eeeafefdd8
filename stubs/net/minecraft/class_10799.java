// Stand-in for Minecraft's render pipelines (class_10799): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;

public class class_10799 {
    private static final List<RenderPipeline> REGISTERED = new ArrayList<>();

    public static final RenderPipeline.Snippet field_60127 = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet field_60128 = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline field_56883 = method_67887(RenderPipeline.builder()
            .withLocation(class_2960.method_60656("pipeline/gui_textured")).build());
    public static final RenderPipeline field_56890 = method_67887(RenderPipeline.builder()
            .withLocation(class_2960.method_60656("pipeline/crosshair")).build());
    public static final RenderPipeline field_56912 = method_67887(RenderPipeline.builder(field_60127)
            .withLocation(class_2960.method_60656("pipeline/eyes")).build());

    public static RenderPipeline method_67887(RenderPipeline pipeline) {
        synchronized (REGISTERED) {
            REGISTERED.add(pipeline);
        }
        return pipeline;
    }

    public static List<RenderPipeline> registered() {
        synchronized (REGISTERED) {
            return List.copyOf(REGISTERED);
        }
    }
}
