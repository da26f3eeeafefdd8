/*
 * Parses and validates a JSON hat mesh into a flat float array, then serves its components by
 * vertex and channel. read checks the header fields and vertex_layout, then each vertex row
 * through vertex, and only when that found nothing, each run of four vertices as a quad through
 * face. Problems are gathered into a list rather than thrown one at a time, so one Invalid can
 * report many; a missing or wrongly sized vertices array ends the checks early.
 */
package com.brisarix.client.cosmetics.headwear;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** A validated hat mesh in pixel units. Eight floats per vertex: position, UV and lighting normal. */
public final class HatMesh {

    /**
     * Floats per vertex, in LAYOUT order.
     */
    public static final int STRIDE = 8;
    /**
     * At most 4096 vertices, which is 1024 quads.
     */
    static final int MAX_VERTICES = 4096;
    /**
     * Bounds on |x| and |z| in pixels; MAX_HEIGHT bounds y from above only.
     */
    static final float MAX_HALF_WIDTH = 16f;
    static final float MAX_HEIGHT = 16f;
    /** The lowest height a vertex may have. */
    static final float MIN_Y = -3.9f;

    /**
     * The vertex loop stops once this many problems exist, though one vertex can add several, so
     * the list may end slightly above 12.
     */
    private static final int MAX_PROBLEMS = 12;
    /**
     * vertex_layout must list exactly these names in exactly this order.
     */
    private static final List<String> LAYOUT =
            List.of("x", "y", "z", "u", "v", "nx", "ny", "nz");

    /**
     * Vertex i occupies indices i*8 through i*8+7; only read builds this array.
     */
    private final float[] vertices;

    private HatMesh(float[] vertices) {
        this.vertices = vertices;
    }

    /**
     * Always a multiple of 4, since read rejects any other count.
     */
    public int vertexCount() {
        return vertices.length / STRIDE;
    }

    /** One component of one vertex: channel 0..2 position, 3..4 UV, 5..7 normal. */
    public float value(int vertex, int channel) {
        // Vertex 2, channel 4 (the v coordinate) reads index 2*8+4 = 20.
        return vertices[vertex * STRIDE + channel];
    }

    /** The problems found in a payload. */
    public static final class Invalid extends IllegalArgumentException {
        /**
         * Holds the same entries that the message joins with "; ".
         */
        public final List<String> problems;
        Invalid(List<String> problems) {
            super(String.join("; ", problems));
            this.problems = List.copyOf(problems);
        }
    }

    /**
     * Returns a mesh or throws Invalid; it never returns null.
     */
    public static HatMesh read(Reader input) {
        List<String> problems = new ArrayList<>();
        JsonObject root;
        try {
            JsonElement parsed = JsonParser.parseReader(input);
            if (!parsed.isJsonObject()) throw new Invalid(List.of("not a JSON object"));
            root = parsed.getAsJsonObject();
        } catch (Invalid rejected) {
            throw rejected;
        } catch (RuntimeException unreadable) {
            throw new Invalid(List.of("unreadable JSON (" + unreadable.getClass().getSimpleName() + ")"));
        }
        // Header mismatches are only recorded, so later checks still run and report alongside
        // them.
        expect(root, "format", 1, problems);
        expect(root, "units", "pixels", problems);
        expect(root, "origin", "head_top", problems);
        expect(root, "axis", "x_right_y_up_z_back", problems);
        JsonElement layout = root.get("vertex_layout");
        // strings maps non-primitive entries to "?", so a malformed layout simply fails the
        // equality.
        if (layout == null || !layout.isJsonArray() || !LAYOUT.equals(strings(layout.getAsJsonArray()))) {
            problems.add("vertex_layout is not " + LAYOUT);
        }
        JsonElement rows = root.get("vertices");
        // With no vertex array there is nothing further to check, so the collected problems are
        // thrown at once.
        if (rows == null || !rows.isJsonArray()) {
            problems.add("no vertices array");
            throw new Invalid(problems);
        }
        JsonArray array = rows.getAsJsonArray();
        // Each face is four consecutive vertices, so 12 vertices give 3 faces while 10 are
        // rejected.
        if (array.isEmpty() || array.size() > MAX_VERTICES || array.size() % 4 != 0) {
            problems.add("vertex count " + array.size() + " is not a positive multiple of 4 up to " + MAX_VERTICES);
            throw new Invalid(problems);
        }
        float[] values = new float[array.size() * STRIDE];
        for (int i = 0; i < array.size() && problems.size() < MAX_PROBLEMS; i++) {
            vertex(array.get(i), i, values, problems);
        }
        // Faces are checked only when every vertex was stored, because a rejected vertex leaves
        // zeros; the loop also stops at the first face problem.
        for (int face = 0; face < array.size() / 4 && problems.isEmpty(); face++) {
            face(values, face, problems);
        }
        if (!problems.isEmpty()) throw new Invalid(problems);
        return new HatMesh(values);
    }

    /**
     * The first non-number or non-finite value ends this vertex's checks, skipping the range
     * tests; a number too large for a float, such as 1e39, becomes infinity and is caught as not
     * finite.
     */
    private static void vertex(JsonElement element, int index, float[] into, List<String> problems) {
        if (!element.isJsonArray() || element.getAsJsonArray().size() != STRIDE) {
            problems.add("vertex " + index + " does not have 8 values");
            return;
        }
        JsonArray row = element.getAsJsonArray();
        for (int channel = 0; channel < STRIDE; channel++) {
            JsonElement value = row.get(channel);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                problems.add("vertex " + index + " value " + channel + " is not a number");
                return;
            }
            float v = value.getAsFloat();
            if (!Float.isFinite(v)) {
                problems.add("vertex " + index + " value " + channel + " is not finite");
                return;
            }
            into[index * STRIDE + channel] = v;
        }
        int at = index * STRIDE;
        float x = into[at], y = into[at + 1], z = into[at + 2];
        float u = into[at + 3], v = into[at + 4];
        if (Math.abs(x) > MAX_HALF_WIDTH || Math.abs(z) > MAX_HALF_WIDTH || y > MAX_HEIGHT) {
            problems.add("vertex " + index + " is outside the head box");
        }
        if (y < MIN_Y) problems.add("vertex " + index + " sinks below the head's upper half (y " + y + " < " + MIN_Y + ")");
        if (u < 0f || u > 1f || v < 0f || v > 1f) problems.add("vertex " + index + " UV is outside 0..1");
        // Squared length, compared with 1 within 0.002: (0, 1, 0) and (0.6, 0.8, 0) both give 1.
        float length = into[at + 5] * into[at + 5] + into[at + 6] * into[at + 6] + into[at + 7] * into[at + 7];
        if (Math.abs(length - 1f) > 0.002f) problems.add("vertex " + index + " normal is not unit length");
    }

    /**
     * All four normals must agree within 1e-4. The cross product of the edges first→second and
     * first→third must point along that normal: vertices (0,0,0), (1,0,0), (0,1,0) give (0,0,1),
     * so the stored normal must be (0,0,1) for the dot product over the length to reach 0.999.
     */
    private static void face(float[] v, int face, List<String> problems) {
        int first = face * 4 * STRIDE, second = first + STRIDE, third = second + STRIDE;
        for (int k = 1; k < 4; k++) {
            int other = first + k * STRIDE;
            if (Math.abs(v[other + 5] - v[first + 5]) > 1e-4f
                    || Math.abs(v[other + 6] - v[first + 6]) > 1e-4f
                    || Math.abs(v[other + 7] - v[first + 7]) > 1e-4f) {
                problems.add("face " + face + " normals differ");
                return;
            }
        }
        float ex = v[second] - v[first], ey = v[second + 1] - v[first + 1], ez = v[second + 2] - v[first + 2];
        float fx = v[third] - v[first], fy = v[third + 1] - v[first + 1], fz = v[third + 2] - v[first + 2];
        float nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length < 1e-6) {
            problems.add("face " + face + " is degenerate");
        } else if ((nx * v[first + 5] + ny * v[first + 6] + nz * v[first + 7]) / length < 0.999) {
            problems.add("face " + face + " normal does not match its winding");
        }
    }

    /**
     * An integer is matched by its JSON text, so "format": 1 passes while 1.0 fails because its
     * text is "1.0"; a string is matched exactly and must be a JSON string.
     */
    private static void expect(JsonObject root, String name, Object expected, List<String> problems) {
        JsonElement value = root.get(name);
        boolean ok = value != null && value.isJsonPrimitive() && (expected instanceof Integer number
                ? value.getAsJsonPrimitive().isNumber() && value.getAsString().equals(number.toString())
                : value.getAsJsonPrimitive().isString() && value.getAsString().equals(expected));
        if (!ok) problems.add(name + " is not " + expected);
    }

    /**
     * Primitives keep their text form and anything else becomes "?", so the result only ever
     * equals LAYOUT for a plain array of the expected names.
     */
    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        for (JsonElement element : array) out.add(element.isJsonPrimitive() ? element.getAsString() : "?");
        return out;
    }
}
