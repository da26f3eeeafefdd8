package com.brisarix.client.cosmetics.cape.model;

import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.external.CapeManifest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_2960;

/**
 * Parses a cape model and resolves its texture references from the texture
 * folder, enforcing the model size limits.
 *
 * <p>A missing texture is reported as a problem rather than leaving a broken
 * cape. File access is injected, so no archive reading happens here.
 */
public record ModelCape(CapeModel model, List<class_2960> textures) {
	public ModelCape {
		// Copies into an unmodifiable list, so later changes to the caller's list don't reach the
		// model; a null element throws.
		textures = List.copyOf(textures);
	}

	/**
	 * A null cape means the model must not be published. Files lists every texture the model
	 * names, whether found or not.
	 */
	public record Attached(CapeDefinition cape, List<String> files, List<String> problems) {}

	/**
	 * Parses the geo, checks its textures, and returns the definition carrying
	 * the model, or null with the problems that prevent publication. Without a
	 * model file the cape is returned unchanged.
	 */
	public static Attached attach(CapeDefinition cape, String modelFile, String textureDir,
			Function<String, byte[]> read) {
		List<String> problems = new ArrayList<>();
		List<String> files = new ArrayList<>();
		if (modelFile == null) {
			return new Attached(cape, files, problems);
		}

		byte[] geoBytes = read.apply(modelFile);
		if (geoBytes == null) {
			problems.add("missing model '" + modelFile + "'");
			return new Attached(null, files, problems);
		}
		// Checked on the raw bytes before any decoding; 4194304 bytes is 4 MB.
		if (geoBytes.length > 4194304) {
			problems.add("'" + modelFile + "' is larger than 4 MB");
			return new Attached(null, files, problems);
		}

		CapeModel.Result parsed = CapeModel.parse(new String(geoBytes, StandardCharsets.UTF_8));
		for (String problem : parsed.problems()) {
			problems.add(modelFile + ": " + problem);
		}
		if (parsed.model() == null) {
			return new Attached(null, files, problems);
		}

		List<class_2960> textures = new ArrayList<>();
		long totalPixels = 0;
		for (CapeModel.Texture texture : parsed.model().textures()) {
			byte[] png = read.apply(texture.file());
			if (png == null) {
				problems.add("missing model texture '" + texture.file() + "'");
			} else if (png.length >= 24) {
				// PNG IHDR width and height, big-endian
				long w = readInt(png, 16) & 0xFFFFFFFFL;
				long h = readInt(png, 20) & 0xFFFFFFFFL;
				// The masks above read the header fields as unsigned, so a value with the top bit
				// set stays positive.
				totalPixels += w * h;
				// 4194304 is 2048 x 2048, so this tests area. 4096 x 1024 also fails, and 1024 x
				// 1024 (1048576) passes.
				if (w * h > 4194304L) {
					problems.add("model texture '" + texture.file() + "' is larger than 2048x2048 pixels");
				}
			}
			files.add(texture.file());
			textures.add(CapeManifest.textureIn(textureDir, texture.file()));
		}
		// 12582912 is three full 2048 x 2048 textures.
		if (totalPixels > 12582912L) {
			problems.add("the model's textures exceed 12582912 pixels in total");
		}
		// Every texture is checked before returning, so the caller sees all problems at once.
		if (!problems.isEmpty()) {
			return new Attached(null, files, problems);
		}
		return new Attached(cape.withModel(new ModelCape(parsed.model(), textures)), files, problems);
	}

	/**
	 * Big-endian 32-bit read of the four bytes starting at o.
	 */
	private static int readInt(byte[] b, int o) {
		return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | b[o + 3] & 0xFF;
	}
}
