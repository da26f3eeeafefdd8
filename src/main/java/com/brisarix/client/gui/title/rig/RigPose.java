package com.brisarix.client.gui.title.rig;

import java.util.Arrays;

/**
 * One frame of rig state: Bedrock-convention rotations in degrees and offsets, per bone.
 */
public final class RigPose {

    // root, camera and target have no model part of their own.
    public static final String[] BONES = {
            "root", "head", "body", "rightArm", "leftArm", "rightLeg", "leftLeg", "camera", "target",
    };

    /**
     * The index is bone * 3 + axis. For example, leftArm (4) z is at 14.
     */
    public final float[] rot = new float[BONES.length * 3];
    public final float[] pos = new float[BONES.length * 3];

    /**
     * Sampling overwrites only the bones a clip animates, so reset first to clear the rest.
     */
    public void reset() {
        Arrays.fill(rot, 0.0F);
        Arrays.fill(pos, 0.0F);
    }

    public static int bone(String name) {
        // Underscores are dropped and case is ignored, so "right_arm" gives 3. Unknown names give
        // -1.
        String key = name.replace("_", "");
        for (int i = 0; i < BONES.length; i++) {
            if (BONES[i].equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    public float rot(int bone, int axis) {
        return rot[bone * 3 + axis];
    }

    public float pos(int bone, int axis) {
        return pos[bone * 3 + axis];
    }
}
