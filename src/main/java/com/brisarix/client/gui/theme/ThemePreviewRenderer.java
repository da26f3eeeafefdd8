/*
 * Draws a fixed 184 by 120 miniature of the client menu from the ten slot colours, so a palette
 * can be judged before it is applied. render copies the caller's palette into the shown buffer,
 * optionally blends one slot through pulsed, then paints the backdrop, the sidebar, three tiles,
 * the switch and slider row and three text samples. Every helper reads colours through c, so the
 * helpers only make sense after that copy. All positions are pixel offsets from the graphics
 * origin; render takes no x or y.
 */
package com.brisarix.client.gui.theme;

import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.GuiIcons;

import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9848;

/**
 * Draws the live miniature client that shows a palette at a glance: a
 * category rail, three module cards with their controls, and a sample of
 * every text role.
 */
public final class ThemePreviewRenderer {
	public static final int WIDTH = 184;
	public static final int HEIGHT = 120;

	/**
	 * Right edge of the sidebar panel; the first tile starts at 54, leaving a 4 pixel gap.
	 */
	private static final int SIDEBAR_RIGHT = 50;
	private static final int TILE_WIDTH = 40;
	private static final int TILE_HEIGHT = 52;
	private static final int TILE_GAP = 3;
	private static final String[] SIDEBAR = {"All", "HUD", "Combat", "Visual"};
	/**
	 * TILES and TILE_ICONS are indexed with the same index in tile, so both arrays must keep the
	 * same length and order.
	 */
	private static final String[] TILES = {"Zoom", "Keys", "Fps"};
	private static final class_2960[] TILE_ICONS = {
		GuiIcons.module("zoom"),
		GuiIcons.module("keystrokes"),
		GuiIcons.module("fps_display")
	};
	private static final class_2960 GEAR = GuiIcons.ui("gear");
	/**
	 * Fixed near-white rather than a palette colour, so the switch knob stays visible whatever
	 * SELECTED and INACTIVE are set to.
	 */
	private static final int KNOB = 0xFFF5F5F5;

	/**
	 * Allocated once per renderer and overwritten on every render call.
	 */
	private final int[] shown = new int[ThemeSlot.COUNT];

	public void render(
		final class_332 graphics,
		final class_327 font,
		final int[] palette,
		final ThemeSlot pulse,
		final float pulseAmount
	) {
		// Copying keeps the pulse from ever writing into the caller's array; palette must hold at
		// least COUNT entries in ThemeSlot ordinal order.
		for (int index = 0; index < this.shown.length; index++) {
			this.shown[index] = palette[index];
		}
		// A null pulse draws the palette unchanged.
		if (pulse != null) {
			this.shown[pulse.ordinal()] = pulsed(this.shown[pulse.ordinal()], pulseAmount);
		}

		graphics.method_25294(0, 0, WIDTH, HEIGHT, this.c(ThemeSlot.BACKGROUND));
		graphics.method_73198(0, 0, WIDTH, HEIGHT, this.c(ThemeSlot.BORDER));

		this.sidebar(graphics, font);
		for (int index = 0; index < TILES.length; index++) {
			this.tile(graphics, font, index);
		}
		this.controls(graphics, font);

		graphics.method_51433(font, "Primary text", 56, 89, this.c(ThemeSlot.PRIMARY), true);
		graphics.method_51433(font, "Secondary text", 56, 99, this.c(ThemeSlot.SECONDARY), true);
		graphics.method_51433(font, "Muted text", 56, 109, this.c(ThemeSlot.MUTED), true);
	}

	/**
	 * Darkens a bright colour and lightens a dark one, so the pulsing slot
	 * stands out in the preview.
	 */
	public static int pulsed(final int color, final float pulse) {
		// Sum of the red, green and blue channels, 0 to 765; for example 0xFFEDEDED gives 237 * 3
		// = 711, while 0xFF2A1E1E gives 42 + 30 + 30 = 102.
		final int brightness = ((color >> 16) & 0xFF) + ((color >> 8) & 0xFF) + (color & 0xFF);
		// 432 is an average of 144 per channel: 711 blends toward black, 102 toward white.
		final int target = brightness > 432 ? 0xFF000000 : 0xFFFFFFFF;
		// The pulse is clamped to 0..1 and scaled, so at most 60% of the target is mixed in; a
		// pulse of 1.5 still gives 0.6.
		final float amount = Math.max(0.0F, Math.min(1.0F, pulse)) * 0.6F;
		return class_9848.method_61319(amount, color, target);
	}

	private void sidebar(final class_332 graphics, final class_327 font) {
		graphics.method_25294(4, 4, SIDEBAR_RIGHT, 116, this.c(ThemeSlot.PANEL));
		graphics.method_73198(4, 4, SIDEBAR_RIGHT - 4, 112, this.c(ThemeSlot.BORDER));

		for (int index = 0; index < SIDEBAR.length; index++) {
			// Rows sit 14 pixels apart at y 8, 22, 36 and 50; only row 0 is drawn as selected.
			final int y = 8 + index * 14;
			final boolean selected = index == 0;
			// The selected row gets a faint SELECTED tint (alpha 56), the others a stronger RAISED
			// fill (alpha 144).
			final int rowFill = Theme.withAlpha(selected ? this.c(ThemeSlot.SELECTED) : this.c(ThemeSlot.RAISED), selected ? 56 : 144);
			final int rowOutline = selected ? this.c(ThemeSlot.SELECTED) : this.c(ThemeSlot.BORDER);

			graphics.method_25294(7, y, SIDEBAR_RIGHT - 3, y + 12, rowFill);
			graphics.method_73198(7, y, TILE_WIDTH, 12, rowOutline);
			if (selected) {
				// Selection bar on the left edge of the selected row.
				graphics.method_25294(7, y, 9, y + 12, this.c(ThemeSlot.SELECTED));
			}

			graphics.method_51433(
				font,
				SIDEBAR[index],
				12,
				y + 2,
				selected ? this.c(ThemeSlot.PRIMARY) : this.c(ThemeSlot.SECONDARY),
				true
			);
		}
	}

	private void tile(final class_332 graphics, final class_327 font, final int index) {
		// Tiles start at x 54, 97 and 140; the last ends at 180, inside the 184 width.
		final int x = 54 + index * (TILE_WIDTH + TILE_GAP);
		final int y = 4;
		// The third tile is off, so the preview also shows the off state.
		final boolean on = index != 2;

		graphics.method_25294(x, y, x + TILE_WIDTH, y + TILE_HEIGHT, this.c(ThemeSlot.RAISED));
		// The middle tile is outlined in SELECTED to show the hover highlight.
		graphics.method_73198(x, y, TILE_WIDTH, TILE_HEIGHT, index == 1 ? this.c(ThemeSlot.SELECTED) : this.c(ThemeSlot.BORDER));
		graphics.method_51433(font, TILES[index], x + 3, y + 3, on ? this.c(ThemeSlot.PRIMARY) : this.c(ThemeSlot.MUTED), true);
		// Off tiles draw their icon at alpha 0x70 so it looks dimmed.
		GuiIcons.draw(graphics, TILE_ICONS[index], x + 10, y + 14, 20, 20, on ? 0xFFFFFFFF : 0x70FFFFFF);

		// Buttons sit 14 pixels above the tile bottom, at y 42.
		final int buttonY = y + TILE_HEIGHT - 14;
		// Settings button.
		graphics.method_25294(x + 3, buttonY, x + 14, buttonY + 11, this.c(ThemeSlot.PANEL));
		graphics.method_73198(x + 3, buttonY, 11, 11, this.c(ThemeSlot.BORDER));
		GuiIcons.draw(graphics, GEAR, x + 4, buttonY + 1, 9, 9, this.c(ThemeSlot.SECONDARY));

		// Toggle button.
		final int buttonX = x + 17;
		final int buttonWidth = 20;
		graphics.method_25294(buttonX, buttonY, buttonX + buttonWidth, buttonY + 11, on ? this.c(ThemeSlot.ACCENT) : this.c(ThemeSlot.INACTIVE));
		graphics.method_73198(buttonX, buttonY, buttonWidth, 11, on ? this.c(ThemeSlot.SELECTED) : this.c(ThemeSlot.BORDER));

		final String state = on ? "On" : "Off";
		// Centres the label in the 20 pixel toggle by halving the leftover width.
		graphics.method_51433(
			font,
			state,
			buttonX + (buttonWidth - font.method_1727(state)) / 2,
			buttonY + 2,
			on ? this.c(ThemeSlot.PRIMARY) : this.c(ThemeSlot.MUTED),
			true
		);
	}

	private void controls(final class_332 graphics, final class_327 font) {
		final int left = 56;
		// Right margin of 6 gives 178; the two switches then start at 138 and 160 and are 16 wide.
		final int right = WIDTH - 6;

		graphics.method_51433(font, "Switch", left, 63, this.c(ThemeSlot.SECONDARY), true);
		this.toggle(graphics, right - 40, 62, true);
		this.toggle(graphics, right - 18, 62, false);

		graphics.method_51433(font, "Slider", left, 76, this.c(ThemeSlot.SECONDARY), true);
		final int trackX = left + 36;
		// trackX is 92 and trackWidth 86; integer 3/5 of 86 is 51, so the fill ends at 143.
		final int trackWidth = right - trackX;
		graphics.method_25294(trackX, 74, trackX + trackWidth, 75 + 10, this.c(ThemeSlot.RAISED));
		graphics.method_25294(trackX, 74, trackX + (trackWidth * 3 / 5), 75 + 10, this.c(ThemeSlot.ACCENT));
		// A 2 pixel SELECTED thumb at the end of the fill.
		graphics.method_25294(trackX + (trackWidth * 3 / 5), 74, trackX + (trackWidth * 3 / 5) + 2, 75 + 10, this.c(ThemeSlot.SELECTED));

		final String value = "60%";
		graphics.method_51433(font, value, trackX + (trackWidth - font.method_1727(value)) / 2, 76, this.c(ThemeSlot.PRIMARY), true);
	}

	private void toggle(final class_332 graphics, final int x, final int y, final boolean on) {
		graphics.method_25294(x, y, x + 16, y + 9, on ? this.c(ThemeSlot.SELECTED) : this.c(ThemeSlot.INACTIVE));

		// The 6 pixel knob sits at the right of the 16 pixel track when on and at the left when
		// off.
		final int knobX = on ? x + 9 : x + 1;
		graphics.method_25294(knobX, y + 1, knobX + 6, y + 8, KNOB);
	}

	private int c(final ThemeSlot slot) {
		return this.shown[slot.ordinal()];
	}
}
