// Stand-in for Minecraft's render layers (class_12249): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// One layer per texture and kind, kept; the cutout and translucent kinds carry no pipeline here.
public final class class_12249 {
    private static final Map<String, class_1921> LAYERS = new ConcurrentHashMap<>();

    private class_12249() {
    }

    public static class_1921 method_75994(class_2960 texture) {
        return layer("entity_cutout", null, texture);
    }

    public static class_1921 method_76000(class_2960 texture) {
        return layer("entity_translucent", null, texture);
    }

    public static class_1921 method_76014(class_2960 texture) {
        return layer("eyes", class_10799.field_56912, texture);
    }

    private static class_1921 layer(String name, RenderPipeline pipeline, class_2960 texture) {
        return LAYERS.computeIfAbsent(name + " " + texture, key -> class_1921.method_75940(name,
                class_12247.method_75927(pipeline).method_75934("Sampler0", texture).method_75938()));
    }
}
