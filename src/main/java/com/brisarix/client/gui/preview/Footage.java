/*
 * Loops a 24-frame animation drawn from four sprite sheets, choosing the frame from the time the
 * caller passes in. Each sheet is a 512×432 grid of 256×144 cells, two across and three down.
 */
package com.brisarix.client.gui.preview;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/** Pre-rendered hurt-camera footage, stored as frame sprite sheets. */
public final class Footage {
	public static final int WIDTH = 256;
	public static final int HEIGHT = 144;

	private static final int PER_SHEET = 6;
	private static final int FRAMES = PER_SHEET * 4;
	private static final long FRAME_MILLIS = 50L;
	private static final class_2960[] SHEETS = new class_2960[4];
	static {
		for (int i = 0; i < SHEETS.length; i++) {
			SHEETS[i] = class_2960.method_60655("brisarix-client", "textures/gui/preview/hurt_cam_" + i + ".png");
		}
	}

	private Footage() {
	}

	/** Draws the hurt footage frame for the given time. */
	public static void hurt(class_332 context, long nowMs) {
		// At 50 ms per frame the loop lasts 1.2 s. For example, nowMs = 1000 gives frame 20, which
		// is sheet 3, cell 2, at column 0, row 1 (u 0, v 144).
		int frame = (int) ((nowMs / FRAME_MILLIS) % FRAMES);
		int cell = frame % PER_SHEET;
		context.method_25302(class_10799.field_56883, SHEETS[frame / PER_SHEET], 0, 0, (cell % 2) * WIDTH, (cell / 2) * HEIGHT, WIDTH, HEIGHT, WIDTH, HEIGHT, WIDTH * 2, HEIGHT * PER_SHEET / 2);
	}
}
