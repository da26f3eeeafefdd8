/*
 * Reads Bedrock animation JSON into clips and samples them into a RigPose. parse() walks the
 * "animations" object and builds one clip per entry. The constructor turns each known bone's
 * "rotation" and "position" into a time-sorted keyframe channel and collects "timeline" events.
 * sample() wraps or clamps the time, then writes each channel's three interpolated axes into the
 * pose arrays. eventsBetween() lets a caller fire timeline events for the span since its previous
 * sample. Malformed structure raises IllegalArgumentException naming the JSON path, while bad
 * numbers read as zero.
 */
package com.brisarix.client.gui.title.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One named animation from a Bedrock animation file, sampled in seconds.
 *
 * <p>Channels are interpolated linearly, by step, or with Catmull-Rom splines where a segment
 * touches a catmullrom key. Looping clips wrap at their length; others hold their ends.
 */
public final class BedrockAnimation {

    private enum Mode { LINEAR, CATMULLROM, STEP }

    /** A keyframe's incoming and outgoing values, which differ when it has "pre" and "post". */
    private record Key(float time, float[] in, float[] out, Mode mode) {
    }

    private record Channel(int bone, boolean rotation, Key[] keys) {
    }

    private record Event(float time, String name) {
    }

    public final String name;
    public final float length;

    public final boolean loop;
    private final List<Channel> channels = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();

    private BedrockAnimation(String name, JsonObject json) {
        this.name = name;

        JsonElement l = json.get("loop");
        // Only a JSON boolean true enables looping; a string such as "true" leaves the clip
        // non-looping.
        this.loop = l != null && l.isJsonPrimitive() && l.getAsJsonPrimitive().isBoolean() && l.getAsBoolean();

        float last = 0.0F;
        if (json.has("bones")) {
            for (Map.Entry<String, JsonElement> bone : object(json.get("bones"), name + ".bones").entrySet()) {
                // Underscores and case are ignored, so "right_arm" resolves to "rightArm", index
                // 3.
                int index = RigPose.bone(bone.getKey());
                if (index < 0) {
                    continue; // bones the rig does not have are skipped
                }
                String where = name + ".bones." + bone.getKey();
                JsonObject chans = object(bone.getValue(), where);
                for (String chan : new String[]{"rotation", "position"}) {
                    if (chans.has(chan)) {
                        Key[] keys = keys(chans.get(chan), where + "." + chan);
                        channels.add(new Channel(index, chan.equals("rotation"), keys));
                        // Keys come back sorted, so the final key holds the channel's latest time;
                        // a constant channel contributes 0.
                        last = Math.max(last, keys[keys.length - 1].time);
                    }
                }
            }
        }

        // An explicit length wins; otherwise channels ending at 1.5 and 2.0 give a length of 2.0.
        this.length = json.has("animation_length") ? num(json.get("animation_length")) : last;

        if (json.has("timeline")) {
            // Each timeline key is a time; an array value adds one event per string, all at that
            // time.
            for (Map.Entry<String, JsonElement> e : object(json.get("timeline"), name + ".timeline").entrySet()) {
                float time = time(e.getKey(), name + ".timeline");
                JsonElement v = e.getValue();
                if (v.isJsonArray()) {
                    for (JsonElement s : v.getAsJsonArray()) {
                        events.add(new Event(time, text(s, name + ".timeline")));
                    }
                } else {
                    events.add(new Event(time, text(v, name + ".timeline")));
                }
            }
        }
    }

    /** Every animation in a file, in the file's order. */
    public static Map<String, BedrockAnimation> parse(Reader json) {
        JsonElement root;
        try {
            root = JsonParser.parseReader(json);
        } catch (JsonParseException e) {
            // Gson's parse error is rethrown so callers deal with a single exception type for
            // every bad file.
            throw new IllegalArgumentException("Animation file is not valid JSON: " + e.getMessage(), e);
        }
        // The LinkedHashMap below keeps clips in the file's order.
        JsonObject animations = object(object(root, "file").get("animations"), "animations");
        Map<String, BedrockAnimation> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : animations.entrySet()) {
            out.put(e.getKey(), new BedrockAnimation(e.getKey(), object(e.getValue(), e.getKey())));
        }
        return out;
    }

    /** The pose the clip holds at an instant, overwriting every bone it animates. */
    public void sample(float seconds, RigPose out) {
        // Looping wraps into [0, length): with length 2, 5.5 s gives 1.5 and -0.5 s also gives
        // 1.5. A looping clip of length 0 takes the clamp branch and samples at 0.
        float t = loop && length > 0.0F ? seconds - length * (float) Math.floor(seconds / length)
                : Math.max(0.0F, Math.min(seconds, length));
        for (Channel c : channels) {
            float[] dst = c.rotation ? out.rot : out.pos;
            for (int axis = 0; axis < 3; axis++) {
                // Bones without a channel keep whatever the pose already held.
                dst[c.bone * 3 + axis] = value(c.keys, t, axis);
            }
        }
    }

    /** Event names whose time falls in {@code (from, to]}. Empty when time does not advance. */
    public List<String> eventsBetween(float from, float to) {
        List<String> result = new ArrayList<>();
        for (Event e : events) {
            // The half-open span means consecutive calls with (a, b] then (b, c] never fire an
            // event at b twice.
            if (e.time > from && e.time <= to) {
                result.add(e.name);
            }
        }
        return result;
    }

    // -------- sampling --------

    private static float value(Key[] keys, float t, int axis) {
        Key first = keys[0];
        Key last = keys[keys.length - 1];
        // Before the first key its outgoing value holds, and after the last key its incoming
        // value; a single-key channel always returns from one of these branches.
        if (t <= first.time) {
            return first.out[axis];
        }
        if (t >= last.time) {
            return last.in[axis];
        }

        int i = 0;
        // Ends with keys[i].time <= t < keys[i+1].time; the loop stops because t is below the last
        // key's time.
        while (keys[i + 1].time <= t) {
            i++;
        }
        Key a = keys[i];
        Key b = keys[i + 1];
        // With a at 1.0, b at 1.5 and t = 1.2, f = 0.4.
        float f = (t - a.time) / (b.time - a.time);
        float p1 = a.out[axis];
        float p2 = b.in[axis];

        // A segment bounded by a catmullrom key is interpolated as a Catmull-Rom spline.
        if (a.mode == Mode.CATMULLROM || b.mode == Mode.CATMULLROM) {
            // At the array ends the missing neighbour is replaced by the segment's own endpoint;
            // the curve still passes p1 at f = 0 and p2 at f = 1.
            float p0 = i > 0 ? keys[i - 1].out[axis] : p1;
            float p3 = i + 2 < keys.length ? keys[i + 2].in[axis] : p2;
            return 0.5F * (2.0F * p1 + (p2 - p0) * f + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * f * f
                    + (3.0F * p1 - p0 - 3.0F * p2 + p3) * f * f * f);
        }
        // A step key at b holds a's value for the whole segment; linear with p1 = 0, p2 = 10 and f
        // = 0.4 gives 4.
        return b.mode == Mode.STEP ? p1 : p1 + (p2 - p1) * f;
    }

    // -------- parsing --------

    private static Key[] keys(JsonElement e, String where) {
        if (!e.isJsonObject()) {
            float[] v = vec(e, where);
            // A bare vector or number is a constant channel with one key at time 0.
            return new Key[]{new Key(0.0F, v, v, Mode.LINEAR)}; // constant
        }
        List<Key> keys = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
            keys.add(key(time(entry.getKey(), where), entry.getValue(), where + "." + entry.getKey()));
        }
        if (keys.isEmpty()) {
            throw new IllegalArgumentException(where + ": channel has no keyframes");
        }
        // value() needs ascending times, and JSON key order need not be sorted by time.
        keys.sort(Comparator.comparingDouble(k -> k.time));
        return keys.toArray(new Key[0]);
    }

    private static Key key(float time, JsonElement e, String where) {
        if (!e.isJsonObject()) {
            float[] v = vec(e, where);
            return new Key(time, v, v, Mode.LINEAR);
        }
        JsonObject o = e.getAsJsonObject();
        Mode mode = Mode.LINEAR;
        // An unrecognised lerp_mode keeps LINEAR.
        if (o.has("lerp_mode") && o.get("lerp_mode").isJsonPrimitive()) {
            String m = o.get("lerp_mode").getAsString();
            if (m.equals("catmullrom")) {
                mode = Mode.CATMULLROM;
            } else if (m.equals("step")) {
                mode = Mode.STEP;
            }
        }
        if (o.has("vector")) {
            float[] v = vec(o.get("vector"), where);
            return new Key(time, v, v, mode);
        }
        float[] pre = o.has("pre") ? vec(o.get("pre"), where) : null;
        float[] post = o.has("post") ? vec(o.get("post"), where) : null;
        if (pre == null && post == null) {
            throw new IllegalArgumentException(where + ": keyframe needs \"vector\", \"pre\" or \"post\"");
        }
        // A key with only "pre" or only "post" uses that vector on both sides.
        return new Key(time, pre != null ? pre : post, post != null ? post : pre, mode);
    }

    private static float[] vec(JsonElement e, String where) {
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            float[] v = new float[3];
            // Missing components stay 0 and extra ones are ignored, so [5] reads as [5, 0, 0].
            for (int i = 0; i < 3 && i < a.size(); i++) {
                v[i] = num(a.get(i));
            }
            return v;
        }
        if (e.isJsonPrimitive()) {
            float n = num(e);
            return new float[]{n, n, n}; // constant form of a uniform channel
        }
        throw new IllegalArgumentException(where + ": expected [x,y,z], a number or keyframes");
    }

    /** Lenient: anything that is not a number reads as zero. */
    private static float num(JsonElement e) {
        if (!e.isJsonPrimitive()) {
            return 0.0F;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) {
            return p.getAsFloat();
        }
        if (p.isString()) {
            try {
                // Numeric strings such as "1.5" parse; any other string reads as zero.
                return Float.parseFloat(p.getAsString());
            } catch (NumberFormatException ignored) {
                return 0.0F;
            }
        }
        return 0.0F;
    }

    private static float time(String key, String where) {
        try {
            return Float.parseFloat(key);
        } catch (NumberFormatException e) {
            // Keyframe and timeline keys must parse as seconds.
            throw new IllegalArgumentException(where + ": bad time '" + key + "'");
        }
    }

    private static String text(JsonElement e, String where) {
        if (!e.isJsonPrimitive()) {
            throw new IllegalArgumentException(where + ": event must be a string");
        }
        return e.getAsString();
    }

    private static JsonObject object(JsonElement e, String what) {
        // A missing member arrives here as null and is rejected like any non-object.
        if (e != null && e.isJsonObject()) {
            return e.getAsJsonObject();
        }
        throw new IllegalArgumentException("Expected \"" + what + "\" to be a JSON object");
    }
}
