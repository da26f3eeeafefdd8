package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.preview.Footage;
import com.brisarix.client.modules.visual.HurtCamModule;

import net.minecraft.class_332;

/**
 * The "hurt cam" settings page: when the red flash, vignette, and camera tilt
 * appear, and which of those effects are on.
 */
public final class HurtCamPage extends LivePreviewPage {
	private static final int W = 256;
	private static final int H = 144;
	/** Length of one simulated hurt, in game ticks. */
	private static final int HURT_TICKS = 10;
	/** Length of the looped demo, in game ticks, so it pauses between hits. */
	private static final int HIT_TICKS = 12;

	/** Peak camera tilt. */
	private static final float MAX_TILT_RADIANS = (float) Math.toRadians(14.0);
	/** Opacity of the red flash at full strength. */
	private static final int FLASH_ALPHA = 96;

	private final HurtCamModule module;

	public HurtCamPage(HurtCamModule module) {
		super(module, W, H);
		this.module = module;
	}

	@Override
	void caption(long nowMs) {
		boolean hit = hurtTime(nowMs) > 0;
		frame.setCaption(hit ? "Hit" : "Idle", hit);
	}

	@Override
	void drawScene(class_332 context, long nowMs) {
		int hurtTime = hurtTime(nowMs);
		float phase = hurtTime / (float) HURT_TICKS;

		// phase runs from 1 down to 0 as the hit counts down. sin(phase^4 * PI) is 0 at both ends
		// and peaks near phase 0.84, where phase^4 is about 0.5.
		float tilt = (float) Math.sin(phase * phase * phase * phase * Math.PI)
						* MAX_TILT_RADIANS * module.previewTiltFactor();
		// Tilt swings the scene's corners in past its edge, so scale it up just
		// enough to keep the preview covered:
		float overscan = 1.0F + (Math.abs(tilt) * 1.5F);

		// The hurt cam is a camera roll, so the whole scene tilts, corner to corner.
		context.method_51448().pushMatrix();
		// Rotate and scale about the scene's centre: move the origin there, transform, then move
		// it back. Reordering these calls shifts the pivot to the corner.
		context.method_51448().translate(W / 2.0F, H / 2.0F);
		context.method_51448().rotate(tilt);
		context.method_51448().scale(overscan, overscan);
		context.method_51448().translate(-W / 2.0F, -H / 2.0F);
		Footage.hurt(context, nowMs);
		context.method_51448().popMatrix();

		// The crosshair stays fixed while the scene rolls, as in game, where the
		// hurt cam rolls the camera underneath the HUD.
		context.method_25294((W / 2) - 4, H / 2, (W / 2) + 5, (H / 2) + 1, 0xFFFFFFFF);
		context.method_25294(W / 2, (H / 2) - 4, (W / 2) + 1, (H / 2) + 5, 0xFFFFFFFF);

		// A quick red flash as the hit lands.
		int flash = Math.round(FLASH_ALPHA * Math.max(0.0F, (phase - 0.7F) / 0.3F));
		// A flash shows only while phase is above 0.7. hurtTime 10 gives alpha 96, 9 gives 64, 8
		// gives 32, and 7 gives 0.
		if (flash > 0) {
			context.method_25294(0, 0, W, H, (flash << 24) | 0x00FF0000);
		}
		vignette(context, module.previewVignette(hurtTime, HURT_TICKS));
	}

	/**
	 * Paints the damage vignette as four edge gradients, so it darkens toward the
	 * rim while the middle of the scene stays clear.
	 */
	private static void vignette(class_332 context, int colour) {
		// A colour with zero alpha draws nothing.
		if (colour >>> 24 == 0) {
			return;
		}
		// Same RGB with zero alpha, so each gradient fades the tint out rather than toward black.
		int clear = colour & 0x00FFFFFF;

		// A third of the frame height, deep enough to read, shallow enough to leave
		// the middle of the scene clear.
		int band = H / 3;
		context.method_25296(0, 0, W, band, colour, clear);
		context.method_25296(0, H - band, W, H, clear, colour);
		context.method_51448().pushMatrix();
		context.method_51448().translate(W, 0);
		// Turned a quarter turn about (W, 0), so the left and right bands are drawn with the same
		// top-to-bottom gradient call. In this space the frame is H wide.
		context.method_51448().rotate((float) Math.PI / 2.0F);
		context.method_25296(0, 0, H, band, colour, clear);
		context.method_25296(0, W - band, H, W, clear, colour);
		context.method_51448().popMatrix();
	}

	/**
	 * 50ms per tick. Ticks 0 to 9 of each 12-tick loop give hurtTime 10 down to 1, and ticks 10
	 * and 11 give 0 (idle).
	 */
	private static int hurtTime(long nowMs) {
		// Count down in game ticks from the start of each looped hit.
		return Math.max(0, HURT_TICKS - (int) ((nowMs / 50L) % HIT_TICKS));
	}
}
