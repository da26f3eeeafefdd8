package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * A navigation tile that opens another settings screen: an icon above a
 * centred label, with a disclosure chevron at the right. A click, or Enter or
 * Space while selected, runs the action. If the icon cannot be drawn the
 * label is centred on the tile instead.
 * <p>
 * Each tile carries a one-line tooltip shown on hover, drawn from
 * {@link #method_48579}.
 */
public class SettingsNavTile extends class_339 {

	/** The tile height. */
	public static final int HEIGHT = 58;
	/** Horizontal gap between a tile and its partner in the pair row. */
	public static final int GAP = 6;
	/** Painted icon edge, small enough to leave the label its line. */
	private static final int ICON = 32;
	/** Disclosure glyph. */
	private static final String CHEVRON = "\u203A";

	private final class_327 textRenderer;
	private final class_2960 icon;
	private final String label;
	private final Runnable onClick;
	/** One line or empty. */
	private String tooltipText = "";
	/** The {@code width} {@link #shownLabel} was trimmed for. */
	private int trimmedForWidth = -1;
	/** The label trimmed so it clears the disclosure glyph. */
	private String shownLabel;
	/** The shown label's own width, measured alongside the trim. */
	private int labelWidth;

	public SettingsNavTile(class_327 textRenderer, int x, int y, int width,
			class_2960 icon, String label, Runnable onClick) {
		super(x, y, width, HEIGHT, class_2561.method_43470(label));
		this.textRenderer = textRenderer;
		this.icon = icon;
		this.label = label;
		this.onClick = onClick;
	}

	/** Width of one tile of a two-across row spanning {@code total}. */
	public static int pairWidth(int total) {
		// The gap comes out of the total first. A total of 200 gives (200 - 6) / 2 = 97 per tile,
		// and the result is never below 1.
		return Math.max(1, (total - GAP) / 2);
	}

	/** Sets the one-line tooltip shown on hover; {@code null} clears it. */
	public void setTooltipText(String text) {
		this.tooltipText = text == null ? "" : text;
	}

	@Override
	public void method_25348(class_11909 input, boolean doubled) {
		// Any press runs the action, and a double press runs it twice.
		onClick.run();
	}

	@Override
	public boolean method_25404(class_11908 input) {
		// Unhandled keys return false so they can reach other handlers.
		if (method_37303() && input.method_74229()) {
			onClick.run();
			return true;
		}
		return false;
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		int x = method_46426();
		int y = method_46427();
		int w = method_25368();
		boolean hovered = method_49606() && field_22763;
		// The tile is painted at the fixed HEIGHT, not the widget's current height.
		context.method_25294(x, y, x + w, y + HEIGHT, Theme.PANEL_RAISED);
		if (hovered) {
			// Faint white wash plus an accent edge on the left.
			context.method_25294(x, y, x + w, y + HEIGHT, 0x1AFFFFFF);
			context.method_25294(x, y, x + 3, y + HEIGHT, Theme.ACCENT_BRIGHT);
		}
		context.method_73198(x, y, w, HEIGHT,
				hovered ? Theme.ACCENT_BRIGHT : Theme.BORDER);
		// The return value says whether the icon was actually drawn. The label position depends on
		// it.
		boolean drewIcon = GuiIcons.draw(context, icon, x + (w - ICON) / 2, y + 6, ICON, ICON);
		int labelColor = hovered ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY;
		// Icon above, label below; without an icon the label sits mid-tile.
		int labelY = drewIcon ? y + 6 + ICON + 6 : y + (HEIGHT - 8) / 2;
		String shown = label(w);
		// labelWidth is set by the label(w) call on the line above, so that call must come first.
		int textLeft = x + (w - labelWidth) / 2;
		context.method_51433(textRenderer, shown, textLeft, labelY, labelColor, true);
		// A disclosure mark: this tile opens another screen.
		context.method_51433(textRenderer, CHEVRON,
				x + w - 8 - 2, labelY, hovered ? Theme.ACCENT_BRIGHT : Theme.TEXT_MUTED, true);
		KitPaint.focusRing(context, this, x, y, w, HEIGHT);
		if (hovered) {
			GuiTooltips.draw(context, textRenderer, tooltipText, mouseX, mouseY);
		}
	}

	/** The label fitted to the tile, cached per width: trimmed so it never
	 *  paints over the disclosure glyph. */
	private String label(int tileWidth) {
		if (trimmedForWidth != tileWidth) {
			trimmedForWidth = tileWidth;
			// 40px is held back for the chevron and margins, so a 100px tile trims the label to
			// 60px. The max keeps the width positive on very narrow tiles.
			shownLabel = textRenderer.method_27523(label, Math.max(1, tileWidth - 40));
			labelWidth = textRenderer.method_1727(shownLabel);
		}
		return shownLabel;
	}

	@Override
	protected void method_47399(class_6382 builder) {
		method_37021(builder);
	}
}
