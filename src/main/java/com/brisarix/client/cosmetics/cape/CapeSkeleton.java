package com.brisarix.client.cosmetics.cape;

/**
 * Constants of the cape's segment chain (nine joints, eight segments) and a straight pose for it.
 */
public final class CapeSkeleton {

    /**
     * Holds only constants and a static method; it is never instantiated.
     */
    private CapeSkeleton() {}

    /** Segments in the chain. */
    public static final int SEGMENTS = 8;
    /** Joints in the chain: one more than the segments. */
    public static final int JOINTS = SEGMENTS + 1;
    /** Floats per joint state buffer (three coordinates per joint). */
    public static final int JOINT_FLOATS = JOINTS * 3;
    /** Cape width. */
    public static final float WIDTH = 10.0F;
    /** Cape height. */
    public static final float HEIGHT = 16.0F;
    /** Cape thickness. */
    public static final float THICKNESS = 1.0F;
    /** Half of {@link #WIDTH}. */
    public static final float HALF_WIDTH = WIDTH * 0.5F;
    /** Half of {@link #THICKNESS}. */
    public static final float HALF_THICKNESS = THICKNESS * 0.5F;
    /** Distance between adjacent joints. */
    public static final float SEGMENT_LENGTH = HEIGHT / SEGMENTS;
    /** Z of the chain's root joint. */
    public static final float ANCHOR_Z = HALF_THICKNESS;
    /** Texture image width in pixels. */
    public static final float TEXTURE_WIDTH = 64.0F;
    /** Texture image height in pixels. */
    public static final float TEXTURE_HEIGHT = 32.0F;

    /**
     * Writes joint positions for a straight hang tilted by pitch and side.
     *
     * @param out {@link #JOINT_FLOATS} floats
     */
    public static void writeStraightPose(float[] out, float pitchRadians,
            float sideRadians) {
        // The tangent is a unit vector: sin^2(side) + cos^2(side) * (cos^2(pitch) + sin^2(pitch))
        // = 1. Joints therefore stay SEGMENT_LENGTH apart, and the last one sits HEIGHT from the
        // root. With both angles 0 the tangent points straight down, putting joint j at (0, -2j,
        // 0.5).
        float sideSin = (float) Math.sin(sideRadians);
        float flatCos = (float) Math.cos(sideRadians);
        float tangentX = sideSin;
        float tangentY = -flatCos * (float) Math.cos(pitchRadians);
        float tangentZ = flatCos * (float) Math.sin(pitchRadians);
        // out needs at least JOINT_FLOATS (27) floats, laid out as x, y, z per joint. Only those
        // 27 are written.
        for (int joint = 0; joint < JOINTS; joint++) {
            float distance = joint * SEGMENT_LENGTH;
            out[joint * 3] = tangentX * distance;
            out[joint * 3 + 1] = tangentY * distance;
            out[joint * 3 + 2] = ANCHOR_Z + tangentZ * distance;
        }
    }
}
