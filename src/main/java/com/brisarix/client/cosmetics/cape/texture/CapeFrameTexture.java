/*
 * Keeps one GPU texture and view per frame of a vertical strip, all written in the constructor.
 * show() points the inherited fields field_56974 and field_60597 at one frame, so class_1044 uses
 * that frame. close() releases every frame.
 */
package com.brisarix.client.cosmetics.cape.texture;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_12137;

/**
 * One animated cape as a set of per-frame GPU textures, swapped by pointer.
 * All frames are uploaded from the vertical strip on construction.
 */
final class CapeFrameTexture extends class_1044 {
    private final GpuTexture[] frames;
    private final GpuTextureView[] views;
    /**
     * -1 means no frame is shown; the constructor ends by showing frame 0.
     */
    private int shown = -1;

    CapeFrameTexture(String label, class_1011 strip, int frameHeight, int count,
                     class_12137 samplerOverride) {
        int width = strip.method_4307();
        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();
        frames = new GpuTexture[count];
        views = new GpuTextureView[count];
        try {
            for (int i = 0; i < count; i++) {
                frames[i] = device.createTexture(label + " frame " + i, 5, TextureFormat.RGBA8, width, frameHeight, 1,
                        1);
                views[i] = device.createTextureView(frames[i]);
                // Frame i copies strip rows from i*frameHeight, e.g. height 32, frame 2 takes rows
                // 64..95.
                encoder.writeToTexture(frames[i], strip, 0, 0, 0, 0, width, frameHeight, 0, i * frameHeight);
            }
        } catch (RuntimeException e) {
            // Releases whatever was already made, skipping null slots, before rethrowing.
            close();
            throw e;
        }
        // field_63613 is replaced only when an override is given.
        if (samplerOverride != null) field_63613 = samplerOverride;
        show(0);
    }

    int frameCount() {
        return frames.length;
    }

    void show(int frame) {
        // Ignores repeats, out-of-range indices and released frames.
        if (frame == shown || frame < 0 || frame >= frames.length || frames[frame] == null) return;
        shown = frame;
        field_56974 = frames[frame];
        field_60597 = views[frame];
    }

    @Override
    public void close() {
        // Nulling each slot makes a second close() harmless.
        for (int i = 0; i < frames.length; i++) {
            if (views[i] != null) {
                views[i].close();
                views[i] = null;
            }
            if (frames[i] != null) {
                frames[i].close();
                frames[i] = null;
            }
        }
        // Clears the inherited fields so they no longer refer to closed textures.
        field_56974 = null;
        field_60597 = null;
        shown = -1;
    }
}
