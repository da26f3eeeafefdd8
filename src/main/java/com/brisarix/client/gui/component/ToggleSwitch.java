/*
 * A two-state switch that never stores its own boolean: it reads the state through getter and
 * writes it through setter, so it always shows whatever the setter's target holds. A click hands
 * the inverted current value to setter. Each render (method_48579) eases animProgress toward 0 or
 * 1 using wall-clock time kept in lastFrameMillis. It then draws a track tinted between
 * Theme.INACTIVE and Theme.ACCENT_BRIGHT, with a knob that slides across it.
 */
package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

public class ToggleSwitch extends class_339 {
	public static final int WIDTH = 26;
	public static final int HEIGHT = 13;

	private static final float ANIM_SECONDS = 0.15F;

	private final BooleanSupplier getter;
	private final Consumer<Boolean> setter;
	private float animProgress;
	private long lastFrameMillis;

	public ToggleSwitch(int x, int y, BooleanSupplier getter, Consumer<Boolean> setter) {
		super(x, y, WIDTH, HEIGHT, class_2561.method_43473());
		this.getter = getter;
		this.setter = setter;
		// Starting at the current state means a switch that is already on does not animate in from
		// off when first shown.
		this.animProgress = getter.getAsBoolean() ? 1.0F : 0.0F;
		this.lastFrameMillis = System.currentTimeMillis();
	}

	@Override
	public void method_25348(class_11909 click, boolean doubled) {
		// Reads the live value rather than a cached one, so changes made elsewhere are toggled
		// correctly.
		setter.accept(!getter.getAsBoolean());
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		long now = System.currentTimeMillis();
		// The 0.1 s cap means a long gap between frames moves the knob at most 0.1 / 0.15 ≈ 0.67
		// of its travel in one frame.
		float dt = Math.min(0.10F, (now - lastFrameMillis) / 1000.0F);
		lastFrameMillis = now;
		float target = getter.getAsBoolean() ? 1.0F : 0.0F;
		// A full change takes 0.15 s; at 60 fps dt ≈ 0.0167, so step ≈ 0.11 and the move lasts
		// about 9 frames.
		float step = dt / ANIM_SECONDS;
		if (animProgress < target) {
			animProgress = Math.min(target, animProgress + step);
		} else if (animProgress > target) {
			animProgress = Math.max(target, animProgress - step);
		}

		int trackColor = lerpColor(Theme.INACTIVE, Theme.ACCENT_BRIGHT, animProgress);
		int x = method_46426();
		int y = method_46427();
		context.method_25294(x, y, x + WIDTH, y + HEIGHT, trackColor);

		// The knob is 9 px with a 2 px margin, so travel = 26 - 9 - 4 = 13: it sits at x+2 when
		// off and x+15 when on.
		int knobSize = HEIGHT - 4;
		int travel = WIDTH - knobSize - 4;
		int knobX = x + 2 + Math.round(travel * animProgress);
		int knobY = y + 2;
		context.method_25294(knobX, knobY, knobX + knobSize, knobY + knobSize, 0xFFF5F5F5);
	}

	@Override
	protected void method_47399(class_6382 builder) {
		method_37021(builder);
	}

	/**
	 * Interpolates each ARGB channel separately, e.g. 0xFF000000 to 0xFFFFFFFF at t = 0.5 gives
	 * 0xFF808080.
	 */
	private static int lerpColor(int from, int to, float t) {
		int fa = (from >>> 24) & 0xFF, fr = (from >> 16) & 0xFF, fg = (from >> 8) & 0xFF, fb = from & 0xFF;
		int ta = (to >>> 24) & 0xFF, tr = (to >> 16) & 0xFF, tg = (to >> 8) & 0xFF, tb = to & 0xFF;
		int a = fa + Math.round((ta - fa) * t);
		int r = fr + Math.round((tr - fr) * t);
		int g = fg + Math.round((tg - fg) * t);
		int b = fb + Math.round((tb - fb) * t);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
