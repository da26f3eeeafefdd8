/*
 * Keeps one lazily built renderer and its state object for the opened container screen, apart from
 * the game's own. beginFrame builds both on first use, calls method_70926 on the state and hands
 * it to the caller to fill; render then gives the fog buffer slice to the renderer and calls its
 * method_70879. So beginFrame must run before render, including after any close. close drops both,
 * so the next beginFrame rebuilds them.
 */
package com.brisarix.client.gui.scale;

import com.brisarix.client.mixin.ContainerScaleGameRendererAccessor;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.util.List;

import net.minecraft.class_11228;
import net.minecraft.class_11233;
import net.minecraft.class_11234;
import net.minecraft.class_11235;
import net.minecraft.class_11236;
import net.minecraft.class_11237;
import net.minecraft.class_11238;
import net.minecraft.class_11246;
import net.minecraft.class_11697;
import net.minecraft.class_310;
import net.minecraft.class_4597;

/**
 * Client-side owner of the independent GUI plumbing used only for the opened
 * container screen.
 */
public final class ContainerGuiRenderer {
    /**
     * Created together with renderer in create and cleared together with it in close, so the two
     * are either both set or both null.
     */
    private static class_11246 state;
    private static class_11228 renderer;

    private ContainerGuiRenderer() {
    }

    public static class_11246 beginFrame(class_310 client) {
        if (renderer == null) {
            create(client);
        }
        state.method_70926();
        return state;
    }

    public static void render(GpuBufferSlice fogBuffer) {
        renderer.method_70890(fogBuffer);
        renderer.method_70879();
    }

    public static void close() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
            state = null;
        }
    }

    private static void create(class_310 client) {
        // The game renderer is cast to the mixin accessor to reuse its command queue and render
        // dispatcher, and every list entry below shares the same immediate buffer source.
        ContainerScaleGameRendererAccessor game = (ContainerScaleGameRendererAccessor) client.field_1773;
        class_4597.class_4598 immediate = client.method_22940().method_23000();
        class_11697 atlasManager = client.method_72703();
        state = new class_11246();
        renderer = new class_11228(state, immediate, game.brisarix$getCommandQueue(), game.brisarix$getRenderDispatcher(),
                List.of(new class_11235(immediate, client.method_1561()),
                        new class_11238(immediate),
                        new class_11234(immediate),
                        new class_11233(immediate, atlasManager),
                        new class_11237(immediate, atlasManager),
                        new class_11236(immediate)));
    }
}
