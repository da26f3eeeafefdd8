package com.brisarix.client.gui.title.rig;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_572;
import net.minecraft.class_630;

/**
 * Render state keys for the title figure, and the hooks that apply a {@link RigPose} to a player
 * model.
 */
public final class PoseBridge {

    public static final RenderStateDataKey<RigPose> FIGURE =
            RenderStateDataKey.create(() -> "brisarix-client:title_figure");

    public static final RenderStateDataKey<Integer> LIGHT =
            RenderStateDataKey.create(() -> "brisarix-client:title_light");

    public static final RenderStateDataKey<class_10444> BACK =
            RenderStateDataKey.create(() -> "brisarix-client:title_back");

    public static final RenderStateDataKey<Float> DUST =
            RenderStateDataKey.create(() -> "brisarix-client:title_dust");

    public static final RenderStateDataKey<class_10444> PLANTED =
            RenderStateDataKey.create(() -> "brisarix-client:title_planted");

    /** The hand items stored by {@link #handItem} outside a world. */
    public static final RenderStateDataKey<class_10444> RIGHT_HAND =
            RenderStateDataKey.create(() -> "brisarix-client:hand_right");

    public static final RenderStateDataKey<class_10444> LEFT_HAND =
            RenderStateDataKey.create(() -> "brisarix-client:hand_left");

    /**
     * Degrees to radians.
     */
    private static final float RAD = (float) Math.PI / 180.0F;

    private PoseBridge() {
    }

    /**
     * The hand item a player render state uses. In a world the state's own item for that arm is
     * returned; otherwise the given item is stored under the arm's key and returned.
     */
    public static class_10444 handItem(class_10055 state, class_1306 arm, class_10444 own) {
        // In a world the given item is neither stored nor returned.
        if (class_310.method_1551().field_1687 != null) {
            return arm == class_1306.field_6182 ? state.field_55307 : state.field_55305;
        }
        // field_6182 maps to LEFT_HAND here, matching the choice of state field above.
        state.setData(arm == class_1306.field_6182 ? LEFT_HAND : RIGHT_HAND, own);
        return own;
    }

    /**
     * Adds the pose's bone rotations and offsets to the model parts, then moves the legs to follow
     * the body's pitch.
     */
    public static void apply(class_572<?> model, RigPose pose) {
        // These indices follow RigPose.BONES. Root (0), camera (7) and target (8) are never
        // applied to a part.
        add(model.field_3398, pose, 1); // head
        add(model.field_3391, pose, 2); // body
        add(model.field_3401, pose, 3); // right_arm
        add(model.field_27433, pose, 4); // left_arm
        add(model.field_3392, pose, 5); // right_leg
        add(model.field_3397, pose, 6); // left_leg

        // This must run after the adds above, so the body pitch includes the pose. For a pitch of
        // 0.5 rad, hipZ ≈ 5.75 and hipY ≈ 1.47.
        float hipZ = 12.0F * (float) Math.sin(model.field_3391.field_3654);
        float hipY = 12.0F * (1.0F - (float) Math.cos(model.field_3391.field_3654));
        model.field_3392.field_3655 += hipZ;
        model.field_3397.field_3655 += hipZ;
        model.field_3392.field_3656 -= hipY;
        model.field_3397.field_3656 -= hipY;
    }

    private static void add(class_630 part, RigPose pose, int bone) {
        // Rotation and offset use the same signs: x and y are subtracted and z is added.
        part.field_3654 -= pose.rot(bone, 0) * RAD;
        part.field_3675 -= pose.rot(bone, 1) * RAD;
        part.field_3674 += pose.rot(bone, 2) * RAD;
        part.field_3657 -= pose.pos(bone, 0);
        part.field_3656 -= pose.pos(bone, 1);
        part.field_3655 += pose.pos(bone, 2);
    }
}
