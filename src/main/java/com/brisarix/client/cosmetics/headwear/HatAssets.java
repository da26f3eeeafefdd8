package com.brisarix.client.cosmetics.headwear;

import com.brisarix.client.BrisarixClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The bundled mesh models and the colour textures that passed validation.
 *
 * <p>Loading is forgiving rather than fatal. A model that is missing, unreadable or fails
 * {@link HatMesh} validation is logged and every colour of that style becomes unavailable. A texture
 * that is missing or not a PNG of the expected size makes just that colour unavailable. A colour is
 * offered only when both its mesh and its texture loaded.
 */
public final class HatAssets {

    /** The exact width and height every colour texture must have. */
    static final int TEXTURE_SIZE = 256;

    private final Map<HatVariant.Style, HatMesh> meshes;
    private final Set<HatVariant> available;

    HatAssets(Map<HatVariant.Style, HatMesh> meshes, Set<HatVariant> available) {
        // Unmodifiable copies, so later changes to the maps passed in cannot alter which meshes or
        // colours are offered.
        this.meshes = Map.copyOf(meshes);
        this.available = Set.copyOf(available);
    }

    /** Loads every model and texture from a resource lookup, logging and dropping each failure. */
    static HatAssets load(Function<String, InputStream> open) {
        Map<HatVariant.Style, HatMesh> meshes = new EnumMap<>(HatVariant.Style.class);
        for (HatVariant.Style style : HatVariant.Style.values()) {
            try (InputStream in = open.apply(style.meshResource())) {
                // A null stream means the resource is absent. Throwing Invalid sends it through
                // the same rejection log as a malformed model.
                if (in == null) throw new HatMesh.Invalid(List.of("missing " + style.meshResource()));
                meshes.put(style, HatMesh.read(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (HatMesh.Invalid rejected) {
                BrisarixClient.LOGGER.error("Hat mesh '{}' rejected; {} hats unavailable: {}",
                        style.id, style.displayName, rejected.getMessage());
            } catch (IOException failed) {
                BrisarixClient.LOGGER.error("Hat mesh '{}' unreadable; {} hats unavailable ({})",
                        style.id, style.displayName, failed.getClass().getSimpleName());
            }
        }
        Set<HatVariant> available = new HashSet<>();
        for (HatVariant variant : HatVariant.ALL) {
            // A colour needs its shape; without the mesh the colour stays unavailable.
            if (!meshes.containsKey(variant.style())) continue;
            String resource = "/assets/" + variant.texture().method_12836()
                    + "/" + variant.texture().method_12832();
            // Only the PNG header is read: signature, IHDR chunk and its width and height.
            try (InputStream in = open.apply(resource)) {
                // readNBytes stops early on a short file, and validPng rejects anything under 24
                // bytes, so a truncated texture is treated as missing.
                if (in != null && validPng(in.readNBytes(24))) {
                    available.add(variant);
                } else {
                    BrisarixClient.LOGGER.error(
                            "Hat texture '{}' is missing or not a {}x{} PNG; that colour is unavailable",
                            variant.id(), TEXTURE_SIZE, TEXTURE_SIZE);
                }
            } catch (IOException e) {
                BrisarixClient.LOGGER.error("Hat texture '{}' unreadable ({})",
                        variant.id(), e.getClass().getSimpleName());
            }
        }
        return new HatAssets(meshes, available);
    }

    static HatAssets fromJar() {
        // The texture paths built above start with '/', so Class.getResourceAsStream resolves them
        // from the classpath root rather than from this package.
        return load(HatAssets.class::getResourceAsStream);
    }

    /** Whether a PNG header has a valid signature and an IHDR of exactly TEXTURE_SIZE square. */
    static boolean validPng(byte[] head) {
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        if (head.length < 24) return false;
        for (int i = 0; i < signature.length; i++) if (head[i] != signature[i]) return false;
        // IHDR must be the first chunk. Its type sits at bytes 12 to 15, after the signature and
        // the chunk's length field.
        if (head[12] != 'I' || head[13] != 'H' || head[14] != 'D' || head[15] != 'R') return false;
        // Width is at bytes 16 to 19 and height at 20 to 23, both big-endian. Only exactly 256 by
        // 256 passes, so a 128 or 512 square texture is rejected here even though bundles accept
        // it.
        return readInt(head, 16) == TEXTURE_SIZE && readInt(head, 20) == TEXTURE_SIZE;
    }

    private static int readInt(byte[] b, int at) {
        // Masking with 0xff stops negative bytes from sign-extending. For example, bytes 00 00 01
        // 00 give 256.
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16)
                | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    /** The shape of a colour, or {@code null} when that colour is unavailable and must stay hidden. */
    public HatMesh mesh(HatVariant variant) {
        // This checks the colour, not just the style, so a loaded mesh still yields null when this
        // colour's texture failed.
        return variant != null && available.contains(variant) ? meshes.get(variant.style()) : null;
    }

    public boolean available(HatVariant variant) {
        return variant != null && available.contains(variant);
    }

}
