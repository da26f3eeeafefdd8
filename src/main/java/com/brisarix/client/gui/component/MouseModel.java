/*
 * Lays out, hit-tests and paints a five-button mouse diagram from one bounding box (x, y, width,
 * height). Every layout figure is recomputed from that box on each call by region, bodySide and
 * bodyWidth, so render, hitTest and regions agree without shared mutable state. The body is a
 * column of one-pixel rows whose inset from bodyInset rounds the top and tapers the bottom. Its
 * upper part is split into LMB and RMB halves, MMB sits over their seam, and M5 above M4 hang off
 * the left side. Callers supply each button's State through a function, and every colour passes
 * through opacity before painting.
 */
package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class MouseModel {
	/**
	 * Natural size; at 92 by 82 the body starts 18 pixels in, is 56 wide, and its split top part
	 * is 49 rows tall.
	 */
	public static final int WIDTH = 92;
	public static final int HEIGHT = 82;

	/**
	 * MMB is tested first because its rectangle lies over the shared top edge of LMB and RMB; the
	 * side rectangles sit left of the body and do not overlap each other.
	 */
	private static final Button[] HIT_ORDER = { Button.MMB, Button.M4, Button.M5, Button.LMB, Button.RMB };
	private static final Button[] DRAW_ORDER = Button.values();
	/**
	 * Default secondary text; a blank string makes drawBodyContent fall back to the single centred
	 * label.
	 */
	private static final Function<Button, String> NO_SECONDARY_TEXT = button -> "";

	public enum Button {
		/**
		 * The second argument is the GLFW mouse button index, from 0 for left through 4 for the
		 * fifth button.
		 */
		LMB("LMB", 0), RMB("RMB", 1), MMB("MMB", 2), M4("M4", 3), M5("M5", 4);

		private final String label;
		private final int glfwButton;

		Button(String label, int glfwButton) {
			this.label = label;
			this.glfwButton = glfwButton;
		}

		public String label() {
			return label;
		}

		public int glfwButton() {
			return glfwButton;
		}
	}

	/**
	 * enabled gates hover and switches to muted colours; active picks activeColor over idleColor
	 * in fillColor.
	 */
	public record State(boolean enabled, boolean selected, boolean active) {
		public static State disabled() {
			return new State(false, false, false);
		}
	}

	public record Region(int x, int y, int width, int height) {
		/**
		 * Half-open bounds: a region at x 10 with width 8 covers 10 <= mouseX < 18, so adjacent
		 * regions never both claim a pixel.
		 */
		public boolean contains(double mouseX, double mouseY) {
			return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
		}
	}

	private MouseModel() {
	}

	/**
	 * Returns a fresh EnumMap, so iteration follows enum order; these are plain rectangles, not
	 * the rounded body that hitTest also checks for LMB and RMB.
	 */
	public static Map<Button, Region> regions(int x, int y, int width, int height) {
		Map<Button, Region> result = new EnumMap<>(Button.class);
		for (Button button : DRAW_ORDER)
			result.put(button, region(button, x, y, width, height));
		return result;
	}

	/**
	 * Worked for 92 by 82 at the origin: side 18, bodyX 18, bodyWidth 56, half 28, topHeight 49,
	 * giving LMB (18,0,28,49), RMB (46,0,28,49), MMB (39,5,14,24); sideWidth 8 and sideHeight 14
	 * give M5 (10,16,8,14) and M4 (10,32,8,14), two pixels below it.
	 */
	private static Region region(Button button, int x, int y, int width, int height) {
		int side = bodySide(width);
		int bodyX = x + side;
		int bodyWidth = bodyWidth(width);
		int half = bodyWidth / 2;
		// Three fifths of the height, at least 18 rows; renderBody repeats this formula, so both
		// must change together.
		int topHeight = Math.max(18, height * 3 / 5);

		int sideWidth = Math.max(7, Math.round(side * 0.42f));
		int sideHeight = Math.max(11, Math.round(height / 6.0f));
		int sideX = bodyX - sideWidth;
		int sideTop = y + Math.max(5, topHeight / 3);

		return switch (button) {
			case LMB -> new Region(bodyX, y, half, topHeight);
			case RMB -> new Region(bodyX + half, y, bodyWidth - half, topHeight);
			case MMB -> new Region(x + width / 2 - 7, y + 5, 14, Math.max(14, topHeight / 2));
			case M5 -> new Region(sideX, sideTop, sideWidth, sideHeight);
			case M4 -> new Region(sideX, sideTop + sideHeight + 2, sideWidth, sideHeight);
		};
	}

	/**
	 * A fifth of the width, at least 12, kept on each side of the body; the side buttons are
	 * placed inside the left margin.
	 */
	private static int bodySide(int width) {
		return Math.max(12, width / 5);
	}

	private static int bodyWidth(int width) {
		// The floor of 24 keeps a usable body in a narrow box, even though the body then extends
		// past the box's right edge, as at width 30.
		return Math.max(24, width - bodySide(width) * 2);
	}

	/**
	 * Horizontal inset of the mouse body outline for the given row, giving rounded
	 * top corners and a tapered bottom. Rows outside the body return half the width.
	 */
	public static int bodyInset(int bodyWidth, int bodyHeight, int localY) {
		// Out-of-range or empty input gives half the width, which pinches the span from left plus
		// inset to right minus inset down to at most one pixel.
		if (bodyWidth <= 0 || bodyHeight <= 0 || localY < 0 || localY >= bodyHeight)
			return Math.max(0, bodyWidth / 2);

		// Sample at the pixel center of the row.
		double position = (localY + 0.5) / bodyHeight;
		// Worked for width 56 and height 82: row 0 (position 0.006) gives 4, rows 2 to 4 give 2,
		// rows 5 to 7 give 1, rows 8 to 58 give 0, and the last row gives 23.
		if (position < 0.030)
			return Math.max(2, Math.round(bodyWidth * 0.070f));
		if (position < 0.060)
			return Math.max(1, Math.round(bodyWidth * 0.040f));
		if (position < 0.100)
			return 1;
		if (position < 0.720)
			return 0;
		if (position < 0.780)
			return 1;

		// A quadratic ease over the last 22 percent of the height, rising from 1 to maxInset;
		// maxInset stops 4 pixels short of the centre, so the narrowest row stays about 8 wide.
		double curve = Math.min(1.0, (position - 0.780) / 0.220);
		int maxInset = Math.max(1, bodyWidth / 2 - 4);
		return Math.min(maxInset, 1 + (int) Math.round(curve * curve * (maxInset - 1)));
	}

	/**
	 * Uses the same row outline as renderBody: the floor of the vertical offset picks the row, and
	 * the horizontal check is half-open like Region.contains.
	 */
	public static boolean containsBody(int x, int y, int width, int height, double mouseX, double mouseY) {
		if (mouseY < y || mouseY >= y + height)
			return false;
		int bodyX = x + bodySide(width);
		int bodyWidth = bodyWidth(width);
		int inset = bodyInset(bodyWidth, height, (int) Math.floor(mouseY - y));
		return mouseX >= bodyX + inset && mouseX < bodyX + bodyWidth - inset;
	}

	public static Button hitTest(int x, int y, int width, int height, double mouseX, double mouseY) {
		// The first match in HIT_ORDER wins, and LMB and RMB must also fall inside the rounded
		// body, so their rectangle corners outside the outline do not count.
		for (Button button : HIT_ORDER) {
			if (region(button, x, y, width, height).contains(mouseX, mouseY)
					&& (button != Button.LMB && button != Button.RMB
							|| containsBody(x, y, width, height, mouseX, mouseY))) {
				return button;
			}
		}
		return null;
	}

	/**
	 * These overloads fill in defaults for the fuller forms: opacity 1, scroll direction 0 (no
	 * arrow), blank secondary text at scale 1, and Theme.ACCENT_BRIGHT as the outline.
	 */
	public static void render(class_332 context, class_327 textRenderer, int x, int y, int width, int height, double mouseX, double mouseY, Function<Button, State> states, int activeColor, int idleColor) {
		render(context, textRenderer, x, y, width, height, mouseX, mouseY, states, activeColor, idleColor, 1.0f, 0, NO_SECONDARY_TEXT, 1.0f);
	}

	public static void render(class_332 context, class_327 textRenderer, int x, int y, int width, int height, double mouseX, double mouseY, Function<Button, State> states, int activeColor, int idleColor, float opacity) {
		render(context, textRenderer, x, y, width, height, mouseX, mouseY, states, activeColor, idleColor, opacity, 0, NO_SECONDARY_TEXT, 1.0f);
	}

	public static void render(class_332 context, class_327 textRenderer, int x, int y, int width, int height, double mouseX, double mouseY, Function<Button, State> states, int activeColor, int idleColor, float opacity, int scrollDirection) {
		render(context, textRenderer, x, y, width, height, mouseX, mouseY, states, activeColor, idleColor, opacity, scrollDirection, NO_SECONDARY_TEXT, 1.0f);
	}

	public static void render(class_332 context, class_327 textRenderer, int x, int y, int width, int height, double mouseX, double mouseY, Function<Button, State> states, int activeColor, int idleColor, float opacity, int scrollDirection, Function<Button, String> secondaryText, float secondaryScale) {
		render(context, textRenderer, x, y, width, height, mouseX, mouseY, states, activeColor, idleColor, Theme.ACCENT_BRIGHT, opacity, scrollDirection, secondaryText, secondaryScale);
	}

	public static void render(class_332 context, class_327 textRenderer, int x, int y, int width, int height, double mouseX, double mouseY, Function<Button, State> states, int activeColor, int idleColor, int outlineColor, float opacity, int scrollDirection, Function<Button, String> secondaryText, float secondaryScale) {
		// Paint order matters: the body comes first, so the MMB rectangle, which overlaps the
		// split top, is painted over it, and the scroll arrow comes last, over the lower body.
		State lmb = states.apply(Button.LMB);
		State rmb = states.apply(Button.RMB);
		renderBody(context, textRenderer, x, y, width, height, mouseX, mouseY, lmb, rmb, activeColor, idleColor, outlineColor, opacity, secondaryText, secondaryScale);

		renderRectButton(context, textRenderer, Button.MMB, region(Button.MMB, x, y, width, height), mouseX, mouseY, states.apply(Button.MMB), activeColor, idleColor, outlineColor, opacity);
		renderRectButton(context, textRenderer, Button.M5, region(Button.M5, x, y, width, height), mouseX, mouseY, states.apply(Button.M5), activeColor, idleColor, outlineColor, opacity);
		renderRectButton(context, textRenderer, Button.M4, region(Button.M4, x, y, width, height), mouseX, mouseY, states.apply(Button.M4), activeColor, idleColor, outlineColor, opacity);
		drawScrollIndicator(context, x, y, width, height, scrollDirection, opacity(activeColor, opacity));
	}

	private static void renderBody(class_332 context, class_327 textRenderer, int x, int y, int width, int height, double mouseX, double mouseY, State lmb, State rmb, int activeColor, int idleColor, int outlineColor, float opacity, Function<Button, String> secondaryText, float secondaryScale) {
		int bodyX = x + bodySide(width);
		int bodyWidth = bodyWidth(width);
		int centerX = bodyX + bodyWidth / 2;
		int topHeight = Math.max(18, height * 3 / 5);
		Region leftRegion = region(Button.LMB, x, y, width, height);
		Region rightRegion = region(Button.RMB, x, y, width, height);
		// Hover for the outline uses the plain half rectangle, not the rounded body that hitTest
		// uses.
		int leftBorder = opacity(outlineColor(lmb, lmb.enabled() && leftRegion.contains(mouseX, mouseY), outlineColor), opacity);
		int rightBorder = opacity(outlineColor(rmb, rmb.enabled() && rightRegion.contains(mouseX, mouseY), outlineColor), opacity);
		int bodyBorder = opacity(outlineColor, opacity);
		int lowerFill = opacity(Theme.PANEL, opacity);
		int leftFill = opacity(fillColor(lmb, activeColor, idleColor), opacity);
		int rightFill = opacity(fillColor(rmb, activeColor, idleColor), opacity);
		// One pass per row paints the span between left and right, then a one-pixel edge at each
		// end; top rows use each half's own border colour and lower rows use the body border.
		for (int row = 0; row < height; row++) {
			int inset = bodyInset(bodyWidth, height, row);
			int left = bodyX + inset;
			int right = bodyX + bodyWidth - inset;
			int rowY = y + row;
			if (row < topHeight) {
				context.method_25294(left, rowY, centerX, rowY + 1, leftFill);
				context.method_25294(centerX, rowY, right, rowY + 1, rightFill);
			} else {
				context.method_25294(left, rowY, right, rowY + 1, lowerFill);
			}
			context.method_25294(left, rowY, left + 1, rowY + 1, row < topHeight ? leftBorder : bodyBorder);
			context.method_25294(right - 1, rowY, right, rowY + 1, row < topHeight ? rightBorder : bodyBorder);
			// The first and last rows get a full-width edge; on row 0 it is in leftBorder across
			// both halves, which is why the top edge is repainted split below.
			if (row == 0 || row == height - 1)
				context.method_25294(left, rowY, right, rowY + 1, row < topHeight ? leftBorder : bodyBorder);
		}

		// Repaints the top edge so its right half gets rightBorder, then draws a two-pixel seam
		// (centerX-1 in leftBorder, centerX in rightBorder) down the top part, and a divider on
		// its last row across the full body width without inset.
		int topInset = bodyInset(bodyWidth, height, 0);
		context.method_25294(bodyX + topInset, y, centerX, y + 1, leftBorder);
		context.method_25294(centerX, y, bodyX + bodyWidth - topInset, y + 1, rightBorder);
		context.method_25294(centerX - 1, y, centerX, y + topHeight, leftBorder);
		context.method_25294(centerX, y, centerX + 1, y + topHeight, rightBorder);
		int dividerY = y + topHeight - 1;
		context.method_25294(bodyX, dividerY, centerX, dividerY + 1, leftBorder);
		context.method_25294(centerX, dividerY, bodyX + bodyWidth, dividerY + 1, rightBorder);

		// Labels are drawn after all spans so the fills do not cover them; a disabled button gets
		// muted text.
		drawBodyContent(context, textRenderer, Button.LMB, leftRegion, secondaryText.apply(Button.LMB), secondaryScale, opacity(lmb.enabled() ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED, opacity));
		drawBodyContent(context, textRenderer, Button.RMB, rightRegion, secondaryText.apply(Button.RMB), secondaryScale, opacity(rmb.enabled() ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED, opacity));
	}

	private static void renderRectButton(class_332 context, class_327 textRenderer, Button button, Region region, double mouseX, double mouseY, State state, int activeColor, int idleColor, int outlineColor, float opacity) {
		// The fill comes first, then the border and label over it, all within the region's exact
		// bounds.
		context.method_25294(region.x(), region.y(), region.x() + region.width(), region.y() + region.height(), opacity(fillColor(state, activeColor, idleColor), opacity));
		boolean hovered = state.enabled() && region.contains(mouseX, mouseY);
		drawBorder(context, region, opacity(outlineColor(state, hovered, outlineColor), opacity));
		drawLabel(context, textRenderer, button, region, opacity(state.enabled() ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED, opacity));
	}

	public static int outlineColor(State state, boolean hovered, int configuredOutlineColor) {
		// Disabled wins over hover, so a disabled button never shows the hover colour.
		return !state.enabled() ? Theme.TEXT_MUTED : hovered ? Theme.TEXT_PRIMARY : configuredOutlineColor;
	}

	private static void drawBodyContent(class_332 context, class_327 textRenderer, Button button, Region region, String secondary, float secondaryScale, int color) {
		if (secondary == null || secondary.isBlank()) {
			drawLabel(context, textRenderer, button, region, color);
			return;
		}

		// The scale is clamped to the range 0.5 to 2, and the secondary line's height is rounded
		// from it, never below 1.
		float scale = Math.max(0.5f, Math.min(2.0f, secondaryScale));
		int secondaryHeight = Math.max(1, Math.round(textRenderer.field_2000 * scale));
		int contentHeight = textRenderer.field_2000 + 2 + secondaryHeight;
		// Centres the label, a 2-pixel gap and the scaled line as one block in the region, but
		// never closer than 2 pixels to the top; a block taller than the region runs past its
		// bottom.
		int labelY = region.y() + Math.max(2, (region.height() - contentHeight) / 2);
		String label = textRenderer.method_27523(button.label(), Math.max(5, region.width() - 3));
		context.method_27534(textRenderer, class_2561.method_43470(label), region.x() + region.width() / 2,
				labelY, color);
		// Translating to the anchor before scaling makes the scale act around that point, so the
		// line stays centred under the label; push and pop keep the change out of later draws.
		context.method_51448().pushMatrix();
		context.method_51448().translate(region.x() + region.width() / 2.0f, labelY + textRenderer.field_2000 + 2.0f);
		context.method_51448().scale(scale);
		context.method_27534(textRenderer, class_2561.method_43470(secondary), 0, 0, color);
		context.method_51448().popMatrix();
	}

	private static void drawLabel(class_332 context, class_327 textRenderer, Button button, Region region, int textColor) {
		// M4 and M5 get rotated labels, since their regions are taller than wide at the default
		// size; other labels are centred both ways with a width limit of the region width minus 3,
		// at least 5.
		if (usesVerticalLabel(button))
			drawVerticalLabel(context, textRenderer, button.label(), region, textColor);
		else
			context.method_27534(textRenderer, class_2561.method_43470(textRenderer.method_27523(button.label(), Math.max(5, region.width() - 3))), region.x() + region.width() / 2, region.y() + (region.height() - textRenderer.field_2000) / 2, textColor);
	}

	private static void drawVerticalLabel(class_332 context, class_327 textRenderer, String label, Region region, int color) {
		context.method_51448().pushMatrix();
		// Moving the origin to the region centre first makes the rotation turn the text about that
		// centre; the offset of minus half of textRenderer.field_2000 then shifts it across the
		// rotated axis.
		context.method_51448().translate(region.x() + region.width() / 2.0f, region.y() + region.height() / 2.0f);
		// Rotate a quarter turn counter-clockwise.
		context.method_51448().rotate(-1.5707964f);
		context.method_27534(textRenderer, class_2561.method_43470(label), 0, -textRenderer.field_2000 / 2, color);
		context.method_51448().popMatrix();
	}

	/** Draws a small pixel-art arrow pointing in the scroll direction. */
	private static void drawScrollIndicator(class_332 context, int x, int y, int width, int height, int direction, int color) {
		// Direction 0 draws nothing; for any other value only the sign matters.
		if (direction == 0)
			return;
		final int centerX = x + width / 2;
		// Centred at two thirds of the height, in the lower body; at height 82 the five rows are
		// 52 to 56.
		final int centerY = y + height * 2 / 3;
		for (int row = 0; row < 5; row++) {
			// Each row is 2*halfWidth+1 wide; a positive direction gives 1, 3, 5, 7, 9 from the
			// top down, putting the tip at the top, and a negative direction reverses it.
			int halfWidth = direction > 0 ? row : 4 - row;
			int rowY = centerY + row - 2;
			context.method_25294(centerX - halfWidth, rowY, centerX + halfWidth + 1, rowY + 1, color);
		}
	}

	public static int fillColor(State state, int activeColor, int idleColor) {
		// Disabled takes precedence over active; the disabled fill is Theme.INACTIVE with alpha
		// 160, whatever colours the caller passes.
		return !state.enabled() ? Theme.withAlpha(Theme.INACTIVE, 160) : state.active() ? activeColor : idleColor;
	}

	public static boolean usesVerticalLabel(Button button) {
		return button == Button.M4 || button == Button.M5;
	}

	public static int opacity(int argb, float multiplier) {
		// Scales only the alpha byte, with the multiplier clamped to 0..1; alpha 0xFF at 0.5 gives
		// round(127.5) = 128, or 0x80, and the RGB bits pass through unchanged.
		int alpha = Math.round(((argb >>> 24) & 0xFF) * Math.max(0.0f, Math.min(1.0f, multiplier)));
		return (alpha << 24) | (argb & 0x00FFFFFF);
	}

	private static void drawBorder(class_332 context, Region r, int color) {
		// Four one-pixel strips along the region's inside edges, top, bottom, left and right; the
		// corners are painted twice.
		context.method_25294(r.x(), r.y(), r.x() + r.width(), r.y() + 1, color);
		context.method_25294(r.x(), r.y() + r.height() - 1, r.x() + r.width(), r.y() + r.height(), color);
		context.method_25294(r.x(), r.y(), r.x() + 1, r.y() + r.height(), color);
		context.method_25294(r.x() + r.width() - 1, r.y(), r.x() + r.width(), r.y() + r.height(), color);
	}
}
