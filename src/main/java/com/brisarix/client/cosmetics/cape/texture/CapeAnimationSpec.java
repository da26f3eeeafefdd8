package com.brisarix.client.cosmetics.cape.texture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed animation layout: one entry per frame in play order. Frames may
 * repeat and may appear in any order.
 */
public final class CapeAnimationSpec {
    /** Hard ceiling on frames. */
    public static final int MAX_FRAMES = 128;
    /**
     * Total frame bytes budget for one cape's animation. {@link #MAX_FRAMES}
     * remains the hard ceiling for small capes.
     */
    public static final long MAX_FRAME_BYTES = 48L << 20;

    /** Mojang's default frame time, ticks. */
    public static final int DEFAULT_FRAME_TIME = 2;

    private final int frameCount;
    /**
     * frames and durations always have the same length, one entry per playable slot.
     */
    private final int[] frames;     // frame index per playable slot
    private final int[] durations;  // ticks per playable slot
    private final int totalTicks;

    private CapeAnimationSpec(int frameCount, int[] frames, int[] durations) {
        this.frameCount = frameCount;
        this.frames = frames;
        this.durations = durations;
        int total = 0;
        for (int d : durations) total += d;
        this.totalTicks = total;
    }

    /** Animated frame count for a strip, or -1 if it's not a vertical strip. */
    public static int frameCountFor(int width, int height) {
        // Width must be a positive multiple of 64, and each frame is width/2 tall. For example,
        // 128×640 gives frames 64 tall, so 10 frames. 100×50 returns -1.
        if (width < 64 || width % 64 != 0) return -1;
        int frameH = width / 2;
        if (height < frameH || height % frameH != 0) return -1;
        return height / frameH;
    }

    public static int maxFramesFor(int width) {
        // An RGBA frame takes width × width/2 × 4 bytes. At width 1024 that is 2 MiB, so the
        // budget allows 24 frames. At width 64 a frame is 8 KiB, so the 128 cap applies. The
        // result is never below 1.
        long frameBytes = (long) width * (width / 2) * 4L;
        return (int) Math.max(1, Math.min(MAX_FRAMES, MAX_FRAME_BYTES / Math.max(1, frameBytes)));
    }

    public static CapeAnimationSpec sequential(int frameCount, int frameTimeTicks) {
        int[] frames = new int[frameCount];
        int[] durations = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = i;
            // Each duration is at least one tick, so totalTicks is positive whenever frameCount >
            // 0.
            durations[i] = Math.max(1, frameTimeTicks);
        }
        return new CapeAnimationSpec(frameCount, frames, durations);
    }

    /**
     * Parse a Mojang {@code .png.mcmeta} animation block against a known
     * frame count. Out-of-range frames are dropped (with a note in
     * {@code problems}); an unreadable mcmeta is noted and falls back to plain
     * sequential timing.
     */
    public static CapeAnimationSpec parse(int frameCount, String mcmetaJson,
                                          List<String> problems) {
        if (mcmetaJson == null || mcmetaJson.isBlank()) {
            return sequential(frameCount, DEFAULT_FRAME_TIME);
        }
        try {
            JsonObject root = JsonParser.parseString(mcmetaJson).getAsJsonObject();
            JsonObject animation = root.has("animation") ? root.getAsJsonObject("animation") : new JsonObject();
            int frameTime = animation.has("frametime") ? animation.get("frametime").getAsInt() : DEFAULT_FRAME_TIME;
            if (frameTime < 1) {
                problems.add("frametime must be >= 1, using " + DEFAULT_FRAME_TIME);
                frameTime = DEFAULT_FRAME_TIME;
            }
            if (!animation.has("frames")) return sequential(frameCount, frameTime);

            JsonArray list = animation.getAsJsonArray("frames");
            List<int[]> entries = new ArrayList<>();
            for (JsonElement element : list) {
                int index;
                int time = frameTime;
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    index = object.get("index").getAsInt();
                    // Per-frame times below 1 are raised to 1 without a note, unlike frametime,
                    // which is reported.
                    if (object.has("time")) time = Math.max(1, object.get("time").getAsInt());
                } else {
                    index = element.getAsInt();
                }
                if (index < 0 || index >= frameCount) {
                    problems.add("frame index " + index + " is outside 0.." + (frameCount - 1) + ", skipped");
                    continue;
                }
                entries.add(new int[]{index, time});
            }
            if (entries.isEmpty()) {
                problems.add("frames list is empty, playing all frames in order");
                return sequential(frameCount, frameTime);
            }
            int[] frames = new int[entries.size()];
            int[] durations = new int[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                frames[i] = entries.get(i)[0];
                durations[i] = entries.get(i)[1];
            }
            return new CapeAnimationSpec(frameCount, frames, durations);
        } catch (RuntimeException e) {
            problems.add("unreadable mcmeta (" + e.getMessage() + "), using default timing");
            return sequential(frameCount, DEFAULT_FRAME_TIME);
        }
    }

    public int frameCount() {
        return frameCount;
    }

    /**
     * Needs at least one slot. With no slots totalTicks is 0, and floorMod throws
     * ArithmeticException.
     */
    public int frameAt(long tick) {
        // floorMod keeps negative ticks in range. With totalTicks 6, tick -1 maps to 5.
        long t = Math.floorMod(tick, (long) totalTicks);
        for (int i = 0; i < frames.length; i++) {
            // Durations are subtracted slot by slot. With durations [2,3], t = 2 selects slot 1.
            t -= durations[i];
            if (t < 0) return frames[i];
        }
        // Not reached while totalTicks equals the sum of durations; it only satisfies the
        // compiler.
        return frames[frames.length - 1];
    }
}
