package com.brisarix.client.cosmetics.cape.render;

import com.brisarix.client.cosmetics.cape.model.CapeModel;

import java.util.Arrays;

import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

/**
 * Draws a {@link CapeModel} onto the cape frame of a {@link CapeMesh}, one {@link Pass}
 * per visible layer.
 */
public final class CapeModelRenderer {
    private final CapeMesh mesh;
    private CapeModel model;
    /**
     * Eight texture slots. Binding a different model clears them, so each texture of the new model
     * must be set again before ready() returns true.
     */
    private final class_2960[] textures = new class_2960[8];

    private float[] bones = new float[0];
    /** Placed vertex positions, three floats per vertex. */
    private float[] placed = new float[0];
    /** Vertex normals turned by the bone and the cape frame, three floats per vertex. */
    private float[] turned = new float[0];
    /** Scratch for one frame, filled by {@link CapeMesh#frameAt}. */
    private final float[] frame = new float[12];
    private int[] colors = new int[0];
    private final CapeModel.LayerFrame layerFrame = new CapeModel.LayerFrame();

    private double seconds;
    private int tier;
    private int light;
    private int overlay;

    private Pass[] passes = new Pass[0];
    private int passCount;

    public CapeModelRenderer(CapeMesh mesh) {
        this.mesh = mesh;
    }

    /**
     * Rebinding the same model keeps its buffers and textures. A different model gets buffers
     * sized to its bones and vertices.
     */
    public void bind(CapeModel model) {
        if (this.model == model) {
            return;
        }
        this.model = model;
        // Twelve floats per bone form a row-major 3x4 matrix, with the translation at offsets 3, 7
        // and 11. Bone 2 starts at 24.
        bones = new float[model.bones().length * 12];
        placed = new float[model.vertexCount() * 3];
        colors = new int[model.vertexCount()];
        turned = new float[model.vertexCount() * 3];
        Arrays.fill(textures, null);
    }

    public CapeModel model() {
        return model;
    }

    public void setTexture(int index, class_2960 texture) {
        textures[index] = texture;
    }

    /**
     * Whether a model is bound and every texture it declares has been set.
     */
    public boolean ready() {
        if (model == null) {
            return false;
        }
        for (int i = 0; i < model.textures().length; i++) {
            if (textures[i] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides which layers survive this cape's distance tier and fills the bone
     * matrices and placed vertices.
     */
    void prepare(double squaredDistance) {
        // Needs a bound model, since every step below reads from it.
        seconds = mesh.time();
        light = mesh.light();
        overlay = mesh.overlay();
        // The max keeps sqrt away from a negative input. A squared distance of 100 gives a
        // distance of 10.
        double distance = Math.sqrt(Math.max(0.0, squaredDistance)) / 1.0;
        // Tier 0 reaches to detailDistance, tier 1 to effectsDistance, and tier 2 is everything
        // beyond.
        tier = distance <= model.detailDistance() ? 0 : distance <= model.effectsDistance() ? 1 : 2;
        model.boneMatrices(seconds, tier == 0, bones);
        place();
        passCount = 0;
        CapeModel.Part[] parts = model.parts();
        for (int p = 0; p < parts.length; p++) {
            CapeModel.Layer[] layers = parts[p].layers();
            for (int l = 0; l < layers.length; l++) {
                CapeModel.Layer layer = layers[l];
                /*
                 * A layer is drawn when it is visible enough or still carries heat.
                 */
                if (layer.tier() < tier) {
                    // A layer is kept at its own tier and any nearer one. A tier-1 layer draws at
                    // tiers 0 and 1, but not at 2.
                    continue;
                }
                float strength = layer.material() == CapeModel.Material.CUTOUT ? 1f
                    : model.layerStrength(layer, seconds);
                boolean heats = layer.heat() != null
                    && (layer.wave() != null || model.heatChannel(layer, seconds) > 4e-3f);
                // A layer is dropped only when both its strength and its heat are at or below
                // 4e-3.
                if (strength <= 4e-3f && !heats) {
                    continue;
                }
                // The array grows one slot at a time and never shrinks. Pass objects are reused,
                // so passCount, not the array length, bounds the valid entries.
                if (passCount == passes.length) {
                    passes = Arrays.copyOf(passes, passCount + 1);
                    passes[passCount] = new Pass();
                }
                passes[passCount++].set(p, l, strength, renderLayer(layer));
            }
        }
    }

    private class_1921 renderLayer(CapeModel.Layer layer) {
        class_2960 texture = textures[layer.texture()];
        return switch (layer.material()) {
            case CUTOUT -> class_12249.method_75994(texture);
            case TRANSLUCENT -> class_12249.method_76000(texture);
            case EMISSIVE -> class_12249.method_76014(texture);
        };
    }

    /**
     * Number of passes collected by the last {@link #prepare}.
     */
    public int passCount() {
        return passCount;
    }

    /**
     * The pass at an index in {@code [0, passCount)}.
     */
    public Pass pass(int index) {
        return passes[index];
    }

    /**
     * Moves every vertex through its own bone's matrix and then onto the cape frame.
     */
    private void place() {
        float[] pos = model.positions();
        float[] nrm = model.normals();
        int[] vb = model.vertexBones();
        CapeModel.Bone[] boneList = model.bones();
        for (int v = 0; v < vb.length; v++) {
            int b = vb[v];
            int o = b * 12;
            float x = pos[v * 3], y = pos[v * 3 + 1], z = pos[v * 3 + 2];
            /*
             * Bone-space position, clamped per axis; a non-finite value falls to the
             * axis minimum.
             */
            float cx = clamp(bones[o] * x + bones[o + 1] * y + bones[o + 2] * z + bones[o + 3], -12f, 22f);
            float cy = clamp(bones[o + 4] * x + bones[o + 5] * y + bones[o + 6] * z + bones[o + 7], -24f, 30f);
            float cz = clamp(bones[o + 8] * x + bones[o + 9] * y + bones[o + 10] * z + bones[o + 11], -2f, 10f);
            float nx = nrm[v * 3], ny = nrm[v * 3 + 1], nz = nrm[v * 3 + 2];
            // Normals take only the 3x3 part of the bone matrix, with no translation.
            float rx = bones[o] * nx + bones[o + 1] * ny + bones[o + 2] * nz;
            float ry = bones[o + 4] * nx + bones[o + 5] * ny + bones[o + 6] * nz;
            float rz = bones[o + 8] * nx + bones[o + 9] * ny + bones[o + 10] * nz;
            CapeModel.Bone bone = boneList[b];
            /*
             * A rigid bone takes the frame at its pivot row with its full lag; any other
             * vertex takes the frame at its own row, with the lag easing in over the
             * first six units below the pivot.
             */
            float row = bone.rigid() ? bone.py() : cy;
            // For example, with lag 2, pivot 0 and cy 3, the lag is 2 * 0.5 = 1. At or above the
            // pivot it is 0, and from six units below it the full lag applies.
            float lag = bone.lag() <= 0f ? 0f
                : bone.rigid() ? bone.lag()
                : bone.lag() * Math.max(0f, Math.min(1f, (cy - bone.py()) / 6f));
            mesh.frameAt(row, lag, frame);
            // A rigid bone's frame sits at its pivot, so its vertices are offset along the frame
            // by their distance from it. Other vertices sit on their own row.
            float along = bone.rigid() ? cy - bone.py() : 0f;
            // The side offset is measured from x = 5. A cx of 5 lands on the frame origin, and a
            // cx of -12 gives -17.
            float side = cx - 5f;
            // The frame holds its origin in 0..2, followed by the side, along and depth axes in
            // 3..5, 6..8 and 9..11.
            placed[v * 3] = frame[0] + frame[3] * side + frame[6] * along + frame[9] * cz;
            placed[v * 3 + 1] = frame[1] + frame[4] * side + frame[7] * along + frame[10] * cz;
            placed[v * 3 + 2] = frame[2] + frame[5] * side + frame[8] * along + frame[11] * cz;
            // Normals use only the frame axes, never its origin.
            turned[v * 3] = frame[3] * rx + frame[6] * ry + frame[9] * rz;
            turned[v * 3 + 1] = frame[4] * rx + frame[7] * ry + frame[10] * rz;
            turned[v * 3 + 2] = frame[5] * rx + frame[8] * ry + frame[11] * rz;
        }
    }

    private static float clamp(float v, float min, float max) {
        // NaN and infinities both return min.
        return Float.isFinite(v) ? Math.max(min, Math.min(max, v)) : min;
    }

    private void emit(int part, int layerIndex, float strength, class_4587.class_4665 entry, class_4588 consumer) {
        CapeModel.Part p = model.parts()[part];
        CapeModel.Layer layer = p.layers()[layerIndex];
        boolean emissive = layer.material() == CapeModel.Material.EMISSIVE;
        // Emissive layers ignore the mesh's light and overlay and use fixed values.
        int vertexLight = emissive ? 15728880 : light;
        int vertexOverlay = emissive ? class_4608.field_21444 : overlay;
        // layerFrame is shared scratch, refilled on every emit.
        model.layerFrame(layer, strength, seconds, layerFrame);
        float[] params = model.params();
        // Only this part's vertices are recoloured. Quad and triangle indices are expected to be
        // among them.
        if (layer.perVertex()) {
            for (int v : p.vertices()) {
                colors[v] = model.vertexColor(layer, layerFrame, params[v]);
            }
        } else {
            // A flat layer computes one color with parameter 0 and gives it to every vertex.
            int flat = model.vertexColor(layer, layerFrame, 0f);
            for (int v : p.vertices()) {
                colors[v] = flat;
            }
        }
        int[] quads = p.quads();
        for (int i = 0; i < quads.length; i++) {
            vertex(quads[i], entry, consumer, vertexOverlay, vertexLight);
        }
        int[] tris = p.triangles();
        // The triangle array is read in threes, so its length must be a multiple of three.
        for (int i = 0; i < tris.length; i += 3) {
            vertex(tris[i], entry, consumer, vertexOverlay, vertexLight);
            vertex(tris[i + 1], entry, consumer, vertexOverlay, vertexLight);
            vertex(tris[i + 2], entry, consumer, vertexOverlay, vertexLight);
            /*
             * Triangles go out as quads with the last corner repeated.
             */
            vertex(tris[i + 2], entry, consumer, vertexOverlay, vertexLight);
        }
    }

    private void vertex(int v, class_4587.class_4665 entry, class_4588 consumer,
        int overlay, int light) {
        float[] uv = model.uvs();
        CapeMesh.emitModelVertex(entry, consumer,
            placed[v * 3], placed[v * 3 + 1], placed[v * 3 + 2], colors[v],
            uv[v * 2], uv[v * 2 + 1], overlay, light,
            turned[v * 3], turned[v * 3 + 1], turned[v * 3 + 2]);
    }

    /** One drawable layer, reused between frames. */
    public final class Pass implements class_11659.class_11660 {
        private int part;
        private int layer;
        private float strength;
        private class_1921 renderLayer;

        void set(int part, int layer, float strength, class_1921 renderLayer) {
            this.part = part;
            this.layer = layer;
            this.strength = strength;
            this.renderLayer = renderLayer;
        }

        public class_1921 renderLayer() {
            return renderLayer;
        }

        @Override
        public void render(class_4587.class_4665 entry, class_4588 consumer) {
            emit(part, layer, strength, entry, consumer);
        }
    }
}
