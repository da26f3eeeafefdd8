/*
 * Draws up to two held items on the avatar model. For each hand it reads the item stored in the
 * render state under a PoseBridge key and skips the hand when that item is absent or method_65606
 * reports true. Otherwise it moves the matrix stack from the arm's transform to the item's
 * position before submitting the item to the queue.
 */
package com.brisarix.client.gui.title;

import com.brisarix.client.gui.title.rig.PoseBridge;

/**
 * Draws the item in each of the avatar's hands, like the player's own hands show a held item.
 */
public final class HandItemFeatureRenderer extends net.minecraft.class_3887<net.minecraft.class_10055, net.minecraft.class_591> {

    public HandItemFeatureRenderer(final net.minecraft.class_3883<net.minecraft.class_10055, net.minecraft.class_591> context) {
        super(context);
    }

    @Override
    public void method_4199(final net.minecraft.class_4587 matrices, final net.minecraft.class_11659 queue,
            final int light, final net.minecraft.class_10055 state, final float limbAngle, final float limbDistance) {
        // Right hand first, then left. Each call pushes and pops its own matrix frame, so the
        // order does not change where either item lands.
        draw(matrices, queue, light, state, state.getData(PoseBridge.RIGHT_HAND), net.minecraft.class_1306.field_6183);
        draw(matrices, queue, light, state, state.getData(PoseBridge.LEFT_HAND), net.minecraft.class_1306.field_6182);
    }

    private void draw(final net.minecraft.class_4587 matrices, final net.minecraft.class_11659 queue, final int light,
            final net.minecraft.class_10055 state, final net.minecraft.class_10444 item,
            final net.minecraft.class_1306 arm) {
        if (item == null || item.method_65606()) {
            return;
        }
        // This push pairs with the pop at the end, so the arm and item transforms below never
        // carry over into the other hand's draw.
        matrices.method_22903();
        method_17165().method_72859(state, arm, matrices);
        matrices.method_22907(net.minecraft.class_7833.field_40714.rotationDegrees(-90.0f));
        matrices.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(180.0f));
        // The offset is mirrored sideways per arm: the left hand moves by -1/16 on x and the other
        // hand by +1/16. Both use the same 0.125 and -0.625 on y and z.
        matrices.method_46416((arm == net.minecraft.class_1306.field_6182 ? -1 : 1) / 16.0f, 0.125f, -0.625f);
        if (state.field_63604 > 0.0f && state.field_55303 == arm
                && state.field_63603 == net.minecraft.class_12122.field_63400) {
            net.minecraft.class_12152.method_75395(state, matrices);
        }
        // A zero use time skips the use transform. Otherwise each arm picks its own transform
        // object and its own extra field.
        final float useTime = state.method_75468(arm);
        if (useTime != 0.0f) {
            (arm == net.minecraft.class_1306.field_6183 ? state.field_55304 : state.field_55306).method_75382(
                    state, matrices, useTime, arm,
                    arm == net.minecraft.class_1306.field_6183 ? state.field_63601 : state.field_63602);
        }
        item.method_65604(matrices, queue, light, net.minecraft.class_4608.field_21444, state.field_61821);
        matrices.method_22909();
    }
}
