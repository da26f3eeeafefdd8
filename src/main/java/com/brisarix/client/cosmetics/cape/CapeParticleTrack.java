/*
 * Parses and validates a particle descriptor found in texture mcmeta JSON into an immutable array
 * of timed events, then evaluates those events each frame into a caller-owned State. parseMcmeta
 * finds the descriptor and hands it to parse. parse runs every field through num, whole, vector
 * and color, so all problems land in one list and defaults let validation continue past a bad
 * field. A track is built only when that list is empty, after a check that overlapping lifetimes
 * never exceed max. sample wraps time into the loop and writes one slot per live event, so it
 * needs a State whose capacity is at least this track's max, such as one from newState.
 */
package com.brisarix.client.cosmetics.cape;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Immutable ordered particle events under a version 1 animation descriptor.  Sampling is allocation-free after its
 * caller-owned state exists.  Each event emits one particle only during its fixed lifetime.
 */
public final class CapeParticleTrack {
	/** Limits on event count, active particles and atlas grid size. */
	public static final int MAX_EVENTS = 512, MAX_ACTIVE = 256, MAX_GRID = 32;
	/**
	 * Keys accepted at the descriptor's top level; unknown reports any other key as a problem.
	 */
	private static final Set<String> TRACK_KEYS = Set.of("version", "loop", "max", "grid", "events");
	private static final Set<String> EVENT_KEYS = Set.of("at", "life", "position", "velocity", "acceleration", "size", "angle",
		"spin", "color", "startColor", "colorSwitch", "alpha", "startAlpha", "frames", "fps", "frameMode", "phase",
		"fadeIn", "fadeOut", "fadePower", "pulse");
	private final double loop;
	private final int max, cols, rows;
	/**
	 * Events in descriptor order; sample reports each particle's index into this array through
	 * State.event.
	 */
	private final Event[] events;

	private CapeParticleTrack(double loop, int max, int cols, int rows, Event[] events) {
		this.loop = loop;
		this.max = max;
		this.cols = cols;
		this.rows = rows;
		this.events = events;
	}

	/** Loop duration in seconds. */
	public double loop() { return loop; }
	/** Maximum active particles guaranteed by validation. */
	public int max() { return max; }
	/** Atlas columns/rows on which frame cells are defined. */
	public int cols() { return cols; }
	public int rows() { return rows; }
	/** Number of event definitions, not steady particle slots. */
	public int eventCount() { return events.length; }

	/**
	 * Extracts the {@code animation.brisarixParticles} object from a texture's companion mcmeta text.
	 * Blank text or a missing descriptor yields no track and no problems; malformed text yields a problem.
	 */
	public static Result parseMcmeta(String text) {
		// Absent text means the texture simply has no particles, so it is not treated as a
		// problem.
		if (text == null || text.isBlank()) return new Result(null, List.of());
		try {
			JsonElement root = JsonParser.parseString(text);
			if (!root.isJsonObject()) return new Result(null, List.of("particle mcmeta root must be an object"));
			JsonElement animation = root.getAsJsonObject().get("animation");
			if (animation == null) return new Result(null, List.of());
			if (!animation.isJsonObject()) return new Result(null, List.of("particle mcmeta animation must be an object"));
			JsonElement descriptor = animation.getAsJsonObject().get("brisarixParticles");
			return descriptor == null ? new Result(null, List.of()) : parse(descriptor);
		} catch (RuntimeException ex) {
			// Any parse or access failure from the JSON library becomes a single problem instead
			// of propagating.
			return new Result(null, List.of("unreadable particle mcmeta: " + ex.getMessage()));
		}
	}

	/** Validates a standalone descriptor; {@code null} or a non-object is reported as a problem. */
	public static Result parse(JsonElement descriptor) {
		List<String> errors = new ArrayList<>();
		if (descriptor == null || !descriptor.isJsonObject()) return new Result(null, List.of("brisarixParticles must be an object"));
		JsonObject root = descriptor.getAsJsonObject();
		unknown(root, TRACK_KEYS, "track", errors);
		// Version must be exactly 1; it is validated but its value is not kept.
		whole(root, "version", 1, 1, 1, true, "track", errors);
		double loop = num(root, "loop", 12.0, 0.5, 120.0, true, "track", errors);
		int max = whole(root, "max", 32, 1, MAX_ACTIVE, false, "track", errors);
		double[] grid = vector(root, "grid", new double[] {1,1}, 2, 1, MAX_GRID, true, "track", errors);
		int cols = (int) grid[0], rows = (int) grid[1];
		// The casts truncate, so a fraction such as 2.5 becomes 2 and is caught by this
		// comparison.
		if (cols != grid[0] || rows != grid[1]) errors.add("track.grid entries must be whole numbers");
		JsonElement raw = root.get("events");
		List<Event> out = new ArrayList<>();
		// An oversized event array is rejected as a whole, before any event is read.
		if (raw == null || !raw.isJsonArray()) errors.add("track.events must be an array");
		else if (raw.getAsJsonArray().size() > MAX_EVENTS) errors.add("track.events may hold at most " + MAX_EVENTS);
		else for (int n = 0; n < raw.getAsJsonArray().size(); n++) {
			JsonElement elem = raw.getAsJsonArray().get(n);
			String w = "track.events[" + n + "]";
			if (!elem.isJsonObject()) { errors.add(w + " must be an object"); continue; }
			JsonObject e = elem.getAsJsonObject();
			unknown(e, EVENT_KEYS, w, errors);
			// The range check admits at == loop, so the next statement excludes that end point;
			// loop here may be the 12 second fallback if loop itself was invalid.
			double at = num(e, "at", 0, 0, loop, true, w, errors);
			if (at >= loop) errors.add(w + ".at must be less than loop");
			// Lifetime is capped at 3 seconds or the loop length, whichever is shorter, so a
			// lifetime never exceeds one loop.
			double life = num(e, "life", 1, 0.02, Math.min(3, loop), true, w, errors);
			double[] p = vector(e, "position", new double[] {0,0,0}, 3, -20, 20, true, w, errors);
			// The vector range of ±20 only rejects wild values; this narrower box is checked
			// separately so its message names the allowed bounds.
			if (p[0] < -6 || p[0] > 16 || p[1] < -4 || p[1] > 20 || Math.abs(p[2]) > 6)
				errors.add(w + ".position outside native x[-6,16],y[-4,20],depth[-6,6]");
			double[] v = vector(e, "velocity", new double[] {0,0,0}, 3, -64, 64, false, w, errors);
			double[] a = vector(e, "acceleration", new double[] {0,0,0}, 3, -128, 128, false, w, errors);
			double[] size = vector(e, "size", new double[] {1,1}, 2, 0.05, 12, true, w, errors);
			double angle = num(e, "angle", 0, -100, 100, false, w, errors);
			double spin = num(e, "spin", 0, -32, 32, false, w, errors);
			int color = color(e, "color", 0xffffff, w, errors);
			// Start color and start alpha default to the end values, so an event that sets neither
			// keeps one look for its whole life.
			int start = color(e, "startColor", color, w, errors);
			double colorSwitch = num(e, "colorSwitch", 0, 0, 1, false, w, errors);
			double alpha = num(e, "alpha", 1, 0, 1, false, w, errors);
			double startAlpha = num(e, "startAlpha", alpha, 0, 1, false, w, errors);
			double[] frames = vector(e, "frames", new double[] {0,1}, 2, 0, 1024, false, w, errors);
			int first = (int) frames[0], count = (int) frames[1];
			// Frames name a run of atlas cells: with a 4x2 grid (8 cells), [6,2] uses cells 6 and
			// 7, while [6,3] runs past the grid and fails.
			if (first != frames[0] || count != frames[1] || count < 1 || first + count > cols * rows)
				errors.add(w + ".frames must be [first,count] whole cells within grid");
			double fps = num(e, "fps", 0, 0, 120, false, w, errors);
			double phase = num(e, "phase", 0, 0, 1024, false, w, errors);
			String mode = "once";
			if (e.has("frameMode")) {
				// A non-string mode is reported here and leaves mode as once, so the following
				// check adds no second message for it.
				if (!e.get("frameMode").isJsonPrimitive() || !e.getAsJsonPrimitive("frameMode").isString()) errors.add(w + ".frameMode must be once or loop");
				else mode = e.get("frameMode").getAsString();
			}
			if (!mode.equals("once") && !mode.equals("loop")) errors.add(w + ".frameMode must be once or loop");
			double fadeIn = num(e, "fadeIn", 0, 0, 1, false, w, errors), fadeOut = num(e, "fadeOut", 0, 0, 1, false, w, errors);
			double fadePower = num(e, "fadePower", 1, 0.1, 8, false, w, errors);
			// The default scale 0 lies outside the accepted range, so pulse stays off unless set
			// explicitly; sample skips it when the scale is 0.
			double[] pulse = vector(e, "pulse", new double[] {0,1}, 2, 0.1, 8, false, w, errors);
			out.add(new Event(at, life, p, v, a, size[0], size[1], angle, spin, color, start, colorSwitch, alpha, startAlpha,
				first, count, fps, mode.equals("loop"), phase, fadeIn, fadeOut, fadePower, pulse[0], pulse[1]));
		}
		// Peak check, only on an otherwise valid track: the live count can only rise when some
		// event starts, so counting overlaps at each start time finds the maximum. Example: loop
		// 12, events at 0 and 11 with life 2; at phase 0 the second is age 1 and still live,
		// giving 2.
		if (errors.isEmpty()) for (Event candidate : out) {
			int live = 0;
			for (Event e : out) if (ageAt(candidate.at, e.at, loop) < e.life) live++;
			if (live > max) { errors.add("track peak active " + live + " exceeds max " + max); break; }
		}
		// The track is null whenever any problem exists, and the problems are returned as an
		// immutable copy.
		return new Result(errors.isEmpty() ? new CapeParticleTrack(loop, max, cols, rows, out.toArray(Event[]::new)) : null, List.copyOf(errors));
	}

	/** Age of an event in a looped timeline, measured from its emission. */
	private static double ageAt(double phase, double at, double loop) {
		// Wraps emissions across the loop seam: with loop 12, an event at 11 sampled at phase 1
		// gives -10, corrected to age 2.
		double age = phase - at;
		return age < 0 ? age + loop : age;
	}
	private static void unknown(JsonObject o, Set<String> keys, String w, List<String> errors) {
		// Collects every unrecognized key rather than stopping at the first.
		for (String k : o.keySet()) if (!keys.contains(k)) errors.add(w + ": unknown key " + k);
	}
	private static double num(JsonObject o, String key, double fallback, double min, double max, boolean required,
		String w, List<String> errors) {
		// A missing optional key silently takes the fallback; a missing required key also records
		// a problem.
		if (!o.has(key)) { if (required) errors.add(w + "." + key + " required"); return fallback; }
		JsonElement x = o.get(key);
		double d = Double.NaN;
		// Only JSON numbers are read; strings, booleans and objects leave d as NaN and fail the
		// finite check.
		if (x.isJsonPrimitive() && x.getAsJsonPrimitive().isNumber()) try { d = x.getAsDouble(); } catch (RuntimeException ignored) {}
		if (!Double.isFinite(d) || d < min || d > max) {
			errors.add(w + "." + key + " must be finite in " + min + ".." + max);
			return fallback;
		}
		return d;
	}
	private static int whole(JsonObject o, String k, int f, int min, int max, boolean required, String w, List<String> err) {
		double d = num(o, k, f, min, max, required, w, err);
		// num keeps the fraction, so 2.5 reports must be whole and is then truncated to 2 by the
		// cast.
		if (d != Math.rint(d)) err.add(w + "." + k + " must be whole");
		return (int) d;
	}
	private static double[] vector(JsonObject o, String k, double[] fallback, int count, double min, double max,
		boolean required, String w, List<String> errors) {
		// Fallbacks are cloned so each caller gets its own array.
		if (!o.has(k)) { if (required) errors.add(w + "." + k + " required"); return fallback.clone(); }
		JsonElement raw = o.get(k);
		if (!raw.isJsonArray() || raw.getAsJsonArray().size() != count) {
			errors.add(w + "." + k + " must have " + count + " entries");
			return fallback.clone();
		}
		double[] out = new double[count];
		for (int i = 0; i < count; i++) {
			// Each entry is wrapped in a one-key object so num can validate it and name it in
			// messages like track.events[0].size[1].
			JsonObject one = new JsonObject();
			one.add("value", raw.getAsJsonArray().get(i));
			out[i] = num(one, "value", fallback[i], min, max, true, w + "." + k + "[" + i + "]", errors);
		}
		return out;
	}
	private static int color(JsonObject o, String key, int fallback, String w, List<String> errors) {
		// Colors are never required, so absence is never a problem.
		if (!o.has(key)) return fallback;
		JsonElement x = o.get(key);
		// Only #rrggbb is accepted; the six hex digits parse to a 24-bit RGB value with no alpha.
		if (x.isJsonPrimitive() && x.getAsJsonPrimitive().isString() && x.getAsString().matches("#[0-9a-fA-F]{6}"))
			return Integer.parseInt(x.getAsString().substring(1), 16);
		errors.add(w + "." + key + " must be #rrggbb");
		return fallback;
	}

	/** Creates reusable sample buffers bounded by the validated steady cap. */
	public State newState() { return new State(max); }

	/** Samples active events into the supplied reusable state.  No allocations occur here. */
	public void sample(double seconds, State state) {
		state.count = 0;
		// NaN or infinite time produces no particles.
		if (!Double.isFinite(seconds)) return;
		// Floored modulo keeps the phase in [0, loop) for negative time too: loop 12 and seconds
		// -1 give -1 + 12 = 11.
		double phase = seconds - Math.floor(seconds / loop) * loop;
		for (int eidx = 0; eidx < events.length; eidx++) {
			Event e = events[eidx];
			double age = ageAt(phase, e.at, loop);
			if (age >= e.life) continue;
			// Throws when the state's capacity is below this track's max, which the peak check
			// established is enough.
			if (state.count >= state.x.length) throw new IllegalArgumentException("state belongs to a smaller particle track");
			int i = state.count++;
			// q is the normalized age, from 0 at emission toward 1 at the end of life.
			double q = age / e.life;
			// Constant-acceleration motion per axis: p + v·t + a·t²/2.
			state.x[i] = (float) (e.p[0] + e.v[0] * age + 0.5 * e.a[0] * age * age);
			state.y[i] = (float) (e.p[1] + e.v[1] * age + 0.5 * e.a[1] * age * age);
			state.z[i] = (float) (e.p[2] + e.v[2] * age + 0.5 * e.a[2] * age * age);
			state.width[i] = (float) e.width;
			state.height[i] = (float) e.height;
			state.angle[i] = (float) (e.angle + e.spin * age);
			// Before the colorSwitch fraction of life the start alpha and color apply, afterwards
			// the end ones; with colorSwitch 0 the start values are never used.
			double alpha = q < e.colorSwitch ? e.startAlpha : e.alpha;
			// Linear fade-in over the first fadeIn fraction of life: fadeIn 0.25 at q 0.1 scales
			// alpha by 0.4.
			if (e.fadeIn > 0) alpha *= Math.min(1, q / e.fadeIn);
			// Fade-out mirrors this over the last fadeOut fraction, with the ramp raised to
			// fadePower.
			if (e.fadeOut > 0) alpha *= Math.pow(Math.min(1, (1 - q) / e.fadeOut), e.fadePower);
			// Pulse raises a half sine over q * pulseScale to pulsePower; once q * pulseScale
			// reaches 1 the sine is about 0, so alpha drops to about 0.
			if (e.pulseScale > 0) alpha *= Math.pow(Math.max(0, Math.sin(Math.PI
				* Math.min(1, q * e.pulseScale))), e.pulsePower);
			// Alpha is clamped to [0,1], scaled to 0..255 and placed in the top byte above the
			// 24-bit RGB.
			state.color[i] = ((int) Math.round(Math.max(0, Math.min(1, alpha)) * 255) << 24)
				| (q < e.colorSwitch ? e.startColor : e.color);
			// fps 10, age 0.35 and phase 0 give frame 3; with count 2, loop mode wraps it to 1 and
			// once mode clamps it to the last frame, also 1; first then offsets this into the
			// atlas.
			int frame = (int) Math.floor(age * e.fps + e.phase);
			state.frame[i] = e.first + (e.repeat ? Math.floorMod(frame, e.count) : Math.min(e.count - 1, frame));
			state.event[i] = eidx;
		}
	}

	/**
	 * One validated event; p, v and a hold three axes each, width and height come from size, and
	 * repeat is true for frameMode loop.
	 */
	private record Event(double at, double life, double[] p, double[] v, double[] a, double width, double height,
		double angle, double spin, int color, int startColor, double colorSwitch, double alpha, double startAlpha,
		int first, int count, double fps, boolean repeat, double phase, double fadeIn, double fadeOut,
		double fadePower, double pulseScale, double pulsePower) {}
	/** Non-null track only when the problems list is empty. */
	public record Result(CapeParticleTrack track, List<String> problems) {}

	/** Reusable sample buffer; not thread safe. */
	public static final class State {
		/**
		 * Number of slots filled by the last sample; slots at or past it hold stale values.
		 */
		private int count;
		private final float[] x, y, z, width, height, angle;
		private final int[] color, frame, event;
		/**
		 * Parallel arrays sized to the track's max, where entry i in each describes the same
		 * particle.
		 */
		private State(int capacity) {
			x = new float[capacity]; y = new float[capacity]; z = new float[capacity];
			width = new float[capacity]; height = new float[capacity]; angle = new float[capacity];
			color = new int[capacity]; frame = new int[capacity]; event = new int[capacity];
		}
		public int count() { return count; }
		public float x(int i) { return x[i]; }
		public float y(int i) { return y[i]; }
		public float z(int i) { return z[i]; }
		public float width(int i) { return width[i]; }
		public float height(int i) { return height[i]; }
		public float angle(int i) { return angle[i]; }
		/** ARGB color including the fade alpha channel. */
		public int color(int i) { return color[i]; }
		/** Global texture-atlas frame index. */
		public int frame(int i) { return frame[i]; }
		/** Index into the track's events. */
		public int event(int i) { return event[i]; }
	}
}
