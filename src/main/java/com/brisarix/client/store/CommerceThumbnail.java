/*
 * Decodes every PNG in a package into downscaled frame sets, then composites a front-view
 * thumbnail for a given time in seconds. The constructor treats the base texture and each
 * sheet-mapped glow layer as a frame sheet, cropping its front face region. Every other PNG is
 * resampled whole. It also builds animation timing from matching .mcmeta files, plate crops and
 * reveal masks. render draws the base through the outline, blends glow layers over it, and then
 * either lays out plates or narrows the result; renderShieldAtlas pastes that face into a stored
 * 256x256 atlas.
 */
package com.brisarix.client.store;

import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeGlowLayer;
import com.brisarix.client.cosmetics.cape.CapeLayerEvaluator;
import com.brisarix.client.cosmetics.cape.CapeLayerMapping;
import com.brisarix.client.cosmetics.cape.CapeOutline;
import com.brisarix.client.cosmetics.cape.CapePlates;
import com.brisarix.client.cosmetics.cape.CapeQuads;
import com.brisarix.client.cosmetics.cape.CapeReveal;
import com.brisarix.client.cosmetics.cape.texture.CapeAnimationSpec;
import com.brisarix.client.cosmetics.cape.texture.CapeRevealMask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.class_2960;

/** Software compositor that renders a cape or shield package into a front-view thumbnail. */
final class CommerceThumbnail {
    /**
     * Cape thumbnails hold 8 pixels per face unit over a 10x16 face, and shield thumbnails 4
     * pixels per unit over a 12x22 face, matching the 10/16 and 12/22 spans used when cropping
     * sheets.
     */
    static final int WIDTH = 80;
    static final int HEIGHT = 128;
    static final int SHIELD_WIDTH = 48;
    static final int SHIELD_HEIGHT = 88;
    /**
     * Plates are read only for capes, and the atlas buffer exists only for shields.
     */
    private final CapeDefinition cape; private final boolean shield; private final int width, height; private final int[] shieldAtlas;
    private final Map<class_2960, Frames> images = new HashMap<>();
    private final Map<class_2960, CapeRevealMask> masks = new HashMap<>();
    private final Map<class_2960, CapeAnimationSpec> animations = new HashMap<>();
    /**
     * Plate crops exist only for sheet textures of capes with plates, indexed first by animation
     * frame and then by plate.
     */
    private final Map<class_2960, Pixels[][]> plateFrames = new HashMap<>(); private final CapePlates plates;
    private final CapeLayerEvaluator quadLayers = new CapeLayerEvaluator();

    /**
     * Throws IOException when a PNG cannot be decoded or a shield atlas has unusable dimensions.
     */
    CommerceThumbnail(CommerceCapePackage pack) throws IOException {
        cape = pack.cape(); shield = pack.shield(); plates = shield ? null : cape.plates(); width = shield ? SHIELD_WIDTH : WIDTH; height = shield ? SHIELD_HEIGHT : HEIGHT; shieldAtlas = shield ? new int[256 * 256] : null;
        HashSet<class_2960> sheetTextures = new HashSet<>();
        sheetTextures.add(cape.texture());
        // Textures in this set are sliced as stacked frames with a one-unit border; all other
        // images become a single resampled frame.
        for (CapeGlowLayer layer : cape.glowLayers()) if (layer.mapping().isSheet()) sheetTextures.add(layer.texture());
        for (var entry : pack.files().entrySet()) {
            if (!entry.getKey().method_12832().endsWith(".png")) continue;
            // ImageIO.read returns null when no reader accepts the bytes, so that case is turned
            // into an IOException here.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(entry.getValue())); if (image == null) throw new IOException("Invalid preview image");
            boolean sheet = sheetTextures.contains(entry.getKey());
            // Shield sheets stack square frames, so a 64x192 image yields 3 frames. Non-sheets
            // always get one frame, and the max keeps a sheet at one frame or more.
            int count = sheet ? Math.max(1, shield ? image.getHeight() / image.getWidth() : CapeAnimationSpec.frameCountFor(image.getWidth(), image.getHeight())) : 1;
            // Unit is source pixels per texel of the 64-wide layout, e.g. 2 for a 128-wide sheet.
            int unit = sheet ? Math.max(1, image.getWidth() / 64) : 0;
            int frameHeight = sheet ? (shield ? image.getWidth() : image.getWidth()/2) : image.getHeight();
            // The atlas must be a multiple of 64 wide, at least 64, with whole square frames; its
            // top square is nearest-sampled down to 256x256, so for a 128-wide image x=255 reads
            // source column 127.
            if (shield && entry.getKey().equals(cape.texture())) {
                if (image.getWidth() < 64 || image.getWidth() % 64 != 0 || image.getHeight() % image.getWidth() != 0) throw new IOException("Invalid shield atlas");
                for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) shieldAtlas[y*256+x] = image.getRGB(x * image.getWidth() / 256, y * image.getWidth() / 256);
            }
            Pixels[] frames = new Pixels[count];
            for (int frame = 0; frame < count; frame++) {
                // Non-sheet frames are capped at WIDTH by HEIGHT even in shield mode, not at the
                // thumbnail size.
                int fw = sheet ? width : Math.min(WIDTH, image.getWidth()), fh = sheet ? height : Math.min(HEIGHT, frameHeight);
                int[] argb = new int[fw * fh];
                for (int y = 0; y < fh; y++) for (int x = 0; x < fw; x++) {
                    // Sheet columns start one unit in; for a cape with unit 1, x=79 reads 1 +
                    // 79*10/80 = 10.
                    int sx = sheet ? unit + (int)((long)x * (shield ? 12 : 10) * unit / width) : (int)((long)x * image.getWidth() / fw);
                    // Non-sheets have count 1, so this reduces to plain vertical scaling of the
                    // whole image.
                    int sy = sheet ? frame * frameHeight + unit + (int)((long)y * (shield ? 22 : 16) * unit / height) : frame * (frameHeight / count) + (int)((long)y * (frameHeight / count) / fh);
                    // The clamps keep rounded sample positions inside the image.
                    argb[y * fw + x] = image.getRGB(Math.min(image.getWidth()-1, sx), Math.min(image.getHeight()-1, sy));
                }
                frames[frame] = new Pixels(fw, fh, argb);
            }
            if (sheet && plates != null) plateFrames.put(entry.getKey(), cropPlates(image, count, unit, frameHeight));
            byte[] metadata = pack.files().get(entry.getKey().method_45136(entry.getKey().method_12832() + ".mcmeta"));
            // Timing is parsed only for multi-frame images; with a single frame, Frames.at always
            // returns frame 0.
            CapeAnimationSpec timing = count > 1 ? CapeAnimationSpec.parse(count, metadata == null ? null : new String(metadata, StandardCharsets.UTF_8), new ArrayList<>()) : null;
            images.put(entry.getKey(), new Frames(frames, timing)); image.flush();
        }
        // Each reveal mask id must name a PNG decoded above; computeIfAbsent builds a mask shared
        // by several layers only once.
        for (CapeGlowLayer layer : cape.glowLayers()) if (layer.reveal() != null) {
            class_2960 id = layer.reveal().mask(); Pixels pixels = images.get(id).frames[0];
            masks.computeIfAbsent(id, k -> CapeRevealMask.fromArgb(pixels.width, pixels.height, pixels.argb));
        }
    }

    /** Composites the base texture and glow layers at the given time. */
    int[] render(double seconds) {
        int[] out = new int[width * height]; Pixels base = images.get(cape.texture()).at(seconds);
        CapeOutline outline = shield ? null : cape.outline();
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            // Pixel centres are mapped into 10x16 face units for the outline test, e.g. x=0
            // becomes 0.0625; pixels outside it start transparent.
            out[y * width + x] = outline == null || outline.contains((x + .5f) * 10f / width, (y + .5f) * 16f / height) ? base.at(x, y) : 0;
        }
        for (CapeGlowLayer layer : cape.glowLayers()) {
            Frames image = images.get(layer.texture()); CapeLayerMapping mapping = layer.mapping();
            float strength = Math.clamp(layer.pulse().intensity(seconds) * mapping.strength(seconds), 0f, 1f);
            // Parallax layers are never drawn in the thumbnail, and layers whose combined strength
            // is at most 0.02 are skipped.
            if (image == null || strength <= .02f || mapping.isParallax()) continue;
            if (mapping.isQuads()) { drawQuads(out, quadLayers.quads(mapping, seconds, 1f), image.at(seconds), mapping.repeat(), strength, outline, mapping.isAdditive()); continue; }
            CapeReveal reveal = layer.reveal(); CapeRevealMask mask = reveal == null ? null : masks.get(reveal.mask());
            // Capes replay the reveal cycle in a loop starting at its first intact time, so with
            // period 4 and seconds 9 elapsed is firstIntact + 1; shields use the raw time.
            double elapsed = reveal == null ? 0 : (shield ? seconds : reveal.cycle().firstIntact() + (seconds % reveal.cycle().period()));
            float[] sample = new float[3];
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                if (outline != null && !outline.contains((x + .5f) * 10f / width, (y + .5f) * 16f / height)) continue;
                // Each pixel reads the nearest mask cell, e.g. an 8-wide mask over 80 pixels maps
                // x=40 to column 4; with no mask built, the layer draws nothing.
                float alpha = strength; if (reveal != null) { if (mask == null) continue; int cell = (y * mask.height() / height) * mask.width() + x * mask.width() / width; alpha *= reveal.program().alpha(mask, cell, reveal.cycle(), elapsed, reveal.stagger()); }
                if (alpha <= .01f) continue; int color;
                // Sheet layers were cropped exactly like the base, so they line up pixel for
                // pixel.
                if (mapping.isSheet()) color = image.at(seconds).at(x, y);
                else {
                    // The sampler writes the texture u, v and an alpha factor into the three
                    // slots.
                    float fx = (x + .5f) * 10f / width, fy = (y + .5f) * 16f / height; mapping.sample(fx, fy, seconds, sample); alpha *= sample[2];
                    // Non-repeating layers drop samples outside the unit square; repeating ones
                    // wrap through Pixels.at.
                    if (alpha <= .01f) continue; if (!mapping.repeat() && (sample[0] < 0 || sample[0] >= 1 || sample[1] < 0 || sample[1] >= 1)) continue;
                    Pixels pixels = image.at(seconds); color = pixels.at((int)(sample[0] * pixels.width), (int)(sample[1] * pixels.height));
                }
                out[y * width + x] = over(out[y * width + x], color, alpha);
            }
        }
        // Plate layout takes the full face plus the outline's length scale; otherwise the face is
        // narrowed only when that scale exceeds 1.
        if (plates != null) return withPlates(out, seconds, outline == null ? 1f : outline.lengthScale());
        return outline == null || outline.lengthScale() <= 1f ? out : narrowed(out, outline.lengthScale());
    }

    /** Raster the exact declared quadrilaterals, not a screen-space bounding box. */
    private void drawQuads(int[] out, CapeQuads quads, Pixels pixels, boolean repeat, float strength,
            CapeOutline outline, boolean additive) {
        // Quad corners are in face units, scaled here to pixels; each quad is split along its 0-2
        // diagonal into two triangles.
        float sx = width / 10f, sy = height / 16f;
        for (int q = 0; q < quads.count(); q++) {
            float alpha = quads.alpha(q) * quads.fade(q, 1f) * strength; if (alpha <= .01f) continue;
            int tint = (channel(quads.red(q)) << 16) | (channel(quads.green(q)) << 8) | channel(quads.blue(q));
            triangle(out, quads, q, 0, 1, 2, sx, sy, pixels, repeat, tint, alpha, outline, additive);
            triangle(out, quads, q, 2, 3, 0, sx, sy, pixels, repeat, tint, alpha, outline, additive);
        }
    }

    private void triangle(int[] out, CapeQuads quads, int q, int a, int b, int c, float sx, float sy, Pixels pixels, boolean repeat, int tint, float alpha, CapeOutline outline, boolean additive) {
        float ax = quads.x(q, a) * sx, ay = quads.y(q, a) * sy, bx = quads.x(q, b) * sx, by = quads.y(q, b) * sy, cx = quads.x(q, c) * sx, cy = quads.y(q, c) * sy;
        // Only triangles with negative signed area are drawn; the negated test also drops
        // zero-area and NaN cases.
        float area = edge(ax, ay, bx, by, cx, cy); if (!(area < 0)) return;
        // The bounding box is clamped to the image, so off-screen parts cost nothing.
        int x0 = Math.max(0, (int)Math.floor(Math.min(ax, Math.min(bx, cx)))), x1 = Math.min(width - 1, (int)Math.ceil(Math.max(ax, Math.max(bx, cx))));
        int y0 = Math.max(0, (int)Math.floor(Math.min(ay, Math.min(by, cy)))), y1 = Math.min(height - 1, (int)Math.ceil(Math.max(ay, Math.max(by, cy))));
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
            float px = x + .5f, py = y + .5f; float wa = edge(bx, by, cx, cy, px, py), wb = edge(cx, cy, ax, ay, px, py), wc = edge(ax, ay, bx, by, px, py);
            // The tie rule accepts a zero edge weight only for one direction of an edge, and the
            // shared diagonal runs in opposite directions in the two triangles, so a centre lying
            // exactly on it is filled once.
            if (!inside(wa, bx, by, cx, cy) || !inside(wb, cx, cy, ax, ay) || !inside(wc, ax, ay, bx, by) || (outline != null && !outline.contains(px / sx, py / sy))) continue;
            // Dividing by the area turns the edge weights into barycentric weights summing to 1,
            // which interpolate the corner texture coordinates.
            wa /= area; wb /= area; wc /= area; float u = wa * quads.u(q, a) + wb * quads.u(q, b) + wc * quads.u(q, c), v = wa * quads.v(q, a) + wb * quads.v(q, b) + wc * quads.v(q, c);
            int tx = (int)Math.floor(u * pixels.width), ty = (int)Math.floor(v * pixels.height);
            // Repeating textures are left unclamped and wrap in Pixels.at.
            if (!repeat) { tx = Math.clamp(tx, 0, pixels.width - 1); ty = Math.clamp(ty, 0, pixels.height - 1); }
            int texel = tinted(pixels.at(tx, ty), tint);
            out[y * width + x] = additive ? add(out[y * width + x], texel, alpha) : over(out[y * width + x], texel, alpha);
        }
    }
    /**
     * Twice the signed area of triangle a, b, p; its sign tells which side of edge a-b the point
     * lies on.
     */
    private static float edge(float ax, float ay, float bx, float by, float px, float py) { return (bx - ax) * (py - ay) - (by - ay) * (px - ax); }
    private static boolean inside(float e, float ax, float ay, float bx, float by) {
        return e < 0 || e == 0 && (by > ay || (by == ay && bx > ax));
    }
    /**
     * Clamps to 0..1 and scales with rounding, so 0.5 becomes 128.
     */
    private static int channel(float value) { return Math.round(Math.clamp(value, 0f, 1f) * 255f); }
    private static int tinted(int argb, int tint) {
        int result = argb & 0xFF000000;
        // Multiplies each colour channel by the tint with rounding, e.g. 200 with 128 gives
        // (25600+127)/255 = 100; alpha is kept unchanged.
        for (int shift = 16; shift >= 0; shift -= 8) result |= ((((argb >>> shift) & 255) * ((tint >>> shift) & 255) + 127) / 255) << shift;
        return result;
    }

    /**
     * Each plate's uv rectangle, in texel units times unit, is resampled to the plate's rect size
     * at 8 pixels per face unit, e.g. a 2.5-unit width gives 20 pixels.
     */
    private Pixels[][] cropPlates(BufferedImage image, int count, int unit, int frameHeight) {
        Pixels[][] out = new Pixels[count][plates.count()];
        for (int frame = 0; frame < count; frame++) for (int p = 0; p < plates.count(); p++) {
            float[] rect = plates.plate(p).rect(), uv = plates.plate(p).uv();
            int cw = Math.max(1, Math.round(rect[2] * WIDTH / 10f)), ch = Math.max(1, Math.round(rect[3] * HEIGHT / 16f));
            int[] argb = new int[cw * ch];
            for (int y = 0; y < ch; y++) for (int x = 0; x < cw; x++) {
                int sx = (int)((uv[0] + (x + .5f) / cw * uv[2]) * unit); int sy = frame * frameHeight + (int)((uv[1] + (y + .5f) / ch * uv[3]) * unit);
                argb[y * cw + x] = image.getRGB(Math.min(image.getWidth() - 1, sx), Math.min(image.getHeight() - 1, sy));
            }
            out[frame][p] = new Pixels(cw, ch, argb);
        }
        return out;
    }

    private int[] withPlates(int[] face, double seconds, float lengthScale) {
        float[] b = plates.bounds(); float span = b[1] - b[0];
        // Picks one horizontal scale that fits the plate bounds in both directions and stretches
        // the vertical scale by lengthScale. For bounds -1..11 by 16 at scale 1, kx is min(6.67,
        // 8) = 6.67.
        float kx = Math.min(width / span, height / (b[2] * lengthScale)), ky = kx * lengthScale;
        // Centres the bounds horizontally; in that example left is 6.67 pixels.
        float left = (width - span * kx) / 2f - b[0] * kx;
        float faceX = width / 10f, faceY = height / 16f; int[] out = new int[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            float fx = (x + .5f - left) / kx, fy = (y + .5f) / ky;
            // Redraws the flat face inside the fitted frame by nearest lookup into the face
            // buffer.
            if (fx >= 0 && fx < 10 && fy >= 0 && fy < 16) out[y*width+x] = face[Math.min(height-1, (int)(fy * faceY)) * width + Math.min(width-1, (int)(fx * faceX))];
        }
        ArrayList<Float> strengths = new ArrayList<>(); ArrayList<Pixels[]> layerFrames = new ArrayList<>();
        // Only sheet layers without a reveal and with plate crops tint the plates, using the same
        // strength rule as render.
        for (CapeGlowLayer layer : cape.glowLayers()) if (layer.mapping().isSheet() && layer.reveal() == null && plateFrames.containsKey(layer.texture())) {
            float s = Math.clamp(layer.pulse().intensity(seconds) * layer.mapping().strength(seconds), 0f,1f); if (s <= .02f) continue;
            Pixels[][] f = plateFrames.get(layer.texture()); CapeAnimationSpec t = images.get(layer.texture()).timing;
            // Frame lookup uses 20 ticks per second, as Frames.at does.
            strengths.add(s); layerFrames.add(f[t == null ? 0 : t.frameAt((int)(seconds * 20))]);
        }
        Pixels[][] baseFrames = plateFrames.get(cape.texture()); CapeAnimationSpec baseTiming = images.get(cape.texture()).timing;
        Pixels[] base = baseFrames == null ? null : baseFrames[baseTiming == null ? 0 : baseTiming.frameAt((int)(seconds * 20))];
        // Later plates in paint order draw over earlier ones, shadows included.
        for (int p : plates.paintOrder()) {
            // The shadow offset grows with depth, e.g. depth 1 gives 0.32 by 0.46 face units.
            float[] r = plates.plate(p).rect(), shift = new float[2]; float shadowX = .2f + .12f * plates.plate(p).depth(), shadowY = .3f + .16f * plates.plate(p).depth();
            plates.shiftAt(p, seconds, shift);
            // This is a plate-derived contact shadow, not a constant cast shadow: the opaque pixels are the shadow caster.
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                float fx = (x + .5f - left) / kx - shift[0], fy = (y + .5f) / ky - shift[1]; int i = y * width + x;
                // Only pixels already drawn are darkened, by up to 40% black scaled by the opacity
                // of the plate pixel under the offset point.
                if (base != null && out[i] >>> 24 > 0 && plates.contains(p, fx - shadowX, fy - shadowY)) {
                    int a = sample(base[p], r, fx - shadowX, fy - shadowY) >>> 24;
                    if (a > 0) out[i] = over(out[i], 0xFF000000, .4f * a / 255f);
                }
            }
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                float fx = (x + .5f - left) / kx - shift[0], fy = (y + .5f) / ky - shift[1];
                if (!plates.contains(p, fx, fy)) continue; int i = y * width + x;
                // Each plate is drawn at its animated shift, base first, then each glow layer at
                // its strength.
                if (base != null) out[i] = over(out[i], sample(base[p], r, fx, fy), 1f);
                for (int l = 0; l < layerFrames.size(); l++) out[i] = over(out[i], sample(layerFrames.get(l)[p], r, fx, fy), strengths.get(l));
            }
        }
        return out;
    }

    private static int sample(Pixels crop, float[] rect, float fx, float fy) {
        // Maps face units into the crop through the plate rect, clamping so edge samples stay
        // inside.
        int x = (int)((fx - rect[0]) / rect[2] * crop.width), y = (int)((fy - rect[1]) / rect[3] * crop.height);
        return crop.argb[Math.clamp(y, 0, crop.height - 1) * crop.width + Math.clamp(x, 0, crop.width - 1)];
    }

    private int[] narrowed(int[] face, float scale) {
        // Squeezes the face horizontally by the scale and centres it, e.g. scale 1.25 gives 64
        // columns starting at 8; the side columns stay transparent.
        int[] out = new int[width * height]; int inner = Math.max(1, Math.round(width / scale)), left = (width - inner) / 2;
        for (int y = 0; y < height; y++) for (int x = 0; x < inner; x++) out[y * width + left + x] = face[y * width + (x * width / inner)];
        return out;
    }

    /** Shield atlas with the rendered face copied in at offset (4, 4). */
    int[] renderShieldAtlas(double seconds) {
        if (!shield) throw new IllegalStateException("Not a shield package");
        // Cloning keeps the stored atlas unchanged between calls.
        int[] atlas = shieldAtlas.clone(); int[] face = render(seconds);
        // Each face row is copied to row y + 4, column 4 of the 256-wide atlas.
        for (int y = 0; y < SHIELD_HEIGHT; y++) System.arraycopy(face, y * SHIELD_WIDTH, atlas, (y + 4) * 256 + 4, SHIELD_WIDTH);
        return atlas;
    }

    /**
     * Coordinates wrap with floorMod, so x = -1 reads the last column, which gives repeating
     * textures their tiling.
     */
    private record Pixels(int width, int height, int[] argb) { int at(int x, int y) { return argb[Math.floorMod(y, height) * width + Math.floorMod(x, width)]; } }
    /**
     * Frames are chosen at 20 ticks per second; single-frame images have no timing and always use
     * frame 0.
     */
    private record Frames(Pixels[] frames, CapeAnimationSpec timing) { Pixels at(double seconds) { return frames[timing == null ? 0 : timing.frameAt((int)(seconds * 20))]; } }

    /**
     * Alpha combines as in over, but background colour is weighted by its full alpha, so the
     * channels can exceed 255 and are capped.
     */
    static int add(int background, int foreground, float strength) {
        int a = Math.clamp(Math.round((foreground >>> 24) * strength), 0, 255), b = background >>> 24, opacity = a + b * (255 - a) / 255;
        if (opacity == 0) return background;
        int result = opacity << 24; for (int shift = 16; shift >= 0; shift -= 8) {
            int v = (((foreground >>> shift) & 255) * a + ((background >>> shift) & 255) * b) / opacity;
            result |= Math.min(255, v) << shift;
        }
        return result;
    }

    /**
     * Integer source-over: opaque red at strength 0.5 on opaque black gives alpha 128, opacity 255
     * and red 255*128/255 = 128; two transparent inputs give 0.
     */
    static int over(int background, int foreground, float strength) {
        int a = Math.clamp(Math.round((foreground >>> 24) * strength), 0, 255), b = background >>> 24, opacity = a + b * (255 - a) / 255;
        if (opacity == 0) return 0; int result = opacity << 24;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int v = (((foreground >>> shift) & 255) * a + ((background >>> shift) & 255) * b * (255 - a) / 255) / opacity;
            result |= v << shift;
        }
        return result;
    }
}
