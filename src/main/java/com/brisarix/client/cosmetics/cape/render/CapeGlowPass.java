/*
 * Holds the settings of one glow layer and draws it by handing the cape mesh one of several draw
 * routines. set must run first: it fixes the texture, clamped strength, mapping frame and reveal
 * data, and clears the reaction offsets, so react must come after it. parallaxTiles must also
 * follow set, since it reads the new mapping and texture. While the mesh draws, it calls back into
 * this object as face and cell shader: view fixes the view direction, then shade fills in uv and
 * alpha for each point. The view range from registerViews is not cleared by set and carries over
 * when the pass is re-targeted.
 */
package com.brisarix.client.cosmetics.cape.render;

import com.brisarix.client.cosmetics.cape.CapeLayerMapping;
import com.brisarix.client.cosmetics.cape.CapeParallaxLayer;
import com.brisarix.client.cosmetics.cape.CapeReveal;
import com.brisarix.client.cosmetics.cape.CapeViewDepth;
import com.brisarix.client.cosmetics.cape.texture.CapeCoverage;
import com.brisarix.client.cosmetics.cape.texture.CapeRevealMask;
import com.brisarix.client.cosmetics.cape.texture.CapeTextureLoader;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.class_11659;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

/**
 * A glow layer drawn over the cape mesh. It also serves as the mesh's face and cell shader,
 * covering sheet, surface, spine, layer-quad, reveal and parallax mappings.
 */
public final class CapeGlowPass implements class_11659.class_11660, CapeMesh.FaceShader, CapeMesh.CellShader {
    private final CapeMesh mesh;
    private class_2960 texture;
    private int color;
    private CapeLayerMapping mapping = CapeLayerMapping.SHEET;
    private final CapeLayerMapping.Frame frame = new CapeLayerMapping.Frame();

    private double seconds;
    private float strength;
    private float detail = 1.0F;
    private CapeReveal reveal;
    private CapeRevealMask mask;
    private CapeCoverage coverage;
    private double elapsed;
    private float reactForward;
    private float reactSide;
    private boolean lit;
    private final class_2960[] parallaxTiles = new class_2960[3];

    public CapeGlowPass(CapeMesh mesh) {
        this.mesh = mesh;
    }

    /** Re-targets the pass as an unlit, full-bright glow. */
    public void set(class_2960 texture, float intensity, CapeLayerMapping mapping,
                    double seconds, float detail, CapeReveal reveal, CapeRevealMask mask,
                    double elapsed) {
        set(texture, intensity, mapping, seconds, detail, reveal, mask, elapsed, false);
    }

    public void set(class_2960 texture, float intensity, CapeLayerMapping mapping,
                    double seconds, float detail, CapeReveal reveal, CapeRevealMask mask,
                    double elapsed, boolean lit) {
        this.lit = lit;
        this.reveal = reveal;
        this.mask = mask;
        this.elapsed = elapsed;
        this.texture = texture;
        // Coverage is loaded only for unlit, non-parallax passes; when it is present, sparse and
        // clear let the mesh skip fully clear regions.
        this.coverage = lit || mapping.isParallax() ? null : CapeTextureLoader.coverage(texture);
        // Intensity is clamped to 0..1. For 0.5 the alpha is round(127.5) = 128, so color becomes
        // 0x80FFFFFF; an intensity of 1.4 gives 255.
        strength = Math.max(0.0F, Math.min(1.0F, intensity));
        int alpha = Math.round(strength * 255.0F);
        color = alpha << 24 | 0xFFFFFF;
        this.mapping = mapping;
        this.seconds = seconds;
        // Moves the shared frame to this mapping at the given time, and shade samples through that
        // frame.
        frame.at(mapping, seconds);
        this.detail = detail;
        reactForward = 0.0F;
        reactSide = 0.0F;
    }

    /** Sets the reaction offsets handed to layer-quad draws; reset by {@code set}. */
    public void react(float forward, float side) {
        reactForward = forward;
        reactSide = side;
    }

    /** Resolves the parallax tile textures, falling back to the pass texture. */
    public void parallaxTiles(UnaryOperator<class_2960> resolve) {
        List<CapeParallaxLayer.Tile> tiles = mapping.isParallax()
                ? mapping.parallax().tiles() : List.of();
        for (int i = 0; i < parallaxTiles.length; i++) {
            // Slots without a tile, and all three slots when the mapping is not parallax, fall
            // back to the pass texture. Two tiles, for example, leave slot 2 holding the pass
            // texture.
            parallaxTiles[i] = i < tiles.size() ? resolve.apply(tiles.get(i).texture()) : texture;
        }
    }

    /** The resolved texture of one parallax tile. */
    public class_2960 parallaxTile(int index) {
        // Valid indices are 0 to 2.
        return parallaxTiles[index];
    }

    public class_2960 texture() {
        return texture;
    }

    public CapeLayerMapping mapping() {
        return mapping;
    }

    boolean reveals() {
        return reveal != null;
    }

    public boolean lit() {
        return lit;
    }

    float strength() {
        return strength;
    }

    double seconds() {
        return seconds;
    }

    CapeLayerMapping.Frame frame() {
        return frame;
    }

    @Override
    public void render(class_4587.class_4665 entry, class_4588 consumer) {
        // Viewed mappings aim the mesh at the view before drawing. Parallax aims it on its own
        // branch below.
        if (mapping.isViewed()) {
            mesh.aimView(entry);
        }
        if (mapping.isParallax()) {
            mesh.aimView(entry);
            // Parallax shades through the window shader and uses the mesh light instead of the
            // fixed 15728880.
            mesh.drawOuterFace(entry, consumer, window, mesh.light(), class_4608.field_21444);
        } else if (mapping.isSpine()) {
            mesh.drawSpine(entry, consumer, mapping.spine(), seconds, color,
                    15728880, class_4608.field_21444);
        } else if (mapping.isRig() || mapping.isSmoke() || mapping.isFlame() || mapping.isFlipbook()) {
            mesh.drawLayerQuads(entry, consumer, mapping, seconds, detail, strength,
                    15728880, class_4608.field_21444, reactForward, reactSide);
        } else if (reveal != null && mask != null) {
            mesh.drawOuterFaceCells(entry, consumer, this, this,
                    mask.width(), mask.height(), 15728880, class_4608.field_21444);
        } else if (mapping.isSheet()) {
            // Sheet draws tint the mesh with color, which carries the clamped pass alpha. Lit
            // passes take the mesh light and unlit ones the fixed value.
            mesh.draw(entry, consumer, color, lit ? mesh.light() : 15728880,
                    class_4608.field_21444, this);
        } else {
            mesh.drawOuterFace(entry, consumer, this, lit ? mesh.light() : 15728880,
                    class_4608.field_21444);
        }
    }

    /**
     * Face shader for the parallax pass: u/v address the art's own face, and the view
     * side and down values ride the overlay slot for the shader.
     */
    private final CapeMesh.FaceShader window = new CapeMesh.FaceShader() {
        private float vs;
        private float vt;

        @Override
        public int shade(float x, float y, float[] uv) {
            // Maps a point on a 10 by 16 face to 0..1, so x=5, y=8 gives (0.5, 0.5).
            uv[0] = x / 10.0F;
            uv[1] = y / 16.0F;
            // Opaque white
            return 0xFFFFFFFF;
        }

        @Override
        public boolean wantsView() {
            return true;
        }

        @Override
        public void view(float side, float down, float out) {
            vs = side;
            vt = down;
        }

        @Override
        public int overlay(int overlay) {
            // The incoming overlay is ignored; the slot carries the packed side and down values
            // from the last view call.
            return CapeParallaxLayer.packView(vs, vt);
        }
    };

    /** Per-cell alpha from the reveal program. */
    @Override
    public float cellAlpha(int cell) {
        // Reached only on the reveal path, where reveal and mask are both set.
        return reveal.program().alpha(mask, cell, reveal.cycle(), elapsed, reveal.stagger());
    }

    @Override
    public boolean wantsView() {
        return mapping.isViewed();
    }

    @Override
    public boolean cullsOutside() {
        // Culling outside is allowed only for a mapping that is not a sheet, does not repeat or
        // scroll, and has no reveal.
        return !mapping.isSheet() && !mapping.repeat() && mapping.scrollPerSecond() == 0.0F
                && reveal == null;
    }

    @Override
    public boolean sparse() {
        return coverage != null;
    }

    @Override
    public boolean clear(float u0, float v0, float u1, float v1) {
        // Valid only while sparse is true, because coverage is null otherwise.
        return coverage.clear(u0, v0, u1, v1, mapping.repeat());
    }

    @Override
    public void view(float vs, float vt, float vn) {
        // Remap only when a view range was registered (the bounds are NaN otherwise)
        if (registeredMin == registeredMin) {
            // registerToYaw writes its remapped result into the scratch array, and all three view
            // components are replaced with it.
            CapeViewDepth.registerToYaw(vs, vt, vn, registeredMin, registeredMax, registered);
            vs = registered[0];
            vt = registered[1];
            vn = registered[2];
        }
        viewSide = vs;
        viewDown = vt;
        viewOut = vn;
    }

    /**
     * Stays NaN until registerViews is called.
     */
    private float registeredMin = Float.NaN;
    private float registeredMax = Float.NaN;
    private final float[] registered = new float[3];

    /** Sets the view range that incoming views are remapped to. */
    public void registerViews(float minView, float maxView) {
        registeredMin = minView;
        registeredMax = maxView;
    }

    private float viewSide;
    private float viewDown;
    /**
     * Defaults to 1, so a shade before any view call samples with side 0, down 0 and out 1.
     */
    private float viewOut = 1.0F;

    @Override
    public int shade(float x, float y, float[] uv) {
        // Writes u and v into uv[0..1] and a weight into uv[2], so the array needs at least three
        // slots.
        mapping.sample(frame, x, y, viewSide, viewDown, viewOut, uv);
        // The weight is clamped to 0..1 and then scaled by strength and cellScale. With strength
        // 0.5, uv[2] 1.2 (clamped to 1) and cellScale 0.5, the result is round(63.75) = 64.
        int alpha = Math.round(strength * Math.max(0.0F, Math.min(1.0F, uv[2]))
                * cellScale * 255.0F);
        return alpha << 24 | 0xFFFFFF;
    }

    /** Scales the shaded alpha for the current mesh emission. */
    @Override
    public void cellScale(float scale) {
        cellScale = scale;
    }

    /**
     * Starts at 1 and changes only through cellScale; set does not reset it.
     */
    private float cellScale = 1.0F;
}
