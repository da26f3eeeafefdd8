/*
 * Describes and reads a pre-rendered surface atlas of 80 by 80 cells, sixteen per row, over three
 * pages, each cell holding a 40 by 64 cape area and a 40 by 80 elytra area. parse reads the layout
 * from an mcmeta JSON block and rejects any field or fixed value that differs from these
 * constants. The compact constructor rejects frame counts, view ranges, loops and phases out of
 * bounds or over the decoded-byte budget. At draw time framePair and viewPair turn a time and a
 * yaw into neighbouring frame and view indices with blend weights, address maps one index pair and
 * surface coordinates to a page texel, and sample blends the four texels. shaderParameters packs
 * the same layout and the current frame position into sixteen floats.
 */
package com.brisarix.client.cosmetics.cape;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The self-described pre-rendered surface atlas.
 *
 * <p>Cells are 80x80 and laid out 16 per row; the views are spread over three pages, and
 * each page holds the frames of its views one after another.
 */
public record CapeSurfaceAtlas(
        int frames,
        double minView,
        double maxView,
        double loop,
        double samplePhase,
        int views) {

    public static final int CELL_WIDTH = 80;
    public static final int CELL_HEIGHT = 80;
    public static final int COLUMNS = 16;
    /**
     * View count of a multi-view atlas; viewPair spreads these over positions 0 to 8.
     */
    public static final int VIEWS = 9;
    public static final int PAGES = 3;
    /**
     * Nine views at three per page fill exactly the three pages.
     */
    public static final int VIEWS_PER_PAGE = 3;
    public static final int MAX_FRAMES = 512;
    /**
     * Budget of 48 MiB for all pages at four bytes per texel.
     */
    public static final long MAX_DECODED_BYTES = 48L * 1024L * 1024L;
    /**
     * Offsets and sizes inside one cell.
     */
    public static final Rect CAPE = new Rect(0, 0, 40, 64);
    public static final Rect ELYTRA = new Rect(40, 0, 40, 80);

    /**
     * The only fields parse accepts in the block.
     */
    private static final Set<String> KEYS = Set.of(
            "format", "cell", "columns", "frames", "views", "minView", "maxView", "loop",
            "pages", "cape", "elytra", "samplePhase");

    /** Uses a sample phase of zero and nine views. */
    public CapeSurfaceAtlas(int frames, double minView, double maxView, double loop) {
        this(frames, minView, maxView, loop, 0.0, VIEWS);
    }

    /** Uses nine views. */
    public CapeSurfaceAtlas(int frames, double minView, double maxView, double loop, double samplePhase) {
        this(frames, minView, maxView, loop, samplePhase, VIEWS);
    }

    public CapeSurfaceAtlas {
        // Views must be 1 or 9. With nine views the byte budget allows at most 213 frames: 639
        // slots need 40 rows and 49,152,000 bytes, while 214 frames need 41 rows and exceed the
        // budget.
        if (frames < 1 || frames > MAX_FRAMES || (views != 1 && views != VIEWS)
                || !Double.isFinite(minView)
                || !Double.isFinite(maxView) || minView < -1.4 || maxView > 1.4
                || maxView - minView < 0.1 || !Double.isFinite(loop) || loop < 0.5 || loop > 120
                || !Double.isFinite(samplePhase) || samplePhase < 0 || samplePhase >= loop
                || bytesFor(frames, views) > MAX_DECODED_BYTES) {
            throw new IllegalArgumentException("invalid or over-budget surface atlas");
        }
    }

    public record Rect(int x, int y, int width, int height) {}

    /**
     * Page index and texel position on that page.
     */
    public record Address(int page, int x, int y) {}

    /** Two neighbouring indices and the blend from the lower to the higher one. */
    public record Pair(int low, int high, float mix) {}

    /** Parses {@code animation.brisarixSurface}. A null result means no such extension. */
    public static CapeSurfaceAtlas parse(String mcmeta, List<String> problems) {
        // Returns null for blank text, a missing animation or a missing brisarixSurface; problems
        // is only written when the block exists but is invalid.
        if (mcmeta == null || mcmeta.isBlank()) return null;
        try {
            JsonObject root = JsonParser.parseString(mcmeta).getAsJsonObject();
            if (!root.has("animation")) return null;
            JsonObject animation = root.getAsJsonObject("animation");
            if (!animation.has("brisarixSurface")) return null;
            JsonObject surface = animation.getAsJsonObject("brisarixSurface");
            // Any key outside KEYS rejects the whole block.
            for (String key : surface.keySet()) {
                if (!KEYS.contains(key)) throw new IllegalArgumentException("unknown field " + key);
            }
            requireInt(surface, "format", 1);
            requireArray(surface, "cell", CELL_WIDTH, CELL_HEIGHT);
            requireInt(surface, "columns", COLUMNS);
            // views is read here but checked for 1 or 9 only by the constructor.
            int declaredViews = integer(surface, "views");
            requireInt(surface, "pages", PAGES);
            requireArray(surface, "cape", 0, 0, 40, 64);
            requireArray(surface, "elytra", 40, 0, 40, 80);
            // samplePhase is optional and defaults to 0.
            return new CapeSurfaceAtlas(
                    integer(surface, "frames"), real(surface, "minView"), real(surface, "maxView"),
                    real(surface, "loop"),
                    surface.has("samplePhase") ? real(surface, "samplePhase") : 0.0,
                    declaredViews);
        } catch (RuntimeException exception) {
            // Malformed JSON, wrong element types and every failed check arrive here as a
            // RuntimeException; the message is recorded and the block is ignored.
            problems.add("animation.brisarixSurface: " + exception.getMessage());
            return null;
        }
    }

    private static double real(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException(key + " must be a number");
        }
        double value = element.getAsDouble();
        if (!Double.isFinite(value)) throw new IllegalArgumentException(key + " must be finite");
        return value;
    }

    private static int integer(JsonObject object, String key) {
        double value = real(object, key);
        // Accepts only whole values within int range, so 3.0 passes and 3.5 fails.
        if (value != Math.rint(value)
                || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(key + " must be a whole number");
        }
        return (int) value;
    }

    private static void requireInt(JsonObject object, String key, int expected) {
        if (integer(object, key) != expected) throw new IllegalArgumentException(key + " must equal " + expected);
    }

    private static void requireArray(JsonObject object, String key, int... expected) {
        JsonElement element = object.get(key);
        // The array must have exactly the expected length, with each element a number equal to the
        // expected one.
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != expected.length) {
            throw new IllegalArgumentException(key + " must equal " + Arrays.toString(expected));
        }
        for (int index = 0; index < expected.length; index++) {
            JsonElement item = element.getAsJsonArray().get(index);
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isNumber()
                    || item.getAsDouble() != expected[index]) {
                throw new IllegalArgumentException(key + " must equal " + Arrays.toString(expected));
            }
        }
    }

    private static int rowsFor(int frames, int views) {
        // Slots per page are frames times views per page, divided by 16 and rounded up; 64 frames
        // with nine views give 192 slots and 12 rows.
        return ((views == 1 ? 1 : VIEWS_PER_PAGE) * frames + COLUMNS - 1) / COLUMNS;
    }

    private static long bytesFor(int frames, int views) {
        // Sixteen cells of 80 texels across, 80 texel rows per cell row, four bytes per texel,
        // three pages; 12 rows give 1280 x 960 x 4 x 3 = 14,745,600 bytes. All three pages are
        // counted for a single view as well.
        return 16L * CELL_WIDTH * rowsFor(frames, views) * CELL_HEIGHT * 4L * PAGES;
    }

    public int viewsPerPage() {
        return views == 1 ? 1 : VIEWS_PER_PAGE;
    }

    public int pageWidth() {
        return COLUMNS * CELL_WIDTH;
    }

    public int pageHeight() {
        return rowsFor(frames, views) * CELL_HEIGHT;
    }

    public long decodedBytes() {
        return bytesFor(frames, views);
    }

    /**
     * A page image must match these dimensions exactly.
     */
    public boolean validPageSize(int width, int height) {
        return width == pageWidth() && height == pageHeight();
    }

    public double framePosition(double seconds) {
        // A non-finite time is treated as samplePhase, which gives position 0.
        if (!Double.isFinite(seconds)) seconds = samplePhase;
        double cycle = (seconds - samplePhase) / loop;
        // Keeps the fractional part, so the cycle is in [0, 1) for negative times too; loop 4,
        // phase 1, 32 frames and 10 seconds give 2.25, then 0.25, then position 8.
        cycle -= Math.floor(cycle);
        return cycle * frames;
    }

    public Pair framePair(double seconds) {
        double position = framePosition(seconds);
        if (views == 1) {
            // A single-view atlas holds one frame with no blend.
            int frame = heldFrame(position);
            return new Pair(frame, frame, 0);
        }
        // min guards a product that rounds up to frames; high wraps so the last frame blends into
        // frame 0, e.g. 32 frames at position 31.4 give 31, 0 and mix 0.4.
        int low = Math.min(frames - 1, (int) Math.floor(position));
        return new Pair(low, (low + 1) % frames, (float) (position - low));
    }

    private int heldFrame(double position) {
        // The small bias lets a position that falls just below an integer through rounding count
        // as that frame.
        return Math.min(frames - 1, (int) Math.floor(position + 1.0e-7));
    }

    public Pair viewPair(double yaw) {
        if (views == 1) return new Pair(0, 0, 0);
        if (!Double.isFinite(yaw)) yaw = 0;
        // Maps minView..maxView linearly onto positions 0..8 and clamps outside it; range -1..1
        // and yaw 0.25 give 5, so views 5 and 6 with mix 0. At position 8 both indices are 8.
        double position = (yaw - minView) / (maxView - minView) * 8.0;
        position = Math.max(0.0, Math.min(8.0, position));
        int low = (int) Math.floor(position);
        return new Pair(low, Math.min(8, low + 1), (float) (position - low));
    }

    /** Horizontal eye angle from the cape's local front. */
    public static double eyeYaw(double eyeTangent, double eyeNormal) {
        if (!Double.isFinite(eyeTangent) || !Double.isFinite(eyeNormal)) return 0;
        // The absolute normal, floored at 1e-4, keeps the angle within (-pi/2, pi/2), so a view
        // from behind gives the same yaw as its mirror in front.
        return Math.atan2(eyeTangent, Math.max(1.0e-4, Math.abs(eyeNormal)));
    }

    public Address address(int view, int frame, double u, double v, boolean wingSurface) {
        if (view < 0 || view >= views || frame < 0 || frame >= frames) {
            throw new IllegalArgumentException("view/frame out of range");
        }
        Rect surface = wingSurface ? ELYTRA : CAPE;
        // Views sharing a page sit one after another, each taking frames consecutive slots; nine
        // views, 64 frames, view 4, frame 10, cape, u 0.5 and v 0.25 give slot 74, x 10 * 80 + 20
        // = 820, y 4 * 80 + 16 = 336 and page 1.
        int slot = (view % viewsPerPage()) * frames + frame;
        int x = (slot % COLUMNS) * CELL_WIDTH + surface.x + coordinate(u, surface.width);
        int y = (slot / COLUMNS) * CELL_HEIGHT + surface.y + coordinate(v, surface.height);
        return new Address(view / viewsPerPage(), x, y);
    }

    private static int coordinate(double value, int extent) {
        if (!Double.isFinite(value)) value = 0;
        // Clamps to just below 1 so the floored texel stays inside the surface rectangle;
        // non-finite values read as 0.
        value = Math.max(0.0, Math.min(Math.nextDown(1.0), value));
        return (int) Math.floor(value * extent);
    }

    @FunctionalInterface
    public interface TexelSource {
        /** Returns the ARGB colour of the texel at (x, y) on the given page. */
        int argbAt(int page, int x, int y);
    }

    /** Blends the four neighbouring view/frame texels, weighting colour by alpha. */
    public int sample(TexelSource source, double seconds, double yaw, double u, double v, boolean wingSurface) {
        Pair time = framePair(seconds);
        Pair directions = viewPair(yaw);
        // These locals shadow the record components views and frames for the rest of the method.
        int[] views = {directions.low, directions.high};
        int[] frames = {time.low, time.high};
        double alpha = 0;
        double red = 0;
        double green = 0;
        double blue = 0;
        for (int directionIndex = 0; directionIndex < 2; directionIndex++) {
            // The four view and frame weights multiply out to a total of 1.
            double dirWeight = directionIndex == 0 ? 1.0F - directions.mix : directions.mix;
            for (int frameIndex = 0; frameIndex < 2; frameIndex++) {
                double weight = dirWeight * (frameIndex == 0 ? 1.0F - time.mix : time.mix);
                Address address = address(views[directionIndex], frames[frameIndex], u, v, wingSurface);
                int argb = source.argbAt(address.page, address.x, address.y);
                // Colour is weighted by texel alpha times blend weight and later divided by total
                // alpha, so transparent texels add no colour: an opaque red texel and a clear one
                // at equal weight give alpha 128 and red 255.
                double texelAlpha = ((argb >>> 24) / 255.0) * weight;
                alpha += texelAlpha;
                red += (argb >>> 16 & 0xff) * texelAlpha;
                green += (argb >>> 8 & 0xff) * texelAlpha;
                blue += (argb & 0xff) * texelAlpha;
            }
        }
        // Below half a step of total alpha the result is fully transparent, which also avoids
        // dividing by a near-zero alpha.
        if (alpha < 0.5 / 255.0) return 0;
        return channel(alpha * 255) << 24
                | channel(red / alpha) << 16
                | channel(green / alpha) << 8
                | channel(blue / alpha);
    }

    private static int channel(double value) {
        // Rounds to the nearest integer and clamps to 0..255.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /** Fills 16 floats with the cell layout, timeline, view range and surface rectangle. */
    public void shaderParameters(double seconds, boolean wingSurface, float[] output) {
        // output must hold at least 16 floats.
        if (output.length < 16) throw new IllegalArgumentException("16 floats required");
        Rect surface = wingSurface ? ELYTRA : CAPE;
        output[0] = CELL_WIDTH;
        output[1] = CELL_HEIGHT;
        output[2] = COLUMNS;
        output[3] = frames;
        output[4] = views;
        output[5] = (float) minView;
        output[6] = (float) maxView;
        // Slot 7 is the continuous frame position for nine views and the held whole frame for one
        // view, matching framePair.
        output[7] = views == 1 ? heldFrame(framePosition(seconds)) : (float) framePosition(seconds);
        output[8] = surface.x;
        output[9] = surface.y;
        output[10] = surface.width;
        output[11] = surface.height;
        output[12] = viewsPerPage();
        output[13] = pageWidth();
        output[14] = pageHeight();
        output[15] = 1;
    }
}
