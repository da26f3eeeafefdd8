/*
 * Rotating, blurred scene backdrops are drawn behind the store preview, and each new scene
 * cross-fades over the one before it. Every call to draw first checks the 15-second rotation
 * timer, then asks the single worker thread to load the current scene, then takes any finished
 * image from the load slot and registers it as a texture. The worker and the render thread share
 * only that slot, which is replaced on every cycle so a result that arrives late is disposed. A
 * shown texture moves into the previous slot on each cycle, and it is released once the fade
 * completes or close is called.
 */
package com.brisarix.client.store;

import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Rotating scene backdrops behind the store preview. Images are decoded,
 * downscaled and blurred on a daemon worker thread so the render thread stays
 * responsive, and each new scene fades in over the previous one.
 */
public final class PreviewBackdrop implements AutoCloseable {
    /**
     * The scene index selects an entry here, and the entry names the resource file that is loaded.
     */
    public static final String[] SCENES = {"citadel", "blossom", "kingdom", "winter"};
    /**
     * This static counter is shared by all instances, so every id that nextId returns is distinct,
     * and the first id ends in 1 because of the pre-increment.
     */
    private static long generation;
    private static class_2960 nextId() {
        return class_2960.method_60655("brisarix-client",
                "dynamic/store_scene/" + ++generation);
    }
    /**
     * An id is reserved ahead of time, and nothing is registered under it until a load completes
     * in draw.
     */
    private class_2960 textureId = nextId(), previousId;
    private static final long ROTATE_NANOS = 15_000_000_000L;
    private static final long FADE_NANOS = 1_000_000_000L;
    private long nextRotation = System.nanoTime() + ROTATE_NANOS, fadeStarted;
    private int previousWidth, previousHeight;
    /**
     * One thread with a one-entry queue and discard-oldest policy means that a new submission made
     * while the queue is full drops the waiting task.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), runnable -> {
                Thread thread = new Thread(runnable, "Brisarix preview scene");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Replacing this slot on each cycle makes the worker's captured reference point at a closed
     * slot, so a stale image gets closed instead of shown.
     */
    private PreviewLoadSlot<class_1011> decoded = new PreviewLoadSlot<>();
    private Future<?> task;
    private class_1043 texture;
    private int scene;
    private int imageWidth, imageHeight;
    private boolean closed;

    public int scene() { return scene; }

    /**
     * A loaded texture is retired to previous, and an earlier previous is released first. If the
     * current scene never loaded, the fading previous is kept and the unused id is reused. For
     * example, scene 0 with direction -1 gives floorMod(-1, 4) = 3.
     */
    public void cycle(int direction) {
        if (closed) return;
        if (texture != null) {
            destroyPrevious();
            previousId = textureId;
            previousWidth = imageWidth;
            previousHeight = imageHeight;
            texture = null;
            textureId = nextId();
        }
        nextRotation = System.nanoTime() + ROTATE_NANOS;
        scene = Math.floorMod(scene + direction, SCENES.length);
        // The old slot is closed before the old task is cancelled, so an image the task offers
        // late is disposed. purge removes the cancelled task from the queue.
        decoded.close();
        if (task != null) task.cancel(true);
        task = null;
        decoded = new PreviewLoadSlot<>();
        worker.purge();
    }

    /**
     * task stays set after its load finishes, or after it fails, so no reload happens until cycle
     * clears it.
     */
    private void request() {
        if (closed || task != null) return;
        String resource = "/assets/brisarix-client/textures/store/backgrounds/" + SCENES[scene] + ".png";
        PreviewLoadSlot<class_1011> slot = decoded;
        task = worker.submit(() -> {
            class_1011 result = null;
            try (InputStream stream = PreviewBackdrop.class.getResourceAsStream(resource)) {
                if (stream == null) return;
                try (class_1011 source = class_1011.method_4309(stream)) {
                    // The width is capped at 640 and the height keeps the aspect ratio with a
                    // minimum of 1. For example, 1920×1080 becomes 640×360.
                    int w = Math.min(640, source.method_4307());
                    int h = Math.max(1, source.method_4323() * w / source.method_4307());
                    int[] pixels = new int[w * h];
                    for (int y = 0; y < h; y++) {
                        // Checking once per row lets cancel(true) stop a scene that has gone
                        // stale.
                        if (Thread.currentThread().isInterrupted()) return;
                        for (int x = 0; x < w; x++) {
                            // Each pixel samples the source at its centre, clamped to the last row
                            // and column. For example, x = 0 at 1920 to 640 reads source column 1.
                            pixels[y * w + x] = source.method_61940(
                                    Math.min(source.method_4307() - 1, (int) ((x + 0.5) * source.method_4307() / w)),
                                    Math.min(source.method_4323() - 1, (int) ((y + 0.5) * source.method_4323() / h)));
                        }
                    }
                    pixels = BackdropBlur.apply(pixels, w, h);
                    result = new class_1011(w, h, false);
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) result.method_61941(x, y, pixels[y * w + x]);
                    }
                }
                // Once the image is offered, the slot owns it, and nulling result keeps the
                // finally block from closing it.
                slot.offer(result);
                result = null;
            } catch (Exception ignored) {
            } finally {
                if (result != null) result.close();
            }
        });
    }

    public void draw(class_332 graphics, int x, int y, int w, int h) {
        if (closed || w < 1 || h < 1) return;
        long now = System.nanoTime();
        // A due rotation advances to the next scene before loading, so the request below targets
        // the new scene.
        if (now >= nextRotation) cycle(1);
        request();
        // take hands the image over, and the image is closed when this block exits, whether or not
        // the upload succeeds.
        try (class_1011 image = decoded.take()) {
            if (image != null) {
                class_1043 next = new class_1043(textureId::toString, image.method_4307(), image.method_4323(),
                        false);
                try {
                    next.method_4525().method_4317(image);
                    next.method_4524();
                    class_310.method_1551().method_1531().method_4616(textureId, next);
                    texture = next;
                    imageWidth = image.method_4307();
                    imageHeight = image.method_4323();
                    fadeStarted = now;
                } catch (RuntimeException failure) {
                    next.close();
                }
            }
        }
        if (texture == null && previousId == null) {
            graphics.method_25294(x, y, x + w, y + h, 0xFF15171E);
            return;
        }
        // Over the 1-second fade the blend rises from 0 to 1. At 0.25 it eases to
        // 0.25·0.25·(3−0.5) = 0.15625.
        double blend = texture == null ? 0.0
                : Math.clamp((now - fadeStarted) / (double) FADE_NANOS, 0.0, 1.0);
        // Smoothstep easing for the cross-fade.
        blend = blend * blend * (3.0 - 2.0 * blend);
        graphics.method_44379(x, y, x + w, y + h);
        if (previousId != null) {
            drawScene(graphics, previousId, previousWidth, previousHeight, x, y, w, h, 255);
        }
        if (texture != null) {
            // With no previous scene the texture is drawn fully opaque. Otherwise it fades in, and
            // blend 0.5 gives an alpha of 128.
            drawScene(graphics, textureId, imageWidth, imageHeight, x, y, w, h,
                    previousId == null ? 255 : (int) Math.round(255 * blend));
        }
        graphics.method_25294(x, y, x + w, y + h, 0x24000000);
        graphics.method_44380();
        // The previous scene stays until the fade completes, so it is never released while still
        // partly visible.
        if (texture != null && blend >= 1.0) destroyPrevious();
    }

    /**
     * This scales the image to cover the area. For example, a 400×300 area with a 640×360 image
     * gives scale 0.833, a draw size of 534×300 and an x offset of −67.
     */
    private static void drawScene(class_332 graphics, class_2960 id, int imageWidth, int imageHeight,
            int x, int y, int w, int h, int alpha) {
        // Cover the area, centred, cropping whichever side overflows.
        double scale = Math.max(w / (double) imageWidth, h / (double) imageHeight);
        int dw = (int) Math.ceil(imageWidth * scale);
        int dh = (int) Math.ceil(imageHeight * scale);
        // The alpha goes into the top byte over a white tint.
        graphics.method_25293(class_10799.field_56883, id, x + (w - dw) / 2, y + (h - dh) / 2, 0.0F, 0.0F, dw, dh,
                imageWidth, imageHeight, imageWidth, imageHeight, (alpha << 24) | 0xFFFFFF);
    }

    private void destroyPrevious() {
        if (previousId != null) {
            class_310.method_1551().method_1531().method_4615(previousId);
            previousId = null;
        }
    }

    private void destroyTexture() {
        if (texture != null) {
            class_310.method_1551().method_1531().method_4615(textureId);
            texture = null;
        }
    }

    /**
     * Repeated calls return early. The slot is closed before the task is cancelled, so an
     * in-flight result is disposed, and shutdownNow interrupts the worker.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        decoded.close();
        if (task != null) task.cancel(true);
        destroyTexture();
        destroyPrevious();
        worker.shutdownNow();
    }
}
