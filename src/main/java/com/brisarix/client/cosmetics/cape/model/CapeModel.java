/*
 * Parses and validates a JSON cape model, then answers per-frame questions about it. parse runs
 * the JSON through a Builder that records every problem it finds as text. Only when no problem was
 * recorded does the private constructor take over the Builder's lists and arrays. At draw time,
 * boneMatrices turns rotate and translate tracks and shakes into one world 3x4 matrix per bone,
 * and layerFrame followed by vertexColor turns channels, wave pulses, sweeps and heat into packed
 * ARGB per vertex. Every timed lookup first wraps seconds into the loop, and curves interpolate
 * across the loop seam.
 */
package com.brisarix.client.cosmetics.cape.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A validated {@code brisarix-cape-model}: a bone hierarchy, one flat vertex
 * pool (a part's quads and triangles index the pooled vertices, not a copy),
 * timed transform tracks and shakes, named channels over the same loop, and
 * layers that draw textures as cutout, translucent or emissive.
 */
public final class CapeModel {
	/**
	 * Must equal the JSON "format" field exactly; model() records a problem and reads nothing else
	 * otherwise.
	 */
	public static final String FORMAT = "brisarix-cape-model";
	public static final int VERSION = 1;

	/**
	 * Compared against String.length(), which counts UTF-16 chars rather than encoded bytes.
	 */
	public static final int MAX_BYTES = 4 * 1024 * 1024;
	/**
	 * floats() also rejects arrays longer than three times this, so an oversized positions array
	 * fails before the vertex count is checked.
	 */
	public static final int MAX_VERTICES = 16_384;
	/**
	 * Each quad counts as two triangles here, the same as in triangleCount().
	 */
	public static final int MAX_TRIANGLES = 32_768;
	public static final int MAX_BONES = 64;
	public static final int MAX_PARTS = 8;
	public static final int MAX_LAYERS = 6;
	public static final int MAX_TEXTURES = 8;
	public static final int MAX_CHANNELS = 32;
	public static final int MAX_KEYS = 256;
	public static final int MAX_TRACKS = 160;
	public static final int MAX_SHAKES = 64;
	public static final int MAX_MOMENTS = 32;
	/**
	 * A root bone has depth 1, so a bone may have at most seven ancestors.
	 */
	public static final int MAX_DEPTH = 8;
	/**
	 * Summed over parts as unique vertices used by the part times that part's layer count; a
	 * vertex shared by two parts counts in both.
	 */
	public static final int MAX_VERTEX_LAYERS = 65_536;
	public static final long MAX_TEXTURE_PIXELS = 4_194_304;
	public static final long MAX_TOTAL_TEXTURE_PIXELS = 12_582_912;

	/** The model bounds that pivots and vertices must stay inside. */
	public static final float MIN_X = -12, MAX_X = 22;
	/**
	 * Checked inclusively by inBounds() for bone pivots and mesh positions.
	 */
	public static final float MIN_Y = -24, MAX_Y = 30;
	public static final float MIN_Z = -2, MAX_Z = 10;
	/**
	 * Range of each x, y and z value in a translate track's keys.
	 */
	public static final float MAX_TRANSLATE = 8;
	/**
	 * Range in degrees of a rotate track's key values, so one key can describe up to twenty full
	 * turns.
	 */
	public static final float MAX_ANGLE = 7_200;

	/**
	 * Used for texture, bone, channel and part names: lowercase letters, digits, underscore, dot
	 * and dash only.
	 */
	private static final Pattern NAME = Pattern.compile("[a-z0-9_.-]{1,48}");
	/**
	 * Has no path separator characters, so a texture file name is a bare name ending in .png.
	 */
	private static final Pattern FILE = Pattern.compile("[a-z0-9_.-]+\\.png");

	public enum Material { CUTOUT, TRANSLUCENT, EMISSIVE }

	public enum Ease { SMOOTH, LINEAR, STEP }

	public record Texture(String name, String file, boolean linear) {}

	/**
	 * parent is an index into the bone array, or -1 for a root, and is always lower than the
	 * bone's own index because bones() only resolves names listed earlier.
	 */
	public record Bone(String name, int parent, float px, float py, float pz, boolean rigid, float lag) {}

	/** Keys flattened as times[i], values[i * width + component]. */
	public record Curve(float[] times, float[] values, int width, Ease ease) {}

	/**
	 * Rotate tracks carry a unit axis and a width-1 curve in degrees; translate tracks carry a
	 * zero axis and a width-3 curve of x, y, z offsets.
	 */
	public record Track(int bone, boolean rotate, float ax, float ay, float az, Curve curve) {}

	/**
	 * at holds moments in loop seconds; shakeAt scales the damped sum by amplitude and
	 * boneMatrices uses the result as degrees about the axis.
	 */
	public record Shake(
		int bone, float ax, float ay, float az, float[] at,
		float amplitude, float frequency, float decay, float delay
	) {}

	/** Pulses at the given moments that travel along the vertex params. */
	public record Wave(float[] at, float travel, float attack, float decay, int gain) {}

	/** A reveal: a vertex shows once the channel's progress reaches its param. */
	public record Sweep(int channel, float softness) {}

	/** A blend towards the heat tint, driven by a channel or the layer's wave. */
	public record Heat(int channel, float r, float g, float b) {}

	/**
	 * texture indexes textures(); channel is -1 when strength is the constant; r, g, b are the
	 * 0..1 tint; tier is 0 near, 1 medium, 2 far.
	 */
	public record Layer(
		Material material, int texture, float strength, int channel,
		float r, float g, float b, Heat heat, Wave wave, Sweep sweep, int tier
	) {
		/** True when the layer's colour varies per vertex. */
		public boolean perVertex() { return this.wave != null || this.sweep != null; }
	}

	/**
	 * quads hold 4 indices each and triangles 3; vertices lists each pooled vertex the part uses
	 * exactly once, in ascending order.
	 */
	public record Part(String name, int[] quads, int[] triangles, Layer[] layers, int[] vertices) {}

	/** The model is null when any problem was found. */
	public record Result(CapeModel model, List<String> problems) {}

	private final float duration;
	private final Texture[] textures;
	private final Bone[] bones;
	private final float[] positions, normals, uvs;
	private final int[] vertexBones;
	private final float[] params;
	private final Part[] parts;
	private final Curve[] channels;
	/**
	 * Maps a channel name to its index in channels, in the order the JSON object listed them.
	 */
	private final Map<String, Integer> channelIndex;
	/**
	 * boneTracks[b] lists indices into tracks for bone b in file order, which fixes the order
	 * rotations compose in.
	 */
	private final int[][] boneTracks;
	private final Track[] tracks;
	private final int[][] boneShakes;
	private final Shake[] shakes;
	/**
	 * Default to 32 and 64 when the JSON has no lod section; parsing requires effects to be at
	 * least detail.
	 */
	private final float detailDistance, effectsDistance;

	/**
	 * Only called by parse after the Builder found no problem, so every index held by tracks,
	 * shakes, layers and vertexBones is already known to be in range.
	 */
	private CapeModel(Builder b) {
		this.duration = b.duration;
		this.textures = b.textures.toArray(Texture[]::new);
		this.bones = b.bones.toArray(Bone[]::new);
		this.positions = b.positions;
		this.normals = b.normals;
		this.uvs = b.uvs;
		this.vertexBones = b.vertexBones;
		this.params = b.params;
		this.parts = b.parts.toArray(Part[]::new);
		this.channels = b.channels.toArray(Curve[]::new);
		this.channelIndex = Map.copyOf(b.channelIndex);
		this.tracks = b.tracks.toArray(Track[]::new);
		this.shakes = b.shakes.toArray(Shake[]::new);
		// Groups track indices by owning bone once, so boneMatrices never scans the whole track
		// list per bone.
		this.boneTracks = index(this.bones.length, b.tracks.stream().mapToInt(Track::bone).toArray());
		this.boneShakes = index(this.bones.length, b.shakes.stream().mapToInt(Shake::bone).toArray());
		this.detailDistance = b.detailDistance;
		this.effectsDistance = b.effectsDistance;
	}

	/**
	 * A two-pass bucket fill: count owners per bone, allocate exact-size rows, then reuse fresh
	 * counts as write cursors. Example: 3 bones and owners [2, 0, 2] give [[1], [], [0, 2]].
	 */
	private static int[][] index(int bones, int[] owners) {
		int[] counts = new int[bones];
		for (int owner : owners) counts[owner]++;
		int[][] out = new int[bones][];
		for (int i = 0; i < bones; i++) out[i] = new int[counts[i]];
		counts = new int[bones];
		for (int k = 0; k < owners.length; k++) out[owners[k]][counts[owners[k]]++] = k;
		return out;
	}

	public float duration() { return this.duration; }
	public int vertexCount() { return this.vertexBones.length; }

	/**
	 * Quads count as two triangles. Example: a part with 6 triangle indices and 8 quad indices
	 * adds 2 + 4 = 6.
	 */
	public int triangleCount() {
		int n = 0;
		for (Part part : this.parts) n += part.triangles.length / 3 + part.quads.length / 2;
		return n;
	}

	/** Per-layer facts that are constant for one frame. */
	public static final class LayerFrame {
		float base, heatChannel, progress, gain;
		boolean waveActive;
		double loopTime;
	}

	/**
	 * The per-frame facts of one per-vertex layer, with the channels sampled
	 * once for all of its vertices.
	 */
	public void layerFrame(Layer layer, float base, double seconds, LayerFrame out) {
		out.base = base;
		out.heatChannel = this.heatChannel(layer, seconds);
		out.progress = layer.sweep == null ? 0F : channelAt(layer.sweep.channel, seconds);
		// Gain is 1 when the layer has no wave or the wave names no gain channel.
		out.gain = layer.wave == null || layer.wave.gain < 0 ? 1F : channelAt(layer.wave.gain, seconds);
		out.loopTime = loopTime(seconds);
		// When false, vertexColor skips the pulse sum for every vertex of the layer.
		out.waveActive = layer.wave != null && waveActive(layer.wave, out.loopTime);
	}

	/**
	 * One packed ARGB colour for a layer at a vertex with the given param,
	 * combining its sweep, wave pulses and heat.
	 */
	public int vertexColor(Layer layer, LayerFrame frame, float param) {
		float a = frame.base;
		float sweep = layer.sweep == null ? 1F
			: Math.max(0F, Math.min(1F, (frame.progress - param)
				/ Math.max(0.001F, layer.sweep.softness) + 1F));
		a *= sweep;
		float wave = frame.waveActive ? wavePulses(layer.wave, frame.loopTime, param) * frame.gain : 0F;
		float heat = 0F;
		if (layer.heat != null) {
			// With heat, the wave drives the heat blend instead of alpha: heat is the larger of
			// the heat channel and the pulse, then masked by the sweep.
			heat = Math.max(frame.heatChannel, wave) * sweep;
		} else if (layer.wave != null) {
			// Without heat, the pulse multiplies alpha, so a wave-only layer is invisible between
			// pulses.
			a *= wave;
		}
		// Each colour component moves from the layer tint towards the heat tint by the heat
		// amount; with no heat it stays at the tint.
		float r = layer.r + (layer.heat == null ? 0F : (layer.heat.r - layer.r) * heat);
		float g = layer.g + (layer.heat == null ? 0F : (layer.heat.g - layer.g) * heat);
		float b = layer.b + (layer.heat == null ? 0F : (layer.heat.b - layer.b) * heat);
		// Alpha is at least the heat, so a heated vertex still shows where base alpha or sweep
		// coverage is low.
		float alpha = Math.max(a, heat);
		return (channelByte(alpha) << 24) | (channelByte(r) << 16)
			| (channelByte(g) << 8) | channelByte(b);
	}

	/**
	 * Clamps to 0..1, then rounds to 0..255; 0.5 becomes round(127.5) = 128.
	 */
	private static int channelByte(float v) { return Math.round(Math.max(0F, Math.min(1F, v)) * 255F); }

	// ------------------------------------------------------------ lookups

	/** The heat channel of a layer at a time (0 when the layer has none). */
	public float heatChannel(Layer layer, double seconds) {
		return layer.heat == null || layer.heat.channel < 0
			? 0F : channelAt(layer.heat.channel, seconds);
	}

	public Texture[] textures() { return this.textures; }

	public Bone[] bones() { return this.bones; }

	public float[] positions() { return this.positions; }

	public float[] normals() { return this.normals; }

	public float[] uvs() { return this.uvs; }

	public int[] vertexBones() { return this.vertexBones; }

	public float[] params() { return this.params; }

	public Part[] parts() { return this.parts; }

	/**
	 * True when at least one bone has a lag above zero.
	 */
	public boolean lags() {
		for (Bone bone : this.bones) if (bone.lag > 0F) return true;
		return false;
	}

	public float detailDistance() { return this.detailDistance; }

	public float effectsDistance() { return this.effectsDistance; }

	/**
	 * Returns -1 for a name that is not a channel.
	 */
	public int channel(String name) {
		Integer index = this.channelIndex.get(name);
		return index == null ? -1 : index;
	}

	/**
	 * Java's % keeps the dividend's sign, so negative times are shifted up one loop. Example:
	 * duration 2 and seconds -0.5 give -0.5, then 1.5.
	 */
	public double loopTime(double seconds) {
		double t = seconds % this.duration;
		return t < 0 ? t + this.duration : t;
	}

	/**
	 * Reads component 0 only, since channels are parsed with width 1; c must be a valid channel
	 * index.
	 */
	public float channelAt(int c, double seconds) {
		return value(this.channels[c], loopTime(seconds), 0);
	}

	/**
	 * Finds the first key later than t by a linear scan, then interpolates from the key before it;
	 * before the first key or after the last one, it interpolates across the loop seam between the
	 * last key and the first. Example: keys at 0.5 and 1.5 in a 2 s loop, t = 0.2: next is 0, t0 =
	 * 1.5 - 2 = -0.5, t1 = 0.5, f = 0.7.
	 */
	float value(Curve curve, double t, int k) {
		float[] times = curve.times, values = curve.values;
		int w = curve.width, n = times.length;
		// A single key is a constant, so no search or wrap is needed.
		if (n == 1) return values[k];
		int next = 0;
		while (next < n && times[next] <= t) next++;
		float t0, v0, t1, v1;
		if (next == 0) { t0 = times[n - 1] - this.duration; v0 = values[(n - 1) * w + k]; t1 = times[0]; v1 = values[k]; }
		else if (next == n) { t0 = times[n - 1]; v0 = values[(n - 1) * w + k]; t1 = times[0] + this.duration; v1 = values[k]; }
		else { t0 = times[next - 1]; v0 = values[(next - 1) * w + k]; t1 = times[next]; v1 = values[next * w + k]; }
		// STEP holds the earlier key. The zero-span guard avoids a division by zero, for example
		// across the seam when the keys sit at 0 and at exactly the duration.
		if (curve.ease == Ease.STEP || (t1 - t0) <= 1e-6F) return v0;
		float f = (float) Math.max(0, Math.min(1, (t - t0) / (t1 - t0)));
		// Smoothstep, 3f² - 2f³: eases in and out with zero slope at both keys.
		if (curve.ease == Ease.SMOOTH) f = f * f * (3 - 2 * f);
		return v0 + (v1 - v0) * f;
	}

	/** A layer's target strength at a time (channel value or the constant). */
	public float layerStrength(Layer layer, double seconds) {
		float s = layer.channel >= 0 ? channelAt(layer.channel, seconds) : layer.strength;
		return Math.max(0F, Math.min(1F, s));
	}

	/**
	 * A wave's pulse at a loop time and a vertex param: the sum of its decaying
	 * moments, shifted by the travel per param, times its gain channel.
	 */
	public float waveAt(Wave wave, double seconds, float param) {
		double t = loopTime(seconds);
		if (!waveActive(wave, t)) return 0F;
		float gain = wave.gain >= 0 ? channelAt(wave.gain, seconds) : 1F;
		return wavePulses(wave, t, param) * gain;
	}

	/**
	 * x is the time since a moment's pulse reached this param, delayed by param times travel. Past
	 * attack plus eight decays the remaining exp(-8) is dropped. Example: attack 0.03, decay 0.15,
	 * x = 0.18 gives rise 1 and fall exp(-1) ≈ 0.37.
	 */
	private float wavePulses(Wave wave, double t, float param) {
		double sum = 0;
		for (float at : wave.at) {
			double x = t - at - param * wave.travel;
			// An x more than half a loop in the past is taken as the pulse from the next loop's
			// moment, so a pulse near the loop end carries over the seam.
			if (x < -this.duration / 2) x += this.duration;
			if (x < 0 || x > wave.decay * 8.0 + wave.attack) continue;
			double rise = wave.attack <= 0 ? 1 : Math.min(1, x / wave.attack);
			double fall = x <= wave.attack ? 1 : Math.exp(-(x - wave.attack) / Math.max(1e-3, wave.decay));
			// The rise is smoothstepped; overlapping moments add up, and the total is clamped to 1
			// below.
			sum += rise * rise * (3 - 2 * rise) * fall;
		}
		return (float) Math.min(1, sum);
	}

	private boolean waveActive(Wave wave, double t) {
		// A coarse per-frame test. Params lie in 0..1, so a moment's pulses span x - travel..x,
		// checked as is and one loop later, and no vertex can pulse while this is false.
		double window = wave.decay * 8.0 + wave.attack;
		for (float at : wave.at) {
			double x = t - at;
			if (x >= 0 && x - wave.travel <= window) return true;
			if (x + this.duration >= 0 && x + this.duration - wave.travel <= window) return true;
		}
		return false;
	}

	/** Reveal coverage at a param for a sweep. */
	public float sweepAt(Sweep sweep, double seconds, float param) {
		float progress = channelAt(sweep.channel, seconds);
		return Math.max(0F, Math.min(1F, (progress - param) / Math.max(0.001F, sweep.softness) + 1F));
	}

	// --------------------------------------------------------- pose build

	/**
	 * Fill out[bone * 12 ..] with the row-major 3x4 world transform of every
	 * bone at a time. Local rotations compose in listed order, then the shakes;
	 * every matrix is its parent's times its local one.
	 */
	public void boneMatrices(double seconds, boolean detail, float[] out) {
		double t = loopTime(seconds);
		float[] m = this.scratchLocal.get();
		// Parents always precede children, so out already holds a parent's world matrix when a
		// child reads it.
		for (int b = 0; b < this.bones.length; b++) {
			Bone bone = this.bones[b];
			identity(m);
			float tx = 0, ty = 0, tz = 0;
			for (int k : this.boneTracks[b]) {
				Track track = this.tracks[k];
				// Each rotation multiplies m on the right, so m = R1 · R2 · …, and the last listed
				// rotation is the first applied to a point.
				if (track.rotate) rotate(m, track.ax, track.ay, track.az, value(track.curve, t, 0));
				else { tx += value(track.curve, t, 0); ty += value(track.curve, t, 1); tz += value(track.curve, t, 2); }
			}
			if (detail) {
				for (int k : this.boneShakes[b]) {
					Shake shake = this.shakes[k];
					float degrees = shakeAt(shake, t);
					if (degrees != 0F) rotate(m, shake.ax, shake.ay, shake.az, degrees);
				}
			}
			// Rotate about the pivot: t = p - R * p + translation.
			float lx = bone.px - (m[0] * bone.px + m[1] * bone.py + m[2] * bone.pz) + tx;
			float ly = bone.py - (m[4] * bone.px + m[5] * bone.py + m[6] * bone.pz) + ty;
			float lz = bone.pz - (m[8] * bone.px + m[9] * bone.py + m[10] * bone.pz) + tz;
			// Written after all rotations because rotate() leaves the translation column
			// untouched.
			m[3] = lx; m[7] = ly; m[11] = lz;
			int o = b * 12;
			// A root's world matrix is its local one; otherwise it is the parent's world matrix
			// times the local one, written in place into out.
			if (bone.parent < 0) System.arraycopy(m, 0, out, o, 12);
			else multiply(out, bone.parent * 12, m, out, o);
		}
	}

	/**
	 * One 12-float local matrix per thread, so boneMatrices can run on several threads without
	 * sharing scratch space.
	 */
	private final ThreadLocal<float[]> scratchLocal = ThreadLocal.withInitial(() -> new float[12]);

	/**
	 * A damped sine per moment, cut off after seven decays. Example: decay 0.06, frequency 14, x =
	 * 1/56 s (a quarter period) gives sin = 1 and exp(-0.298) ≈ 0.74, times amplitude.
	 */
	float shakeAt(Shake shake, double t) {
		double sum = 0;
		for (float at : shake.at) {
			double x = t - at - shake.delay;
			// Wraps a moment more than half a loop away, as in wavePulses.
			if (x < -this.duration / 2) x += this.duration;
			if (x < 0 || x > shake.decay * 7.0) continue;
			sum += Math.exp(-x / shake.decay)
				* Math.sin(2 * Math.PI * shake.frequency * x);
		}
		// The sum is clamped to -1..1, so overlapping moments never swing past the amplitude.
		return (float) (shake.amplitude * Math.max(-1, Math.min(1, sum)));
	}

	/**
	 * Sets the 3x3 part to identity (indices 0, 5 and 10) and the translation column to zero.
	 */
	private static void identity(float[] m) {
		for (int i = 0; i < 12; i++) m[i] = i == 0 || i == 5 || i == 10 ? 1 : 0;
	}

	/** Compose a rotation of degrees about the unit axis (x, y, z) onto a row-major 3x4. */
	private static void rotate(float[] m, float x, float y, float z, float degrees) {
		double a = Math.toRadians(degrees);
		float c = (float) Math.cos(a), s = (float) Math.sin(a), k = 1 - c;
		float r00 = c + x * x * k, r01 = x * y * k - z * s, r02 = x * z * k + y * s;
		float r10 = y * x * k + z * s, r11 = c + y * y * k, r12 = y * z * k - x * s;
		float r20 = z * x * k - y * s, r21 = z * y * k + x * s, r22 = c + z * z * k;
		for (int row = 0; row < 3; row++) {
			int o = row * 4;
			float a0 = m[o], a1 = m[o + 1], a2 = m[o + 2];
			m[o] = a0 * r00 + a1 * r10 + a2 * r20;
			m[o + 1] = a0 * r01 + a1 * r11 + a2 * r21;
			m[o + 2] = a0 * r02 + a1 * r12 + a2 * r22;
		}
	}

	/** out[o..] = a[ao..] * b for row-major 3x4 affines. */
	private static void multiply(float[] a, int ao, float[] b, float[] out, int o) {
		for (int row = 0; row < 3; row++) {
			int r = ao + row * 4;
			float a0 = a[r], a1 = a[r + 1], a2 = a[r + 2], a3 = a[r + 3];
			out[o + row * 4] = a0 * b[0] + a1 * b[4] + a2 * b[8];
			out[o + row * 4 + 1] = a0 * b[1] + a1 * b[5] + a2 * b[9];
			out[o + row * 4 + 2] = a0 * b[2] + a1 * b[6] + a2 * b[10];
			out[o + row * 4 + 3] = a0 * b[3] + a1 * b[7] + a2 * b[11] + a3;
		}
	}

	// ---------------------------------------------------------------- parse

	public static Result parse(String json) {
		Builder b = new Builder();
		if (json == null || json.length() > MAX_BYTES) {
			b.problems.add("model.json is larger than 4 MB");
			return new Result(null, List.copyOf(b.problems));
		}
		try {
			JsonElement root = JsonParser.parseString(json);
			if (!root.isJsonObject()) b.problems.add("model.json must be a JSON object");
			else b.model(root.getAsJsonObject());
		} catch (RuntimeException e) {
			b.problems.add("model.json is not valid JSON");
		}
		// The model is built only when no problem of any kind was recorded; the problems list is
		// returned either way.
		return new Result(b.problems.isEmpty() ? new CapeModel(b) : null, List.copyOf(b.problems));
	}

	/** Every problem is collected, not just the first; empty means success. */
	private static final class Builder {
		final List<String> problems = new ArrayList<>();
		float duration;
		final List<Texture> textures = new ArrayList<>();
		final Map<String, Integer> textureIndex = new HashMap<>();
		final List<Bone> bones = new ArrayList<>();
		final Map<String, Integer> boneIndex = new HashMap<>();
		float[] positions = new float[0], normals = new float[0], uvs = new float[0];
		int[] vertexBones = new int[0];
		float[] params = new float[0];
		final List<Part> parts = new ArrayList<>();
		final List<Curve> channels = new ArrayList<>();
		final Map<String, Integer> channelIndex = new HashMap<>();
		final List<Track> tracks = new ArrayList<>();
		final List<Shake> shakes = new ArrayList<>();
		/**
		 * These defaults stand when the JSON has no lod section.
		 */
		float detailDistance = 32, effectsDistance = 64;

		/**
		 * Unknown keys are recorded as problems but do not stop parsing.
		 */
		void model(JsonObject json) {
			keys(json, Set.of("format", "version", "duration", "textures", "bones",
				"mesh", "channels", "tracks", "shakes", "lod"), "model");
			if (!json.has("format") || !FORMAT.equals(string(json.get("format")))) {
				this.problems.add("format must be \"" + FORMAT + "\""); return;
			}
			if (number(json, "version", Float.NaN, 1, 1, "version") != 1) return;
			// Loaded before any curve or moment list, since it bounds their times.
			this.duration = number(json, "duration", Float.NaN, 0.5F, 120, "duration");
			textures(object(json, "textures", "textures"));
			bones(array(json, "bones", "bones"));
			// Channels before tracks/layers: references are validated as they load.
			channels(json.has("channels") ? object(json, "channels", "channels") : new JsonObject());
			// Stops here if textures, bones or channels failed, because mesh layers, tracks and
			// shakes resolve names and indices against them.
			if (!this.problems.isEmpty()) return;
			mesh(object(json, "mesh", "mesh"));
			if (json.has("tracks")) tracks(array(json, "tracks", "tracks"));
			if (json.has("shakes")) shakes(array(json, "shakes", "shakes"));
			if (json.has("lod")) {
				JsonObject lod = object(json, "lod", "lod");
				if (lod != null) {
					keys(lod, Set.of("detail", "effects"), "lod");
					this.detailDistance = number(lod, "detail", 32, 4, 256, "lod.detail");
					this.effectsDistance = number(lod, "effects", 64, 4, 256, "lod.effects");
					// Also checked after defaults fill in, so a lone detail above 64 fails too.
					if (this.effectsDistance < this.detailDistance)
						this.problems.add("lod.effects must be at least lod.detail");
				}
			}
		}

		/**
		 * Entries take indices in the JSON object's order; textureIndex lets layers resolve a
		 * texture by name. A bad entry is recorded and skipped.
		 */
		void textures(JsonObject json) {
			if (json == null) return;
			if (json.size() < 1 || json.size() > MAX_TEXTURES) {
				this.problems.add("textures needs 1..8 entries"); return;
			}
			for (Map.Entry<String, JsonElement> e : json.entrySet()) {
				String where = "textures." + e.getKey();
				if (!NAME.matcher(e.getKey()).matches() || !e.getValue().isJsonObject()) {
					this.problems.add(where + " must be a named object"); continue;
				}
				JsonObject t = e.getValue().getAsJsonObject();
				keys(t, Set.of("file", "filter"), where);
				String file = t.has("file") ? string(t.get("file")) : null;
				if (file == null || !FILE.matcher(file).matches()) {
					this.problems.add(where + ".file must be a lowercase .png file name in the cape folder");
					continue;
				}
				// A texture with no filter is linear.
				String filter = t.has("filter") ? string(t.get("filter")) : "linear";
				if (!"linear".equals(filter) && !"nearest".equals(filter)) {
					this.problems.add(where + ".filter must be linear or nearest"); continue;
				}
				this.textureIndex.put(e.getKey(), this.textures.size());
				this.textures.add(new Texture(e.getKey(), file, "linear".equals(filter)));
			}
		}

		/**
		 * A parent must be listed earlier, which keeps bones in parent-first order for
		 * boneMatrices.
		 */
		void bones(JsonArray json) {
			if (json == null) return;
			if (json.isEmpty() || json.size() > MAX_BONES) {
				this.problems.add("bones needs 1..64 entries"); return;
			}
			for (int i = 0; i < json.size(); i++) {
				String where = "bones[" + i + "]";
				if (!json.get(i).isJsonObject()) {
					this.problems.add(where + " must be an object"); continue;
				}
				JsonObject o = json.get(i).getAsJsonObject();
				keys(o, Set.of("name", "parent", "pivot", "attach", "lag"), where);
				String name = o.has("name") ? string(o.get("name")) : null;
				if (name == null || !NAME.matcher(name).matches() || this.boneIndex.containsKey(name)) {
					this.problems.add(where + ".name must be a unique name ([a-z0-9_.-], 1..48)");
					continue;
				}
				int parent = -1;
				if (o.has("parent") && !o.get("parent").isJsonNull()) {
					Integer p = this.boneIndex.get(string(o.get("parent")));
					if (p == null) {
						this.problems.add(where + ".parent must name a bone listed before it");
						continue;
					}
					parent = p;
				}
				int depth = 1;
				// Walks up the parent chain. Example: a root is depth 1, its child 2, its
				// grandchild 3.
				for (int p = parent; p >= 0; p = this.bones.get(p).parent) depth++;
				if (depth > MAX_DEPTH) {
					this.problems.add(where + " nests deeper than 8 bones"); continue;
				}
				float[] pivot = vector(o, "pivot", 3, where + ".pivot");
				// A root with no attach is "surface"; a child with no attach inherits its parent's
				// rigid flag.
				String attach = o.has("attach") ? string(o.get("attach"))
					: parent >= 0 ? null : "surface";
				boolean rigid;
				if (attach == null) {
					// Only reached with a parent, because a missing attach on a root is replaced
					// by "surface" above.
					rigid = this.bones.get(parent).rigid;
				} else if ("rigid".equals(attach) || "surface".equals(attach)) {
					rigid = "rigid".equals(attach);
				} else {
					this.problems.add(where + ".attach must be surface or rigid"); continue;
				}
				float lag = number(o, "lag", 0, 0, 1, where + ".lag");
				if (pivot == null || !inBounds(pivot[0], pivot[1], pivot[2])) {
					this.problems.add(where + ".pivot must be [x, y, z] inside the model bounds");
					continue;
				}
				this.boneIndex.put(name, this.bones.size());
				this.bones.add(new Bone(name, parent, pivot[0], pivot[1], pivot[2], rigid, lag));
			}
		}

		/**
		 * Channels take indices in JSON order; a channel whose curve fails is left out of
		 * channelIndex, so later references to it fail as unknown names.
		 */
		void channels(JsonObject json) {
			if (json == null) return;
			if (json.size() > MAX_CHANNELS) {
				this.problems.add("channels has more than 32 entries"); return;
			}
			for (Map.Entry<String, JsonElement> e : json.entrySet()) {
				String where = "channels." + e.getKey();
				if (!NAME.matcher(e.getKey()).matches() || !e.getValue().isJsonObject()) {
					this.problems.add(where + " must be a named object"); continue;
				}
				Curve curve = curve(e.getValue().getAsJsonObject(), 1, -16, 16, where);
				if (curve != null) {
					this.channelIndex.put(e.getKey(), this.channels.size());
					this.channels.add(curve);
				}
			}
		}

		/**
		 * Each key is [seconds, value × width], with seconds within 0..duration and values within
		 * min..max. Structural errors return null; an out-of-range number records a problem and
		 * stores min, but the curve is still returned.
		 */
		Curve curve(JsonObject o, int width, float min, float max, String where) {
			keys(o, Set.of("keys", "ease"), where);
			Ease ease = Ease.SMOOTH;
			if (o.has("ease")) {
				String e = string(o.get("ease"));
				if ("smooth".equals(e)) ease = Ease.SMOOTH;
				else if ("linear".equals(e)) ease = Ease.LINEAR;
				else if ("step".equals(e)) ease = Ease.STEP;
				else {
					this.problems.add(where + ".ease must be smooth, linear or step");
					return null;
				}
			}
			JsonArray keys = array(o, "keys", where + ".keys");
			if (keys == null) return null;
			if (keys.isEmpty() || keys.size() > MAX_KEYS) {
				this.problems.add(where + ".keys needs 1..256 keys"); return null;
			}
			float[] times = new float[keys.size()];
			float[] values = new float[keys.size() * width];
			for (int k = 0; k < keys.size(); k++) {
				JsonElement key = keys.get(k);
				if (!key.isJsonArray() || key.getAsJsonArray().size() != width + 1) {
					this.problems.add(where + ".keys[" + k + "] must be [seconds"
						+ ", value".repeat(width) + "]");
					return null;
				}
				JsonArray a = key.getAsJsonArray();
				times[k] = checked(a.get(0), 0, this.duration, where + ".keys[" + k + "][0]");
				for (int c = 0; c < width; c++) {
					values[k * width + c] = checked(a.get(c + 1), min, max,
						where + ".keys[" + k + "][" + (c + 1) + "]");
				}
				// Strictly rising times are what value()'s forward scan relies on; the negated
				// form also rejects NaN.
				if (k > 0 && !(times[k] > times[k - 1])) {
					this.problems.add(where + ".keys[" + k + "] must come after the key before it");
					return null;
				}
			}
			return new Curve(times, values, width, ease);
		}

		/**
		 * positions, normals and uvs are parallel pools of 3, 3 and 2 floats per vertex; normals
		 * are rescaled to unit length in place.
		 */
		void mesh(JsonObject o) {
			if (o == null) return;
			keys(o, Set.of("positions", "normals", "uvs", "bones", "params", "parts"), "mesh");
			this.positions = floats(o, "positions", "mesh.positions");
			this.normals = floats(o, "normals", "mesh.normals");
			this.uvs = floats(o, "uvs", "mesh.uvs");
			if (this.positions == null || this.normals == null || this.uvs == null) return;
			int n = this.positions.length / 3;
			if (this.positions.length % 3 != 0 || n < 3 || n > MAX_VERTICES) {
				this.problems.add("mesh.positions needs 3..16384 [x, y, z] vertices"); return;
			}
			if (this.normals.length != n * 3 || this.uvs.length != n * 2) {
				this.problems.add("mesh.normals and mesh.uvs must have one entry per vertex");
				return;
			}
			for (int v = 0; v < n; v++) {
				if (!inBounds(this.positions[v * 3], this.positions[v * 3 + 1], this.positions[v * 3 + 2])) {
					this.problems.add("mesh vertex " + v + " is outside the model bounds");
					return;
				}
				float nx = this.normals[v * 3], ny = this.normals[v * 3 + 1], nz = this.normals[v * 3 + 2];
				float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
				// Lengths from 0.5 to 1.5 are accepted and then divided out.
				if (!(len > 0.5F) || !(len < 1.5F)) {
					this.problems.add("mesh normal " + v + " must be (close to) unit length"); return;
				}
				this.normals[v * 3] = nx / len;
				this.normals[v * 3 + 1] = ny / len;
				this.normals[v * 3 + 2] = nz / len;
				if (this.uvs[v * 2] < 0 || this.uvs[v * 2] > 1
					|| this.uvs[v * 2 + 1] < 0 || this.uvs[v * 2 + 1] > 1) {
					this.problems.add("mesh uv " + v + " must be within 0..1"); return;
				}
			}
			int[] vb = ints(o, "bones", "mesh.bones");
			if (vb == null || vb.length != n) {
				this.problems.add("mesh.bones needs one bone index per vertex"); return;
			}
			for (int b : vb) {
				if (b < 0 || b >= this.bones.size()) {
					this.problems.add("mesh.bones has an index outside the bone list"); return;
				}
			}
			this.vertexBones = vb;
			// Without params every vertex gets 0, so waves and sweeps treat all vertices alike.
			if (o.has("params")) {
				this.params = floats(o, "params", "mesh.params");
				if (this.params == null || this.params.length != n) {
					this.problems.add("mesh.params needs one value per vertex"); return;
				}
				for (float p : this.params) {
					if (!(p >= 0) || !(p <= 1)) {
						this.problems.add("mesh.params values must be within 0..1"); return;
					}
				}
			} else {
				// Zero-filled by Java, one param per vertex.
				this.params = new float[n];
			}
			JsonArray partList = array(o, "parts", "mesh.parts");
			if (partList == null) return;
			if (partList.isEmpty() || partList.size() > MAX_PARTS) {
				this.problems.add("mesh.parts needs 1..8 parts"); return;
			}
			int triangles = 0;
			long vertexLayers = 0;
			for (int i = 0; i < partList.size(); i++) {
				String where = "mesh.parts[" + i + "]";
				if (!partList.get(i).isJsonObject()) {
					this.problems.add(where + " must be an object"); return;
				}
				JsonObject p = partList.get(i).getAsJsonObject();
				keys(p, Set.of("name", "quads", "triangles", "layers"), where);
				String name = p.has("name") ? string(p.get("name")) : null;
				if (name == null || !NAME.matcher(name).matches()) {
					this.problems.add(where + ".name must be a name ([a-z0-9_.-], 1..48)"); return;
				}
				// ints() already rejects negative and fractional indices, so only the upper bound
				// is checked below.
				int[] tris = p.has("triangles") ? ints(p, "triangles", where + ".triangles") : new int[0];
				int[] quads = p.has("quads") ? ints(p, "quads", where + ".quads") : new int[0];
				if (tris == null || quads == null || tris.length % 3 != 0 || quads.length % 4 != 0
					|| tris.length + quads.length == 0) {
					this.problems.add(where + " needs whole triangles (3 indices) and/or quads (4 indices)");
					return;
				}
				// Counts each quad as two triangles and checks the running total across parts.
				triangles += tris.length / 3 + quads.length / 2;
				if (triangles > MAX_TRIANGLES) {
					this.problems.add("the model has more than 32768 triangles"); return;
				}
				// Marks each index once, so vertices holds the part's unique vertices in ascending
				// order however often faces repeat them.
				boolean[] used = new boolean[n];
				int usedCount = 0;
				for (int[] list : new int[][] { tris, quads }) {
					for (int index : list) {
						if (index < 0 || index >= n) {
							this.problems.add(where + " has an index outside the vertex list"); return;
						}
						if (!used[index]) { used[index] = true; usedCount++; }
					}
				}
				int[] vertices = new int[usedCount];
				for (int v = 0, k = 0; v < n; v++) if (used[v]) vertices[k++] = v;
				JsonArray layerList = array(p, "layers", where + ".layers");
				if (layerList == null) return;
				if (layerList.isEmpty() || layerList.size() > MAX_LAYERS) {
					this.problems.add(where + ".layers needs 1..6 layers"); return;
				}
				Layer[] layers = new Layer[layerList.size()];
				for (int k = 0; k < layers.length; k++) {
					layers[k] = layer(layerList.get(k), where + ".layers[" + k + "]");
					if (layers[k] == null) return;
				}
				this.parts.add(new Part(name, quads, tris, layers, vertices));
				// Uses long arithmetic; the cap is checked after the part is added, but any
				// problem still discards the model.
				vertexLayers += (long) vertices.length * layers.length;
				if (vertexLayers > MAX_VERTEX_LAYERS) {
					this.problems.add("the parts draw more than 65536 vertex layers per frame"
						+ " (vertices x layers)");
					return;
				}
			}
		}

		/**
		 * Returns null after recording a problem, and mesh() then stops at the first failing
		 * layer.
		 */
		Layer layer(JsonElement e, String where) {
			if (!e.isJsonObject()) {
				this.problems.add(where + " must be an object"); return null;
			}
			JsonObject o = e.getAsJsonObject();
			keys(o, Set.of("material", "texture", "strength", "tint", "heat", "wave", "sweep", "lod"), where);
			String m = o.has("material") ? string(o.get("material")) : null;
			Material material;
			if ("cutout".equals(m)) material = Material.CUTOUT;
			else if ("translucent".equals(m)) material = Material.TRANSLUCENT;
			else if ("emissive".equals(m)) material = Material.EMISSIVE;
			else {
				this.problems.add(where + ".material must be cutout, translucent or emissive");
				return null;
			}
			Integer texture = o.has("texture") ? this.textureIndex.get(string(o.get("texture"))) : null;
			if (texture == null) {
				this.problems.add(where + ".texture must name one of the model's textures");
				return null;
			}
			float strength = 1;
			int channel = -1;
			// Cutout layers may set only material, texture, tint and lod.
			if (material == Material.CUTOUT && (o.has("strength") || o.has("wave")
				|| o.has("heat") || o.has("sweep"))) {
				this.problems.add(where + ": cutout layers are always fully drawn"
					+ " (no strength, wave, heat or sweep)");
				return null;
			}
			if (o.has("strength")) {
				JsonElement s = o.get("strength");
				// A string strength names a channel; any other value must be a number within 0..1.
				if (s.isJsonPrimitive() && s.getAsJsonPrimitive().isString()) {
					Integer c = this.channelIndex.get(s.getAsString());
					if (c == null) {
						this.problems.add(where + ".strength must be a number 0..1 or a channel name");
						return null;
					}
					channel = c;
				} else {
					strength = checked(s, 0, 1, where + ".strength");
				}
			}
			// With no tint the layer is white.
			float[] tint = o.has("tint") ? colour(o, "tint", where + ".tint") : new float[] { 1, 1, 1 };
			if (tint == null) return null;
			Heat heat = null;
			if (o.has("heat")) {
				JsonObject h = object(o, "heat", where + ".heat");
				if (h == null) return null;
				keys(h, Set.of("channel", "tint"), where + ".heat");
				int heatChannel = -1;
				if (h.has("channel")) {
					Integer c = this.channelIndex.get(string(h.get("channel")));
					if (c == null) {
						this.problems.add(where + ".heat.channel must name a channel");
						return null;
					}
					heatChannel = c;
				}
				float[] heatTint = h.has("tint") ? colour(h, "tint", where + ".heat.tint")
					: new float[] { 1, 1, 1 };
				if (heatTint == null) return null;
				heat = new Heat(heatChannel, heatTint[0], heatTint[1], heatTint[2]);
			}
			Wave wave = null;
			if (o.has("wave")) {
				JsonObject w = object(o, "wave", where + ".wave");
				if (w == null) return null;
				keys(w, Set.of("at", "travel", "attack", "decay", "gain"), where + ".wave");
				float[] at = floats(w, "at", where + ".wave.at");
				if (at == null || at.length < 1 || at.length > MAX_MOMENTS) {
					this.problems.add(where + ".wave.at needs 1..32 moments"); return null;
				}
				// Moments may lie anywhere from 0 to the duration, inclusive.
				for (float t : at) if (!(t >= 0) || !(t <= this.duration)) {
					this.problems.add(where + ".wave.at moments must be within the loop"); return null;
				}
				int gain = -1;
				if (w.has("gain")) {
					Integer g = this.channelIndex.get(string(w.get("gain")));
					if (g == null) { this.problems.add(where + ".wave.gain must name a channel"); return null; }
					gain = g;
				}
				// Defaults when a key is missing: travel 0, attack 0.03 s, decay 0.15 s.
				wave = new Wave(at,
					number(w, "travel", 0, 0, 10, where + ".wave.travel"),
					number(w, "attack", 0.03F, 0, 2, where + ".wave.attack"),
					number(w, "decay", 0.15F, 0.01F, 4, where + ".wave.decay"), gain);
			}
			Sweep sweep = null;
			if (o.has("sweep")) {
				JsonObject s = object(o, "sweep", where + ".sweep");
				if (s == null) return null;
				keys(s, Set.of("channel", "softness"), where + ".sweep");
				Integer c = s.has("channel") ? this.channelIndex.get(string(s.get("channel"))) : null;
				if (c == null) { this.problems.add(where + ".sweep.channel must name a channel"); return null; }
				sweep = new Sweep(c, number(s, "softness", 0.05F, 0.001F, 1, where + ".sweep.softness"));
			}
			// Layers with no lod get tier 2, the far tier.
			int tier = 2;
			if (o.has("lod")) {
				String l = string(o.get("lod"));
				tier = "near".equals(l) ? 0 : "medium".equals(l) ? 1
					: "far".equals(l) ? 2 : -1;
				if (tier < 0) { this.problems.add(where + ".lod must be near, medium or far"); return null; }
			}
			return new Layer(material, texture, strength, channel,
				tint[0], tint[1], tint[2], heat, wave, sweep, tier);
		}

		/**
		 * Unlike bones and textures, a track error stops the loop, so later tracks are not
		 * checked.
		 */
		void tracks(JsonArray json) {
			if (json == null) return;
			if (json.size() > MAX_TRACKS) {
				this.problems.add("tracks has more than 160 entries"); return;
			}
			boolean[] translated = new boolean[this.bones.size()];
			for (int i = 0; i < json.size(); i++) {
				String where = "tracks[" + i + "]";
				if (!json.get(i).isJsonObject()) { this.problems.add(where + " must be an object"); return; }
				JsonObject o = json.get(i).getAsJsonObject();
				keys(o, Set.of("bone", "type", "axis", "keys", "ease"), where);
				Integer bone = o.has("bone") ? this.boneIndex.get(string(o.get("bone"))) : null;
				if (bone == null) { this.problems.add(where + ".bone must name a bone"); return; }
				String type = o.has("type") ? string(o.get("type")) : null;
				if ("rotate".equals(type)) {
					float[] axis = unitAxis(o, where);
					// Copies only keys and ease into a fresh object, so curve()'s unknown-key
					// check does not flag bone, type or axis.
					JsonObject curve = new JsonObject();
					curve.add("keys", o.get("keys"));
					if (o.has("ease")) curve.add("ease", o.get("ease"));
					// A missing axis skips the curve; unitAxis has already recorded the problem.
					Curve c = axis == null ? null : curve(curve, 1, -MAX_ANGLE, MAX_ANGLE, where);
					if (c == null) return;
					this.tracks.add(new Track(bone, true, axis[0], axis[1], axis[2], c));
				} else if ("translate".equals(type)) {
					if (translated[bone]) {
						this.problems.add(where + ": a bone has at most one translate track");
						return;
					}
					if (o.has("axis")) {
						this.problems.add(where + ": translate tracks take [seconds, x, y, z] keys,"
							+ " not an axis");
						return;
					}
					JsonObject curve = new JsonObject();
					curve.add("keys", o.get("keys"));
					if (o.has("ease")) curve.add("ease", o.get("ease"));
					Curve c = curve(curve, 3, -MAX_TRANSLATE, MAX_TRANSLATE, where);
					if (c == null) return;
					// Marked only after the curve parsed, so a failed translate still stops
					// parsing above.
					translated[bone] = true;
					this.tracks.add(new Track(bone, false, 0, 0, 0, c));
				} else {
					this.problems.add(where + ".type must be rotate or translate"); return;
				}
			}
		}

		/**
		 * Amplitude is required; frequency, decay and delay default to 14, 0.06 and 0.
		 */
		void shakes(JsonArray json) {
			if (json == null) return;
			if (json.size() > MAX_SHAKES) {
				this.problems.add("shakes has more than 64 entries"); return;
			}
			for (int i = 0; i < json.size(); i++) {
				String where = "shakes[" + i + "]";
				if (!json.get(i).isJsonObject()) { this.problems.add(where + " must be an object"); return; }
				JsonObject o = json.get(i).getAsJsonObject();
				keys(o, Set.of("bone", "axis", "at", "amplitude", "frequency", "decay", "delay"), where);
				Integer bone = o.has("bone") ? this.boneIndex.get(string(o.get("bone"))) : null;
				float[] axis = unitAxis(o, where);
				float[] at = floats(o, "at", where + ".at");
				if (bone == null || axis == null || at == null || at.length < 1 || at.length > MAX_MOMENTS) {
					this.problems.add(where + " needs a bone, a unit axis and 1..32 moments");
					return;
				}
				for (float t : at) if (!(t >= 0) || !(t <= this.duration)) {
					this.problems.add(where + ".at moments must be within the loop"); return;
				}
				this.shakes.add(new Shake(bone, axis[0], axis[1], axis[2], at,
					number(o, "amplitude", Float.NaN, 0, 10, where + ".amplitude"),
					number(o, "frequency", 14, 1, 40, where + ".frequency"),
					number(o, "decay", 0.06F, 0.01F, 1, where + ".decay"),
					number(o, "delay", 0, 0, 2, where + ".delay")));
			}
		}

		// ----------------------------------------------------------- helpers

		float[] colour(JsonObject o, String key, String where) {
			// Each component goes through vector()'s wide range first, then must lie within 0..1.
			float[] c = vector(o, key, 3, where);
			if (c == null) return null;
			for (float v : c) if (!(v >= 0) || !(v <= 1)) {
				this.problems.add(where + " must be [r, g, b] with values 0..1"); return null;
			}
			return c;
		}

		/**
		 * Normalizes the axis. Example: [0, 2, 0] becomes [0, 1, 0]; lengths up to 0.001 are
		 * rejected.
		 */
		float[] unitAxis(JsonObject o, String where) {
			float[] axis = vector(o, "axis", 3, where + ".axis");
			if (axis == null) return null;
			float len = (float) Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
			if (!(len > 0.001F)) {
				this.problems.add(where + ".axis must not be zero"); return null;
			}
			return new float[] { axis[0] / len, axis[1] / len, axis[2] / len };
		}

		/**
		 * Records each key not in allowed; never stops parsing.
		 */
		void keys(JsonObject o, Set<String> allowed, String where) {
			for (String key : o.keySet()) {
				if (!allowed.contains(key)) this.problems.add(where + ": unknown key '" + key + "'");
			}
		}

		/**
		 * Null for a missing element or anything other than a JSON string, which name lookups then
		 * treat as unknown.
		 */
		static String string(JsonElement e) {
			return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
				? e.getAsString() : null;
		}

		JsonObject object(JsonObject o, String key, String where) {
			JsonElement e = o.get(key);
			if (e == null || !e.isJsonObject()) {
				this.problems.add(where + " must be an object"); return null;
			}
			return e.getAsJsonObject();
		}

		JsonArray array(JsonObject o, String key, String where) {
			JsonElement e = o.get(key);
			if (e == null || !e.isJsonArray()) {
				this.problems.add(where + " must be an array"); return null;
			}
			return e.getAsJsonArray();
		}

		/**
		 * A missing key returns fallback, or when fallback is NaN records "is required" and
		 * returns min. A present key goes through checked().
		 */
		float number(JsonObject o, String key, float fallback, float min, float max, String where) {
			if (!o.has(key)) {
				if (Float.isNaN(fallback)) this.problems.add(where + " is required");
				else return fallback;
				return min;
			}
			return checked(o.get(key), min, max, where);
		}

		/**
		 * Non-numbers, non-finite values and out-of-range values record a problem and return min,
		 * so callers always get a usable float.
		 */
		float checked(JsonElement e, float min, float max, String where) {
			if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
				this.problems.add(where + " must be a number"); return min;
			}
			float v = e.getAsFloat();
			if (!Float.isFinite(v) || v < min || v > max) {
				this.problems.add(where + " must be between " + min + " and " + max);
				return min;
			}
			return v;
		}

		/**
		 * Each component must lie within ±10000; tighter bounds are checked by the caller.
		 */
		float[] vector(JsonObject o, String key, int size, String where) {
			JsonArray a = array(o, key, where);
			if (a == null) return null;
			if (a.size() != size) {
				this.problems.add(where + " must have " + size + " numbers"); return null;
			}
			float[] out = new float[size];
			for (int i = 0; i < size; i++) out[i] = checked(a.get(i), -10_000, 10_000, where + "[" + i + "]");
			return out;
		}

		/**
		 * Caps the length at 49152 before converting, and rejects non-numeric or non-finite
		 * entries at the first one found.
		 */
		float[] floats(JsonObject o, String key, String where) {
			JsonArray a = array(o, key, where);
			if (a == null) return null;
			if (a.size() > MAX_VERTICES * 3) {
				this.problems.add(where + " is too long"); return null;
			}
			float[] out = new float[a.size()];
			for (int i = 0; i < out.length; i++) {
				JsonElement e = a.get(i);
				if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
					this.problems.add(where + "[" + i + "] must be a number"); return null;
				}
				out[i] = e.getAsFloat();
				if (!Float.isFinite(out[i])) {
					this.problems.add(where + "[" + i + "] must be finite"); return null;
				}
			}
			return out;
		}

		/**
		 * Caps the length at 98304 entries. Entries must be whole and non-negative: 2.0 is
		 * accepted, 2.5 and -1 are rejected.
		 */
		int[] ints(JsonObject o, String key, String where) {
			JsonArray a = array(o, key, where);
			if (a == null) return null;
			if (a.size() > MAX_VERTICES * 6) {
				this.problems.add(where + " is too long"); return null;
			}
			int[] out = new int[a.size()];
			for (int i = 0; i < out.length; i++) {
				JsonElement e = a.get(i);
				if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
					this.problems.add(where + "[" + i + "] must be an integer"); return null;
				}
				double d = e.getAsDouble();
				if (d != Math.rint(d) || d < 0 || d > Integer.MAX_VALUE) {
					this.problems.add(where + "[" + i + "] must be a non-negative integer"); return null;
				}
				out[i] = (int) d;
			}
			return out;
		}

		/**
		 * Inclusive on every face of the model box.
		 */
		static boolean inBounds(float x, float y, float z) {
			return x >= MIN_X && x <= MAX_X && y >= MIN_Y && y <= MAX_Y && z >= MIN_Z && z <= MAX_Z;
		}
	}
}
