/*
 * Builds and emits the vertices of a bendable cape. Nine joint positions are scaled into a pose,
 * and each joint gets a tangent, side and normal frame. Every surface point is the pose plus side
 * times horizontal offset plus normal times depth, on a face 10 units wide and 16 tall where each
 * 2 units of height is one segment. prepare has to run after the joints or settings change and
 * before drawing, because every draw path reads the pose and frames. The sheet is either a plain
 * box or, when an outline is set, a cached shell of face quads and walls; plates, shader-driven
 * overlay faces, cell grids and clipped layer quads are laid onto the same frames. Color, light
 * and overlay for the draw in progress live in fields that each draw entry sets, and the setters,
 * prepare and aimView drop the face, shell and view caches when their inputs change.
 */
package com.brisarix.client.cosmetics.cape.render;

import com.brisarix.client.cosmetics.cape.CapeFlipbookLayer;
import com.brisarix.client.cosmetics.cape.CapeLayerEvaluator;
import com.brisarix.client.cosmetics.cape.CapeLayerMapping;
import com.brisarix.client.cosmetics.cape.CapeOutline;
import com.brisarix.client.cosmetics.cape.CapePlates;
import com.brisarix.client.cosmetics.cape.CapeQuads;
import com.brisarix.client.cosmetics.cape.CapeSpineLayer;
import com.brisarix.client.cosmetics.cape.CapeStripClip;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;

import net.minecraft.class_10366;
import net.minecraft.class_11659;
import net.minecraft.class_4587.class_4665;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Callers write joint positions into the array from joints(). Positions are in pixel units: when
 * written to the consumer they are divided by 16 and x and y are negated, and normals get the same
 * sign flip.
 */
public final class CapeMesh implements class_11659.class_11660 {
    private static final float PX = 1.0F / 16.0F;
    /**
     * Texel u is multiplied by this, so u 64 maps to 1; V_SCALE does the same for v over 32.
     */
    private static final float U_SCALE = 1.0F / 64.0F;
    private static final float V_SCALE = 1.0F / 32.0F;
    /**
     * -1 sets every color byte to 255, so the sheet is untinted unless draw gets another color.
     */
    private static final int WHITE = -1;

    // Nine joints (eight segments), three floats each.
    private final float[] joints = new float[27];
    /**
     * The joints scaled about joint 0 by the outline's length scale. With scale 0.5, a joint 8
     * units below joint 0 ends up 4 units below it. All geometry reads this array, not joints.
     */
    private final float[] pose = new float[joints.length];
    /**
     * Unit frame per joint, filled by computeFrames: the tangent runs along the cape, side runs
     * across it and normal points out of the face.
     */
    private final float[] tangent = new float[joints.length];
    private final float[] side = new float[joints.length];
    private final float[] normal = new float[joints.length];

    /**
     * Stored by prepare and passed on by render; drawLight and drawOverlay hold the values of the
     * draw in progress.
     */
    private int light;
    private int overlay;
    private int drawColor = WHITE;
    /**
     * Scratch array that shaders write u and v into, reused for every vertex.
     */
    private final float[] faceUv = new float[3];
    private int drawLight;
    private int drawOverlay;
    /**
     * When non-null, the sheet follows this outline's quads, thickness and flutter instead of the
     * plain 10 by 16 box.
     */
    private CapeOutline outline;
    /**
     * Animation time read by flutter, plate motion and lag easing.
     */
    private double seconds;
    private CapePlates plates;

  
    /**
     * Trailing copy of pose that easeLagPose moves towards it; it is only read while lagReady is
     * set.
     */
    private final float[] lagPose = new float[joints.length];
    private boolean lagReady;
    /**
     * Time of the last easing step, used to get the elapsed interval.
     */
    private double lagSeconds;
    private static final float LAG_SECONDS = 0.14F;
    private final float[] plateUv = new float[2];
  
    /**
     * Shift and spin for the plate being drawn, set by drawPlates before its vertices and read by
     * plateVertex. The cosine starts at 1, so no spin applies before the first plate.
     */
    private final float[] plateShift = new float[2];
    private float plateSpinSin;
    private float plateSpinCos = 1.0F;
    /**
     * When set, prepare eases the lag pose even when no plate lags.
     */
    private boolean modelLags;
   
    /**
     * Coverage shader kept only during draw, and only when it reports sparse; while it is null no
     * sheet quad is skipped.
     */
    private CapeMesh.FaceShader sheetCoverage;
    static final int FACE_COLUMNS = 10;

    /**
     * Per-vertex coloring callback for overlay faces. shade returns a packed ARGB color, whose top
     * byte is read as alpha, and writes u and v into uv[0] and uv[1] for the given face position.
     */
    public interface FaceShader {
        int shade(float faceX, float faceY, float[] uv);

        /**
         * Returning true lets the outline face skip quads whose corners are all transparent or
         * whose UVs all lie on or beyond one edge of 0..1.
         */
        default boolean cullsOutside() {
            return false;
        }

        /**
         * Returning true makes draw and the outline face ask clear before emitting each quad.
         */
        default boolean sparse() {
            return false;
        }

        /**
         * Asked whether the UV rectangle from (u0, v0) to (u1, v1) shows nothing; true drops that
         * quad.
         */
        default boolean clear(float u0, float v0, float u1, float v1) {
            return false;
        }

        /**
         * Returning true makes each vertex call view with the eye direction before shade.
         */
        default boolean wantsView() {
            return false;
        }

        /**
         * vs, vt and vn are the unit direction to the eye projected onto side, tangent and normal.
         */
        default void view(float vs, float vt, float vn) {
        }

       
        /**
         * Maps the draw's overlay to the one this vertex uses; the default keeps it unchanged.
         */
        default int overlay(int overlay) {
            return overlay;
        }
    }

    /**
     * Returns the live array, not a copy, so writes take effect at the next prepare. Layout is x,
     * y, z per joint, joint 0 first.
     */
    public float[] joints() {
        return this.joints;
    }

    /**
     * A different outline object drops the cached face points and shell so both are rebuilt on the
     * next draw; passing the same object keeps them.
     */
    public void setOutline(CapeOutline outline) {
        if (outline != this.outline) {
            this.faceReady = false;
            this.shellReady = false;
        }
        this.outline = outline;
    }

    /**
     * A different plate set makes the next easing step snap the lag pose to the current pose.
     */
    public void setPlates(CapePlates plates) {
        if (plates != this.plates) {
            this.lagReady = false;
        }
        this.plates = plates;
    }

    public void setModelLags(boolean lags) {
        if (lags != this.modelLags) {
            this.lagReady = false;
        }
        this.modelLags = lags;
    }

    
    /**
     * Flutter depends on time, so any change drops the cached face points and shell.
     */
    public void setTime(double seconds) {
        if (seconds != this.seconds) {
            this.faceReady = false;
            this.shellReady = false;
        }
        this.seconds = seconds;
    }

    /**
     * Rebuilds pose and frames from the joints, drops both caches and advances lag easing when any
     * plate or the model lags. Every draw depends on it.
     */
    void prepare(int light, int overlay) {
        this.light = light;
        this.overlay = overlay;
        // With no outline the joints are used unscaled.
        float scale = this.outline == null ? 1.0F : this.outline.lengthScale();
        for (int i = 0; i < this.pose.length; i += 3) {
            this.pose[i] = this.joints[0] + (this.joints[i] - this.joints[0]) * scale;
            this.pose[i + 1] = this.joints[1] + (this.joints[i + 1] - this.joints[1]) * scale;
            this.pose[i + 2] = this.joints[2] + (this.joints[i + 2] - this.joints[2]) * scale;
        }
        this.computeFrames();
        this.faceReady = false;
        this.shellReady = false;
        // Easing runs once per prepare, so the lag advances by the time since the previous
        // prepare.
        if (this.plates != null && this.plates.lags() || this.modelLags) {
            this.easeLagPose();
        }
    }

  
    public double time() {
        return this.seconds;
    }

  
    /**
     * Writes 12 floats for face height y: position at 0..2, side at 3..5, tangent at 6..8 and
     * normal at 9..11. The segment index is clamped to 0..7 but the position fraction is not, so y
     * 5 gives t 2.5, halfway between joints 2 and 3, while y 18 gives joint 7 with f 2, one
     * segment past joint 8. Frame vectors use the fraction clamped to 0..1.
     */
    public void frameAt(float y, float lag, float[] out) {
        float t = y / 2.0F;
        int joint = Math.max(0, Math.min(7, (int)Math.floor((double)t)));
        float f = t - (float)joint;
        float fc = Math.max(0.0F, Math.min(1.0F, f));
        int a = joint * 3;
        int b = a + 3;
        float ox = lerp(this.pose[a], this.pose[b], f);
        float oy = lerp(this.pose[a + 1], this.pose[b + 1], f);
        float oz = lerp(this.pose[a + 2], this.pose[b + 2], f);
        // lag 1 gives the lag pose and 0.5 gives the point halfway to it; lag is ignored until the
        // lag pose has been seeded.
        if (lag > 0.0F && this.lagReady) {
            ox += (lerp(this.lagPose[a], this.lagPose[b], f) - ox) * lag;
            oy += (lerp(this.lagPose[a + 1], this.lagPose[b + 1], f) - oy) * lag;
            oz += (lerp(this.lagPose[a + 2], this.lagPose[b + 2], f) - oz) * lag;
        }
        out[0] = ox;
        out[1] = oy;
        out[2] = oz;

        for (int k = 0; k < 3; k++) {
            out[3 + k] = lerp(this.side[a + k], this.side[b + k], fc);
            out[6 + k] = lerp(this.tangent[a + k], this.tangent[b + k], fc);
            out[9 + k] = lerp(this.normal[a + k], this.normal[b + k], fc);
        }
    }

    int light() {
        return this.light;
    }

    int overlay() {
        return this.overlay;
    }

   
    /**
     * Applies the same transform as emitRaw for callers with their own points: coordinates are
     * divided by 16, and x, y and normal x, y are negated.
     */
    static void emitModelVertex(class_4665 entry, class_4588 consumer, float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        consumer.method_56824(entry, -x * 1.0F / 16.0F, -y * 1.0F / 16.0F, z * 1.0F / 16.0F).method_39415(color).method_22913(u, v).method_22922(overlay).method_60803(light).method_60831(entry, -nx, -ny, nz);
    }

    // Eases the lagging pose towards the current one; resets it after a gap or a time jump backwards.
    private void easeLagPose() {
        // dt is measured from the previous easing step; the stored time advances even when the
        // pose snaps.
        double dt = this.seconds - this.lagSeconds;
        this.lagSeconds = this.seconds;
        if (this.lagReady && !(dt < 0.0) && !(dt > 0.5)) {
            // Exponential approach with a 0.14 s time constant: at dt 0.14, k is about 0.632, and
            // at dt 0 the lag pose stays put. With a still pose, two 0.07 s steps close the same
            // share of the gap as one 0.14 s step.
            float k = 1.0F - (float)Math.exp(-dt / (double)0.14F);
            for (int i = 0; i < this.pose.length; i++) {
                this.lagPose[i] = this.lagPose[i] + (this.pose[i] - this.lagPose[i]) * k;
            }
        } else {
            // The first use, a time jump backwards or a gap over 0.5 s snaps the lag pose to the
            // current pose.
            System.arraycopy(this.pose, 0, this.lagPose, 0, this.pose.length);
            this.lagReady = true;
        }
    }

    /**
     * The tangent is a central difference between neighbouring joints, one-sided at joints 0 and
     * 8. The side is the x axis with its tangent component removed, and the normal is tangent
     * cross side. For joints running along +y this gives tangent (0,1,0), side (1,0,0) and normal
     * (0,0,-1).
     */
    private void computeFrames() {
        int last = 8;

        for (int joint = 0; joint <= last; joint++) {
            int from = Math.max(0, joint - 1) * 3;
            int to = Math.min(last, joint + 1) * 3;
            float tx = this.pose[to] - this.pose[from];
            float ty = this.pose[to + 1] - this.pose[from + 1];
            float tz = this.pose[to + 2] - this.pose[from + 2];
            float len = (float)Math.sqrt((double)(tx * tx + ty * ty + tz * tz));
            // Coincident neighbours give no direction, so (0,-1,0) is used.
            if (len < 1.0E-5F) {
                tx = 0.0F;
                ty = -1.0F;
                tz = 0.0F;
            } else {
                tx /= len;
                ty /= len;
                tz /= len;
            }

            float sx = 1.0F - tx * tx;
            float sy = -ty * tx;
            float sz = -tz * tx;
            float sideLen = (float)Math.sqrt((double)(sx * sx + sy * sy + sz * sz));
            // A tangent parallel to x leaves no side component, so (1,0,0) is used.
            if (sideLen < 1.0E-5F) {
                sx = 1.0F;
                sy = 0.0F;
                sz = 0.0F;
            } else {
                sx /= sideLen;
                sy /= sideLen;
                sz /= sideLen;
            }

            int i = joint * 3;
            this.tangent[i] = tx;
            this.tangent[i + 1] = ty;
            this.tangent[i + 2] = tz;
            this.side[i] = sx;
            this.side[i + 1] = sy;
            this.side[i + 2] = sz;
            this.normal[i] = ty * sz - tz * sy;
            this.normal[i + 1] = tz * sx - tx * sz;
            this.normal[i + 2] = tx * sy - ty * sx;
        }
    }

    /**
     * Draws the sheet white with the light and overlay stored by prepare.
     */
    @Override
    public void render(class_4665 entry, class_4588 consumer) {
        this.draw(entry, consumer, -1, this.light, this.overlay);
    }

    void draw(class_4665 entry, class_4588 consumer, int color, int light, int overlay) {
        this.draw(entry, consumer, color, light, overlay, null);
    }

  
    /**
     * Sets the draw's color, light and overlay, draws the outlined shell or the plain box, then
     * the plates on top. The coverage shader is kept only if sparse and is cleared afterwards.
     */
    void draw(class_4665 entry, class_4588 consumer, int color, int light, int overlay, CapeMesh.FaceShader coverage) {
        this.sheetCoverage = coverage != null && coverage.sparse() ? coverage : null;
        this.drawColor = color;
        this.drawLight = light;
        this.drawOverlay = overlay;
        if (this.outline != null) {
            this.drawOutlined(entry, consumer);
        } else {
            this.drawRectangle(entry, consumer);
        }

        if (this.plates != null) {
            this.drawPlates(entry, consumer);
        }

        this.sheetCoverage = null;
    }

    /**
     * Normalizes the texel rectangle to min/max corners and scales it into 0..1 before asking the
     * coverage shader. With no coverage shader nothing counts as clear.
     */
    private boolean sheetClear(float u0, float v0, float u1, float v1) {
        return this.sheetCoverage != null
            && this.sheetCoverage
                .clear(Math.min(u0, u1) * U_SCALE, Math.min(v0, v1) * V_SCALE, Math.max(u0, u1) * U_SCALE, Math.max(v0, v1) * V_SCALE);
    }

    /**
     * Draws a plain box 10 wide, 1 deep (depth -0.5 to 0.5) and 8 segments tall. The outer face
     * uses u 1..11, the inner face u 12..22 mirrored, and the edge strips u 0..1 and 11..12; each
     * segment takes 2 texels of v starting at v 1. Coverage can skip only outer and inner cells;
     * edges and caps are always emitted.
     */
    private void drawRectangle(class_4665 entry, class_4588 consumer) {
        float half = 5.0F;
        float step = 1.0F;

        for (int segment = 0; segment < 8; segment++) {
            int top = segment;
            int bottom = segment + 1;
            float vTop = 1.0F + (float)top * 2.0F;
            float vBottom = 1.0F + (float)bottom * 2.0F;

            for (int column = 0; column < 10; column++) {
                float left = -half + (float)column * step;
                float right = left + step;
                // Column 3 of segment 2 covers side offsets -2..-1, u 4..5 and v 5..7.
                float uLeft = 1.0F + (float)column * step;
                float uRight = uLeft + step;
                if (!this.sheetClear(uLeft, vTop, uRight, vBottom)) {
                    this.corner(entry, consumer, top, left, 1, uLeft, vTop, 0, 1);
                    this.corner(entry, consumer, bottom, left, 1, uLeft, vBottom, 0, 1);
                    this.corner(entry, consumer, bottom, right, 1, uRight, vBottom, 0, 1);
                    this.corner(entry, consumer, top, right, 1, uRight, vTop, 0, 1);
                }

                // The inner face is mirrored, so column 3 covers side 1..2 with u 15..16, behind
                // outer column 6. Its corners run right to left so it faces the other way.
                float innerRight = half - (float)column * step;
                float innerLeft = innerRight - step;
                float uInner = 12.0F + (float)column * step;
                if (!this.sheetClear(uInner, vTop, uInner + step, vBottom)) {
                    this.corner(entry, consumer, top, innerRight, -1, uInner, vTop, 0, -1);
                    this.corner(entry, consumer, bottom, innerRight, -1, uInner, vBottom, 0, -1);
                    this.corner(entry, consumer, bottom, innerLeft, -1, uInner + step, vBottom, 0, -1);
                    this.corner(entry, consumer, top, innerLeft, -1, uInner + step, vTop, 0, -1);
                }
            }

            // Left and right edge strips with normals of minus and plus side, spanning depth
            // -0.5..0.5 with one texel of u each.
            this.corner(entry, consumer, top, -half, -1, 0.0F, vTop, -1, 0);
            this.corner(entry, consumer, bottom, -half, -1, 0.0F, vBottom, -1, 0);
            this.corner(entry, consumer, bottom, -half, 1, 1.0F, vBottom, -1, 0);
            this.corner(entry, consumer, top, -half, 1, 1.0F, vTop, -1, 0);
            this.corner(entry, consumer, top, half, 1, 11.0F, vTop, 1, 0);
            this.corner(entry, consumer, bottom, half, 1, 11.0F, vBottom, 1, 0);
            this.corner(entry, consumer, bottom, half, -1, 12.0F, vBottom, 1, 0);
            this.corner(entry, consumer, top, half, -1, 12.0F, vTop, 1, 0);
        }

        // The top cap at joint 0 faces against the tangent with u 1..11 and v 0..1; the bottom hem
        // at joint 8 faces along it with u 11..21.
        int hem = 8;
        this.cap(entry, consumer, 0, -half, -1, 1.0F, 0.0F, -1);
        this.cap(entry, consumer, 0, -half, 1, 1.0F, 1.0F, -1);
        this.cap(entry, consumer, 0, half, 1, 11.0F, 1.0F, -1);
        this.cap(entry, consumer, 0, half, -1, 11.0F, 0.0F, -1);
        this.cap(entry, consumer, hem, -half, 1, 11.0F, 1.0F, 1);
        this.cap(entry, consumer, hem, -half, -1, 11.0F, 0.0F, 1);
        this.cap(entry, consumer, hem, half, -1, 21.0F, 0.0F, 1);
        this.cap(entry, consumer, hem, half, 1, 21.0F, 1.0F, 1);
    }

    /**
     * The normal is sideSign times side plus normalSign times normal. Every caller passes exactly
     * one non-zero sign, so the result is plus or minus side for edges, or plus or minus normal
     * for faces.
     */
    private void corner(class_4665 entry, class_4588 consumer, int joint, float sideOffset, int depthSign, float u, float v, int sideSign, int normalSign) {
        int i = joint * 3;
        float nx = this.side[i] * (float)sideSign + this.normal[i] * (float)normalSign;
        float ny = this.side[i + 1] * (float)sideSign + this.normal[i + 1] * (float)normalSign;
        float nz = this.side[i + 2] * (float)sideSign + this.normal[i + 2] * (float)normalSign;
        this.emit(entry, consumer, joint, sideOffset, depthSign, u, v, nx, ny, nz);
    }

    /**
     * Uses the joint tangent times tangentSign as the normal.
     */
    private void cap(class_4665 entry, class_4588 consumer, int joint, float sideOffset, int depthSign, float u, float v, int tangentSign) {
        int i = joint * 3;
        this.emit(entry, consumer, joint, sideOffset, depthSign, u, v, this.tangent[i] * (float)tangentSign, this.tangent[i + 1] * (float)tangentSign, this.tangent[i + 2] * (float)tangentSign);
    }

    /**
     * depthSign of plus or minus 1 puts the vertex on the front or back at half a unit, and texel
     * u, v are scaled into 0..1.
     */
    private void emit(class_4665 entry, class_4588 consumer, int joint, float sideOffset, int depthSign, float u, float v, float nx, float ny, float nz) {
        this.emitRaw(entry, consumer, joint, sideOffset, 0.5F * (float)depthSign, u * U_SCALE, v * V_SCALE, nx, ny, nz);
    }

    /**
     * Places the vertex at the joint itself, with no interpolation between joints. Color, overlay
     * and light come from the draw fields.
     */
    private void emitRaw(class_4665 entry, class_4588 consumer, int joint, float sideOffset, float depth, float u, float v, float nx, float ny, float nz) {
        int i = joint * 3;
        float x = this.pose[i] + this.side[i] * sideOffset + this.normal[i] * depth;
        float y = this.pose[i + 1] + this.side[i + 1] * sideOffset + this.normal[i + 1] * depth;
        float z = this.pose[i + 2] + this.side[i + 2] * sideOffset + this.normal[i + 2] * depth;
        consumer.method_56824(entry, -x * 1.0F / 16.0F, -y * 1.0F / 16.0F, z * 1.0F / 16.0F).method_39415(this.drawColor).method_22913(u, v)
            .method_22922(this.drawOverlay)
            .method_60803(this.drawLight)
            .method_60831(entry, -nx, -ny, nz);
    }

    /**
     * Supplies one alpha per grid cell, indexed row * columns + column. It receives the quantized
     * alpha of each merged run through cellScale before that run's vertices are emitted.
     */
    public interface CellShader {
        float cellAlpha(int index);

        void cellScale(float scale);
    }

 
   
    /**
     * Splits the 10 by 16 face into a grid of columns by rows and emits one quad per horizontal
     * run of cells with the same quantized alpha, skipping runs at zero. With 10 columns and
     * alphas 0.5, 0.5, 0.5, 0, the first three cells become one quad from x 0 to 3. cellScale is
     * reset to 1 at the end.
     */
    void drawOuterFaceCells(class_4665 entry, class_4588 consumer, CapeMesh.FaceShader shader, CapeMesh.CellShader cells, int columns, int rows, int light, int overlay) {
        this.drawLight = light;
        this.drawOverlay = overlay;
        float cellW = 10.0F / columns;
        float cellH = 16.0F / rows;

        for (int row = 0; row < rows; row++) {
            float y0 = row * cellH;
            float y1 = y0 + cellH;

            for (int column = 0; column < columns; column++) {
                float alpha = this.cellAlpha(cells, row, column, columns, cellW, cellH);
                int end = column + 1;

                // Merge neighbouring cells of equal alpha into one quad.
                while (end < columns && this.cellAlpha(cells, row, end, columns, cellW, cellH) == alpha) {
                    end++;
                }

                if (!(alpha <= 0.0F)) {
                    cells.cellScale(alpha);
                    float x0 = column * cellW;
                    float x1 = end * cellW;
                    this.surfaceVertex(entry, consumer, shader, x0, y0);
                    this.surfaceVertex(entry, consumer, shader, x0, y1);
                    this.surfaceVertex(entry, consumer, shader, x1, y1);
                    this.surfaceVertex(entry, consumer, shader, x1, y0);
                }

                // Jumps past the merged run; the loop increment lands on the first cell with a
                // different alpha.
                column = end - 1;
            }
        }

        cells.cellScale(1.0F);
    }

    /**
     * A cell whose centre is outside the outline counts as transparent. With 10 columns and 16
     * rows, the cell at row 2, column 3 is tested at (3.5, 2.5).
     */
    private float cellAlpha(CapeMesh.CellShader cells, int row, int column, int columns, float cellW, float cellH) {
        if (this.outline != null && !this.outline.contains(((float)column + 0.5F) * cellW, ((float)row + 0.5F) * cellH)) {
            return 0.0F;
        }
        return quantize(cells.cellAlpha(row * columns + column));
    }

    /**
     * Clamps to 0..1 and rounds to steps of 1/64, so near-equal alphas merge: 0.5 and 0.503 both
     * become 32/64.
     */
    private static float quantize(float alpha) {
        return (float)Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 64.0F) / 64.0F;
    }

    private void surfaceVertex(class_4665 entry, class_4588 consumer, CapeMesh.FaceShader shader, float faceX, float faceY) {
        this.surfaceVertex(entry, consumer, shader, faceX, faceY, 0.0F);
    }

    /**
     * Computes one surface point into pointScratch, adds the eye direction only if the shader
     * wants it, then shades and emits. extraDepth moves the point further out along the normal.
     */
    private void surfaceVertex(
        class_4665 entry,
        class_4588 consumer,
        CapeMesh.FaceShader shader,
        float faceX,
        float faceY,
        float extraDepth
    ) {
        this.surfacePoint(faceX, faceY, extraDepth, this.pointScratch, 0);
        boolean views = shader.wantsView();
        if (views) {
            this.pointView(this.pointScratch, 0, this.viewScratch, 0);
        }
        this.emitSurface(entry, consumer, shader, faceX, faceY, this.pointScratch, 0, views ? this.viewScratch : null, 0);
    }

    /**
     * One surface point: position, side, tangent and normal, 3 floats each.
     */
    private final float[] pointScratch = new float[12];
  
   
    /**
     * Cache for the outline face: facePoints holds one 12-float point per slot and faceViews 3
     * view floats per slot. findSlots sizes all the slot arrays.
     */
    private float[] facePoints = new float[0];
    private float[] faceViews = new float[0];
    /**
     * The outline the slots were built for; a different outline makes findSlots run again.
     */
    private CapeOutline slotsOutline;
    /**
     * Maps each corner of the outline's face quads to a slot, and slotFace holds each slot's face
     * x, y.
     */
    private int[] faceSlots = new int[0];
    private float[] slotFace = new float[0];
    private int slotCount;
    /**
     * Per-slot color, uv and overlay from the shader, refilled on every face draw.
     */
    private int[] slotColor = new int[0];
    private float[] slotUv = new float[0];
    private int[] slotOverlay = new int[0];
    /**
     * faceReady means facePoints match the current pose, outline and time; viewsReady means
     * faceViews match those points and the eye.
     */
    private boolean faceReady;
    private boolean viewsReady;
    private static final int POINT_FLOATS = 12;
  
 
    /**
     * The eye the cached views were computed for. It starts as NaN, which equals nothing, so the
     * first aimView always marks the views stale.
     */
    private float viewsEyeX = Float.NaN;
    private float viewsEyeY;
    private float viewsEyeZ;
    private float viewsEyeW;
    /**
     * The eye in mesh units, set by aimView together with eyeZ and eyeW. With eyeW 1 it is a point
     * and with eyeW 0 a direction.
     */
    private float eyeX;
    private float eyeY;

   
    /**
     * Interpolates pose and frame between the two joints around faceY, at 2 units per segment. It
     * offsets by faceX - 5 along side and by depth along normal, then writes the 12-float point at
     * out[o]. For faceX 7 and faceY 5 that is halfway between joints 2 and 3, 2 units to the side.
     */
    private void surfacePoint(float faceX, float faceY, float extraDepth, float[] out, int o) {
        // The 7.9999 clamp keeps the joint at 7 or below so joint + 1 exists; faceY 16 uses joint
        // 7 with f just under 1.
        float t = Math.max(0.0F, Math.min(7.9999F, faceY / 2.0F));
        int joint = (int)t;
        float f = t - (float)joint;
        int a = joint * 3;
        int b = a + 3;
        float sideOffset = faceX - 5.0F;
        // 0.52 sits just outside the box front at 0.5. With an outline the depth is half the local
        // thickness plus 0.02 plus flutter, again just outside the shell front.
        float depth = 0.52F;
        float nx = this.normal[a] + (this.normal[b] - this.normal[a]) * f;
        float ny = this.normal[a + 1] + (this.normal[b + 1] - this.normal[a + 1]) * f;
        float nz = this.normal[a + 2] + (this.normal[b + 2] - this.normal[a + 2]) * f;
        if (this.outline != null) {
            depth = 0.5F * this.outline.thicknessAt(faceX, faceY) + 0.02F + this.outline.flutterAt(faceX, faceY, this.seconds);
        }
        depth += extraDepth;
        out[o] = lerp(this.pose[a], this.pose[b], f) + lerp(this.side[a], this.side[b], f) * sideOffset + nx * depth;
        out[o + 1] = lerp(this.pose[a + 1], this.pose[b + 1], f) + lerp(this.side[a + 1], this.side[b + 1], f) * sideOffset + ny * depth;
        out[o + 2] = lerp(this.pose[a + 2], this.pose[b + 2], f) + lerp(this.side[a + 2], this.side[b + 2], f) * sideOffset + nz * depth;
        out[o + 3] = lerp(this.side[a], this.side[b], f);
        out[o + 4] = lerp(this.side[a + 1], this.side[b + 1], f);
        out[o + 5] = lerp(this.side[a + 2], this.side[b + 2], f);
        out[o + 6] = lerp(this.tangent[a], this.tangent[b], f);
        out[o + 7] = lerp(this.tangent[a + 1], this.tangent[b + 1], f);
        out[o + 8] = lerp(this.tangent[a + 2], this.tangent[b + 2], f);
        out[o + 9] = nx;
        out[o + 10] = ny;
        out[o + 11] = nz;
    }

    /**
     * Draws the outline's face quads through the shader using three cache levels. Slots are
     * rebuilt when the outline object changes, surface points when faceReady is false, and views
     * when the eye moved or the points were rebuilt. Colors, uvs and overlays are reshaded on
     * every call.
     */
    private void drawOutlineFace(class_4665 entry, class_4588 consumer, CapeMesh.FaceShader shader) {
        float[] q = this.outline.faceQuads();
        // faceQuads holds x, y per corner with four corners per quad, so count is the number of
        // corners.
        int count = q.length / 2;
        if (this.slotsOutline != this.outline) {
            this.findSlots(q, count);
            this.slotsOutline = this.outline;
            this.faceReady = false;
        }

        if (!this.faceReady) {
            for (int k = 0; k < this.slotCount; k++) {
                this.surfacePoint(this.slotFace[2 * k], this.slotFace[2 * k + 1], 0.0F, this.facePoints, k * POINT_FLOATS);
            }
            this.faceReady = true;
            // New points make any cached views stale.
            this.viewsReady = false;
        }

        boolean views = shader.wantsView();
        if (views && !this.viewsReady) {
            for (int k = 0; k < this.slotCount; k++) {
                this.pointView(this.facePoints, k * 12, this.faceViews, k * VIEW_FLOATS);
            }
            this.viewsReady = true;
            this.viewsEyeX = this.eyeX;
            this.viewsEyeY = this.eyeY;
            this.viewsEyeZ = this.eyeZ;
            this.viewsEyeW = this.eyeW;
        }

        // view is called right before shade for each slot, so the shader colors that slot with its
        // own view.
        for (int k = 0; k < this.slotCount; k++) {
            if (views) {
                shader.view(this.faceViews[k * VIEW_FLOATS], this.faceViews[k * VIEW_FLOATS + 1], this.faceViews[k * VIEW_FLOATS + 2]);
            }
            this.slotColor[k] = shader.shade(this.slotFace[2 * k], this.slotFace[2 * k + 1], this.faceUv);
            this.slotUv[2 * k] = this.faceUv[0];
            this.slotUv[2 * k + 1] = this.faceUv[1];
            this.slotOverlay[k] = shader.overlay(this.drawOverlay);
        }

        boolean cull = shader.cullsOutside();
        boolean sparse = shader.sparse();

        for (int i = 0; i < count; i++) {
            // A quad is tested only at its first corner, and only when the shader culls or is
            // sparse. A hidden or blank quad is skipped whole by advancing i three extra places:
            // with culling on and corners 8..11 fully transparent, i goes from 8 to 11 and the
            // loop resumes at 12. A trailing group of fewer than four corners is drawn without
            // testing.
            if (!cull && !sparse || i % 4 != 0 || i + 3 >= count || (!cull || !this.slotQuadHidden(i)) && (!sparse || !this.blank(shader, this.faceSlots[i], this.faceSlots[i + 1], this.faceSlots[i + 2], this.faceSlots[i + 3]))) {
                int k = this.faceSlots[i];
                int o = k * POINT_FLOATS;
                consumer.method_56824(entry, -this.facePoints[o] * 1.0F / 16.0F, -this.facePoints[o + 1] * 1.0F / 16.0F, this.facePoints[o + 2] * 1.0F / 16.0F)
                    .method_39415(this.slotColor[k])
                    .method_22913(this.slotUv[2 * k], this.slotUv[2 * k + 1])
                    .method_22922(this.slotOverlay[k])
                    .method_60803(this.drawLight)
                    .method_60831(entry, -this.facePoints[o + 9], -this.facePoints[o + 10], this.facePoints[o + 11]);
            } else {
                i += 3;
            }
        }

        // Leaves drawColor at the last corner's shaded color.
        if (count > 0) {
            this.drawColor = this.slotColor[this.faceSlots[count - 1]];
        }
    }

    /**
     * Asks the shader whether the bounding box of four slots' shaded uvs is clear. These uvs are
     * passed exactly as the shader wrote them, with no texel scaling.
     */
    private boolean blank(CapeMesh.FaceShader shader, int a, int b, int c, int d) {
        float ua = this.slotUv[2 * a];
        float ub = this.slotUv[2 * b];
        float uc = this.slotUv[2 * c];
        float ud = this.slotUv[2 * d];
        float va = this.slotUv[2 * a + 1];
        float vb = this.slotUv[2 * b + 1];
        float vc = this.slotUv[2 * c + 1];
        float vd = this.slotUv[2 * d + 1];
        return shader.clear(Math.min(Math.min(ua, ub), Math.min(uc, ud)), Math.min(Math.min(va, vb), Math.min(vc, vd)), Math.max(Math.max(ua, ub), Math.max(uc, ud)), Math.max(Math.max(va, vb), Math.max(vc, vd)));
    }

    // Shares one slot between quad corners that sit at the same face position.
    private void findSlots(float[] q, int count) {
        // The key packs x's raw float bits into the high 32 bits and y's into the low 32, masked
        // so a negative y does not fill the high half. Because raw bits are compared, 0.0 and -0.0
        // get different slots.
        HashMap<Long, Integer> seen = new HashMap<>();
        this.faceSlots = new int[count];
        this.slotFace = new float[2 * count];
        this.slotCount = 0;

        for (int i = 0; i < count; i++) {
            long key = (long)Float.floatToRawIntBits(q[2 * i]) << 32 | (long)Float.floatToRawIntBits(q[2 * i + 1]) & 4294967295L;
            Integer slot = seen.get(key);
            if (slot == null) {
                slot = this.slotCount++;
                seen.put(key, slot);
                this.slotFace[2 * slot] = q[2 * i];
                this.slotFace[2 * slot + 1] = q[2 * i + 1];
            }

            this.faceSlots[i] = slot;
        }

        // Per-slot arrays are reallocated with exactly slotCount entries.
        this.facePoints = new float[this.slotCount * POINT_FLOATS];
        this.faceViews = new float[this.slotCount * VIEW_FLOATS];
        this.slotColor = new int[this.slotCount];
        this.slotUv = new float[2 * this.slotCount];
        this.slotOverlay = new int[this.slotCount];
    }

   
    /**
     * Unpacks a 12-float point and writes its 3 view floats at out[v].
     */
    private void pointView(float[] p, int o, float[] out, int v) {
        this.viewAt(p[o], p[o + 1], p[o + 2], p[o + 3], p[o + 4], p[o + 5], p[o + 6], p[o + 7], p[o + 8], p[o + 9], p[o + 10], p[o + 11], out, v);
    }

 
    /**
     * Calls view before shade so the color reflects this vertex; drawColor keeps the last shaded
     * color.
     */
    private void emitSurface(class_4665 entry, class_4588 consumer, CapeMesh.FaceShader shader, float faceX, float faceY, float[] p, int o, float[] views, int v) {
        if (views != null) {
            shader.view(views[v], views[v + 1], views[v + 2]);
        }

        float nx = p[o + 9];
        float ny = p[o + 10];
        float nz = p[o + 11];
        this.drawColor = shader.shade(faceX, faceY, this.faceUv);
        consumer.method_56824(entry, -p[o] * 1.0F / 16.0F, -p[o + 1] * 1.0F / 16.0F, p[o + 2] * 1.0F / 16.0F)
            .method_39415(this.drawColor)
            .method_22913(this.faceUv[0], this.faceUv[1])
            .method_22922(shader.overlay(this.drawOverlay))
            .method_60803(this.drawLight)
            .method_60831(entry, -nx, -ny, nz);
    }

    /**
     * A quad is hidden when all four corner colors have alpha 0, or all four uvs lie on or beyond
     * the same edge of the 0..1 square. For example, u values of -0.2, -0.1, 0 and -0.5 make left
     * true. Alphas are ORed, so any visible corner keeps the quad.
     */
    private boolean slotQuadHidden(int i) {
        int alpha = 0;
        boolean left = true;
        boolean right = true;
        boolean top = true;
        boolean bottom = true;

        for (int c = 0; c < 4; c++) {
            int k = this.faceSlots[i + c];
            alpha |= this.slotColor[k] >>> 24;
            float u = this.slotUv[2 * k];
            float v = this.slotUv[2 * k + 1];
            left &= u <= 0.0F;
            right &= u >= 1.0F;
            top &= v <= 0.0F;
            bottom &= v >= 1.0F;
        }

        return alpha == 0 || left || right || top || bottom;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private float eyeZ = 1.0F;
    private float eyeW;

   
    /**
     * Reads the projection type, so orthographic views use a view direction and perspective views
     * an eye point.
     */
    void aimView(class_4665 entry) {
        boolean orthographic = RenderSystem.getProjectionType() == class_10366.field_54954;
        this.aimView(entry.method_23761(), orthographic);
    }

    /**
     * Inverts the position matrix and maps the camera origin (perspective, w 1) or the view axis
     * (orthographic, w 0) into model space. The perspective result is divided by w and multiplied
     * by 16 into mesh units, and x, y are negated to match how vertices are written.
     */
    void aimView(Matrix4f positionMatrix, boolean orthographic) {
        positionMatrix.invert(this.inverse);
        this.eye.set(0.0F, 0.0F, orthographic ? 1.0F : 0.0F, orthographic ? 0.0F : 1.0F);
        this.inverse.transform(this.eye);
        // When w is 0 in perspective, 1 is used instead of dividing by it.
        float scale = orthographic ? 1.0F : 1.0F / (1.0F / 16.0F * (this.eye.w == 0.0F ? 1.0F : this.eye.w));
        this.eyeX = -this.eye.x * scale;
        this.eyeY = -this.eye.y * scale;
        this.eyeZ = this.eye.z * scale;
        this.eyeW = orthographic ? 0.0F : 1.0F;
        // Non-finite results fall back to a fixed direction along +z.
        if (!Float.isFinite(this.eyeX) || !Float.isFinite(this.eyeY) || !Float.isFinite(this.eyeZ)) {
            this.eyeX = 0.0F;
            this.eyeY = 0.0F;
            this.eyeZ = 1.0F;
            this.eyeW = 0.0F;
        }

        // Any change in the eye marks the cached views stale.
        if (this.eyeX != this.viewsEyeX || this.eyeY != this.viewsEyeY || this.eyeZ != this.viewsEyeZ || this.eyeW != this.viewsEyeW) {
            this.viewsReady = false;
        }
    }

    /**
     * Computes the view into viewScratch and passes it straight to the shader.
     */
    private void viewAt(
        CapeMesh.FaceShader shader,
        float x,
        float y,
        float z,
        float sx,
        float sy,
        float sz,
        float tx,
        float ty,
        float tz,
        float nx,
        float ny,
        float nz
    ) {
        this.viewAt(x, y, z, sx, sy, sz, tx, ty, tz, nx, ny, nz, this.viewScratch, 0);
        shader.view(this.viewScratch[0], this.viewScratch[1], this.viewScratch[2]);
    }

    private final float[] viewScratch = new float[3];
    private static final int VIEW_FLOATS = 3;

    /**
     * v is eye minus point times eyeW: with eyeW 1 it is the vector from the point to the eye,
     * with eyeW 0 the fixed direction. After normalizing, it is projected onto side, tangent and
     * normal, so an eye straight along the normal gives (0, 0, 1). A near-zero vector also yields
     * (0, 0, 1).
     */
    private void viewAt(
        float x,
        float y,
        float z,
        float sx,
        float sy,
        float sz,
        float tx,
        float ty,
        float tz,
        float nx,
        float ny,
        float nz,
        float[] out,
        int o
    ) {
        float vx = this.eyeX - x * this.eyeW;
        float vy = this.eyeY - y * this.eyeW;
        float vz = this.eyeZ - z * this.eyeW;
        float length = (float)Math.sqrt((double)(vx * vx + vy * vy + vz * vz));
        if (length < 1.0E-5F) {
            out[o] = 0.0F;
            out[o + 1] = 0.0F;
            out[o + 2] = 1.0F;
        } else {
            vx /= length;
            vy /= length;
            vz /= length;
            out[o] = vx * sx + vy * sy + vz * sz;
            out[o + 1] = vx * tx + vy * ty + vz * tz;
            out[o + 2] = vx * nx + vy * ny + vz * nz;
        }
    }

    private final Matrix4f inverse = new Matrix4f();
    private final Vector4f eye = new Vector4f();
    /**
     * Static, so every mesh instance shares one evaluator.
     */
    private static final CapeLayerEvaluator LAYERS = new CapeLayerEvaluator();
    /**
     * One quad of four vertices, each x, y, u, v in face units.
     */
    private final float[] spineQuad = new float[16];
    private CapeStripClip spineClip;
   
    private final CapeMesh.PresetShader preset = new CapeMesh.PresetShader();
    /**
     * Set only inside drawLayerQuads when the layer reacts and movement is non-zero; it is null
     * otherwise.
     */
    private CapeFlipbookLayer.React react;
    private final float[] reactPose = new float[5];
    private float reactAspect = 1.0F;
    /**
     * Extra depth for the quad being drawn. quadAnchorY stays NaN unless the reaction moved the
     * quad, and a set anchor turns on tilt depth.
     */
    private float quadDepth;
    private float quadAnchorY = Float.NaN;
  
    /**
     * Stride of one shell point (position, normal, u, v); a shell quad is 32 floats.
     */
    private static final int SHELL_FLOATS = 8;

 
    /**
     * Returns one fixed color and uv: spineVertex sets u and v before each vertex, and drawQuads
     * sets the color per quad.
     */
    private static final class PresetShader implements CapeMesh.FaceShader {
        private float u;
        private float v;
        private int color;

        @Override
        public int shade(float x, float y, float[] uv) {
            uv[0] = this.u;
            uv[1] = this.v;
            return this.color;
        }
    }

   
    /**
     * Only the alpha byte of color is used, as a strength of 0..1: 0x80 gives about 0.5. Detail is
     * 1.
     */
    void drawSpine(class_4665 entry, class_4588 consumer, CapeSpineLayer layer, double time, int color, int light, int overlay) {
        CapeQuads quads = LAYERS.strip(layer, time);
        this.drawQuads(entry, consumer, quads, 1.0F, (float)(color >>> 24) / 255.0F, light, overlay);
    }

  
    void drawLayerQuads(class_4665 entry, class_4588 consumer, CapeLayerMapping mapping, double time, float detail, float strength, int light, int overlay) {
        this.drawLayerQuads(entry, consumer, mapping, time, detail, strength, light, overlay, 0.0F, 0.0F);
    }

   
    /**
     * Reaction posing applies only when the layer's flipbook has a reaction and forward or side is
     * non-zero. react is cleared in finally, so a later call without movement does not reuse it.
     */
    void drawLayerQuads(class_4665 entry, class_4588 consumer, CapeLayerMapping mapping, double time, float detail, float strength, int light, int overlay, float forward, float side) {
        CapeQuads quads = LAYERS.quads(mapping, time, 1.0F);
        if (quads == null) {
            return;
        }

        CapeFlipbookLayer flipbook = mapping.flipbook();
        if (flipbook != null && flipbook.react() != null && (forward != 0.0F || side != 0.0F)) {
            this.react = flipbook.react();
            this.react.pose(forward, side, this.reactPose);
            this.reactAspect = flipbook.aspect();
        }

        try {
            this.drawQuads(entry, consumer, quads, detail, strength, light, overlay);
        } finally {
            this.react = null;
        }
    }

    
    /**
     * For each quad: fade it by detail, combine its alpha with strength, pack ARGB into the preset
     * shader, move it by the reaction if one applies, clip it to the outline and emit each clipped
     * piece as fanned quads. Quads with zero fade, or alpha that rounds to 0, are skipped.
     */
    void drawQuads(class_4665 entry, class_4588 consumer, CapeQuads quads, float detail, float strength, int light, int overlay) {
        if (this.spineClip == null) {
            this.spineClip = new CapeStripClip();
        }

        this.drawLight = light;
        this.drawOverlay = overlay;

        for (int q = 0; q < quads.count(); q++) {
            float fade = quads.fade(q, detail);
            if (!(fade <= 0.0F)) {
                int alpha = channel(quads.alpha(q) * fade * strength);
                if (alpha != 0) {
                    this.preset.color = alpha << 24 | channel(quads.red(q)) << 16 | channel(quads.green(q)) << 8 | channel(quads.blue(q));
                    quads.vertices(q, this.spineQuad);
                    this.quadDepth = quads.depth(q);
                    this.quadAnchorY = Float.NaN;
                    // Only quads with an anchor move; an anchorX of NaN leaves the quad in place.
                    if (this.react != null && !Float.isNaN(quads.anchorX(q))) {
                        this.quadAnchorY = quads.anchorY(q);
                        CapeFlipbookLayer.React.move(this.spineQuad, 4, 4, quads.anchorX(q), this.quadAnchorY, this.reactAspect, this.reactPose);
                    }

                    // clip returns the number of polygon pieces; their vertices share the clip's
                    // array and are addressed by start and size.
                    int pieces = this.spineClip.clip(this.spineQuad, 4, this.outline);
                    float[] v = this.spineClip.vertices();

                    for (int p = 0; p < pieces; p++) {
                        int first = this.spineClip.start(p);
                        int size = this.spineClip.size(p);
                        float top = Float.MAX_VALUE;
                        float bottom = -Float.MAX_VALUE;

                        for (int j = 0; j < size; j++) {
                            float y = v[(first + j) * 4 + 1];
                            top = Math.min(top, y);
                            bottom = Math.max(bottom, y);
                        }

                        // Pieces spanning several segments are cut into per-segment bands.
                        int rowTop = Math.max(0, (int)Math.floor((double)(top / 2.0F)));
                        // For top 3 and bottom 9, rows 1 to 4 are each clipped to a 2-unit band.
                        // For top 4.2 and bottom 5.8, both rows are 2 and the piece is fanned as
                        // it is. Banding keeps each polygon within one segment, where surface
                        // points are interpolated linearly.
                        int rowBottom = Math.min(7, (int)Math.ceil((double)(bottom / 2.0F)) - 1);
                        if (rowBottom <= rowTop) {
                            this.fan(entry, consumer, v, first, size);
                        } else {
                            for (int row = rowTop; row <= rowBottom; row++) {
                                int n = this.spineClip.band(p, row * 2.0F, (row + 1) * 2.0F);
                                if (n > 0) {
                                    this.fan(entry, consumer, this.spineClip.band(), 0, n);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Emits a polygon as quads fanned from its first vertex, each taking two more vertices. A
     * leftover repeats the last vertex, so a triangle becomes 0,1,2,2 and a pentagon becomes
     * 0,1,2,3 then 0,3,4,4.
     */
    private void fan(class_4665 entry, class_4588 consumer, float[] v, int first, int size) {
        for (int j = 1; j + 1 < size; j += 2) {
            this.spineVertex(entry, consumer, v, first);
            this.spineVertex(entry, consumer, v, first + j);
            this.spineVertex(entry, consumer, v, first + j + 1);
            this.spineVertex(entry, consumer, v, first + Math.min(j + 2, size - 1));
        }
    }

    /**
     * Clamps to 0..1 and scales to a rounded 0..255 byte: 0.5 gives 128.
     */
    private static int channel(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

 
    /**
     * Reads the vertex's x, y, u, v at vertex * 4, adds reaction tilt when an anchor is set, and
     * places it with surfaceVertex.
     */
    private void spineVertex(class_4665 entry, class_4588 consumer, float[] v, int vertex) {
        int i = vertex * 4;
        this.preset.u = v[i + 2];
        this.preset.v = v[i + 3];
        float depth = this.quadDepth;
        if (!Float.isNaN(this.quadAnchorY)) {
            depth += CapeFlipbookLayer.React.tiltDepth(v[i + 1], this.quadAnchorY, this.reactAspect, this.reactPose);
        }
        this.surfaceVertex(entry, consumer, this.preset, v[i], v[i + 1], depth);
    }

   
    /**
     * With an outline, uses the cached slot path. Otherwise it draws one quad per segment spanning
     * face x 0..10, with each corner using its joint's frame directly.
     */
    void drawOuterFace(class_4665 entry, class_4588 consumer, CapeMesh.FaceShader shader, int light, int overlay) {
        this.drawLight = light;
        this.drawOverlay = overlay;
        if (this.outline != null) {
            this.drawOutlineFace(entry, consumer, shader);
        } else {
            float half = 5.0F;

            for (int segment = 0; segment < 8; segment++) {
                float yTop = (float)segment * 2.0F;
                float yBottom = (float)(segment + 1) * 2.0F;
                this.faceVertex(entry, consumer, shader, segment, -half, 0.0F, yTop);
                this.faceVertex(entry, consumer, shader, segment + 1, -half, 0.0F, yBottom);
                this.faceVertex(entry, consumer, shader, segment + 1, half, 10.0F, yBottom);
                this.faceVertex(entry, consumer, shader, segment, half, 10.0F, yTop);
            }
        }
    }

    /**
     * The view uses the joint's own frame at the 0.52 face depth, which matches where emitRaw
     * places the vertex.
     */
    private void faceVertex(class_4665 entry, class_4588 consumer, CapeMesh.FaceShader shader, int joint, float sideOffset, float x, float y) {
        int i = joint * 3;
        if (shader.wantsView()) {
            float depth = 0.52F;
            this.viewAt(
                shader,
                this.pose[i] + this.side[i] * sideOffset + this.normal[i] * depth,
                this.pose[i + 1] + this.side[i + 1] * sideOffset + this.normal[i + 1] * depth,
                this.pose[i + 2] + this.side[i + 2] * sideOffset + this.normal[i + 2] * depth,
                this.side[i],
                this.side[i + 1],
                this.side[i + 2],
                this.tangent[i],
                this.tangent[i + 1],
                this.tangent[i + 2],
                this.normal[i],
                this.normal[i + 1],
                this.normal[i + 2]
            );
        }

        this.drawColor = shader.shade(x, y, this.faceUv);
        // The overlay is swapped to the shader's value for this vertex and restored afterwards, so
        // later vertices start from the draw's overlay.
        int overlay = this.drawOverlay;
        this.drawOverlay = shader.overlay(overlay);
        this.emitRaw(entry, consumer, joint, sideOffset, 0.52F, this.faceUv[0], this.faceUv[1], this.normal[i], this.normal[i + 1], this.normal[i + 2]);
        this.drawOverlay = overlay;
    }

  
 
 
    /**
     * Builds the shell only when the cache was dropped, then emits it in 32-float quads, skipping
     * those the sparse coverage reports clear. Only the top cap at joint 0 is added here.
     */
    private void drawOutlined(class_4665 entry, class_4588 consumer) {
        if (!this.shellReady) {
            this.buildShell();
            this.shellReady = true;
        }

        float[] p = this.shellPoints;

      
        for (int o = 0; o < this.shellLength; o += 32) {
            // Coverage is tested on the bounding box of the four corners' texel u, v, at offsets 6
            // and 7 of each point.
            if (this.sheetCoverage == null
                || !this.sheetClear(
                    Math.min(Math.min(p[o + 6], p[o + 14]), Math.min(p[o + 22], p[o + 30])),
                    Math.min(Math.min(p[o + 7], p[o + 15]), Math.min(p[o + 23], p[o + 31])),
                    Math.max(Math.max(p[o + 6], p[o + 14]), Math.max(p[o + 22], p[o + 30])),
                    Math.max(Math.max(p[o + 7], p[o + 15]), Math.max(p[o + 23], p[o + 31]))
                )) {
                for (int k = 0; k < 4; k++) {
                    this.emitShell(entry, consumer, p, o + k * 8);
                }
            }
        }

        float half = 5.0F;
        this.cap(entry, consumer, 0, -half, -1, 1.0F, 0.0F, -1);
        this.cap(entry, consumer, 0, -half, 1, 1.0F, 1.0F, -1);
        this.cap(entry, consumer, 0, half, 1, 11.0F, 1.0F, -1);
        this.cap(entry, consumer, 0, half, -1, 11.0F, 0.0F, -1);
    }

    /**
     * Grows and is never shrunk; shellLength marks how much of it is in use.
     */
    private float[] shellPoints = new float[0];
    private int shellLength;
    private boolean shellReady;

  
    /**
     * Fills shellPoints with a front and a back quad for each outline face quad and one quad per
     * wall. For sizing, each 8-float face quad yields 8 points of 8 floats, and each 6-float wall
     * yields 4 points.
     */
    private void buildShell() {
        float d = 0.5F;
        float[] q = this.outline.faceQuads();
        float[] w = this.outline.walls();
        int needed = (q.length + w.length / 6 * 4) * 8;
        if (this.shellPoints.length < needed) {
            this.shellPoints = new float[needed];
        }

        this.shellLength = 0;

        for (int i = 0; i < q.length; i += 8) {
            for (int k = 0; k < 8; k += 2) {
                // The front texel is 1 plus the face position and the back texel is 22 - x, so x 0
                // maps to u 1 in front and 22 behind, as in the box layout. The back corners run
                // in reverse order to face the other way.
                this.shellPoint(q[i + k], q[i + k + 1], d, 1.0F, 0.0F, 0.0F, 1.0F + q[i + k], 1.0F + q[i + k + 1]);
            }

            for (int k = 6; k >= 0; k -= 2) {
                this.shellPoint(q[i + k], q[i + k + 1], -d, -1.0F, 0.0F, 0.0F, 22.0F - q[i + k], 1.0F + q[i + k + 1]);
            }
        }

        // A wall is ax, ay, bx, by and its outward direction ox, oy. Its texels are taken 0.3
        // inward from the edge and kept 0.05 inside the face, so x 10 with ox 1 samples u 10.7.
        for (int i = 0; i < w.length; i += 6) {
            float ox = w[i + 4];
            float oy = w[i + 5];
            float ua = 1.0F + clampFace(w[i] - ox * 0.3F, 10.0F);
            float va = 1.0F + clampFace(w[i + 1] - oy * 0.3F, 16.0F);
            float ub = 1.0F + clampFace(w[i + 2] - ox * 0.3F, 10.0F);
            float vb = 1.0F + clampFace(w[i + 3] - oy * 0.3F, 16.0F);
            this.shellPoint(w[i], w[i + 1], d, 0.0F, ox, oy, ua, va);
            this.shellPoint(w[i], w[i + 1], -d, 0.0F, ox, oy, ua, va);
            this.shellPoint(w[i + 2], w[i + 3], -d, 0.0F, ox, oy, ub, vb);
            this.shellPoint(w[i + 2], w[i + 3], d, 0.0F, ox, oy, ub, vb);
        }
    }

    /**
     * Keeps v within 0.05 of 0 and of max; for example, 10.2 with max 10 gives 9.95.
     */
    private static float clampFace(float v, float max) {
        return Math.max(0.05F, Math.min(max - 0.05F, v));
    }

    /**
     * The depth of plus or minus 0.5 is scaled by the outline's local thickness and shifted by
     * flutter. Face points take plus or minus normal, and wall points (faceSign 0) take side times
     * ox plus tangent times oy. Appends 8 floats at shellLength.
     */
    private void shellPoint(float x, float y, float depth, float faceSign, float ox, float oy, float u, float v) {
        float t = Math.max(0.0F, Math.min(7.9999F, y / 2.0F));
        int joint = (int)t;
        float f = t - (float)joint;
        int a = joint * 3;
        int b = a + 3;
        float sx = lerp(this.side[a], this.side[b], f);
        float sy = lerp(this.side[a + 1], this.side[b + 1], f);
        float sz = lerp(this.side[a + 2], this.side[b + 2], f);
        float nx = lerp(this.normal[a], this.normal[b], f);
        float ny = lerp(this.normal[a + 1], this.normal[b + 1], f);
        float nz = lerp(this.normal[a + 2], this.normal[b + 2], f);
        float offset = x - 5.0F;
        depth = depth * this.outline.thicknessAt(x, y) + this.outline.flutterAt(x, y, this.seconds);
        float px = lerp(this.pose[a], this.pose[b], f) + sx * offset + nx * depth;
        float py = lerp(this.pose[a + 1], this.pose[b + 1], f) + sy * offset + ny * depth;
        float pz = lerp(this.pose[a + 2], this.pose[b + 2], f) + sz * offset + nz * depth;
        float rx;
        float ry;
        float rz;
        if (faceSign != 0.0F) {
            rx = nx * faceSign;
            ry = ny * faceSign;
            rz = nz * faceSign;
        } else {
            rx = sx * ox + lerp(this.tangent[a], this.tangent[b], f) * oy;
            ry = sy * ox + lerp(this.tangent[a + 1], this.tangent[b + 1], f) * oy;
            rz = sz * ox + lerp(this.tangent[a + 2], this.tangent[b + 2], f) * oy;
        }

        float[] out = this.shellPoints;
        int o = this.shellLength;
        out[o] = px;
        out[o + 1] = py;
        out[o + 2] = pz;
        out[o + 3] = rx;
        out[o + 4] = ry;
        out[o + 5] = rz;
        out[o + 6] = u;
        out[o + 7] = v;
        this.shellLength = o + 8;
    }

    /**
     * Colored with drawColor, so the shell takes the draw's tint.
     */
    private void emitShell(class_4665 entry, class_4588 consumer, float[] p, int o) {
        consumer.method_56824(entry, -p[o] * 1.0F / 16.0F, -p[o + 1] * 1.0F / 16.0F, p[o + 2] * 1.0F / 16.0F)
            .method_39415(this.drawColor)
            .method_22913(p[o + 6] * U_SCALE, p[o + 7] * V_SCALE)
            .method_22922(this.drawOverlay)
            .method_60803(this.drawLight)
            .method_60831(entry, -p[o + 3], -p[o + 4], p[o + 5]);
    }

   
    /**
     * For each plate, fetches its shift and spin for the current time into the shared fields. It
     * then emits front faces, reversed back faces and, for plates at least 0.1 thick, walls. Half
     * thickness has a floor of 0.02.
     */
    private void drawPlates(class_4665 entry, class_4588 consumer) {
        for (int p = 0; p < this.plates.count(); p++) {
            CapePlates.Plate plate = this.plates.plate(p);
            this.plates.shiftAt(p, this.seconds, this.plateShift);
            double spin = plate.spin() == null ? 0.0 : Math.toRadians(plate.spin().degreesAt(this.seconds));
            this.plateSpinSin = (float)Math.sin(spin);
            this.plateSpinCos = (float)Math.cos(spin);
            float half = Math.max(plate.thickness(), 0.04F) / 2.0F;
            float[] q = this.plates.quads(p);

            for (int i = 0; i < q.length; i += 8) {
                for (int k = 0; k < 8; k += 2) {
                    this.plateVertex(entry, consumer, p, q[i + k], q[i + k + 1], half, 1.0F, 0.0F, 0.0F, q[i + k], q[i + k + 1]);
                }

                for (int k = 6; k >= 0; k -= 2) {
                    this.plateVertex(entry, consumer, p, q[i + k], q[i + k + 1], -half, -1.0F, 0.0F, 0.0F, q[i + k], q[i + k + 1]);
                }
            }

            if (!(plate.thickness() < 0.1F)) {
                float[] w = this.plates.walls(p);

                for (int i = 0; i < w.length; i += 6) {
                    float ox = w[i + 4];
                    float oy = w[i + 5];
                    // Wall texels are taken 0.15 inward from the edge.
                    float ax = w[i] - ox * 0.15F;
                    float ay = w[i + 1] - oy * 0.15F;
                    float bx = w[i + 2] - ox * 0.15F;
                    float by = w[i + 3] - oy * 0.15F;
                    this.plateVertex(entry, consumer, p, w[i], w[i + 1], half, 0.0F, ox, oy, ax, ay);
                    this.plateVertex(entry, consumer, p, w[i], w[i + 1], -half, 0.0F, ox, oy, ax, ay);
                    this.plateVertex(entry, consumer, p, w[i + 2], w[i + 3], -half, 0.0F, ox, oy, bx, by);
                    this.plateVertex(entry, consumer, p, w[i + 2], w[i + 3], half, 0.0F, ox, oy, bx, by);
                }
            }
        }
    }

    /**
     * Places a plate vertex: depth comes from the plate's profile and ridge, is spun about the
     * plate centre and shifted, then bent onto the cape frame with optional lag. tx, ty are the
     * plate-space point used for uv and for the ridge slope.
     */
    private void plateVertex(class_4665 entry, class_4588 consumer, int plate, float x, float y, float offset, float faceSign, float ox, float oy, float tx, float ty) {
        float lag = this.plates.lags() ? this.plates.lagAt(plate, y) : 0.0F;
        float depth = 0.5F + this.plates.depthAt(plate, y, this.seconds) + offset;
        CapePlates.Plate definition = this.plates.plate(plate);
        float pivot = this.plates.centerX(plate);
        float halfWidth = this.plates.halfWidth(plate);
        // The ridge is a tent that peaks at the centre and reaches 0 at halfWidth: with ridge 0.4
        // and halfWidth 3, a point 1.5 from the centre gets 0.2. That amount goes outward on the
        // front and inward on the back; walls (faceSign 0) take the front sign.
        float ridge = definition.ridge() * Math.max(0.0F, 1.0F - Math.abs((x - pivot) / halfWidth));
        depth += ridge * (float)(faceSign >= 0.0F ? 1 : -1);
        // Spin the plate around its center in the side/depth plane.
        float local = x - pivot;
        // z is depth relative to the plate's resting depth, so the spin rotates about that point.
        float z = depth - 0.5F - definition.depth();
        x = pivot + local * this.plateSpinCos + z * this.plateSpinSin;
        depth = 0.5F + definition.depth() - local * this.plateSpinSin + z * this.plateSpinCos;
        x += this.plateShift[0];
        y += this.plateShift[1];
        // t is clamped only from below. Beyond 16 the joint stays 7 and f exceeds 1, which
        // extrapolates positions, while frames use fc capped at 1.
        float t = Math.max(0.0F, y / 2.0F);
        int joint = Math.min(7, (int)t);
        float f = t - (float)joint;
        float fc = Math.min(1.0F, f);
        int a = joint * 3;
        int b = a + 3;
        float sx = lerp(this.side[a], this.side[b], fc);
        float sy = lerp(this.side[a + 1], this.side[b + 1], fc);
        float sz = lerp(this.side[a + 2], this.side[b + 2], fc);
        float nx = lerp(this.normal[a], this.normal[b], fc);
        float ny = lerp(this.normal[a + 1], this.normal[b + 1], fc);
        float nz = lerp(this.normal[a + 2], this.normal[b + 2], fc);
        float sideOffset = x - 5.0F;
        float cx = lerp(this.pose[a], this.pose[b], f);
        float cy = lerp(this.pose[a + 1], this.pose[b + 1], f);
        float cz = lerp(this.pose[a + 2], this.pose[b + 2], f);
        // Blends toward the lag pose by the plate's lag at this height.
        if (lag > 0.0F) {
            cx += (lerp(this.lagPose[a], this.lagPose[b], f) - cx) * lag;
            cy += (lerp(this.lagPose[a + 1], this.lagPose[b + 1], f) - cy) * lag;
            cz += (lerp(this.lagPose[a + 2], this.lagPose[b + 2], f) - cz) * lag;
        }

        float px = cx + sx * sideOffset + nx * depth;
        float py = cy + sy * sideOffset + ny * depth;
        float pz = cz + sz * sideOffset + nz * depth;
        float rx;
        float ry;
        float rz;
        if (faceSign != 0.0F) {
            // The face normal is (slope, 1) in the side/depth plane, where slope is the ridge's
            // steepness on tx's side of the centre. It is normalized, rotated by the same spin as
            // positions, then flipped by faceSign.
            float slope = definition.ridge() * faceSign / halfWidth * Math.signum(tx - pivot);
            float normalize = (float)(1.0 / Math.sqrt((double)(1.0F + slope * slope)));
            float normalSide = (this.plateSpinSin + slope * this.plateSpinCos) * normalize;
            float normalDepth = (this.plateSpinCos - slope * this.plateSpinSin) * normalize;
            rx = (nx * normalDepth + sx * normalSide) * faceSign;
            ry = (ny * normalDepth + sy * normalSide) * faceSign;
            rz = (nz * normalDepth + sz * normalSide) * faceSign;
        } else {
            // Walls rotate the outward side direction by the spin and add tangent times oy.
            rx = (sx * this.plateSpinCos - nx * this.plateSpinSin) * ox + lerp(this.tangent[a], this.tangent[b], fc) * oy;
            ry = (sy * this.plateSpinCos - ny * this.plateSpinSin) * ox + lerp(this.tangent[a + 1], this.tangent[b + 1], fc) * oy;
            rz = (sz * this.plateSpinCos - nz * this.plateSpinSin) * ox + lerp(this.tangent[a + 2], this.tangent[b + 2], fc) * oy;
        }

        this.plates.uvAt(plate, tx, ty, this.plateUv);
        consumer.method_56824(entry, -px * 1.0F / 16.0F, -py * 1.0F / 16.0F, pz * 1.0F / 16.0F)
            .method_39415(this.drawColor)
            .method_22913(this.plateUv[0] * U_SCALE, this.plateUv[1] * V_SCALE)
            .method_22922(this.drawOverlay)
            .method_60803(this.drawLight)
            .method_60831(entry, -rx, -ry, rz);
    }

  
    /**
     * Point at an exact joint (0..8) with no interpolation, writing only x, y, z into out.
     */
    void surfacePoint(int joint, float sideOffset, float depth, float[] out) {
        int i = joint * 3;
        out[0] = this.pose[i] + this.side[i] * sideOffset + this.normal[i] * depth;
        out[1] = this.pose[i + 1] + this.side[i + 1] * sideOffset + this.normal[i + 1] * depth;
        out[2] = this.pose[i + 2] + this.side[i + 2] * sideOffset + this.normal[i + 2] * depth;
    }
}
