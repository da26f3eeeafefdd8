// Stand-in for blaze3d's compiled pipeline (CompiledRenderPipeline): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

// No GPU: the stand-in device compiles nothing, so no pipeline is valid.
public record CompiledRenderPipeline(RenderPipeline pipeline, boolean isValid) {
}
