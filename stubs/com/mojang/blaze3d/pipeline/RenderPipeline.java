// Stand-in for blaze3d's render pipeline (RenderPipeline): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_10789;
import net.minecraft.class_2960;

public class RenderPipeline {
    private final class_2960 location;
    private final class_2960 vertexShader;
    private final class_2960 fragmentShader;
    private final Map<String, class_10789> uniforms;
    private final List<String> samplers;
    private final List<String> shaderDefines;
    private final BlendFunction blendFunction;
    private final boolean depthWrite;
    private final boolean cull;
    private final DepthTestFunction depthTestFunction;
    private final VertexFormat vertexFormat;
    private final VertexFormat.class_5596 drawMode;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.uniforms = Map.copyOf(builder.uniforms);
        this.samplers = List.copyOf(builder.samplers);
        this.shaderDefines = List.copyOf(builder.shaderDefines);
        this.blendFunction = builder.blendFunction;
        this.depthWrite = builder.depthWrite;
        this.cull = builder.cull;
        this.depthTestFunction = builder.depthTestFunction;
        this.vertexFormat = builder.vertexFormat;
        this.drawMode = builder.drawMode;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.apply(snippet.builder);
        }
        return builder;
    }

    public class_2960 getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    public static final class Snippet {
        private final Builder builder;

        private Snippet(Builder builder) {
            this.builder = builder.copy();
        }
    }

    public static final class Builder {
        private class_2960 location;
        private class_2960 vertexShader;
        private class_2960 fragmentShader;
        private final Map<String, class_10789> uniforms = new LinkedHashMap<>();
        private final List<String> samplers = new ArrayList<>();
        private final List<String> shaderDefines = new ArrayList<>();
        private BlendFunction blendFunction;
        private boolean depthWrite = true;
        private boolean cull = true;
        private DepthTestFunction depthTestFunction = DepthTestFunction.LEQUAL_DEPTH_TEST;
        private VertexFormat vertexFormat;
        private VertexFormat.class_5596 drawMode;

        private Builder() {
        }

        private Builder copy() {
            Builder copy = new Builder();
            copy.apply(this);
            return copy;
        }

        private void apply(Builder other) {
            if (other.location != null) location = other.location;
            if (other.vertexShader != null) vertexShader = other.vertexShader;
            if (other.fragmentShader != null) fragmentShader = other.fragmentShader;
            uniforms.putAll(other.uniforms);
            samplers.addAll(other.samplers);
            shaderDefines.addAll(other.shaderDefines);
            if (other.blendFunction != null) blendFunction = other.blendFunction;
            // depthWrite, cull and the depth test are always copied, so a later snippet resets
            // them to its own values or to the defaults even if it never set them. blaze3d keeps
            // these unset until given and lets a snippet override only what it set.
            depthWrite = other.depthWrite;
            cull = other.cull;
            depthTestFunction = other.depthTestFunction;
            if (other.vertexFormat != null) vertexFormat = other.vertexFormat;
            if (other.drawMode != null) drawMode = other.drawMode;
        }

        public Builder withLocation(class_2960 location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(class_2960 shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withVertexShader(String shader) {
            return withVertexShader(class_2960.method_60656(shader));
        }

        public Builder withFragmentShader(class_2960 shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return withFragmentShader(class_2960.method_60656(shader));
        }

        public Builder withShaderDefine(String flag) {
            shaderDefines.add(flag);
            return this;
        }

        public Builder withUniform(String name, class_10789 type) {
            uniforms.put(name, type);
            return this;
        }

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public Builder withBlend(BlendFunction blendFunction) {
            this.blendFunction = blendFunction;
            return this;
        }

        public Builder withoutBlend() {
            this.blendFunction = null;
            return this;
        }

        public Builder withDepthWrite(boolean depthWrite) {
            this.depthWrite = depthWrite;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction function) {
            this.depthTestFunction = function;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 drawMode) {
            this.vertexFormat = format;
            this.drawMode = drawMode;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(this);
        }

        public RenderPipeline build() {
            // Only a missing location is refused here; blaze3d's build also throws when the vertex
            // shader, fragment shader or vertex format is missing.
            if (location == null) {
                throw new IllegalStateException("A render pipeline needs a location");
            }
            return new RenderPipeline(this);
        }
    }
}
