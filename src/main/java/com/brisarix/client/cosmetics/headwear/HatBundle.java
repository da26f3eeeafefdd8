/*
 * Verifies one downloaded hat bundle and unpacks it into a Decoded record. decode checks the size
 * cap and the SHA-256 first, then the root JSON's format, id and version, then the manifest's keys
 * and fields, and only then decodes the base64 mesh and texture files the manifest names. Every
 * failure surfaces as an IllegalArgumentException, including HatMesh.Invalid, which extends it, so
 * a caller can reject a bundle with a single catch.
 */
package com.brisarix.client.cosmetics.headwear;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.badge.StrictJson;
import com.brisarix.client.cosmetics.cape.remote.CapeBundle;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Decodes and verifies one catalog hat bundle. The bundle is fully validated before any name, mesh or
 * texture is exposed.
 */
public final class HatBundle {

    /**
     * Cap of 12 × 1024 × 1024 = 12,582,912 bytes, checked before any hashing or parsing work is
     * done.
     */
    static final int MAX_BYTES = 12 * 1024 * 1024;
    /**
     * Bounds on the texture's side length; together with the power-of-two test in textureSize they
     * admit exactly 64, 128, 256, 512 and 1024.
     */
    static final int MIN_TEXTURE = 64;
    static final int MAX_TEXTURE = 1024;
    /**
     * Every key hat.json may carry; version is not among them, so the version is only compared at
     * the bundle root.
     */
    private static final Set<String> MANIFEST_KEYS = Set.of(
            "format", "id", "name", "mesh", "texture", "tips");
    /**
     * One to 64 of these characters plus a .json or .png suffix; a slash can never match, so a
     * name cannot point into a directory.
     */
    private static final Pattern FILE = Pattern.compile("[a-z0-9_.-]{1,64}\\.(json|png)");

    /**
     * The verified result; texture holds the raw PNG bytes as stored in the bundle, and tips is
     * false when the manifest omits it.
     */
    public record Decoded(String id, long version, String sha256, String name,
                          boolean tips, HatMesh mesh, byte[] texture) {}

    private HatBundle() {}

    public static Decoded decode(String id, long version, String expectedSha256, byte[] bytes) {
        if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("bundle is too large");
        String sha256 = CapeBundle.sha256(bytes);
        // A null expected hash rejects the bundle outright; otherwise the comparison ignores
        // letter case.
        if (expectedSha256 == null || !expectedSha256.equalsIgnoreCase(sha256)) {
            throw new IllegalArgumentException("bundle does not match the catalog's SHA-256");
        }
        JsonObject root = StrictJson.object(new String(bytes, StandardCharsets.UTF_8));
        if (StrictJson.wholeNumber(root, "format") != 1
                || !id.equals(StrictJson.string(root, "id"))
                || StrictJson.wholeNumber(root, "version") != version) {
            throw new IllegalArgumentException("bundle is for a different hat, version or format");
        }
        JsonElement manifestElement = root.get("manifest");
        JsonElement filesElement = root.get("files");
        if (manifestElement == null || !manifestElement.isJsonObject()
                || filesElement == null || !filesElement.isJsonObject()) {
            throw new IllegalArgumentException("bundle has no manifest or files");
        }
        JsonObject manifest = manifestElement.getAsJsonObject();
        JsonObject files = filesElement.getAsJsonObject();
        // Any key outside MANIFEST_KEYS rejects the whole bundle rather than being ignored.
        for (String key : manifest.keySet()) {
            if (!MANIFEST_KEYS.contains(key)) throw new IllegalArgumentException("hat.json has an unknown key");
        }
        if (StrictJson.wholeNumber(manifest, "format") != 1
                || !id.equals(StrictJson.string(manifest, "id"))) {
            throw new IllegalArgumentException("hat.json is not format 1 for this hat");
        }
        String name = StrictJson.string(manifest, "name");
        if (!validName(name)) throw new IllegalArgumentException("hat.json name is not 1-48 printable characters");
        String meshFile = fileName(manifest, "mesh", "mesh.json", ".json");
        String textureFile = fileName(manifest, "texture", "texture.png", ".png");
        // A missing tips key means false; a present one must pass StrictJson.bool.
        boolean tips = manifest.has("tips") && StrictJson.bool(manifest, "tips");
        HatMesh mesh = HatMesh.read(new StringReader(
                new String(file(files, meshFile), StandardCharsets.UTF_8)));
        byte[] texture = file(files, textureFile);
        if (textureSize(texture) < 0) {
            throw new IllegalArgumentException(
                    "texture is not a square power-of-two PNG of " + MIN_TEXTURE + " to " + MAX_TEXTURE + " px");
        }
        return new Decoded(id, version, sha256, name, tips, mesh, texture);
    }

    /**
     * Length is counted in code points, so a character outside the Basic Multilingual Plane counts
     * once: 48 emoji are 96 chars yet pass. isBlank rejects a name made only of whitespace.
     */
    static boolean validName(String name) {
        int length = name.codePointCount(0, name.length());
        return length >= 1 && length <= 48 && !name.isBlank()
                && name.codePoints().noneMatch(Character::isISOControl);
    }

    /**
     * Returns the side length, or -1 when rejected. It compares the first eight bytes with the
     * fixed signature, requires the IHDR chunk type at bytes 12..15, and reads width and height
     * big-endian at 16..23. For example 256×256 returns 256, 200×200 fails bitCount, 2048×2048
     * exceeds MAX_TEXTURE. A width with its top bit set reads negative and fails the minimum.
     */
    static int textureSize(byte[] png) {
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        if (png.length < 24) return -1;
        for (int i = 0; i < signature.length; i++) if (png[i] != signature[i]) return -1;
        if (png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') return -1;
        int width = readInt(png, 16);
        int height = readInt(png, 20);
        boolean accepted = width == height && width >= MIN_TEXTURE && width <= MAX_TEXTURE
                && Integer.bitCount(width) == 1;
        return accepted ? width : -1;
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16)
                | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    private static String fileName(JsonObject manifest, String key, String fallback, String extension) {
        String name = manifest.has(key) ? StrictJson.string(manifest, key) : fallback;
        // A name such as a..json matches FILE but is refused for its '..'; the suffix check keeps
        // a .png name out of the mesh slot and vice versa.
        if (FILE.matcher(name).matches() && !name.contains("..") && name.endsWith(extension)) return name;
        throw new IllegalArgumentException("hat.json " + key + " is not a " + extension + " file name");
    }

    /**
     * Any IllegalArgumentException raised while fetching or decoding the entry is rethrown under
     * one message that names the file.
     */
    private static byte[] file(JsonObject files, String name) {
        try {
            return Base64.getDecoder().decode(StrictJson.string(files, name));
        } catch (IllegalArgumentException cause) {
            throw new IllegalArgumentException("'" + name + "' is missing or not base64");
        }
    }

}
