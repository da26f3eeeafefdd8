package com.brisarix.client.cosmetics.cape.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brisarix.client.BrisarixClient;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.external.CapeManifest;
import com.brisarix.client.cosmetics.cape.external.ExternalCapeFolder;
import com.brisarix.client.cosmetics.cape.model.ModelCape;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

/**
 * A remote cape bundle: a JSON object {@code {format, id, version, manifest, files:{path: base64}}}.
 * Decoding first checks the bytes against the SHA-256 the catalogue advertised, then parses the
 * manifest with the same reader as local capes and checks every image's PNG signature and size.
 */
public final class CapeBundle {
	/** The bundle layout version this reader understands. */
	public static final int FORMAT = 1;

	/** A verified cape: its identity, digest, parsed definition, and its file bytes by texture. */
	public record Decoded(String id, int version, String sha256, CapeDefinition cape, Map<class_2960, byte[]> files) {
	}

	private CapeBundle() {
	}

	/**
	 * Decodes and verifies a bundle. {@code expectedSha256} is the checksum the catalogue advertised
	 * for this version; the bundle is rejected unless its bytes hash to it. The checksum check
	 * precedes parsing so that only the promised bytes are ever decoded.
	 */
	public static Decoded decode(String capeId, int version, String expectedSha256, byte[] bytes) {
		String sha256 = sha256(bytes);
		// A missing advertised checksum rejects the bundle outright. Case is ignored because
		// sha256 yields lowercase hex, so an uppercase advertised digest still matches.
		if (expectedSha256 == null || !expectedSha256.equalsIgnoreCase(sha256)) {
			throw new IllegalArgumentException("bundle does not match the catalog's SHA-256");
		}

		JsonObject root;
		try {
			// getAsJsonObject throws on valid JSON that is not an object, so arrays and bare
			// values get the same rejection as syntax errors.
			root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("bundle is not a JSON object");
		}

		// Read every field defensively: a hostile response can type any of them wrongly.
		String manifest;
		// Header faults are collected so that one rejection names all of them. Manifest, image and
		// size problems join this list later.
		List<String> problems = new ArrayList<>();
		try {
			if (!root.has("format") || root.get("format").getAsInt() != FORMAT) {
				problems.add("unsupported bundle format");
			}
			if (!root.has("id") || !capeId.equals(root.get("id").getAsString())
					|| !root.has("version") || root.get("version").getAsInt() != version) {
				problems.add("bundle is for a different cape or version");
			}
			if (!root.has("manifest") || !root.get("manifest").isJsonPrimitive()
					|| !root.has("files") || !root.get("files").isJsonObject()) {
				problems.add("bundle has no manifest or files");
			}
			// This throw stays inside the try on purpose. A plain IllegalArgumentException is not
			// among the caught types, so the joined message reaches the caller.
			if (!problems.isEmpty()) {
				throw new IllegalArgumentException(String.join("; ", problems));
			}
			manifest = root.get("manifest").getAsString();
		} catch (IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
			throw new IllegalArgumentException("bundle fields have the wrong types");
		}
		// The limit counts UTF-16 chars of the decoded string, not bytes.
		if (manifest.length() > 65536L) {
			throw new IllegalArgumentException("cape.json is too large");
		}

		// For example, cape "x" at version 3 gives "remote/x/3", so each version gets its own
		// directory.
		String dir = "remote/" + capeId + "/" + version;
		CapeManifest.Result result = CapeManifest.parse(capeId, manifest, dir);
		problems.addAll(result.problems());

		JsonObject encoded = root.getAsJsonObject("files");
		Map<class_2960, byte[]> files = new HashMap<>();
		long total = 0;
		for (String name : result.files()) {
			byte[] image = file(encoded, name, problems);
			if (image == null) {
				continue;
			}
			String problem = ExternalCapeFolder.checkPng(name, image, image.length);
			if (problem != null) {
				problems.add(problem);
				continue;
			}
			// Only images that pass checkPng count towards the total.
			total += image.length;
			class_2960 texture = CapeManifest.textureIn(dir, name);
			files.put(texture, image);
			// An animation sidecar, if present, is registered next to its texture.
			if (encoded.has(name + ".mcmeta")) {
				byte[] meta = file(encoded, name + ".mcmeta", problems);
				// A sidecar is capped on its own at 65536 bytes and never counts towards the image
				// total.
				if (meta != null && meta.length <= 65536L) {
					files.put(texture.method_45136(texture.method_12832() + ".mcmeta"), meta);
				} else if (meta != null) {
					problems.add(name + ".mcmeta is too large");
				}
			}
		}

		// A cape may carry a 3D model. A model that cannot be used is not fatal: the standard cape
		// still draws. Its files count towards the same total size limit as the images.
		CapeDefinition cape = result.cape();
		if (result.model() != null && cape != null) {
			List<String> modelProblems = new ArrayList<>();
			// The lookup yields null for an absent file without adding a problem. Problems from
			// model files go to modelProblems, so they can withdraw the model but never fail the
			// bundle.
			ModelCape.Attached attached = ModelCape.attach(cape, result.model(), dir,
					file -> encoded.has(file) ? file(encoded, file, modelProblems) : null);
			modelProblems.addAll(attached.problems());

			Map<class_2960, byte[]> modelFiles = new HashMap<>();
			long modelBytes = 0;
			// Every model file is checked as the bundle's images are; any problem withdraws the
			// model as a whole.
			for (String file : attached.files()) {
				byte[] image = encoded.has(file) ? file(encoded, file, modelProblems) : null;
				String problem = image == null ? null
						: ExternalCapeFolder.checkPng(file, image, image.length);
				if (problem != null) {
					modelProblems.add(problem);
				} else if (image != null) {
					modelBytes += image.length;
					modelFiles.put(CapeManifest.textureIn(dir, file), image);
				}
			}

			// The model is all or nothing: its cape, bytes and files are merged only when no model
			// problem was recorded.
			if (attached.cape() != null && modelProblems.isEmpty()) {
				cape = attached.cape();
				total += modelBytes;
				files.putAll(modelFiles);
			} else {
				BrisarixClient.LOGGER.warn(
						"Cape '{}' v{}: its model is unusable, drawing the standard cape ({})",
						capeId, version, String.join("; ", modelProblems));
			}
		}

		// 33554432 is 32 × 1024 × 1024, a 32 MiB cap shared by the images and any adopted model
		// files.
		if (total > 33554432L) {
			problems.add("its images are too large in total");
		}
		// A null definition is fatal even when no problem was listed.
		if (!problems.isEmpty() || cape == null) {
			throw new IllegalArgumentException(String.join("; ", problems));
		}
		return new Decoded(capeId, version, sha256, cape, Map.copyOf(files));
	}

	/**
	 * Returns null and records a problem when the entry is absent or cannot be decoded. A
	 * non-string entry throws in getAsString and is reported as invalid base64.
	 */
	private static byte[] file(JsonObject files, String name, List<String> problems) {
		if (!files.has(name)) {
			problems.add("missing image '" + name + "'");
			return null;
		}
		try {
			return Base64.getDecoder().decode(files.get(name).getAsString());
		} catch (RuntimeException e) {
			problems.add("'" + name + "' is not valid base64");
			return null;
		}
	}

	/** The lowercase hex SHA-256 of the bytes. */
	public static String sha256(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e); // Mandatory in every JRE.
		}
	}
}
