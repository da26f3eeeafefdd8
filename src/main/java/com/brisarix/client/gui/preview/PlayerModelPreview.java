/*
 * Draws the session player's model in a screen rectangle, at the same scale HitboxPreviewGeometry
 * uses for the box overlay. The slim and wide models are built once, on the first draw. The skin
 * supplier is replaced only when SessionProfile returns a different profile object. The rectangle
 * is mapped through the current pose matrix before method_70854 is called.
 */
package com.brisarix.client.gui.preview;

import com.brisarix.client.cosmetics.preview.SessionProfile;
import com.mojang.authlib.GameProfile;

import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5601;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Draws the current session player's model, with its skin, inside a screen
 * rectangle.
 */
public final class PlayerModelPreview {
	private static final class_5601 SLIM_LAYER = new class_5601(class_2960.method_60656("player_slim"), "main");

	private class_591 wide;
	private class_591 slim;
	private Supplier<class_8685> skin;
	private GameProfile skinProfile;

	public void draw(class_332 context, float yawDegrees, float tiltDegrees,
	                 int x1, int y1, int x2, int y2) {
		class_310 client = class_310.method_1551();
		// Both models are created together, so checking wide alone is enough.
		if (this.wide == null) {
			this.wide = new class_591(client.method_31974().method_32072(class_5602.field_27577), false);
			this.slim = new class_591(client.method_31974().method_32072(SLIM_LAYER), true);
		}

		GameProfile profile = SessionProfile.get(client.method_53462(), client.method_73361().comp_837());
		// This is an identity comparison: an equal but newly created profile still fetches a new
		// supplier.
		if (profile != this.skinProfile) {
			this.skinProfile = profile;
			this.skin = client.method_1582().method_73544(profile, false);
		}

		class_8685 textures = this.skin.get();
		Matrix3x2fStack pose = context.method_51448();
		// Applies the pose's affine 3×2 matrix to both corners. Under a pure (10, 20) translation,
		// (0, 0)-(100, 144) becomes (10, 20)-(110, 164), so the height stays 144.
		int left = Math.round(pose.m00() * x1 + pose.m10() * y1 + pose.m20());
		int top = Math.round(pose.m01() * x1 + pose.m11() * y1 + pose.m21());
		int right = Math.round(pose.m00() * x2 + pose.m10() * y2 + pose.m20());
		int bottom = Math.round(pose.m01() * x2 + pose.m11() * y2 + pose.m21());
		// The slim model is used only when the texture's model value is field_41122; anything else
		// gets the wide model.
		context.method_70854(textures.comp_1629() == class_7920.field_41122 ? this.slim : this.wide,
				textures.comp_1626().comp_3627(), HitboxPreviewGeometry.modelScale(bottom - top), tiltDegrees, yawDegrees,
				-1.0625F, left, top, right, bottom);
	}
}
