// Stand-in for Minecraft's render setup (class_12247): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_12247 {
    private final RenderPipeline pipeline;
    private final Map<String, class_2960> textures;
    private final boolean lightmap;
    private final class_12250 textureTransform;

    private class_12247(Builder builder) {
        this.pipeline = builder.pipeline;
        this.textures = Map.copyOf(builder.textures);
        this.lightmap = builder.lightmap;
        this.textureTransform = builder.textureTransform;
    }

    public static Builder method_75927(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    // The builder type is never named by the mod; it is reached only through method_75927.
    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, class_2960> textures = new LinkedHashMap<>();
        private boolean lightmap;
        private class_12250 textureTransform;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder method_75934(String sampler, class_2960 texture) {
            textures.put(sampler, texture);
            return this;
        }

        public Builder method_75928() {
            lightmap = true;
            return this;
        }

        public Builder method_75933(class_12250 transform) {
            this.textureTransform = transform;
            return this;
        }

        public class_12247 method_75938() {
            return new class_12247(this);
        }
    }
}
