/*
 * Parses one cape manifest into a CapeDefinition, turning every rule it breaks into a readable
 * message in a shared problems list instead of throwing. parse creates a single-use instance.
 * cape() then walks the JSON from the top down, handing each section to its own method. Those
 * methods build on shared accessors (number, real, reals, numbers, string, bool, object, array),
 * which record a problem and return a fallback, a clamped value or null. The order of sections
 * matters: the bloom and damage cycles, the aspect, the named spines and the hem outline are all
 * set before the layers are read, because the layer parsers read them. Most section methods
 * compare the problem count before and after to decide whether to return null. The Result carries
 * a cape only when no problem at all was recorded, but it always lists the texture files it saw.
 */
package com.brisarix.client.cosmetics.cape.external;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brisarix.client.cosmetics.cape.CapeBloomCycle;
import com.brisarix.client.cosmetics.cape.CapeBloomMotion;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeFlameLayer;
import com.brisarix.client.cosmetics.cape.CapeFlipbookLayer;
import com.brisarix.client.cosmetics.cape.CapeGlowLayer;
import com.brisarix.client.cosmetics.cape.CapeHemParticles;
import com.brisarix.client.cosmetics.cape.CapeLayerMapping;
import com.brisarix.client.cosmetics.cape.CapeLayerPath;
import com.brisarix.client.cosmetics.cape.CapeOutline;
import com.brisarix.client.cosmetics.cape.CapeParallaxLayer;
import com.brisarix.client.cosmetics.cape.CapeParticleEmission;
import com.brisarix.client.cosmetics.cape.CapePlates;
import com.brisarix.client.cosmetics.cape.CapeReveal;
import com.brisarix.client.cosmetics.cape.CapeRigLayer;
import com.brisarix.client.cosmetics.cape.CapeSmokeLayer;
import com.brisarix.client.cosmetics.cape.CapeSpine;
import com.brisarix.client.cosmetics.cape.CapeSpineLayer;
import com.brisarix.client.cosmetics.cape.CapeViewDepth;
import com.brisarix.client.cosmetics.cape.texture.CapeDamageCycle;
import com.brisarix.client.cosmetics.cape.texture.CapePulse;
import com.brisarix.client.cosmetics.cape.texture.CapeRevealProgram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.class_2960;

/**
 * Parses one external cape folder - cape.json plus its .png layers - turning
 * every mistake into a readable problem instead of fixing it silently.
 */
public final class CapeManifest {
	/**
	 * The only accepted "format" value. cape() passes it to number() as both the minimum and the
	 * maximum, so any other number is reported there by the range check.
	 */
	public static final int FORMAT = 1;
	/**
	 * Used when cape.json gives no "texture". It still goes through file(), so it is checked and
	 * added to the files list like any named texture.
	 */
	public static final String DEFAULT_TEXTURE = "cape.png";
	/**
	 * Array entries past this index are reported once, with the real count, and are never parsed.
	 * The first sixteen are still checked, so their own problems appear in the same run.
	 */
	public static final int MAX_LAYERS = 16;
	/**
	 * The cap applies to pulse.waves and pulse.bumps separately, through objects(), so a pulse may
	 * hold up to eight of each.
	 */
	private static final int MAX_PULSE_TERMS = 8;
	/**
	 * The name is measured before it is trimmed, so leading and trailing spaces count toward this
	 * limit.
	 */
	private static final int MAX_NAME_LENGTH = 48;

	/**
	 * The whole name must match: lowercase letters, digits, underscore, dot and hyphen, ending in
	 * ".png". "Cape.png" and "sub/a.png" both fail, so a texture name carries no directory part
	 * and no uppercase.
	 */
	private static final Pattern FILE_PATTERN = Pattern.compile("[a-z0-9_.-]+\\.png");
	/**
	 * textureIn joins this prefix with the texture directory and the file name to form every
	 * texture path this class builds.
	 */
	private static final String TEXTURE_ROOT = "textures/cosmetics/capes/";
	/**
	 * Allowed top-level keys. Each *_KEYS set below lists what one kind of object accepts.
	 * unknownKeys reports any other key with the sorted allowed list, and parsing goes on.
	 */
	private static final Set<String> CAPE_KEYS = Set.of("format", "id", "name", "texture", "collections",
			"bloomCycle", "damageCycle", "hem", "hemFlutter", "length", "translucent", "plates", "model",
			"layers", "particles", "spines");
	private static final Set<String> SPINE_KEYS = Set.of("period", "joints", "keys", "scale", "facing", "tracks");
	private static final Set<String> SPINE_LAYER_KEYS = Set.of("ref", "width", "lag", "flow", "alpha",
			"profile", "offset", "sprite");
	private static final int MAX_SPINES = 4;
	private static final Set<String> RIG_KEYS = Set.of("ref", "parts", "ribbons");
	private static final Set<String> PART_KEYS = Set.of("sprite", "size", "at", "frame", "offset", "pivot",
			"deg", "rot", "sway", "lag", "depth", "alpha");
	private static final Set<String> RIBBON_KEYS = Set.of("sprite", "rest", "width", "at", "frame", "offset",
			"delay", "wave", "depth", "alpha");
	private static final Set<String> SMOKE_KEYS = Set.of("ref", "period", "seed", "field", "emitters");
	private static final Set<String> FLAME_KEYS = Set.of("ribbons", "seed", "period", "speed", "segments", "sprite");
	private static final Set<String> FLAME_RIBBON_KEYS = Set.of("root", "length", "width", "angle", "sway", "curl",
			"stretch", "breathe", "lag", "phase", "color", "alpha", "profile", "sprite");
	private static final Set<String> FLIPBOOK_KEYS = Set.of("grid", "frames", "fps", "blend", "crossfade", "sprite",
			"patches", "react");
	private static final Set<String> FLIPBOOK_PATCH_KEYS = Set.of("at", "size", "pivot", "deg", "phase", "speed",
			"mirror", "color", "alpha", "depth");
	private static final Set<String> FLIPBOOK_REACT_KEYS = Set.of("tilt", "stretch", "sway", "ease");
	private static final Set<String> FIELD_KEYS = Set.of("scale", "speed", "strength");
	private static final Set<String> EMITTER_KEYS = Set.of("from", "range", "across", "offset", "rate", "envelope",
			"life", "size", "grow", "alpha", "fade", "color", "cells", "inherit", "attach", "release", "speed",
			"direction", "buoyancy", "drag", "swirl", "stretch", "spin");
	private static final Set<String> PARTICLE_KEYS = Set.of("rate", "movingRate", "max", "life", "size", "fall",
			"spread", "colors", "ember", "shard", "maxDistance", "smoke", "flame", "emission");
	private static final Set<String> PARTICLE_EMISSION_KEYS = Set.of("shape", "min", "max");
	private static final Set<String> PARTICLE_SMOKE_KEYS = Set.of("share", "size", "grow", "rise", "alpha", "color");
	private static final Set<String> PARTICLE_FLAME_KEYS = Set.of("texture", "grid", "frames", "share", "size",
			"grow", "rise", "alpha", "color", "band");
	/**
	 * Passing ANY as both bounds to real or checkedReal lets any finite number through.
	 * Non-numbers and non-finite values are still reported.
	 */
	private static final double ANY = Double.MAX_VALUE;
	/**
	 * Exactly "#" followed by six hex digits, in either case. Every colour parser here drops the
	 * "#" and reads the rest in base 16, so "#ff8000" becomes 0xff8000.
	 */
	private static final Pattern COLOR_PATTERN = Pattern.compile("#[0-9a-fA-F]{6}");
	/**
	 * Uses the same alphabet as texture names but must end in ".json". cape() also refuses
	 * cape.json and metadata.json by name, so the model cannot point at either of those files.
	 */
	private static final Pattern MODEL_PATTERN = Pattern.compile("[a-z0-9_.-]+\\.json");
	private static final Set<String> FLUTTER_KEYS = Set.of("amplitude", "period", "wavelength");
	private static final Set<String> PLATE_KEYS = Set.of("rect", "uv", "shape", "depth", "tilt", "thickness",
			"sway", "lag", "bloom", "shake", "spin", "ridge");
	private static final Set<String> PLATE_BLOOM_KEYS = Set.of("period", "keys", "tilt", "shift");
	private static final Set<String> PLATE_SHAKE_KEYS = Set.of("period", "at", "length", "amplitude", "frequency");
	private static final Set<String> SWAY_KEYS = Set.of("amplitude", "period", "phase");
	private static final Set<String> LAYER_KEYS = Set.of("texture", "maxDistance", "pulse", "mapping", "lit");
	private static final Set<String> PULSE_KEYS = Set.of("base", "waves", "bumps");
	private static final Set<String> WAVE_KEYS = Set.of("amplitude", "period", "phase");
	private static final Set<String> BUMP_KEYS = Set.of("amplitude", "period", "start", "length");
	private static final Set<String> MAPPING_KEYS = Set.of("region", "rotate", "scroll", "sway", "fade",
			"smooth", "repeat", "bloom", "reveal", "depth", "angle", "path", "spine", "rig", "smoke", "flame",
			"flipbook", "parallax");
	private static final Set<String> PARALLAX_KEYS = Set.of("base", "baseEmissive", "strength", "maxOffset",
			"minView", "loop", "tiles", "rim");
	private static final Set<String> PARALLAX_TILE_KEYS = Set.of("texture", "depth", "scroll", "emissive", "colors");
	private static final Set<String> PARALLAX_RIM_KEYS = Set.of("emissive", "colors", "elytra");
	private static final Set<String> PATH_KEYS = Set.of("period", "keys");
	private static final Set<String> ANGLE_KEYS = Set.of("direct", "grazing", "from", "to", "side");
	private static final Set<String> BLOOM_KEYS = Set.of("role", "delay", "spin");
	private static final Set<String> CYCLE_KEYS = Set.of("dormant", "bloom", "hover", "collapse", "firstBloom", "stagger",
			"float", "drift", "breathe", "flash");
	private static final Set<String> DAMAGE_KEYS = Set.of("mask", "firstIntact", "strike", "burning", "healing", "hold",
			"stagger");
	/** Default damage timing, used for anything unstated. */
	private static final CapeDamageCycle DEFAULT_DAMAGE = new CapeDamageCycle(2, 0.22, 4.0, 1.25, 1.0);
	/**
	 * The damageCycle.stagger used when none is given. It is kept apart from DEFAULT_DAMAGE
	 * because the stagger travels in Damage rather than inside CapeDamageCycle.
	 */
	private static final float DEFAULT_STAGGER = 0.03f;

	/**
	 * The parsed damageCycle block, carried from cape() through layer() to reveal(). It is null
	 * when the cape has no damageCycle or its mask was rejected. Any layer that then asks for a
	 * reveal gets a problem.
	 */
	private record Damage(class_2960 mask, CapeDamageCycle cycle, double stagger) {
	}

	/** The parse result: cape is null when there are problems.
	 *  {@code model} is the model file name cape.json names, or null. */
	public record Result(CapeDefinition cape, List<String> files, List<String> problems, String model) {
		/**
		 * A shortcut that leaves model null, for callers that have no model file to report.
		 */
		public Result(CapeDefinition cape, List<String> files, List<String> problems) {
			this(cape, files, problems, null);
		}
	}

	/**
	 * The folder name the cape was loaded from. A declared "id" must equal it exactly, and it
	 * becomes the CapeDefinition's id.
	 */
	private final String id;
	/** The directory under textures/cosmetics/capes/ the cape's textures are read from. */
	private final String textureDir;
	/**
	 * Messages in the order they were found. Every helper appends here instead of throwing.
	 * Section parsers save its size first and compare later to learn whether their own part
	 * failed.
	 */
	private final List<String> problems = new ArrayList<>();
	/**
	 * Every texture name that passed file(), in first-seen order. A name used by several layers
	 * appears once. The list is returned even when the cape is rejected.
	 */
	private final Set<String> files = new LinkedHashSet<>();
	/**
	 * Set only when "model" passes every check in cape(). It stays null otherwise and is passed
	 * through to the Result as is.
	 */
	private String modelFile;

	/**
	 * Each parse call builds its own instance. The problems, files, aspect, spines and outline
	 * fields fill up during one walk, so an instance is never shared between parses.
	 */
	private CapeManifest(String id, String textureDir) {
		this.id = id;
		this.textureDir = textureDir;
	}

	/** The texture id for a file that came with this cape's folder. */
	public static class_2960 textureId(String capeId, String file) {
		// "external/" + capeId is the same directory parse(folderId, json) reads from, so the ids
		// match. For capeId "foo" and "a.png" the path is
		// textures/cosmetics/capes/external/foo/a.png in the brisarix-client namespace.
		return textureIn("external/" + capeId, file);
	}

	/** The texture id for a file under textures/cosmetics/capes/<dir>.
	 *	 External capes live in "external/<folder>". */
	public static class_2960 textureIn(String dir, String file) {
		// The directory and file are joined without any check here. Names from cape.json reach
		// this only after isValidFileName has accepted them inside file().
		return class_2960.method_60655("brisarix-client", TEXTURE_ROOT + dir + "/" + file);
	}

	/**
	 * Tolerates null, which is reported as invalid. matches() requires the whole string to fit
	 * FILE_PATTERN, not just a part of it.
	 */
	public static boolean isValidFileName(String file) {
		return file != null && FILE_PATTERN.matcher(file).matches();
	}

	/**
	 * Folder capes read their textures from "external/<folderId>". That is the same directory
	 * textureId builds, so ids created by either route are equal.
	 */
	public static Result parse(String folderId, String json) {
		return parse(folderId, json, "external/" + folderId);
	}

	/**
	 * Parses json as the cape capeId. Textures are read from textures/cosmetics/capes/
	 * {textureDir}/.
	 */
	public static Result parse(String capeId, String json, String textureDir) {
		// The instance lives only for this call. Its problems and files become the Result's lists.
		CapeManifest parser = new CapeManifest(capeId, textureDir);
		CapeDefinition cape = null;
		// The try covers both the JSON parse and the whole cape() walk. A RuntimeException thrown
		// by either is recorded under the "not valid JSON" message instead of propagating.
		try {
			JsonElement root = JsonParser.parseString(json);
			if (!root.isJsonObject()) {
				parser.problems.add("cape.json must be a JSON object");
			} else {
				cape = parser.cape(root.getAsJsonObject());
			}
		} catch (RuntimeException e) {
			parser.problems.add("cape.json is not valid JSON: " + e.getMessage());
		}
		// CapeDefinition's own cross-field check runs only on a cape that passed every field
		// check. Its message is therefore never mixed in with field problems.
		if (cape != null && parser.problems.isEmpty()) {
			String error = cape.validationError();
			if (error != null) {
				parser.problems.add(error);
			}
		}
		// The lists are copied into immutable ones. The cape is dropped whenever any problem
		// exists, while files and the model name are returned either way.
		return new Result(parser.problems.isEmpty() ? cape : null, List.copyOf(parser.files), List.copyOf(parser.problems),
				parser.modelFile);
	}

	/**
	 * Reads the top-level keys in a fixed order. Unknown keys, model, format, id and name come
	 * first. Then come the texture, the collections and the two cycles, then the aspect, spines,
	 * hem and length, and only after those the layers, the per-cape budgets, plates and particles.
	 */
	private CapeDefinition cape(JsonObject json) {
		unknownKeys(json, CAPE_KEYS, "cape");
		if (json.has("model")) {
			String model = string(json, "model", null, "model");
			// A non-string model has already been reported by string() and arrives here as null,
			// so it gets this second message as well. Only a name that passes every test is
			// stored.
			if (model == null || !MODEL_PATTERN.matcher(model).matches()
					|| "cape.json".equals(model) || "metadata.json".equals(model)) {
				problems.add("model must be the model's .json file name in the cape folder ([a-z0-9_.-]),"
						+ " e.g. model.json");
			} else {
				this.modelFile = model;
			}
		}
		if (json.has("format") && number(json, "format", FORMAT, FORMAT, FORMAT, "format") != FORMAT) {
			problems.add("format must be " + FORMAT);
		}
		//The declared id must match the folder name.
		if (json.has("id")) {
			String declared = string(json, "id", null, "id");
			// A non-string id reaches here as null after string() reported it, so it is not
			// compared with the folder name.
			if (declared != null && !declared.equals(this.id)) {
				problems.add("id '" + declared + "' does not match the folder name '" + this.id + "'");
			}
		}

		// A missing name comes back null and a whitespace-only name is blank. Both give "name is
		// required". Length is checked on the untrimmed text.
		String name = string(json, "name", null, "name");
		if (name == null || name.isBlank()) {
			problems.add("name is required");
		} else if (name.length() > MAX_NAME_LENGTH) {
			problems.add("name is longer than 48 characters");
		}

		// With no "texture" key the default cape.png is used. An invalid name yields null plus a
		// problem, which is enough to reject the cape in parse.
		class_2960 texture = file(string(json, "texture", DEFAULT_TEXTURE, "texture"), "texture");

		// A missing key means no collections. A non-array is reported and also gives an empty
		// list.
		List<String> collections = json.has("collections") ? collections(json) : List.of();
		//The timeline precedes the layer parsing: bloom motion layers take their timing from the cycle.
		CapeBloomCycle cycle = json.has("bloomCycle")
				? cycle(object(json, "bloomCycle")) : CapeBloomCycle.GLORY_TO_HANUMAN;
		// Stays null when absent. Only a layer whose mapping asks for a reveal turns the missing
		// damageCycle into a problem.
		Damage damage = json.has("damageCycle") ? damage(object(json, "damageCycle")) : null;
		//The length sets the aspect before the spines and layers parse: they scale with it.
		if (json.has("length") && json.get("length").isJsonPrimitive()
				&& json.get("length").getAsJsonPrimitive().isNumber()) {
			float length = json.get("length").getAsFloat();
			if (CapeOutline.lengthError(length) == null) {
				aspect = length / 16f;
			}
		}
		//The spines precede the layers too: rigs reference them by name.
		if (json.has("spines")) {
			spines(json);
		}
		CapeOutline outline = json.has("hem") ? hem(json) : null;
		// hemFlutter without a hem is always a problem. With a hem that failed, outline is null,
		// so the flutter is skipped without a second message.
		if (json.has("hemFlutter")) {
			JsonObject flutter = object(json, "hemFlutter");
			if (!json.has("hem")) {
				problems.add("hemFlutter needs a hem");
			} else if (flutter != null && outline != null) {
				outline = flutter(flutter, outline);
			}
		}
		// Length is checked again here with its range of 16..24. Without a hem, a default
		// two-point outline is built so there is something to lengthen. The new length is applied
		// only when lengthError accepts it.
		if (json.has("length")) {
			float length = number(json, "length", 16f, 16f, 24f, "length");
			if (outline == null && !json.has("hem")) {
				outline = CapeOutline.of(new float[] {0, 10}, new float[] {16, 16});
			}
			if (outline != null && CapeOutline.lengthError(length) == null) {
				outline = outline.withLength(length);
			}
		}
		// This must be assigned before the layer loop, because smoke() copies this.outline into
		// each smoke layer. It already includes any flutter and length.
		this.outline = outline;
		List<CapeGlowLayer> layers = new ArrayList<>();
		// A missing "layers" gives an empty array, so a cape with no layers is allowed. A
		// non-array is reported by array() and skips the loop.
		JsonArray array = json.has("layers") ? array(json, "layers") : new JsonArray();
		if (array != null) {
			if (array.size() > MAX_LAYERS) {
				problems.add("at most " + MAX_LAYERS + " layers, found " + array.size());
			}
			// The loop stops at MAX_LAYERS even when more entries exist. The excess was reported
			// just above.
			for (int i = 0; i < array.size() && i < MAX_LAYERS; i++) {
				String where = "layers[" + i + "]";
				JsonElement element = array.get(i);
				if (!element.isJsonObject()) {
					problems.add(where + " must be an object");
					continue;
				}
				// layer() gets the cycle and damage parsed earlier. A null result means its
				// problems are already recorded.
				CapeGlowLayer layer = layer(element.getAsJsonObject(), where, cycle, damage);
				if (layer != null) {
					layers.add(layer);
				}
			}
		}
		//The budgets count across all layers of the cape.
		double smoke = 0;
		int rig = 0;
		int flame = 0;
		int flipbook = 0;
		// Only accepted layers add to the budgets. Any rejected layer has already made the cape
		// fail, so the sums only matter for otherwise valid capes.
		for (CapeGlowLayer layer : layers) {
			smoke += layer.mapping().isSmoke() ? layer.mapping().smoke().budget() : 0;
			rig += layer.mapping().isRig() ? layer.mapping().rig().quadCount() : 0;
			flame += layer.mapping().isFlame() ? layer.mapping().flame().quadCount() : 0;
			flipbook += layer.mapping().isFlipbook() ? layer.mapping().flipbook().quadCount() : 0;
		}
		// The limits hold per cape, not per layer. For example, two smoke layers asking for 300
		// live particles each total 600 and exceed 480. The message text states how each kind is
		// counted.
		if (smoke > 480) {
			problems.add("smoke layers ask for " + Math.round(smoke) + " live particles (rate * life[1]); at most "
					+ 480 + " per cape");
		}
		if (rig > 640) {
			problems.add("rig layers draw " + rig + " quads (parts + 4 * (rest points - 1) per ribbon); at most "
					+ 640 + " per cape");
		}
		if (flame > 512) {
			problems.add("flame layers draw " + flame + " quads in all (ribbons x segments); at most "
					+ 512 + " per cape");
		}
		if (flipbook > 128) {
			problems.add("flipbook layers draw " + flipbook + " quads in all (patches x 2 with crossfade); at most "
					+ 128 + " per cape");
		}
		// Absent means false. A non-boolean value is reported by bool() and also reads as false.
		boolean translucent = json.has("translucent") && bool(json, "translucent", "translucent");
		CapePlates plates = json.has("plates") ? plates(json) : null;
		CapeHemParticles particles = json.has("particles")
				? particles(object(json, "particles")) : null;
		// The name is trimmed here. A null name becomes "" only when a problem was already
		// recorded, so parse discards that cape anyway.
		return new CapeDefinition(this.id, name == null ? "" : name.trim(), texture, layers, collections, outline,
				translucent, plates, null, particles);
	}

	/**
	 * Reads the optional hem particle block. Unknown keys are reported before the count is saved,
	 * so they fail the cape in parse but do not make this method return null. Any later problem,
	 * including from the sub-blocks, does make it return null.
	 */
	private CapeHemParticles particles(JsonObject json) {
		if (json == null) {
			return null;
		}
		String where = "particles";
		unknownKeys(json, PARTICLE_KEYS, where);
		int before = problems.size();
		float rate = number(json, "rate", 1f, 0, 8, where + ".rate");
		float movingRate = number(json, "movingRate", 3f, 0, 12,
				where + ".movingRate");
		// max must lie in 1..32 and be whole. It is cast to int only at construction, which is
		// reached only when no problem was recorded. For example, 8.5 is rejected rather than cut
		// down to 8.
		float max = number(json, "max", 8f, 1, 32, where + ".max");
		if (max != Math.rint(max)) {
			problems.add(where + ".max must be a whole number");
		}
		// life and size are two-number arrays, each checked only against the ±1e6 bound in
		// numbers(). The defaults apply when the key is absent. spec.validationError below is the
		// only further check made on them here.
		float[] life = json.has("life") ? numbers(json, "life", 2, 2, where + ".life") : new float[] {0.5f, 1.4f};
		float[] size = json.has("size") ? numbers(json, "size", 2, 2, where + ".size")
				: new float[] {0.15f, 0.35f};
		float fall = number(json, "fall", 3f, 0, 12, where + ".fall");
		float spread = number(json, "spread", 1f, 0, 6, where + ".spread");
		// Default colours in the same 0xRRGGBB form the hex parse below produces. Each of the
		// three slots is replaced on its own. A "colors" array of the wrong length is reported and
		// leaves all three defaults.
		int[] colors = {
				5900818,
				16724774,
				11538462
		};
		if (json.has("colors")) {
			JsonArray array = array(json, "colors");
			if (array != null && array.size() != 3) {
				problems.add(where + ".colors must be [dust, ember, shard] colours");
			} else if (array != null) {
				// Each entry is checked separately. A bad colour at index 1 is reported while
				// indexes 0 and 2 are still read.
				for (int i = 0; i < 3; i++) {
					JsonElement e = array.get(i);
					if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()
							|| !COLOR_PATTERN.matcher(e.getAsString()).matches()) {
						problems.add(where + ".colors[" + i + "] must be a \"#rrggbb\" colour");
					} else {
						colors[i] = Integer.parseInt(e.getAsString().substring(1), 16);
					}
				}
			}
		}
		float ember = number(json, "ember", 0.25f, 0, 1, where + ".ember");
		float shard = number(json, "shard", 0.05f, 0, 1, where + ".shard");
		float maxDistance = number(json, "maxDistance", 24f, 0, 48,
				where + ".maxDistance");
		// smoke goes through object(), which reports a non-object with the bare key "smoke". flame
		// and emission take the raw element and report the full path.
		CapeHemParticles.Smoke smoke = json.has("smoke")
				? particleSmoke(object(json, "smoke"), where + ".smoke") : null;
		CapeHemParticles.Flame flame = json.has("flame")
				? particleFlame(json.get("flame"), where + ".flame") : null;
		CapeParticleEmission emission = json.has("emission")
				? particleEmission(json.get("emission"), where + ".emission") : null;
		// Sub-parsers return null only with a problem recorded, so the count check covers them.
		// life and size are null-checked because numbers() can return null.
		if (problems.size() != before || life == null || size == null) {
			return null;
		}
		CapeHemParticles spec = new CapeHemParticles(rate, movingRate, (int) max, life[0], life[1],
				size[0], size[1], fall, spread, colors[0], colors[1], colors[2], ember, shard, maxDistance, smoke,
				flame, emission);
		String error = spec.validationError();
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		return spec;
	}

	/**
	 * Reads the optional emission volume. The count is saved before unknownKeys, so here an
	 * unknown key also makes this return null. shape must be "box" or "shell", and a missing shape
	 * is reported the same way as a wrong one.
	 */
	private CapeParticleEmission particleEmission(JsonElement element, String where) {
		if (!element.isJsonObject()) {
			problems.add(where + " must be an object");
			return null;
		}
		JsonObject json = element.getAsJsonObject();
		int before = problems.size();
		unknownKeys(json, PARTICLE_EMISSION_KEYS, where);
		String shape = string(json, "shape", null, where + ".shape");
		if (!"box".equals(shape) && !"shell".equals(shape)) {
			problems.add(where + ".shape must be box or shell");
		}
		// min and max are each exactly three numbers. Missing or non-array values are reported by
		// array() with the bare key.
		float[] min = numbers(json, "min", 3, 3, where + ".min");
		float[] max = numbers(json, "max", 3, 3, where + ".max");
		if (min == null || max == null || problems.size() != before) {
			return null;
		}
		// The boolean passed in is true only for "shell". Every other accepted shape was "box".
		CapeParticleEmission emission = new CapeParticleEmission("shell".equals(shape),
				min[0], min[1], min[2], max[0], max[1], max[2]);
		String error = emission.validationError();
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		return emission;
	}

	/**
	 * Reads particles.smoke. A non-object was already reported by object() and arrives as null.
	 * share, grow, rise and alpha have defaults and ranges, and size defaults to [1.0, 1.8].
	 */
	private CapeHemParticles.Smoke particleSmoke(JsonObject json, String where) {
		if (json == null) {
			return null;
		}
		unknownKeys(json, PARTICLE_SMOKE_KEYS, where);
		int before = problems.size();
		float share = number(json, "share", 0.5f, 0, 1, where + ".share");
		float[] size = json.has("size") ? numbers(json, "size", 2, 2, where + ".size")
				: new float[] {1.0f, 1.8f};
		float grow = number(json, "grow", 2f, 1, 4, where + ".grow");
		float rise = number(json, "rise", 2f, 0, 8, where + ".rise");
		float alpha = number(json, "alpha", 0.35f, 0, 1, where + ".alpha");
		// The default smoke colour in 0xRRGGBB form. A valid "color" string replaces it.
		int color = 14275270;
		if (json.has("color")) {
			JsonElement e = json.get("color");
			if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()
					|| !COLOR_PATTERN.matcher(e.getAsString()).matches()) {
				problems.add(where + ".color must be a \"#rrggbb\" colour");
			} else {
				color = Integer.parseInt(e.getAsString().substring(1), 16);
			}
		}
		if (problems.size() != before || size == null) {
			return null;
		}
		CapeHemParticles.Smoke smoke = new CapeHemParticles.Smoke(share, size[0], size[1], grow, rise, alpha, color);
		String error = smoke.validationError();
		if (error != null) {
			// The error from Smoke.validationError is prefixed with "particles: " rather than the
			// full path.
			problems.add("particles: " + error);
			return null;
		}
		return smoke;
	}

	/**
	 * Reads particles.flame. Both "texture" and "grid" are required. Missing either is reported,
	 * and the method goes on so the remaining fields are still checked in the same pass.
	 */
	private CapeHemParticles.Flame particleFlame(JsonElement element, String where) {
		if (!element.isJsonObject()) {
			problems.add(where + " must be an object");
			return null;
		}
		JsonObject json = element.getAsJsonObject();
		unknownKeys(json, PARTICLE_FLAME_KEYS, where);
		int before = problems.size();
		class_2960 texture = null;
		if (!json.has("texture")) {
			problems.add(where + ".texture is required");
		} else {
			texture = file(string(json, "texture", null, where + ".texture"), where + ".texture");
		}
		int cols = 1;
		int rows = 1;
		boolean grid = false;
		// Each grid dimension is limited to 1..8. Non-whole values are reported one by one and
		// mark the grid as unusable for the frame bound.
		int maxGrid = 8;
		if (!json.has("grid")) {
			problems.add(where + ".grid is required");
		} else {
			double[] g = reals(json, "grid", where + ".grid", 1, maxGrid, 1, maxGrid);
			if (g != null) {
				grid = true;
				for (int i = 0; i < 2; i++) {
					if (g[i] != Math.rint(g[i])) {
						problems.add(where + ".grid[" + i + "] must be a whole number");
						grid = false;
					}
				}
				cols = (int) g[0];
				rows = (int) g[1];
			}
		}
		// When the grid failed, cells falls back to 8 × 8 = 64 so frames still has an upper bound.
		// For example, grid [4, 2] gives 8 cells, frames defaults to 8, and "frames": 9 is
		// rejected.
		int cells = grid ? cols * rows : maxGrid * maxGrid;
		double frames = cells;
		if (json.has("frames")) {
			JsonElement e = json.get("frames");
			frames = e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
					? e.getAsDouble() : Double.NaN;
			// The negated comparisons also reject NaN, which is what a non-numeric "frames" became
			// just above.
			if (!(frames >= 1) || !(frames <= cells) || frames != Math.rint(frames)) {
				problems.add(where + ".frames must be a whole number 1.." + cells + " (the grid's cells)");
			}
		}
		double share = real(json, "share", 0.5, 0, 1, where + ".share");
		double grow = real(json, "grow", 1.5, 0.5, 4, where + ".grow");
		double rise = real(json, "rise", 2.5, 0, 8, where + ".rise");
		double alpha = real(json, "alpha", 0.9, 0, 1, where + ".alpha");
		// size is read with no bounds and then checked as a pair. min must be at least 0.3, max at
		// most 6, and min ≤ max. So [0.2, 3] and [4, 2] are both rejected.
		double[] size = json.has("size") ? reals(json, "size", where + ".size", -ANY, ANY, -ANY, ANY)
				: new double[] {1.0, 2.0};
		if (size != null && (!(size[0] >= 0.3f)
				|| !(size[1] <= 6.0) || !(size[0] <= size[1]))) {
			problems.add("particles: flame.size must be [min, max] cape pixels within 0.3..6");
		}
		// band stays [NaN, NaN] when absent and is range-checked only when given, as 0 ≤ y0 ≤ y1 ≤
		// 16.
		double[] band = json.has("band")
				? reals(json, "band", where + ".band", -ANY, ANY, -ANY, ANY)
				: new double[] {Double.NaN, Double.NaN};
		if (band != null && json.has("band") && (!(band[0] >= 0) || !(band[1] <= 16) || !(band[0] <= band[1]))) {
			problems.add("particles: flame.band must be [y0, y1] face pixels within 0..16, y0 <= y1");
		}
		int color = 0xFFFFFF;
		if (json.has("color")) {
			JsonElement e = json.get("color");
			if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()
					|| !COLOR_PATTERN.matcher(e.getAsString()).matches()) {
				problems.add(where + ".color must be a \"#rrggbb\" colour");
			} else {
				color = Integer.parseInt(e.getAsString().substring(1), 16);
			}
		}
		// The int and float casts below happen only once no problem was recorded. frames is whole
		// at that point and the grid dimensions are in range.
		if (problems.size() != before || texture == null || size == null || band == null) {
			return null;
		}
		CapeHemParticles.Flame flame = new CapeHemParticles.Flame(texture, cols, rows, (int) frames,
				(float) share, (float) size[0], (float) size[1], (float) grow, (float) rise, (float) alpha, color,
				(float) band[0], (float) band[1]);
		String error = flame.validationError();
		if (error != null) {
			problems.add("particles: " + error);
			return null;
		}
		return flame;
	}

	/**
	 * Reads "plates" as all or nothing. It must hold 1..32 objects. If any plate is rejected the
	 * whole set is null, with that plate's problem already recorded.
	 */
	private CapePlates plates(JsonObject json) {
		JsonArray array = array(json, "plates");
		if (array == null) {
			return null;
		}
		if (array.isEmpty() || array.size() > 32) {
			problems.add("plates needs 1.." + 32 + " entries, found " + array.size());
			return null;
		}
		List<CapePlates.Plate> out = new ArrayList<>();
		for (int i = 0; i < array.size(); i++) {
			String where = "plates[" + i + "]";
			if (!array.get(i).isJsonObject()) {
				problems.add(where + " must be an object");
				continue;
			}
			CapePlates.Plate plate = plate(array.get(i).getAsJsonObject(), where);
			if (plate != null) {
				out.add(plate);
			}
		}
		return out.size() == array.size() ? CapePlates.of(out) : null;
	}

	/**
	 * Reads one plate's "bloom". period (0.25..600) and keys are required. Each key is [seconds
	 * 0..600, value 0..1], flattened into pairs, so [[0, 0], [1.5, 1]] becomes {0, 0, 1.5, 1}. A
	 * malformed row leaves zeros in its slots but is reported.
	 */
	private CapePlates.Bloom plateBloom(JsonObject plate, String where) {
		JsonElement e = plate.get("bloom");
		if (!e.isJsonObject()) {
			problems.add(where + " must be an object");
			return null;
		}
		JsonObject json = e.getAsJsonObject();
		unknownKeys(json, PLATE_BLOOM_KEYS, where);
		float period = number(json, "period", Float.NaN, 0.25f,
				600f, where + ".period");
		float tilt = number(json, "tilt", 0f, -30f, 30f, where + ".tilt");
		float[] shift = json.has("shift") ? numbers(json, "shift", 2, 2, where + ".shift") : new float[2];
		float[] keys = null;
		if (!json.has("keys")) {
			problems.add(where + ".keys is required: [[seconds, 0..1], ...]");
		} else {
			JsonArray array = array(json, "keys");
			if (array != null) {
				keys = new float[array.size() * 2];
				for (int k = 0; k < array.size(); k++) {
					JsonElement key = array.get(k);
					if (key.isJsonArray() && key.getAsJsonArray().size() == 2) {
						keys[2 * k] = checked(key.getAsJsonArray().get(0), 0,
								600f, where + ".keys[" + k + "][0]");
						keys[2 * k + 1] = checked(key.getAsJsonArray().get(1), 0, 1,
								where + ".keys[" + k + "][1]");
					} else {
						problems.add(where + ".keys[" + k + "] must be [seconds, value]");
					}
				}
			}
		}
		if (keys == null || shift == null) {
			return null;
		}
		CapePlates.Bloom bloom = new CapePlates.Bloom(period, keys, tilt, shift[0], shift[1]);
		String error = CapePlates.bloomError(bloom);
		if (error != null) {
			// The ".bloom" suffix is cut off so the message names the plate. For example,
			// "plates[2].bloom" becomes "plates[2]: ...".
			problems.add(where.substring(0, where.length() - ".bloom".length()) + ": " + error);
			return null;
		}
		return bloom;
	}

	/**
	 * Reads one plate's "shake". period and amplitude are required. length defaults to 0.25 and
	 * frequency to 14. "at" must hold 1..24 times in 0..600 seconds, and a wrong count returns at
	 * once.
	 */
	private CapePlates.Shake plateShake(JsonObject plate, String where) {
		JsonElement e = plate.get("shake");
		if (!e.isJsonObject()) {
			problems.add(where + " must be an object");
			return null;
		}
		JsonObject json = e.getAsJsonObject();
		unknownKeys(json, PLATE_SHAKE_KEYS, where);
		float period = number(json, "period", Float.NaN, 0.25f,
				600f, where + ".period");
		float length = number(json, "length", 0.25f,
				0.05f, 2f, where + ".length");
		float amplitude = number(json, "amplitude", Float.NaN, 0,
				10f, where + ".amplitude");
		float frequency = number(json, "frequency", 14f,
				1f, 30f, where + ".frequency");
		float[] at = null;
		if (!json.has("at")) {
			problems.add(where + ".at is required: [seconds, ...]");
		} else {
			JsonArray array = array(json, "at");
			if (array != null) {
				if (array.isEmpty() || array.size() > 24) {
					problems.add(where + ".at needs 1.." + 24 + " times");
					return null;
				}
				at = new float[array.size()];
				for (int k = 0; k < at.length; k++) {
					at[k] = checked(array.get(k), 0, 600f,
							where + ".at[" + k + "]");
				}
			}
		}
		if (at == null) {
			return null;
		}
		CapePlates.Shake shake = new CapePlates.Shake(period, at, length, amplitude, frequency);
		String error = CapePlates.shakeError(shake);
		if (error != null) {
			// As with bloom, the message is reported against the plate by cutting the ".shake"
			// suffix.
			problems.add(where.substring(0, where.length() - ".shake".length()) + ": " + error);
			return null;
		}
		return shake;
	}

	/**
	 * Reads one plate's "spin" as a period plus [seconds, degrees] rows, with the angle limited to
	 * ±1080. Range messages use ".time" and ".angle" without the row index.
	 */
	private CapePlates.Spin plateSpin(JsonObject plate, String where) {
		JsonObject json = object(plate, "spin");
		if (json == null) {
			return null;
		}
		unknownKeys(json, Set.of("period", "keys"), where);
		float period = number(json, "period", Float.NaN, 0.25f,
				600f, where + ".period");
		JsonArray array = array(json, "keys");
		if (array == null) {
			return null;
		}
		float[] keys = new float[array.size() * 2];
		for (int i = 0; i < array.size(); i++) {
			JsonElement e = array.get(i);
			if (e.isJsonArray() && e.getAsJsonArray().size() == 2) {
				keys[2 * i] = checked(e.getAsJsonArray().get(0), 0, 600f,
						where + ".time");
				keys[2 * i + 1] = checked(e.getAsJsonArray().get(1), -1080, 1080, where + ".angle");
			} else {
				problems.add(where + ".keys must be [seconds,degrees]");
			}
		}
		CapePlates.Spin spin = new CapePlates.Spin(period, keys);
		String error = CapePlates.spinError(spin);
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		return spin;
	}

	/**
	 * Reads one plate. rect and uv (four numbers each) are required. shape is an optional polygon
	 * of [x, y] points with x in -6..16 and y in 0..22. Every problem in the plate or its
	 * sub-blocks makes it return null through the count check.
	 */
	private CapePlates.Plate plate(JsonObject json, String where) {
		unknownKeys(json, PLATE_KEYS, where);
		int before = problems.size();
		float[] rect = json.has("rect") ? numbers(json, "rect", 4, 4, where + ".rect") : null;
		if (!json.has("rect")) {
			problems.add(where + ".rect is required: [x, y, width, height] in face pixels");
		}
		float[] uv = json.has("uv") ? numbers(json, "uv", 4, 4, where + ".uv") : null;
		if (!json.has("uv")) {
			problems.add(where + ".uv is required: [u, v, width, height] in 64x32 sheet units");
		}
		float[] shape = null;
		if (json.has("shape")) {
			JsonArray array = array(json, "shape");
			if (array != null) {
				shape = new float[array.size() * 2];
				for (int k = 0; k < array.size(); k++) {
					JsonElement point = array.get(k);
					if (point.isJsonArray() && point.getAsJsonArray().size() == 2) {
						shape[2 * k] = checked(point.getAsJsonArray().get(0), -6, 16,
								where + ".shape[" + k + "][0]");
						shape[2 * k + 1] = checked(point.getAsJsonArray().get(1), 0, 22,
								where + ".shape[" + k + "][1]");
					} else {
						problems.add(where + ".shape[" + k + "] must be [x, y]");
					}
				}
			}
		}
		float depth = number(json, "depth", 0.5f, 0, 6f, where + ".depth");
		float tilt = number(json, "tilt", 0f, -30f, 75f, where + ".tilt");
		float thickness = number(json, "thickness", 0.25f, 0, 1.5f, where + ".thickness");
		float lag = number(json, "lag", 0f, 0, 1f, where + ".lag");
		// Without "sway" the plate gets amplitude 0, period 1 and phase 0. When "sway" is present,
		// amplitude and period become required through their NaN fallbacks.
		float swayAmplitude = 0f;
		float swayPeriod = 1f;
		float swayPhase = 0f;
		if (json.has("sway")) {
			JsonElement e = json.get("sway");
			if (!e.isJsonObject()) {
				problems.add(where + ".sway must be an object");
			} else {
				JsonObject sway = e.getAsJsonObject();
				unknownKeys(sway, SWAY_KEYS, where + ".sway");
				swayAmplitude = number(sway, "amplitude", Float.NaN, 0, 30f,
						where + ".sway.amplitude");
				swayPeriod = number(sway, "period", Float.NaN, 0.25f,
						60f, where + ".sway.period");
				swayPhase = number(sway, "phase", 0f, 0, 1f, where + ".sway.phase");
			}
		}
		// Each sub-block returns null only with a problem recorded, so a bad bloom, shake or spin
		// rejects the plate at the count check below.
		CapePlates.Bloom bloom = json.has("bloom") ? plateBloom(json, where + ".bloom") : null;
		CapePlates.Shake shake = json.has("shake") ? plateShake(json, where + ".shake") : null;
		CapePlates.Spin spin = json.has("spin") ? plateSpin(json, where + ".spin") : null;
		float ridge = number(json, "ridge", 0f, 0, 1.5f, where + ".ridge");
		if (problems.size() != before || rect == null || uv == null) {
			return null;
		}
		CapePlates.Plate plate = new CapePlates.Plate(rect, uv, shape, depth, tilt, thickness, swayAmplitude,
				swayPeriod, swayPhase, lag, bloom, shake, spin, ridge);
		String error = CapePlates.validationError(plate);
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		return plate;
	}

	/**
	 * amplitude (0..2) and period (0.25..60) are required, and wavelength defaults to 4. On any
	 * problem the outline comes back unchanged, with no flutter.
	 */
	private CapeOutline flutter(JsonObject json, CapeOutline outline) {
		unknownKeys(json, FLUTTER_KEYS, "hemFlutter");
		int before = problems.size();
		float amplitude = number(json, "amplitude", Float.NaN, 0, 2f,
				"hemFlutter.amplitude");
		float period = number(json, "period", Float.NaN, 0.25f,
				60f, "hemFlutter.period");
		float wavelength = number(json, "wavelength", 4f,
				0.5f, 40f,
				"hemFlutter.wavelength");
		return problems.size() == before ? outline.withFlutter(amplitude, period, wavelength) : outline;
	}

	/**
	 * The hem needs 2..48 [x, y] points with x in 0..10 and y in 1..16.
	 * CapeOutline.validationError runs only when every point passed those checks.
	 */
	private CapeOutline hem(JsonObject json) {
		JsonArray array = array(json, "hem");
		if (array == null) {
			return null;
		}
		if (array.size() < 2 || array.size() > 48) {
			problems.add("hem needs 2.." + 48 + " points, found " + array.size());
			return null;
		}
		float[] xs = new float[array.size()];
		float[] ys = new float[array.size()];
		int before = problems.size();
		for (int i = 0; i < xs.length; i++) {
			JsonElement point = array.get(i);
			if (point.isJsonArray() && point.getAsJsonArray().size() == 2) {
				xs[i] = checked(point.getAsJsonArray().get(0), 0, 10, "hem[" + i + "][0]");
				ys[i] = checked(point.getAsJsonArray().get(1), 1, 16, "hem[" + i + "][1]");
			} else {
				problems.add("hem[" + i + "] must be [x, y]");
			}
		}
		if (problems.size() != before) {
			return null;
		}
		String error = CapeOutline.validationError(xs, ys);
		if (error != null) {
			problems.add(error);
			return null;
		}
		return CapeOutline.of(xs, ys);
	}

	/**
	 * Unknown or non-string entries are reported with the full list of known collections. Repeats
	 * collapse into the first position through the LinkedHashSet.
	 */
	private List<String> collections(JsonObject json) {
		JsonArray array = array(json, "collections");
		if (array == null) {
			return List.of();
		}
		Set<String> out = new LinkedHashSet<>();
		for (int i = 0; i < array.size(); i++) {
			JsonElement e = array.get(i);
			String name = e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
			if (name == null || !CapeDefinition.isKnownCollection(name)) {
				problems.add("collections[" + i + "] must be one of " + String.join(", ", CapeDefinition.COLLECTIONS));
				continue;
			}
			out.add(name);
		}
		return List.copyOf(out);
	}

	/**
	 * Reads one layer. texture is required and must be a valid file name. pulse defaults to
	 * CONSTANT and mapping to SHEET. lit and reveal are only allowed on some mappings.
	 */
	private CapeGlowLayer layer(JsonObject json, String where, CapeBloomCycle cycle, Damage damage) {
		unknownKeys(json, LAYER_KEYS, where);
		if (!json.has("texture")) {
			problems.add(where + ".texture is required");
			return null;
		}
		// An invalid name gives null plus a problem. The rest of the layer is still checked so all
		// of its problems appear together, and the layer is dropped further down.
		class_2960 texture = file(string(json, "texture", null, where + ".texture"), where + ".texture");
		float maxDistance = number(json, "maxDistance", 64f, 0,
				256f, where + ".maxDistance");
		CapePulse pulse = json.has("pulse")
				? pulse(object(json, "pulse"), where + ".pulse") : CapePulse.CONSTANT;

		CapeLayerMapping mapping = CapeLayerMapping.SHEET;
		CapeReveal reveal = null;
		if (json.has("mapping")) {
			JsonElement element = json.get("mapping");
			// The string "sheet" is the only primitive accepted. Any other primitive falls to the
			// last branch because it is not an object.
			if (element.isJsonPrimitive() && "sheet".equals(element.getAsString())) {
				mapping = CapeLayerMapping.SHEET;
			} else if (element.isJsonObject()) {
				// Both the mapping and the reveal are read from the same object, so "reveal" sits
				// among the mapping keys and is listed in MAPPING_KEYS.
				mapping = mapping(element.getAsJsonObject(), where + ".mapping", cycle);
				//The reveal is read from the same mapping object.
				reveal = reveal(element.getAsJsonObject(), where + ".mapping.reveal", damage);
			} else {
				problems.add(where + ".mapping must be \"sheet\" or an object");
			}
		}
		//A parallax layer takes no pulse.
		if (mapping != null && mapping.isParallax() && json.has("pulse")) {
			problems.add(where + ": a parallax layer has no pulse");
			return null;
		}
		//"lit" only applies to sheet and face-mapped layers.
		boolean lit = json.has("lit") && bool(json, "lit", where + ".lit");
		// reveal != null counts as a disallowed mapping here, so a face-mapped layer with a reveal
		// cannot also be lit.
		if (lit && mapping != null && (mapping.isParallax() || mapping.isSpine() || mapping.isRig()
				|| mapping.isSmoke() || mapping.isFlame() || mapping.isFlipbook() || reveal != null)) {
			problems.add(where + ": \"lit\" is for sheet and face-mapped layers (no parallax, spine, rig,"
					+ " smoke, flame, flipbook or reveal)");
			return null;
		}
		if (texture == null || pulse == null || mapping == null) {
			return null;
		}
		CapeGlowLayer layer = new CapeGlowLayer(texture, pulse, maxDistance, mapping);
		// litArt is applied before revealedBy, so a layer that reaches both branches would be lit
		// and then wrapped.
		if (lit) {
			layer = layer.litArt();
		}
		return reveal == null ? layer : layer.revealedBy(reveal);
	}

	/**
	 * A non-object pulse reached here as null after object() reported it, and the null rejects the
	 * layer. A wave needs amplitude (±1) and period (0.05..3600), with phase defaulting to 0. A
	 * bump needs amplitude, period and length, with start defaulting to 0.
	 */
	private CapePulse pulse(JsonObject json, String where) {
		if (json == null) {
			return null;
		}
		unknownKeys(json, PULSE_KEYS, where);
		float base = number(json, "base", 1f, 0, 1f, where + ".base");
		List<CapePulse.Wave> waves = new ArrayList<>();
		for (JsonObject wave : objects(json, "waves", where)) {
			// The index counts the entries already kept. objects() has dropped non-object entries
			// before this loop sees them.
			String at = where + ".waves[" + waves.size() + "]";
			unknownKeys(wave, WAVE_KEYS, at);
			waves.add(new CapePulse.Wave(
					number(wave, "amplitude", Float.NaN, -1, 1, at + ".amplitude"),
					number(wave, "period", Float.NaN, 0.05f,
							3600f, at + ".period"),
					number(wave, "phase", 0f, -3600f, 3600f,
							at + ".phase")));
		}
		List<CapePulse.Bump> bumps = new ArrayList<>();
		for (JsonObject bump : objects(json, "bumps", where)) {
			String at = where + ".bumps[" + bumps.size() + "]";
			unknownKeys(bump, BUMP_KEYS, at);
			bumps.add(new CapePulse.Bump(
					number(bump, "amplitude", Float.NaN, -1, 1, at + ".amplitude"),
					number(bump, "period", Float.NaN, 0.05f,
							3600f, at + ".period"),
					number(bump, "start", 0f, -3600f, 3600f,
							at + ".start"),
					number(bump, "length", Float.NaN, 0.01f,
							3600f, at + ".length")));
		}
		return new CapePulse(base, waves, bumps);
	}

	/**
	 * A mapping with any of the five quad keys is handed to quadMapping whole. Otherwise each key
	 * present adds one modifier to a face mapping. A bad key is reported and skipped while the
	 * rest still apply.
	 */
	private CapeLayerMapping mapping(JsonObject json, String where, CapeBloomCycle cycle) {
		unknownKeys(json, MAPPING_KEYS, where);
		//A rig, smoke, flame, flipbook or parallax layer takes no other mapping keys: they are reported, not ignored.
		if (json.has("rig") || json.has("smoke") || json.has("flame") || json.has("flipbook")
				|| json.has("parallax")) {
			return quadMapping(json, where);
		}
		CapeLayerMapping m = CapeLayerMapping.face();
		if (json.has("region")) {
			float[] r = numbers(json, "region", 4, 4, where + ".region");
			if (r != null) {
				// The width and height must lie in (0, 64] and the offsets within ±64. For
				// example, [0, 0, 16, 16] passes while [0, 0, 0, 16] is rejected.
				if (r[2] <= 0 || r[3] <= 0 || r[2] > 64 || r[3] > 64
						|| Math.abs(r[0]) > 64 || Math.abs(r[1]) > 64) {
					problems.add(where + ".region must be [x, y, width, height] with sizes 0.."
							+ 64 + " cape pixels");
				} else {
					m = m.region(r[0], r[1], r[2], r[3]);
				}
			}
		}
		if (json.has("rotate")) {
			// The value is seconds per turn, and a negative value turns the other way. 4 means one
			// turn every four seconds. Anything closer to zero than 0.5 is rejected rather than
			// clamped.
			float secondsPerTurn = number(json, "rotate", Float.NaN,
					-3600f, 3600f, where + ".rotate");
			if (Math.abs(secondsPerTurn) < 0.5f) {
				problems.add(where + ".rotate is seconds per turn and must be at least "
						+ 0.5 + " (negative: counter-clockwise)");
			} else {
				m = m.rotating(secondsPerTurn);
			}
		}
		if (json.has("scroll")) {
			m = m.scrolling(number(json, "scroll", Float.NaN, -20f,
					20f, where + ".scroll"));
		}
		if (json.has("sway")) {
			// Two or three numbers are allowed. A missing wavelength is passed as 0. The amplitude
			// must be within ±8 pixels and the period in (0.05, 3600].
			float[] s = numbers(json, "sway", 2, 3, where + ".sway");
			if (s != null) {
				if (Math.abs(s[0]) > 8f
						|| s[1] <= 0.05f || s[1] > 3600f
						|| (s.length == 3 && (s[2] < 0 || s[2] > 256f))) {
					problems.add(where + ".sway must be [pixels (-" + 8
							+ ".." + 8 + "), period seconds, optional "
							+ "wavelength pixels]");
				} else {
					m = m.swaying(s[0], s[1], s.length == 3 ? s[2] : 0f);
				}
			}
		}
		if (json.has("fade")) {
			// The loop stops at the first value outside 0..1 with a single problem. Two values and
			// three values go to different fading overloads.
			float[] f = numbers(json, "fade", 2, 3, where + ".fade");
			if (f != null) {
				for (float v : f) {
					if (v < 0 || v > 1) {
						problems.add(where + ".fade values must be 0..1");
						f = null;
						break;
					}
				}
			}
			if (f != null) {
				m = f.length == 2 ? m.fading(f[0], f[1]) : m.fading(f[0], f[1], f[2]);
			}
		}
		if (json.has("smooth") && bool(json, "smooth", where + ".smooth")) {
			m = m.smoothed();
		}
		if (json.has("repeat") && bool(json, "repeat", where + ".repeat")) {
			m = m.repeating();
		}
		if (json.has("bloom")) {
			CapeBloomMotion motion = bloom(object(json, "bloom"), where + ".bloom", cycle);
			if (motion != null) {
				m = m.blooming(motion);
			}
		}
		// Either key alone builds a view. view() reads depth with a default of 0 and the angle
		// block with its own defaults.
		if (json.has("depth") || json.has("angle")) {
			CapeViewDepth view = view(json, where);
			if (view != null) {
				m = m.viewed(view);
			}
		}
		if (json.has("spine")) {
			CapeSpineLayer strip = spineLayer(json, where + ".spine");
			if (strip != null) {
				m = m.spined(strip);
			}
		}
		if (json.has("path")) {
			CapeLayerPath path = path(json, where + ".path");
			if (path != null) {
				m = m.pathed(path);
			}
		}
		return m;
	}

	//The cape's length / 16, set before the spines and layers parse.
	private float aspect = 1f;
	//The spines a layer may ref, by name, validated before any layer uses them.
	private final java.util.Map<String, CapeSpine> spines = new java.util.HashMap<>();
	//The cape's hem outline, parsed before the layers: smoke layers take it.
	private CapeOutline outline;

	/**
	 * Fills the spines map before any layer reads it. A spine that fails any check is skipped with
	 * continue and never registered. A layer that refs it later gets "ref must name a spine".
	 */
	private void spines(JsonObject root) {
		JsonObject json = object(root, "spines");
		if (json == null) {
			return;
		}
		// More than four named spines rejects the whole block without checking any of them, so
		// every ref to a spine then fails as well.
		if (json.size() > MAX_SPINES) {
			problems.add("at most " + MAX_SPINES + " spines, found " + json.size());
			return;
		}
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			String where = "spines." + entry.getKey();
			if (!entry.getKey().matches("[a-z0-9_]{1,32}")) {
				problems.add(where + ": spine names are 1-32 of a-z, 0-9, _");
				continue;
			}
			if (!entry.getValue().isJsonObject()) {
				problems.add(where + " must be an object");
				continue;
			}
			JsonObject spine = entry.getValue().getAsJsonObject();
			unknownKeys(spine, SPINE_KEYS, where);
			//Both structural numbers first: the key arity depends on them.
			float period = number(spine, "period", Float.NaN, 0.5f,
					120f, where + ".period");
			// A missing "joints" reads as 0, with "is required" already recorded. 0 passes the
			// whole-number test, so this spine fails later at validationError or numberRows.
			float jointCount = number(spine, "joints", Float.NaN, 3f,
					16f, where + ".joints");
			if (jointCount != Math.rint(jointCount)) {
				problems.add(where + ".joints must be a whole number");
				continue;
			}
			int joints = (int) jointCount;
			// Each key row holds one number plus two per joint. For example, 5 joints give rows of
			// 1 + 2 × 5 = 11 numbers. Math.max keeps the width at least 1 when joints read as 0.
			float[][] keys = numberRows(spine, "keys", 1 + 2 * Math.max(0, joints), where + ".keys");
			if (keys == null) {
				continue;
			}
			String error = CapeSpine.validationError(period, joints, keys);
			if (error != null) {
				problems.add(where + ": " + error);
				continue;
			}
			// The optional scale, facing and tracks are applied in that order. A failure in any of
			// them skips the whole spine, not just that part.
			CapeSpine chain = CapeSpine.of(period, joints, keys);
			if (spine.has("scale")) {
				float[][] scale = numberRows(spine, "scale", 2, where + ".scale");
				if (scale == null) {
					continue;
				}
				String scaleError = CapeSpine.scaleError(period, scale);
				if (scaleError != null) {
					problems.add(where + ": " + scaleError);
					continue;
				}
				chain = chain.withScale(scale);
			}
			if (spine.has("facing")) {
				float[][] facing = numberRows(spine, "facing", 2, where + ".facing");
				if (facing == null) {
					continue;
				}
				String facingError = CapeSpine.facingError(period, facing);
				if (facingError != null) {
					problems.add(where + ": " + facingError);
					continue;
				}
				chain = chain.withFacing(facing);
			}
			if (spine.has("tracks")) {
				Map<String, float[][]> tracks = tracks(spine, where + ".tracks");
				if (tracks == null) {
					continue;
				}
				String tracksError = CapeSpine.tracksError(period, tracks);
				if (tracksError != null) {
					problems.add(where + ": " + tracksError);
					continue;
				}
				chain = chain.withTracks(tracks);
			}
			//Scaled to the cape's length.
			spines.put(entry.getKey(), chain.withAspect(aspect));
		}
	}

	/**
	 * Each named track must be rows of [seconds, value]. The first bad track returns null and the
	 * caller skips the spine. LinkedHashMap keeps the tracks in their JSON order.
	 */
	private Map<String, float[][]> tracks(JsonObject spine, String where) {
		JsonElement e = spine.get("tracks");
		if (!e.isJsonObject()) {
			problems.add(where + " must be an object of named [[seconds, value], ...] tracks");
			return null;
		}
		Map<String, float[][]> out = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> track : e.getAsJsonObject().entrySet()) {
			float[][] keys = numberRows(e.getAsJsonObject(), track.getKey(), 2, where + "." + track.getKey());
			if (keys == null) {
				return null;
			}
			out.put(track.getKey(), keys);
		}
		return out;
	}

	/**
	 * Reads a layer's "spine" strip. It needs a registered ref and a width of 0.2..16. Unlike
	 * rig(), it returns at the first failing group instead of collecting all problems.
	 */
	private CapeSpineLayer spineLayer(JsonObject parent, String where) {
		JsonObject json = object(parent, "spine");
		if (json == null) {
			return null;
		}
		unknownKeys(json, SPINE_LAYER_KEYS, where);
		String ref = string(json, "ref", null, where + ".ref");
		CapeSpine spine = ref == null ? null : spines.get(ref);
		if (spine == null) {
			problems.add(where + ".ref must name a spine in \"spines\"");
			return null;
		}
		float width = number(json, "width", Float.NaN, 0.2f,
				16f, where + ".width");
		float lag = number(json, "lag", 0f, 0, 3f, where + ".lag");
		//A signed drift of the texture along the strip.
		double flow = real(json, "flow", 0, -4, 4, where + ".flow");
		float[] times = new float[0];
		float[] values = new float[0];
		if (json.has("alpha")) {
			float[][] rows = numberRows(json, "alpha", 2, where + ".alpha");
			if (rows == null) {
				return null;
			}
			// At least two alpha keys are required. The rows are split into parallel times and
			// values arrays for CapeSpineLayer.
			if (rows.length < 2) {
				problems.add(where + ".alpha must hold 2.." + 64
						+ " [seconds, 0..1] keys");
				return null;
			}
			times = new float[rows.length];
			values = new float[rows.length];
			for (int i = 0; i < rows.length; i++) {
				times[i] = rows[i][0];
				values[i] = rows[i][1];
			}
		}
		// The check gets the referenced spine's period, so the alpha key times are judged against
		// that loop.
		String error = CapeSpineLayer.validationError(width, lag, flow, times, values, spine.period());
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		float[] profile = null;
		if (json.has("profile")) {
			profile = along(json, "profile", 0, 2f, where);
			if (profile == null) {
				return null;
			}
		}
		//A constant offset, or [[v, offset], ...] along the strip.
		float[] offset = null;
		if (json.has("offset")) {
			JsonElement e = json.get("offset");
			// A single number becomes the one pair {0, value}. For example, "offset": 3 gives {0,
			// 3}. An array goes through along() with the same ±8 bounds.
			if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
				offset = new float[] {0, checked(e, -8f, 8f,
						where + ".offset")};
			} else if (e.isJsonArray()) {
				offset = along(json, "offset", -8f, 8f, where);
			} else {
				problems.add(where + ".offset must be a number or [[v, offset], ...]");
			}
			if (offset == null) {
				return null;
			}
		}
		//A fixed sprite of the texture instead of the whole strip; not combinable with flow.
		float[] sprite = null;
		if (json.has("sprite")) {
			sprite = numbers(json, "sprite", 4, 4, where + ".sprite");
			if (sprite == null) {
				return null;
			}
			String spriteError = CapeSpineLayer.spriteError(sprite);
			// spriteError is checked first. The flow conflict is reported only for a sprite that
			// is valid on its own.
			if (spriteError == null && flow != 0) {
				spriteError = "sprite cannot be used with flow (a flowing texture repeats along the whole strip)";
			}
			if (spriteError != null) {
				problems.add(where + ": " + spriteError);
				return null;
			}
		}
		return new CapeSpineLayer(spine, ref, width, lag, flow, times, values, profile, offset, sprite);
	}

	/** A [v, offset] list, checked against the strip's rules; null means problems were already reported. */
	private float[] along(JsonObject json, String key, float min, float max, String where) {
		// Reads [v, value] rows and checks them with CapeSpineLayer.alongError against min and
		// max. The flat array returned comes from CapeSpineLayer.pairs.
		float[][] rows = numberRows(json, key, 2, where + "." + key);
		if (rows == null) {
			return null;
		}
		String error = CapeSpineLayer.alongError(key, rows, min, max);
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		return CapeSpineLayer.pairs(rows);
	}

	/**
	 * This is called only when one of the five quad keys is present, so a size of exactly 1 means
	 * that key is alone. For example, {"rig": {...}, "scroll": 2} is reported as "(found rig,
	 * scroll)".
	 */
	private CapeLayerMapping quadMapping(JsonObject json, String where) {
		if (json.size() != 1) {
			problems.add(where + ": a rig, smoke, flame, flipbook or parallax mapping has no other mapping keys"
					+ " (found " + String.join(", ", json.keySet().stream().sorted().toList()) + ")");
			return null;
		}
		if (json.has("rig")) {
			CapeRigLayer rig = rig(json.get("rig"), where + ".rig");
			return rig == null ? null : CapeLayerMapping.face().rigged(rig);
		}
		if (json.has("flame")) {
			CapeFlameLayer flame = flame(json.get("flame"), where + ".flame");
			return flame == null ? null : CapeLayerMapping.face().flamed(flame);
		}
		if (json.has("flipbook")) {
			CapeFlipbookLayer flipbook = flipbook(json.get("flipbook"), where + ".flipbook");
			return flipbook == null ? null : CapeLayerMapping.face().flipbooked(flipbook);
		}
		if (json.has("parallax")) {
			CapeParallaxLayer parallax = parallax(json.get("parallax"), where + ".parallax");
			return parallax == null ? null : CapeLayerMapping.face().parallaxed(parallax);
		}
		// Reached only when the single key is "smoke", since the other four were handled above.
		CapeSmokeLayer smoke = smoke(json.get("smoke"), where + ".smoke");
		return smoke == null ? null : CapeLayerMapping.face().smoked(smoke);
	}

	/**
	 * Reads a rig layer. A ref is required. parts holds up to 32 and ribbons up to 12, and
	 * together they need at least one entry.
	 */
	private CapeRigLayer rig(JsonElement element, String where) {
		if (!element.isJsonObject()) {
			problems.add(where + " must be an object");
			return null;
		}
		JsonObject json = element.getAsJsonObject();
		unknownKeys(json, RIG_KEYS, where);
		int before = problems.size();
		CapeSpine spine = spineRef(json, where, true);
		JsonArray partArray = list(json, "parts", 32, where);
		JsonArray ribbonArray = list(json, "ribbons", 12, where);
		if (partArray != null && ribbonArray != null && partArray.isEmpty() && ribbonArray.isEmpty()) {
			problems.add(where + " needs at least one part or ribbon");
		}
		// list() and spineRef() return null only after recording a problem. Past this check the
		// spine and both arrays are non-null, which part() and ribbon() rely on when they read the
		// spine's tracks.
		if (problems.size() != before) {
			return null;
		}
		List<CapeRigLayer.Part> parts = new ArrayList<>();
		for (int i = 0; i < partArray.size(); i++) {
			JsonObject part = entry(partArray, i, where + ".parts");
			if (part != null) {
				// A null part or ribbon always comes with a recorded problem, so the second count
				// check rejects the rig before the lists are used.
				parts.add(part(part, spine, where + ".parts[" + i + "]"));
			}
		}
		List<CapeRigLayer.Ribbon> ribbons = new ArrayList<>();
		for (int i = 0; i < ribbonArray.size(); i++) {
			JsonObject ribbon = entry(ribbonArray, i, where + ".ribbons");
			if (ribbon != null) {
				ribbons.add(ribbon(ribbon, spine, where + ".ribbons[" + i + "]"));
			}
		}
		if (problems.size() != before) {
			return null;
		}
		// ref is read again only to store its name. It was already checked and looked up by
		// spineRef.
		CapeRigLayer rig = new CapeRigLayer(spine, string(json, "ref", null, where + ".ref"), parts, ribbons);
		String error = rig.validationError();
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		return rig;
	}

	/**
	 * Reads one rig part. sprite and size are required. pivot defaults to [0.5, 0.5]. A "rot" or
	 * "alpha" driver names a track of the rig's spine, and depth is only allowed on head frames.
	 */
	private CapeRigLayer.Part part(JsonObject json, CapeSpine spine, String where) {
		unknownKeys(json, PART_KEYS, where);
		int before = problems.size();
		double[] sprite = sprite(json, where);
		double[] size = null;
		if (!json.has("size")) {
			problems.add(where + ".size is required: [w, h] world pixels");
		} else {
			size = reals(json, "size", where + ".size", 0.05, 16,
					0.05, 16);
		}
		double at = real(json, "at", 0, 0, 1, where + ".at");
		boolean head = headFrame(json, spine, where);
		double[] offset = offset(json, where);
		double[] pivot = json.has("pivot") ? reals(json, "pivot", where + ".pivot", 0, 1, 0, 1)
				: new double[] {0.5, 0.5};
		double degrees = real(json, "deg", 0, -360, 360, where + ".deg");
		int rotTrack = -1;
		double rotGain = 0;
		// "rot" pairs a spine track with a gain in degrees (±360). When absent the track stays -1
		// and the gain 0.
		if (json.has("rot")) {
			JsonArray rot = json.get("rot").isJsonArray() ? json.get("rot").getAsJsonArray() : null;
			if (rot == null || rot.size() != 2) {
				problems.add(where + ".rot must be [track, gain]");
			} else {
				rotTrack = track(rot.get(0), spine, where + ".rot[0]");
				rotGain = checkedReal(rot.get(1), -360, 360,
						where + ".rot[1]");
			}
		}
		// sway is [amplitude 0..60, period 0.25..60, phase 0..1] and defaults to {0, 1, 0} when
		// absent.
		double[] sway = json.has("sway") ? reals(json, "sway", where + ".sway", 0,
				60, 0.25, 60,
				0, 1) : new double[] {0, 1, 0};
		double lag = real(json, "lag", 0, 0, 1.5, where + ".lag");
		double depth = depth(json, head, where);
		CapeRigLayer.Driver alpha = json.has("alpha")
				? driver(json.get("alpha"), spine, where + ".alpha") : null;
		if (problems.size() != before || sprite == null || size == null || offset == null || pivot == null
				|| sway == null) {
			return null;
		}
		return new CapeRigLayer.Part(sprite, size[0], size[1], at, head, offset[0], offset[1], pivot[0],
				pivot[1], degrees, rotTrack, rotGain, sway[0], sway[1], sway[2], lag, depth, alpha);
	}

	/**
	 * Reads one rig ribbon. sprite, rest and width are required. delay defaults to 0.04 and wave
	 * to {0, 1, 1}.
	 */
	private CapeRigLayer.Ribbon ribbon(JsonObject json, CapeSpine spine, String where) {
		unknownKeys(json, RIBBON_KEYS, where);
		int before = problems.size();
		double[] sprite = sprite(json, where);
		double[] rest = null;
		if (!json.has("rest")) {
			problems.add(where + ".rest is required: [[a, b], ...] world pixels from the socket");
		} else {
			// rest must hold 2..16 [a, b] points, flattened in order. Each coordinate must be
			// within ±24 and all are reported. The filled array is then rejected by the count
			// check.
			double[][] rows = realRows(json, "rest", 2, where + ".rest");
			if (rows != null && (rows.length < 2 || rows.length > 16)) {
				problems.add(where + ".rest must hold 2.." + 16 + " [a, b] points");
			} else if (rows != null) {
				rest = new double[rows.length * 2];
				for (int i = 0; i < rows.length; i++) {
					for (int c = 0; c < 2; c++) {
						rest[2 * i + c] = rows[i][c];
						if (Math.abs(rows[i][c]) > 24.0) {
							problems.add(where + ".rest[" + i + "][" + c + "] must be within +-"
									+ 24 + ".0");
						}
					}
				}
			}
		}
		double[] width = null;
		if (!json.has("width")) {
			problems.add(where + ".width is required: [root, tip] world pixels");
		} else {
			width = reals(json, "width", where + ".width", 0, 4, 0,
					4);
		}
		double at = real(json, "at", 0, 0, 1, where + ".at");
		boolean head = headFrame(json, spine, where);
		double[] offset = offset(json, where);
		double delay = real(json, "delay", 0.04, 0, 0.25, where + ".delay");
		// The three wave numbers are bounded to 0..4, 0.25..60 and 0.5..64 in that order.
		double[] wave = json.has("wave") ? reals(json, "wave", where + ".wave", 0, 4,
				0.25, 60, 0.5,
				64) : new double[] {0, 1, 1};
		double depth = depth(json, head, where);
		CapeRigLayer.Driver alpha = json.has("alpha")
				? driver(json.get("alpha"), spine, where + ".alpha") : null;
		if (problems.size() != before || sprite == null || rest == null || width == null || offset == null
				|| wave == null) {
			return null;
		}
		return new CapeRigLayer.Ribbon(sprite, rest, width[0], width[1], at, head, offset[0], offset[1],
				delay, wave[0], wave[1], wave[2], depth, alpha);
	}

	/**
	 * The sprite is four texture coordinates in 0..1 with u0 < u1 and v0 < v1. A required-key miss
	 * and an ordering failure both return null with a problem.
	 */
	private double[] sprite(JsonObject json, String where) {
		if (!json.has("sprite")) {
			problems.add(where + ".sprite is required: [u0, v0, u1, v1] of the texture");
			return null;
		}
		double[] sprite = reals(json, "sprite", where + ".sprite", 0, 1, 0, 1, 0, 1, 0, 1);
		if (sprite != null && (!(sprite[0] < sprite[2]) || !(sprite[1] < sprite[3]))) {
			problems.add(where + ".sprite must be [u0, v0, u1, v1] with u0 < u1 and v0 < v1");
			return null;
		}
		return sprite;
	}

	/**
	 * The frame defaults to "spine". A non-string frame was reported by string() and reads as
	 * false. "head" needs a head track on the spine, but the method still returns true so the
	 * problem is not repeated.
	 */
	private boolean headFrame(JsonObject json, CapeSpine spine, String where) {
		String frame = string(json, "frame", "spine", where + ".frame");
		if (frame == null) {
			return false;
		}
		if (!frame.equals("spine") && !frame.equals("head")) {
			problems.add(where + ".frame must be \"spine\" or \"head\", got '" + frame + "'");
			return false;
		}
		boolean head = frame.equals("head");
		if (head && spine.headTrack() < 0) {
			problems.add(where + ".frame \"head\" needs a \"head\" track on the spine");
		}
		return head;
	}

	/**
	 * Defaults to [0, 0]. When given, both numbers must be within ±16.
	 */
	private double[] offset(JsonObject json, String where) {
		return json.has("offset") ? reals(json, "offset", where + ".offset", -16,
				16, -16, 16) : new double[2];
	}

	/**
	 * Any nonzero depth on a spine-frame part or ribbon is reported. 0 is allowed everywhere.
	 */
	private double depth(JsonObject json, boolean head, String where) {
		double depth = real(json, "depth", 0, -8, 8, where + ".depth");
		if (depth != 0 && !head) {
			problems.add(where + ".depth is for head frames only");
		}
		return depth;
	}

	/**
	 * A driver is [track name, gain ±64, bias ±64]. Its problems are counted by the caller's count
	 * check rather than by a null return.
	 */
	private CapeRigLayer.Driver driver(JsonElement element, CapeSpine spine, String where) {
		JsonArray array = element.isJsonArray() ? element.getAsJsonArray() : null;
		if (array == null || array.size() != 3) {
			problems.add(where + " must be [track, gain, bias]");
			return null;
		}
		int track = track(array.get(0), spine, where + "[0]");
		double gain = checkedReal(array.get(1), -64, 64,
				where + "[1]");
		double bias = checkedReal(array.get(2), -64, 64,
				where + "[2]");
		return new CapeRigLayer.Driver(track, gain, bias);
	}

	/**
	 * Returns the spine's index for the named track. A non-string name or an unknown track records
	 * a problem and gives -1.
	 */
	private int track(JsonElement element, CapeSpine spine, String where) {
		if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
			problems.add(where + " must be the name of a track of the spine");
			return -1;
		}
		int index = spine.trackIndex(element.getAsString());
		if (index < 0) {
			problems.add(where + ": the spine has no track '" + element.getAsString() + "'");
		}
		return index;
	}

	/**
	 * Reads a smoke layer. ref is optional. Without it, period is required; with it, period is
	 * forbidden. seed must be a whole number in 0..65535 and field has three defaulted knobs.
	 * emitters must hold 1..8 entries.
	 */
	private CapeSmokeLayer smoke(JsonElement element, String where) {
		if (!element.isJsonObject()) {
			problems.add(where + " must be an object");
			return null;
		}
		JsonObject json = element.getAsJsonObject();
		unknownKeys(json, SMOKE_KEYS, where);
		int before = problems.size();
		CapeSpine spine = json.has("ref") ? spineRef(json, where, false) : null;
		// period comes from the spine when the ref resolves. When "ref" is present but unresolved,
		// none of the branches below set it, so period stays 0 and spineRef has already reported
		// the problem.
		double period = spine == null ? 0 : spine.period();
		if (spine != null && json.has("period")) {
			problems.add(where + ".period is not allowed with a ref: the envelopes loop with the spine");
		} else if (!json.has("ref") && !json.has("period")) {
			problems.add(where + ".period is required without a ref: "
					+ "0.5..120.0 seconds, the loop the envelopes repeat over");
		} else if (!json.has("ref")) {
			period = real(json, "period", Double.NaN, 0.5, 120, where + ".period");
		}
		double seed = real(json, "seed", 0, 0, 65535, where + ".seed");
		if (seed != Math.rint(seed)) {
			problems.add(where + ".seed must be a whole number");
		}
		double scale = 5.0;
		double speed = 0.15;
		double strength = 1.0;
		if (json.has("field")) {
			JsonElement e = json.get("field");
			if (!e.isJsonObject()) {
				problems.add(where + ".field must be an object");
			} else {
				JsonObject field = e.getAsJsonObject();
				unknownKeys(field, FIELD_KEYS, where + ".field");
				scale = real(field, "scale", scale, 1,
						32, where + ".field.scale");
				speed = real(field, "speed", speed, 0, 2, where + ".field.speed");
				strength = real(field, "strength", strength, 0, 8,
						where + ".field.strength");
			}
		}
		List<CapeSmokeLayer.Emitter> emitters = new ArrayList<>();
		if (!json.has("emitters")) {
			problems.add(where + ".emitters is required: 1.." + 8 + " emitters");
		} else {
			JsonArray array = list(json, "emitters", 8, where);
			if (array != null && array.isEmpty()) {
				problems.add(where + ".emitters must hold 1.." + 8 + " emitters");
			}
			for (int i = 0; array != null && i < array.size(); i++) {
				JsonObject emitter = entry(array, i, where + ".emitters");
				if (emitter != null) {
					// The ref flag is whether the key exists, not whether it resolved. Spine and
					// head emitters with a bad ref are not reported a second time as missing it.
					emitters.add(emitter(emitter, spine, json.has("ref"), period, where + ".emitters[" + i + "]"));
				}
			}
		}
		if (problems.size() != before) {
			return null;
		}
		// this.aspect and this.outline were set by cape() before the layer loop. Each smoke layer
		// captures those values as they stand.
		CapeSmokeLayer smoke = new CapeSmokeLayer(spine, spine == null ? null : string(json, "ref", null, where + ".ref"),
				period, (int) seed, scale, speed, strength, emitters, this.aspect, this.outline);
		String error = smoke.validationError();
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		return smoke;
	}

	/**
	 * Reads a flame layer. seed, speed and segments must be whole (0..65535, 1..4 and 4..24), with
	 * defaults 0, 1 and 16. period defaults to 15 in 1..120. ribbons must hold 1..16.
	 */
	private CapeFlameLayer flame(JsonElement element, String where) {
		if (!element.isJsonObject()) {
			problems.add(where + " must be an object");
			return null;
		}
		JsonObject json = element.getAsJsonObject();
		unknownKeys(json, FLAME_KEYS, where);
		int before = problems.size();
		double seed = whole(json, "seed", 0, 0, 65535, where);
		double period = real(json, "period", 15,
				1, 120, where + ".period");
		double speed = whole(json, "speed", 1,
				1, 4, where);
		double segments = whole(json, "segments", 16,
				4, 24, where);
		// The layer sprite defaults to the whole texture, [0, 0, 1, 1]. A ribbon without its own
		// sprite inherits this one.
		double[] sprite = json.has("sprite") ? flameSprite(json, where) : new double[] {0, 0, 1, 1};
		List<CapeFlameLayer.Ribbon> ribbons = new ArrayList<>();
		if (!json.has("ribbons")) {
			problems.add(where + ".ribbons is required: 1.." + 16 + " ribbons");
		} else {
			JsonArray array = list(json, "ribbons", 16, where);
			if (array != null && array.isEmpty()) {
				problems.add(where + ".ribbons must hold 1.." + 16 + " ribbons");
			}
			for (int i = 0; array != null && i < array.size(); i++) {
				JsonObject ribbon = entry(array, i, where + ".ribbons");
				if (ribbon != null) {
					ribbons.add(flameRibbon(ribbon, sprite, where + ".ribbons[" + i + "]"));
				}
			}
		}
		if (problems.size() != before) {
			return null;
		}
		CapeFlameLayer flame = new CapeFlameLayer((int) seed, period, (int) speed, (int) segments,
				ribbons, this.aspect);
		String error = flame.validationError();
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		return flame;
	}

	/**
	 * Reads one flame ribbon. root ([x −2..12, y 0..16]), length and width are required. The rest
	 * default. profile defaults to CapeFlameLayer.DEFAULT_PROFILE.
	 */
	private CapeFlameLayer.Ribbon flameRibbon(JsonObject json, double[] layerSprite, String where) {
		unknownKeys(json, FLAME_RIBBON_KEYS, where);
		int before = problems.size();
		double[] root = null;
		if (!json.has("root")) {
			problems.add(where + ".root is required: [x, y] face pixels");
		} else {
			root = reals(json, "root", where + ".root", -2, 12,
					0, 16);
		}
		double length = real(json, "length", Double.NaN, 0.1, 16,
				where + ".length");
		double width = real(json, "width", Double.NaN, 0.02, 8,
				where + ".width");
		double angle = real(json, "angle", 0,
				-180, 180, where + ".angle");
		double sway = real(json, "sway", 0, 0, 120, where + ".sway");
		double curl = real(json, "curl", 0, 0, 360, where + ".curl");
		double stretch = real(json, "stretch", 0,
				0, 0.5, where + ".stretch");
		double breathe = real(json, "breathe", 0,
				0, 0.8, where + ".breathe");
		double lag = real(json, "lag", 0, 0, 8, where + ".lag");
		double phase = real(json, "phase", 0, 0, 1,
				where + ".phase");
		int color = 0xFFFFFF;
		if (json.has("color")) {
			String hex = string(json, "color", null, where + ".color");
			if (hex == null || !COLOR_PATTERN.matcher(hex).matches()) {
				problems.add(where + ".color must be a \"#rrggbb\" colour");
			} else {
				color = Integer.parseInt(hex.substring(1), 16);
			}
		}
		double alpha = real(json, "alpha", 1, 0, 1,
				where + ".alpha");
		float[] profile = json.has("profile") ? along(json, "profile", 0,
				2f, where) : CapeFlameLayer.DEFAULT_PROFILE;
		double[] sprite = json.has("sprite") ? flameSprite(json, where) : layerSprite;
		if (problems.size() != before || root == null || profile == null || sprite == null) {
			return null;
		}
		// The colour is split into 0..1 channels. For example, "#ff8000" gives red 1.0, green
		// 128/255 ≈ 0.502 and blue 0.0.
		return new CapeFlameLayer.Ribbon(root[0], root[1], length, width, angle, sway, curl, stretch,
				breathe, lag, phase,
				(color >> 16 & 0xff) / 255.0, (color >> 8 & 0xff) / 255.0, (color & 0xff) / 255.0, alpha,
				profile, sprite);
	}

	/**
	 * Reads a parallax layer. base is a required "#rrggbb" colour. Five tuning numbers have
	 * defaults. tiles holds 1..3 layers, and an optional rim adds an emissive strength, a colour
	 * map and an elytra texture.
	 */
	private CapeParallaxLayer parallax(JsonElement element, String where) {
		if (!element.isJsonObject()) {
			problems.add(where + " must be an object");
			return null;
		}
		JsonObject json = element.getAsJsonObject();
		unknownKeys(json, PARALLAX_KEYS, where);
		int before = problems.size();
		int base = 0;
		if (!json.has("base")) {
			problems.add(where + ".base is required: the \"#rrggbb\" colour behind every tile layer");
		} else {
			String hex = string(json, "base", null, where + ".base");
			if (hex == null || !COLOR_PATTERN.matcher(hex).matches()) {
				problems.add(where + ".base must be a \"#rrggbb\" colour");
			} else {
				base = Integer.parseInt(hex.substring(1), 16);
			}
		}
		double baseEmissive = real(json, "baseEmissive", 0,
				0, 1, where + ".baseEmissive");
		double strength = real(json, "strength", 9,
				0, 32, where + ".strength");
		double maxOffset = real(json, "maxOffset", 12,
				0, 32, where + ".maxOffset");
		double minView = real(json, "minView", 0.3,
				0.05, 1, where + ".minView");
		double loop = real(json, "loop", 8,
				0.5, 120, where + ".loop");
		List<CapeParallaxLayer.Tile> tiles = new ArrayList<>();
		if (!json.has("tiles")) {
			problems.add(where + ".tiles is required: 1.." + 3 + " tile layers");
		} else {
			JsonArray array = list(json, "tiles", 3, where);
			if (array != null && array.isEmpty()) {
				problems.add(where + ".tiles must hold 1.." + 3 + " tile layers");
			}
			for (int i = 0; array != null && i < array.size(); i++) {
				JsonObject tile = entry(array, i, where + ".tiles");
				if (tile != null) {
					tiles.add(parallaxTile(tile, where + ".tiles[" + i + "]"));
				}
			}
		}
		double rimEmissive = 0;
		List<CapeParallaxLayer.ColorEmissive> rimColors = List.of();
		class_2960 elytra = null;
		if (json.has("rim")) {
			// A non-object rim is reported. The rim defaults of 0, an empty colour list and no
			// elytra then stay in place.
			JsonObject rim = json.get("rim").isJsonObject() ? json.getAsJsonObject("rim") : null;
			if (rim == null) {
				problems.add(where + ".rim must be an object");
			} else {
				unknownKeys(rim, PARALLAX_RIM_KEYS, where + ".rim");
				rimEmissive = real(rim, "emissive", 0, 0, 1, where + ".rim.emissive");
				rimColors = colorEmissive(rim, where + ".rim");
				if (rim.has("elytra")) {
					elytra = file(string(rim, "elytra", null, where + ".rim.elytra"), where + ".rim.elytra");
				}
			}
		}
		// A tile comes back null only with a problem recorded. The contains(null) test and the
		// count check both keep a null tile out of the list handed to CapeParallaxLayer.
		if (problems.size() != before || tiles.contains(null) || rimColors == null) {
			return null;
		}
		CapeParallaxLayer parallax = new CapeParallaxLayer(base, baseEmissive, strength, maxOffset, minView,
				loop, tiles, rimEmissive, rimColors, elytra);
		String error = parallax.validationError();
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		return parallax;
	}

	/**
	 * Reads one parallax tile. texture and depth (0..4) are required. scroll defaults to [0, 0]
	 * with each axis within ±64.
	 */
	private CapeParallaxLayer.Tile parallaxTile(JsonObject json, String where) {
		unknownKeys(json, PARALLAX_TILE_KEYS, where);
		int before = problems.size();
		class_2960 texture = null;
		if (!json.has("texture")) {
			problems.add(where + ".texture is required");
		} else {
			texture = file(string(json, "texture", null, where + ".texture"), where + ".texture");
		}
		double depth = real(json, "depth", Double.NaN, 0,
				4, where + ".depth");
		double[] scroll = json.has("scroll")
				? reals(json, "scroll", where + ".scroll",
						-64, 64,
						-64, 64)
				: new double[] {0, 0};
		double emissive = real(json, "emissive", 0, 0, 1, where + ".emissive");
		List<CapeParallaxLayer.ColorEmissive> colors = colorEmissive(json, where);
		if (problems.size() != before || texture == null || scroll == null || colors == null) {
			return null;
		}
		return new CapeParallaxLayer.Tile(texture, depth, scroll[0], scroll[1], emissive, colors);
	}

	/**
	 * Reads a map of "#rrggbb" keys to emissive values in 0..1, with at most eight entries. For
	 * example, {"#ff0000": 0.8} becomes one ColorEmissive(0xff0000, 0.8). A missing map gives an
	 * empty list and any problem gives null.
	 */
	private List<CapeParallaxLayer.ColorEmissive> colorEmissive(JsonObject json, String where) {
		if (!json.has("colors")) {
			return List.of();
		}
		if (!json.get("colors").isJsonObject()) {
			problems.add(where + ".colors must be an object of \"#rrggbb\": emissive (0..1)");
			return null;
		}
		JsonObject colors = json.getAsJsonObject("colors");
		if (colors.size() > 8) {
			problems.add(where + ".colors holds at most " + 8 + " colours");
			return null;
		}
		int before = problems.size();
		List<CapeParallaxLayer.ColorEmissive> out = new ArrayList<>();
		for (String key : colors.keySet()) {
			if (!COLOR_PATTERN.matcher(key).matches()) {
				problems.add(where + ".colors: '" + key + "' must be a \"#rrggbb\" colour");
				continue;
			}
			double e = checkedReal(colors.get(key), 0, 1, where + ".colors[\"" + key + "\"]");
			out.add(new CapeParallaxLayer.ColorEmissive(
					Integer.parseInt(key.substring(1), 16), e));
		}
		return problems.size() == before ? out : null;
	}

	/**
	 * Reads a flipbook layer. grid and fps are required. frames defaults to every cell. blend is
	 * "alpha" or "add" and crossfade defaults to true. patches must hold 1..16.
	 */
	private CapeFlipbookLayer flipbook(JsonElement element, String where) {
		if (!element.isJsonObject()) {
			problems.add(where + " must be an object");
			return null;
		}
		JsonObject json = element.getAsJsonObject();
		unknownKeys(json, FLIPBOOK_KEYS, where);
		int before = problems.size();
		int cols = 1;
		int rows = 1;
		boolean grid = false;
		if (!json.has("grid")) {
			problems.add(where + ".grid is required: [cols, rows], whole numbers 1..16 each");
		} else {
			double[] g = reals(json, "grid", where + ".grid", 1,
					16, 1, 16);
			if (g != null) {
				grid = true;
				for (int i = 0; i < 2; i++) {
					if (g[i] != Math.rint(g[i])) {
						problems.add(where + ".grid[" + i + "] must be a whole number");
						grid = false;
					}
				}
				cols = (int) g[0];
				rows = (int) g[1];
			}
		}
		// When the grid failed, cells falls back to 16 × 16 = 256 so frames still has a bound. For
		// example, grid [3, 3] allows frames 1..9.
		int cells = grid ? cols * rows : 256;
		double frames = cells;
		if (json.has("frames")) {
			JsonElement e = json.get("frames");
			frames = e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
					? e.getAsDouble() : Double.NaN;
			if (!(frames >= 1) || !(frames <= cells) || frames != Math.rint(frames)) {
				problems.add(where + ".frames must be a whole number 1.." + cells + " (the grid's cells)");
			}
		}
		double fps = real(json, "fps", Double.NaN, 0.1,
				60, where + ".fps");
		boolean additive = false;
		if (json.has("blend")) {
			String blend = string(json, "blend", null, where + ".blend");
			if (blend != null && !blend.equals("alpha") && !blend.equals("add")) {
				problems.add(where + ".blend must be \"alpha\" or \"add\"");
			}
			additive = "add".equals(blend);
		}
		// crossfade is true unless it is given as false. A non-boolean value is reported and reads
		// as false.
		boolean crossfade = !json.has("crossfade") || bool(json, "crossfade", where + ".crossfade");
		// The sprite uses the same four-number check as flame sprites and defaults to the whole
		// texture.
		double[] sprite = json.has("sprite") ? flameSprite(json, where) : new double[] {0, 0, 1, 1};
		List<CapeFlipbookLayer.Patch> patches = new ArrayList<>();
		if (!json.has("patches")) {
			problems.add(where + ".patches is required: 1.." + 16 + " patches");
		} else {
			JsonArray array = list(json, "patches", 16, where);
			if (array != null && array.isEmpty()) {
				problems.add(where + ".patches must hold 1.." + 16 + " patches");
			}
			for (int i = 0; array != null && i < array.size(); i++) {
				JsonObject patch = entry(array, i, where + ".patches");
				if (patch != null) {
					patches.add(flipbookPatch(patch, where + ".patches[" + i + "]"));
				}
			}
		}
		CapeFlipbookLayer.React react = json.has("react")
				? flipbookReact(json.get("react"), where + ".react") : null;
		if (problems.size() != before || sprite == null) {
			return null;
		}
		CapeFlipbookLayer flipbook = new CapeFlipbookLayer(cols, rows, (int) frames, fps, additive,
				crossfade, sprite, patches, this.aspect, react);
		String error = flipbook.validationError();
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		return flipbook;
	}

	/**
	 * Every react value accepts any finite number. Missing values default to 0, except ease, which
	 * defaults to 0.35.
	 */
	private CapeFlipbookLayer.React flipbookReact(JsonElement element, String where) {
		if (!element.isJsonObject()) {
			problems.add(where + " must be an object");
			return null;
		}
		JsonObject json = element.getAsJsonObject();
		unknownKeys(json, FLIPBOOK_REACT_KEYS, where);
		double tilt = real(json, "tilt", 0, -ANY, ANY,
				where + ".tilt");
		double stretch = real(json, "stretch", 0, -ANY,
				ANY, where + ".stretch");
		double sway = real(json, "sway", 0, -ANY, ANY,
				where + ".sway");
		double ease = real(json, "ease", 0.35,
				-ANY, ANY, where + ".ease");
		return new CapeFlipbookLayer.React(tilt, stretch, sway, ease);
	}

	/**
	 * Reads one flipbook patch. at ([x −2..12, y −2..18]) and size ([w, h] 0.05..16) are required.
	 * pivot defaults to [0.5, 1.0] and speed to 1 in 0.1..4. depth accepts any finite number.
	 */
	private CapeFlipbookLayer.Patch flipbookPatch(JsonObject json, String where) {
		unknownKeys(json, FLIPBOOK_PATCH_KEYS, where);
		int before = problems.size();
		double[] at = null;
		if (!json.has("at")) {
			problems.add(where + ".at is required: [x, y] face pixels");
		} else {
			at = reals(json, "at", where + ".at", -2, 12,
					-2, 18);
		}
		double[] size = null;
		if (!json.has("size")) {
			problems.add(where + ".size is required: [w, h] world pixels");
		} else {
			size = reals(json, "size", where + ".size", 0.05,
					16, 0.05, 16);
		}
		double[] pivot = json.has("pivot") ? reals(json, "pivot", where + ".pivot", 0, 1, 0, 1)
				: new double[] {0.5, 1.0};
		double deg = real(json, "deg", 0, -360, 360,
				where + ".deg");
		double phase = real(json, "phase", 0,
				0, 1, where + ".phase");
		double speed = real(json, "speed", 1,
				0.1, 4, where + ".speed");
		boolean mirror = json.has("mirror") && bool(json, "mirror", where + ".mirror");
		int color = 0xFFFFFF;
		if (json.has("color")) {
			String hex = string(json, "color", null, where + ".color");
			if (hex == null || !COLOR_PATTERN.matcher(hex).matches()) {
				problems.add(where + ".color must be a \"#rrggbb\" colour");
			} else {
				color = Integer.parseInt(hex.substring(1), 16);
			}
		}
		double alpha = real(json, "alpha", 1,
				0, 1, where + ".alpha");
		double depth = real(json, "depth", 0,
				-ANY, ANY, where + ".depth");
		if (problems.size() != before || at == null || size == null || pivot == null) {
			return null;
		}
		return new CapeFlipbookLayer.Patch(at[0], at[1], size[0], size[1], pivot[0], pivot[1],
				deg, phase, speed, mirror,
				(color >> 16 & 0xff) / 255.0, (color >> 8 & 0xff) / 255.0, (color & 0xff) / 255.0,
				alpha, depth);
	}

	/**
	 * Reads a four-number sprite with only the ±1e6 bound from numbers(), then
	 * CapeSpineLayer.spriteError. The result is widened to double.
	 */
	private double[] flameSprite(JsonObject json, String where) {
		float[] sprite = numbers(json, "sprite", 4, 4, where + ".sprite");
		if (sprite == null) {
			return null;
		}
		String error = CapeSpineLayer.spriteError(sprite);
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		return new double[] {sprite[0], sprite[1], sprite[2], sprite[3]};
	}

	/**
	 * Returns the value even when it is not whole, after reporting it. Callers cast to int only
	 * after their count check.
	 */
	private double whole(JsonObject json, String key, double fallback, double min, double max, String where) {
		double value = real(json, key, fallback, min, max, where + "." + key);
		if (value != Math.rint(value)) {
			problems.add(where + "." + key + " must be a whole number");
		}
		return value;
	}

	/**
	 * Reads one smoke emitter. "from" picks the source: spine, head, hem or point. Which of range,
	 * across and offset are allowed depends on that source. The remaining numbers set rate, life,
	 * look and motion, mostly with defaults.
	 */
	private CapeSmokeLayer.Emitter emitter(JsonObject json, CapeSpine spine, boolean ref, double period,
			String where) {
		unknownKeys(json, EMITTER_KEYS, where);
		int before = problems.size();
		String from = string(json, "from", null, where + ".from");
		CapeSmokeLayer.Source source = from == null ? null : switch (from) {
			case "spine" -> CapeSmokeLayer.Source.SPINE;
			case "head" -> CapeSmokeLayer.Source.HEAD;
			case "hem" -> CapeSmokeLayer.Source.HEM;
			case "point" -> CapeSmokeLayer.Source.POINT;
			default -> null;
		};
		if (source == null) {
			problems.add(where + ".from must be spine, head, hem or point"
					+ (from == null ? "" : ", got '" + from + "'"));
			return null;
		}
		//Spine and head emitters need the layer's spine.
		boolean onSpine = source == CapeSmokeLayer.Source.SPINE || source == CapeSmokeLayer.Source.HEAD;
		// Spine and head emitters need a "ref" key on the layer. A head emitter also needs a head
		// track, which can only be checked once the spine resolved.
		if (onSpine && !ref) {
			problems.add(where + ": a " + from + " emitter needs the layer's ref (a spine)");
		} else if (source == CapeSmokeLayer.Source.HEAD && spine != null && spine.headTrack() < 0) {
			problems.add(where + ": a head emitter needs a \"head\" track on the spine");
		}
		//The emit zone: a stretch of the spine or of the hem.
		double rangeMax = source == CapeSmokeLayer.Source.HEM ? 10 : 1;
		double[] range = {0, rangeMax};
		if (json.has("range")) {
			if (source == CapeSmokeLayer.Source.HEAD || source == CapeSmokeLayer.Source.POINT) {
				problems.add(where + ".range is for spine and hem emitters only");
			} else {
				// reals() returns null on a bound failure and ordered() passes that null through.
				// The final null check rejects the emitter.
				range = ordered(reals(json, "range", where + ".range", 0, rangeMax, 0, rangeMax),
						where + ".range");
			}
		}
		double[] across = {0, 0};
		if (json.has("across")) {
			if (source != CapeSmokeLayer.Source.SPINE) {
				problems.add(where + ".across is for spine emitters only");
			} else {
				across = reals(json, "across", where + ".across", -8,
						8, -8, 8);
			}
		}
		double[] offset = {0, 0};
		if (json.has("offset")) {
			if (source == CapeSmokeLayer.Source.HEAD) {
				offset = reals(json, "offset", where + ".offset", -16,
						16, -16, 16);
			} else if (source == CapeSmokeLayer.Source.POINT) {
				// Point offsets are positions from 0..10 across and 0..24 down. Head offsets are
				// relative, within ±16 on both axes.
				offset = reals(json, "offset", where + ".offset", 0, 10,
						0, 24);
			} else {
				problems.add(where + ".offset is for head and point emitters only");
			}
		}
		// rate is required, in 0..80.
		double rate = real(json, "rate", Double.NaN, 0, 80, where + ".rate");
		double[] envelope = null;
		if (json.has("envelope")) {
			double[][] rows = realRows(json, "envelope", 2, where + ".envelope");
			if (rows != null) {
				envelope = new double[rows.length * 2];
				for (int i = 0; i < rows.length; i++) {
					envelope[2 * i] = rows[i][0];
					envelope[2 * i + 1] = rows[i][1];
				}
				// The envelope is flattened into [t0, v0, t1, v1, ...] and checked against the
				// loop period. When the period is 0 (an unresolved ref or a rejected period) the
				// check is skipped, because the problem has already been recorded.
				String error = period > 0 ? CapeSmokeLayer.envelopeError(envelope, period) : null;
				if (error != null) {
					problems.add(where + ": " + error);
				}
			}
		}
		// life defaults to [1, 2] seconds and size to [0.5, 1]. Each given pair must be ordered
		// and within its bounds.
		double[] life = pair(json, "life", new double[] {1, 2}, 0.1, 5,
				where);
		double[] size = pair(json, "size", new double[] {0.5, 1}, 0.05,
				8, where);
		double grow = real(json, "grow", 1,
				0.2, 4, where + ".grow");
		double alpha = real(json, "alpha", 0.5, 0, 1, where + ".alpha");
		double[] fade = json.has("fade")
				? reals(json, "fade", where + ".fade", 0, 1, 0, 1) : new double[] {0.2, 0.5};
		// The fade-in and fade-out shares must add up to at most 1. For example, [0.3, 0.8] adds
		// up to 1.1 and is rejected.
		if (fade != null && fade[0] + fade[1] > 1) {
			problems.add(where + ".fade must be [in, out] adding up to at most 1");
		}
		int color = 0xFFFFFF;
		if (json.has("color")) {
			String hex = string(json, "color", null, where + ".color");
			if (hex == null || !COLOR_PATTERN.matcher(hex).matches()) {
				problems.add(where + ".color must be a \"#rrggbb\" colour");
			} else {
				color = Integer.parseInt(hex.substring(1), 16);
			}
		}
		// cells is [first 0..15, count 1..16], both whole, with first + count ≤ 16. For example,
		// [12, 6] reaches 18 and is rejected.
		double[] cells = json.has("cells") ? reals(json, "cells", where + ".cells",
				0, 15, 1, 16)
				: new double[] {0, 1};
		if (cells != null && (cells[0] != Math.rint(cells[0]) || cells[1] != Math.rint(cells[1])
				|| cells[0] + cells[1] > 16)) {
			problems.add(where + ".cells must be whole numbers [first, count] with first + count <= "
					+ 16);
		}
		double inherit = real(json, "inherit", 0,
				0, 1.5, where + ".inherit");
		double attach = real(json, "attach", 0, 0, 1, where + ".attach");
		double release = real(json, "release", 0.5,
				0.05, 5, where + ".release");
		//An initial speed along a direction: a heading plus a half-cone spread, in degrees.
		double[] speed = pair(json, "speed", new double[] {0, 0},
				0, 8, where);
		// direction is [heading −360..360, half-cone spread 0..180] and defaults to {90, 30}.
		double[] direction = json.has("direction")
				? reals(json, "direction", where + ".direction", -360,
						360, 0, 180)
				: new double[] {90, 30};
		double buoyancy = real(json, "buoyancy", 0, -4,
				4, where + ".buoyancy");
		double drag = real(json, "drag", 1,
				0, 8, where + ".drag");
		double swirl = real(json, "swirl", 1,
				0, 4, where + ".swirl");
		double stretch = real(json, "stretch", 0,
				0, 3, where + ".stretch");
		double spin = real(json, "spin", 0,
				0, 4, where + ".spin");
		// The int casts of cells below happen only here, after both the whole-number check and the
		// count check have passed.
		if (problems.size() != before || range == null || across == null || offset == null || life == null
				|| size == null || fade == null || cells == null || speed == null || direction == null) {
			return null;
		}
		return new CapeSmokeLayer.Emitter(source, range[0], range[1], across[0], across[1],
				offset[0], offset[1], rate, envelope, life[0], life[1], size[0], size[1],
				grow, alpha, fade[0], fade[1],
				(color >> 16 & 0xff) / 255.0, (color >> 8 & 0xff) / 255.0, (color & 0xff) / 255.0,
				(int) cells[0], (int) cells[1], inherit, attach, release,
				speed[0], speed[1], direction[0], direction[1], buoyancy, drag, swirl, stretch, spin);
	}

	/** A [min, max] pair checked against its bounds and ordering; missing key means fallback. */
	private double[] pair(JsonObject json, String key, double[] fallback, double min, double max, String where) {
		// Both numbers share the same min and max bounds. Order is then checked by ordered().
		if (!json.has(key)) {
			return fallback;
		}
		return ordered(reals(json, key, where + "." + key, min, max, min, max), where + "." + key);
	}

	/**
	 * A null input passes straight through. Equal ends are allowed, so [2, 2] passes while [2, 1]
	 * is rejected.
	 */
	private double[] ordered(double[] pair, String where) {
		if (pair != null && pair[0] > pair[1]) {
			problems.add(where + " must be [lo, hi] with lo <= hi");
			return null;
		}
		return pair;
	}

	/** The spine a layer refs; reports and returns null when missing or unmatched. */
	private CapeSpine spineRef(JsonObject json, String where, boolean required) {
		// A missing ref is reported only when required. A present ref must be a string naming a
		// spine already in the map. A non-string ref gets both the string message and this one.
		if (!json.has("ref")) {
			if (required) {
				problems.add(where + ".ref is required: the name of a spine in \"spines\"");
			}
			return null;
		}
		String ref = string(json, "ref", null, where + ".ref");
		CapeSpine spine = ref == null ? null : spines.get(ref);
		if (spine == null) {
			problems.add(where + ".ref must name a spine in \"spines\"");
		}
		return spine;
	}

	/** An array under key, capped; missing key is empty, a non-array reports and returns null. */
	private JsonArray list(JsonObject json, String key, int max, String where) {
		// A missing key gives a fresh empty array, so callers that need at least one entry check
		// for emptiness themselves. Too many entries return null instead of truncating.
		if (!json.has(key)) {
			return new JsonArray();
		}
		JsonElement e = json.get(key);
		if (!e.isJsonArray()) {
			problems.add(where + "." + key + " must be an array");
			return null;
		}
		if (e.getAsJsonArray().size() > max) {
			problems.add(where + "." + key + " holds at most " + max + " entries, found "
					+ e.getAsJsonArray().size());
			return null;
		}
		return e.getAsJsonArray();
	}

	/** One entry of a list, reporting non-objects: null skips it. */
	private JsonObject entry(JsonArray array, int i, String where) {
		// The reported index is the array position, so messages point at the exact entry in the
		// JSON.
		if (!array.get(i).isJsonObject()) {
			problems.add(where + "[" + i + "] must be an object");
			return null;
		}
		return array.get(i).getAsJsonObject();
	}

	/** Rows of exactly width numbers each; null (with a reason) on any malformed row. */
	private float[][] numberRows(JsonObject json, String key, int width, String where) {
		// Stops at the first malformed row, so at most one row problem is reported per call. The
		// values are not range-checked here; the callers' validators do that.
		JsonArray array = json.has(key) ? array(json, key) : null;
		if (array == null) {
			problems.add(where + " is required");
			return null;
		}
		float[][] rows = new float[array.size()][];
		for (int k = 0; k < array.size(); k++) {
			JsonElement row = array.get(k);
			if (!row.isJsonArray() || row.getAsJsonArray().size() != width) {
				problems.add(where + "[" + k + "] must be an array of " + width + " numbers");
				return null;
			}
			rows[k] = new float[width];
			for (int c = 0; c < width; c++) {
				JsonElement v = row.getAsJsonArray().get(c);
				if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
					problems.add(where + "[" + k + "][" + c + "] must be a number");
					return null;
				}
				rows[k][c] = v.getAsFloat();
			}
		}
		return rows;
	}

	/**
	 * Reads a motion path. period is required in 0.5..120. Each key is exactly six numbers in the
	 * order named in the message, and the first malformed key returns null.
	 */
	private CapeLayerPath path(JsonObject parent, String where) {
		JsonObject json = object(parent, "path");
		if (json == null) {
			return null;
		}
		unknownKeys(json, PATH_KEYS, where);
		float period = number(json, "period", Float.NaN, 0.5f,
				120f, where + ".period");
		JsonArray array = json.has("keys") ? array(json, "keys") : null;
		if (array == null) {
			problems.add(where + ".keys is required: [[seconds, x, y, scale, degrees, alpha], ...]");
			return null;
		}
		float[][] keys = new float[array.size()][];
		for (int k = 0; k < array.size(); k++) {
			JsonElement key = array.get(k);
			if (!key.isJsonArray() || key.getAsJsonArray().size() != 6) {
				problems.add(where + ".keys[" + k + "] must be [seconds, x, y, scale, degrees, alpha]");
				return null;
			}
			keys[k] = new float[6];
			for (int c = 0; c < 6; c++) {
				JsonElement v = key.getAsJsonArray().get(c);
				if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
					problems.add(where + ".keys[" + k + "][" + c + "] must be a number");
					return null;
				}
				keys[k][c] = v.getAsFloat();
			}
		}
		String error = CapeLayerPath.validationError(period, keys);
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		//Scaled to the cape's length.
		return CapeLayerPath.of(period, keys).withAspect(this.aspect);
	}

	/**
	 * depth defaults to 0 within ±8. The angle block replaces the defaults direct 1, grazing 1,
	 * from 0.1, to 0.75 and side 0. A non-object angle returns null after object() reports it.
	 */
	private CapeViewDepth view(JsonObject json, String where) {
		float depth = number(json, "depth", 0, -8f, 8f,
				where + ".depth");
		float direct = 1;
		float grazing = 1;
		float from = 0.1f;
		float to = 0.75f;
		float side = 0;
		if (json.has("angle")) {
			JsonObject angle = object(json, "angle");
			if (angle == null) {
				return null;
			}
			String at = where + ".angle";
			unknownKeys(angle, ANGLE_KEYS, at);
			direct = number(angle, "direct", direct, 0, 1, at + ".direct");
			grazing = number(angle, "grazing", grazing, 0, 1, at + ".grazing");
			from = number(angle, "from", from, 0, 1, at + ".from");
			to = number(angle, "to", to, 0, 1, at + ".to");
			side = number(angle, "side", side, -1, 1, at + ".side");
		}
		String error = CapeViewDepth.validationError(depth, direct, grazing, from, to, side);
		if (error != null) {
			problems.add(where + ": " + error);
			return null;
		}
		return new CapeViewDepth(depth, direct, grazing, from, to, side);
	}

	/**
	 * A null cycle can only come from a bloomCycle that failed in cycle(), which has already
	 * recorded its problem. delay and spin are read and range-checked before role, so their
	 * problems are reported even when role is missing.
	 */
	private CapeBloomMotion bloom(JsonObject json, String where, CapeBloomCycle cycle) {
		if (json == null || cycle == null) {
			return null;
		}
		unknownKeys(json, BLOOM_KEYS, where);
		String role = string(json, "role", null, where + ".role");
		float delay = number(json, "delay", 0f, 0, 60f, where + ".delay");
		float spin = number(json, "spin", 0f, -3600f,
				3600f, where + ".spin");
		if (role == null) {
			problems.add(where + ".role is required: part, aura, point or echo");
			return null;
		}
		return switch (role) {
			case "part" -> {
				// A part's delay may not exceed the cycle's stagger. For example, with a stagger
				// of 0.5 s, a delay of 0.6 is reported, though the motion is still built.
				if (delay > cycle.staggerSeconds()) {
					problems.add(where + ".delay must be at most the cycle's stagger ("
							+ cycle.staggerSeconds() + " s)");
				}
				yield CapeBloomMotion.part(cycle, delay, spin);
			}
			case "aura" -> CapeBloomMotion.aura(cycle, spin);
			case "point" -> CapeBloomMotion.point(cycle);
			case "echo" -> CapeBloomMotion.echo(cycle, delay);
			default -> {
				problems.add(where + ".role must be part, aura, point or echo, got '" + role + "'");
				yield null;
			}
		};
	}

	/**
	 * Reads a layer's damage reveal out of its mapping. The program is named here;
	 * the mask and timing come from the cape's damage cycle.
	 */
	private CapeReveal reveal(JsonObject mapping, String where, Damage damage) {
		// A "reveal" value that is not a string was reported by string() and gives null here.
		if (!mapping.has("reveal")) {
			return null;
		}
		String name = string(mapping, "reveal", null, where);
		if (name == null) {
			return null;
		}
		CapeRevealProgram program = switch (name) {
			case "tear" -> CapeRevealProgram.TEAR;
			case "edge" -> CapeRevealProgram.EDGE;
			case "flash" -> CapeRevealProgram.FLASH;
			default -> null;
		};
		if (program == null) {
			problems.add(where + " must be tear, edge or flash, got '" + name + "'");
			return null;
		}
		// The program name is checked before the damage cycle, so an unknown name is reported on
		// its own even on a cape without a damageCycle.
		if (damage == null) {
			problems.add(where + " needs a damageCycle (with its mask) on the cape");
			return null;
		}
		return new CapeReveal(damage.mask(), program, damage.cycle(), damage.stagger());
	}

	/** The cape's damage block: mask required, every timing beat defaulting to DEFAULT_DAMAGE. */
	private Damage damage(JsonObject json) {
		// Reads the cape's damageCycle. mask is a required .png file. Each timing beat falls back
		// to DEFAULT_DAMAGE's value, and stagger falls back to DEFAULT_STAGGER.
		if (json == null) {
			return null;
		}
		String where = "damageCycle";
		unknownKeys(json, DAMAGE_KEYS, where);
		if (!json.has("mask")) {
			problems.add(where + ".mask is required (the damage mask .png)");
			return null;
		}
		class_2960 mask = file(string(json, "mask", null, where + ".mask"), where + ".mask");
		CapeDamageCycle d = DEFAULT_DAMAGE;
		// The constructor order here is firstIntact, strike, burning, healing, hold. The
		// DEFAULT_DAMAGE values therefore read as firstIntact 2, strike 0.22, burning 4.0, healing
		// 1.25 and hold 1.0.
		CapeDamageCycle cycle = new CapeDamageCycle(
				number(json, "firstIntact", (float) d.firstIntact(), 0, 600f,
						where + ".firstIntact"),
				number(json, "strike", (float) d.strike(), 0.05f,
						600f, where + ".strike"),
				number(json, "burning", (float) d.burning(), 0, 600f,
						where + ".burning"),
				number(json, "healing", (float) d.healing(), 0.05f,
						600f, where + ".healing"),
				number(json, "hold", (float) d.hold(), 0, 600f, where + ".hold"));
		float stagger = number(json, "stagger", DEFAULT_STAGGER, 0, 60f,
				where + ".stagger");
		// An invalid mask name gives no Damage at all. Layers that ask for a reveal then get the
		// "needs a damageCycle" problem as well.
		return mask == null ? null : new Damage(mask, cycle, stagger);
	}

	/** The cape's bloom timeline: every beat authored, defaulting to GLORY_TO_HANUMAN. */
	private CapeBloomCycle cycle(JsonObject json) {
		// Each beat falls back to the matching GLORY_TO_HANUMAN value and is range-checked. A
		// missing bloomCycle never reaches this method, because cape() uses GLORY_TO_HANUMAN
		// directly.
		if (json == null) {
			return null;
		}
		String where = "bloomCycle";
		unknownKeys(json, CYCLE_KEYS, where);
		CapeBloomCycle d = CapeBloomCycle.GLORY_TO_HANUMAN;
		// Whatever the constructor rejects with IllegalArgumentException is reported under the
		// bloom-and-collapse message, and the cycle becomes null. Bloom layers then get no motion.
		try {
			return new CapeBloomCycle(
					number(json, "dormant", d.dormantSeconds(), 0, 600f,
							where + ".dormant"),
					number(json, "bloom", d.bloomSeconds(), 0.05f,
							600f, where + ".bloom"),
					number(json, "hover", d.hoverSeconds(), 0.05f,
							600f, where + ".hover"),
					number(json, "collapse", d.collapseSeconds(), 0.05f,
							600f, where + ".collapse"),
					number(json, "firstBloom", d.firstBloomSeconds(), 0, 600f,
							where + ".firstBloom"),
					number(json, "stagger", d.staggerSeconds(), 0, 600f,
							where + ".stagger"),
					number(json, "float", d.floatPixels(), -4f, 4f,
							where + ".float"),
					number(json, "drift", d.driftDegrees(), -45f, 45f,
							where + ".drift"),
					number(json, "breathe", d.breathePeriodSeconds(), 0.05f,
							600f, where + ".breathe"),
					number(json, "flash", d.flashSeconds(), 0.01f,
							600f, where + ".flash"));
		} catch (IllegalArgumentException e) {
			problems.add(where + ": bloom and collapse must each be longer than stagger");
			return null;
		}
	}

	/** Validates a texture file name and registers it as part of the folder. */
	private class_2960 file(String name, String where) {
		// A null name means the caller has already reported why, so no second message is added
		// here.
		if (name == null) {
			return null;
		}
		if (!isValidFileName(name)) {
			problems.add(where + " must be a lowercase .png file name in the cape folder ([a-z0-9_.-]),"
					+ " got '" + name + "'");
			return null;
		}
		// The name is recorded before the id is built, so it appears in the Result's file list
		// even if this cape is later rejected.
		files.add(name);
		return textureIn(textureDir, name);
	}

	/**
	 * Each unknown key is reported separately with the allowed list in sorted order. The object is
	 * still parsed, so one stray key does not hide other problems.
	 */
	private void unknownKeys(JsonObject json, Set<String> allowed, String where) {
		for (String key : json.keySet()) {
			if (!allowed.contains(key)) {
				problems.add(where + ": unknown key '" + key + "' (allowed: "
						+ String.join(", ", allowed.stream().sorted().toList()) + ")");
			}
		}
	}

	/**
	 * A missing key returns the fallback without a problem. A present non-string value returns
	 * null with a problem, so callers cannot tell a null fallback from a bad value except by the
	 * problem count.
	 */
	private String string(JsonObject json, String key, String fallback, String where) {
		if (!json.has(key)) {
			return fallback;
		}
		JsonElement e = json.get(key);
		if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
			problems.add(where + " must be a string");
			return null;
		}
		return e.getAsString();
	}

	/**
	 * The key must be present, since json.get is used without a has check. Every caller tests
	 * has(key) first.
	 */
	private boolean bool(JsonObject json, String key, String where) {
		JsonElement e = json.get(key);
		if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
			problems.add(where + " must be true or false");
			return false;
		}
		return e.getAsBoolean();
	}

	/**
	 * A NaN fallback marks the key as required. When missing it is reported and 0 is returned, so
	 * the parse can go on without a real value.
	 */
	private float number(JsonObject json, String key, float fallback, float min, float max, String where) {
		if (!json.has(key)) {
			if (Float.isNaN(fallback)) {
				problems.add(where + " is required");
				return 0;
			}
			return fallback;
		}
		return checked(json.get(key), min, max, where);
	}

	/**
	 * Out-of-range values are reported and also clamped, so later arithmetic stays within bounds.
	 * For example, bounds 0..10 with 12 report and return 10. A non-finite value returns min.
	 */
	private float checked(JsonElement e, float min, float max, String where) {
		if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
			problems.add(where + " must be a number");
			return 0;
		}
		float value = e.getAsFloat();
		if (!Float.isFinite(value) || value < min || value > max) {
			problems.add(where + " must be between " + min + " and " + max + ", got " + e.getAsString());
			return Math.max(min, Math.min(max, Float.isFinite(value) ? value : min));
		}
		return value;
	}

	//Double twins of the accessors above.
	private double real(JsonObject json, String key, double fallback, double min, double max, String where) {
		// Mirrors number() in double precision. NaN as the fallback again means the key is
		// required.
		if (!json.has(key)) {
			if (Double.isNaN(fallback)) {
				problems.add(where + " is required");
				return 0;
			}
			return fallback;
		}
		return checkedReal(json.get(key), min, max, where);
	}

	/**
	 * Same checks and clamping as checked(), in double precision.
	 */
	private double checkedReal(JsonElement e, double min, double max, String where) {
		if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
			problems.add(where + " must be a number");
			return 0;
		}
		double value = e.getAsDouble();
		if (!Double.isFinite(value) || value < min || value > max) {
			problems.add(where + " must be between " + min + " and " + max + ", got " + e.getAsString());
			return Math.max(min, Math.min(max, Double.isFinite(value) ? value : min));
		}
		return value;
	}

	/**
	 * bounds holds a min and a max for each element, so eight bounds mean four numbers. The key
	 * must be present, which every caller tests first. The array is returned only when none of its
	 * elements added a problem.
	 */
	private double[] reals(JsonObject json, String key, String where, double... bounds) {
		JsonElement e = json.get(key);
		int count = bounds.length / 2;
		if (!e.isJsonArray() || e.getAsJsonArray().size() != count) {
			problems.add(where + " must be an array of " + count + " numbers");
			return null;
		}
		double[] out = new double[count];
		int before = problems.size();
		for (int i = 0; i < count; i++) {
			out[i] = checkedReal(e.getAsJsonArray().get(i), bounds[2 * i], bounds[2 * i + 1],
					where + "[" + i + "]");
		}
		return problems.size() == before ? out : null;
	}

	/** Unbounded rows of exactly width finite numbers each; null (with a reason) on any malformed row. */
	private double[][] realRows(JsonObject json, String key, int width, String where) {
		// The key must be present. Unlike numberRows, non-finite values are refused here, and
		// there are no bounds beyond that.
		JsonElement e = json.get(key);
		if (!e.isJsonArray()) {
			problems.add(where + " must be an array of [" + width + " numbers] rows");
			return null;
		}
		JsonArray array = e.getAsJsonArray();
		double[][] rows = new double[array.size()][];
		for (int k = 0; k < array.size(); k++) {
			JsonElement row = array.get(k);
			if (!row.isJsonArray() || row.getAsJsonArray().size() != width) {
				problems.add(where + "[" + k + "] must be an array of " + width + " numbers");
				return null;
			}
			rows[k] = new double[width];
			for (int c = 0; c < width; c++) {
				JsonElement v = row.getAsJsonArray().get(c);
				if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()
						|| !Double.isFinite(v.getAsDouble())) {
					problems.add(where + "[" + k + "][" + c + "] must be a number");
					return null;
				}
				rows[k][c] = v.getAsDouble();
			}
		}
		return rows;
	}

	/**
	 * Accepts between minCount and maxCount numbers, each within ±1e6. A missing key is reported
	 * by array() with the bare key, not the full path.
	 */
	private float[] numbers(JsonObject json, String key, int minCount, int maxCount, String where) {
		JsonArray array = array(json, key);
		if (array == null) {
			return null;
		}
		if (array.size() < minCount || array.size() > maxCount) {
			problems.add(where + " must have " + (minCount == maxCount ? minCount : minCount + " or " + maxCount)
					+ " numbers");
			return null;
		}
		float[] out = new float[array.size()];
		int before = problems.size();
		for (int i = 0; i < out.length; i++) {
			out[i] = checked(array.get(i), -1e6f, 1e6f, where + "[" + i + "]");
		}
		return problems.size() == before ? out : null;
	}

	/**
	 * A missing key and a non-object value get the same message, which names the bare key rather
	 * than the full path.
	 */
	private JsonObject object(JsonObject json, String key) {
		JsonElement e = json.get(key);
		if (e == null || !e.isJsonObject()) {
			problems.add(key + " must be an object");
			return null;
		}
		return e.getAsJsonObject();
	}

	/**
	 * Like object(): a missing key counts as not an array, and the message names the bare key.
	 */
	private JsonArray array(JsonObject json, String key) {
		JsonElement e = json.get(key);
		if (e == null || !e.isJsonArray()) {
			problems.add(key + " must be an array");
			return null;
		}
		return e.getAsJsonArray();
	}

	/**
	 * A missing key gives an empty list without a problem. Over MAX_PULSE_TERMS entries gives an
	 * empty list with one. Non-object entries are reported and left out, so the returned list can
	 * be shorter than the array.
	 */
	private List<JsonObject> objects(JsonObject json, String key, String where) {
		if (!json.has(key)) {
			return List.of();
		}
		JsonArray array = array(json, key);
		if (array == null) {
			return List.of();
		}
		if (array.size() > MAX_PULSE_TERMS) {
			problems.add(where + "." + key + " has more than " + MAX_PULSE_TERMS + " entries");
			return List.of();
		}
		List<JsonObject> out = new ArrayList<>();
		for (int i = 0; i < array.size(); i++) {
			if (array.get(i).isJsonObject()) {
				out.add(array.get(i).getAsJsonObject());
			} else {
				problems.add(where + "." + key + "[" + i + "] must be an object");
			}
		}
		return out;
	}
}
