package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * A labeled color swatch that opens the picker: a row carrying an optional
 * label, a 10px color chip and the live {@code #AARRGGBB} hex value. The whole
 * row is the click target. The color and open-state suppliers are re-read
 * every frame.
 */
public class SwatchRow extends class_339 {

	/** Row height. */
	public static final int HEIGHT = 16;

	private static final int SWATCH = 10;

	private final class_327 textRenderer;
	private final String label;
	private final IntSupplier color;
	private final BooleanSupplier open;
	private final Runnable onClick;
	private final int swatchOffset;
	/** One line or empty. */
	private String tooltipText = "";
	/** The color {@link #shownHex} was formatted from: the hex is rebuilt only
	 *  when the swatch color actually changes, not every frame. */
	private int shownColor;
	private String shownHex;

	/** @param label the left label, or null for a bare swatch */
	public SwatchRow(class_327 textRenderer, int x, int y, int width, String label,
			IntSupplier color, BooleanSupplier open, Runnable onClick) {
		// A bare swatch still gets "Color" as its message.
		super(x, y, width, HEIGHT, class_2561.method_43470(label == null ? "Color" : label));
		this.textRenderer = textRenderer;
		this.label = label;
		this.color = color;
		this.open = open;
		this.onClick = onClick;
		// The offset is measured once because the label is final. A label 20px wide gives 4 + 20 +
		// 6 = 30.
		this.swatchOffset = label == null ? 4 : 4 + textRenderer.method_1727(label) + 6;
	}

	/** Sets the one-line tooltip shown on hover; {@code null} clears it. */
	public void setTooltipText(String text) {
		this.tooltipText = text == null ? "" : text;
	}

	@Override
	public void method_25348(class_11909 input, boolean doubled) {
		onClick.run();
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		int x = method_46426();
		int y = method_46427();
		int w = method_25368();
		boolean isOpen = open.getAsBoolean();
		boolean hovered = method_49606() && field_22763;
		// Raised when hovered or when this row's picker is open.
		context.method_25294(x, y, x + w, y + HEIGHT,
				hovered || isOpen ? Theme.PANEL_RAISED : Theme.PANEL);
		context.method_73198(x, y, w, HEIGHT,
				isOpen ? Theme.ACCENT : (hovered ? Theme.ACCENT_BRIGHT : Theme.BORDER));
		int textY = y + (HEIGHT - 8) / 2;
		if (label != null) {
			context.method_51433(textRenderer, label, x + 4, textY, Theme.TEXT_PRIMARY, true);
		}
		int swatchX = x + swatchOffset;
		int argb = color.getAsInt();
		int swatchY = y + (HEIGHT - SWATCH) / 2;
		// The color drawn fully opaque first.
		context.method_25294(swatchX, swatchY, swatchX + SWATCH, swatchY + SWATCH, 0xFF000000 | argb);
		// The unsigned shift reads the alpha byte as 0-255 without sign extension.
		if ((argb >>> 24) != 0xFF) {
			// A translucent color: a gray corner, then the color with its own alpha over it.
			context.method_25294(swatchX, swatchY, swatchX + SWATCH / 2, swatchY + SWATCH / 2, 0xFF808080);
			context.method_25294(swatchX, swatchY, swatchX + SWATCH, swatchY + SWATCH, argb);
		}
		context.method_73198(swatchX - 1, swatchY - 1, SWATCH + 2, SWATCH + 2, Theme.BORDER);
		context.method_51433(textRenderer, hex(argb), swatchX + SWATCH + 5, textY,
				field_22763 ? Theme.TEXT_SECONDARY : Theme.TEXT_MUTED, true);
		if (hovered) {
			GuiTooltips.draw(context, textRenderer, tooltipText, mouseX, mouseY);
		}
	}

	private String hex(int argb) {
		// The null check makes the first call format even when the color is 0.
		if (shownHex == null || argb != shownColor) {
			shownColor = argb;
			// This prints eight uppercase digits, zero-padded, so 0x80FF0000 becomes "#80FF0000".
			shownHex = String.format("#%08X", argb);
		}
		return shownHex;
	}

	@Override
	protected void method_47399(class_6382 builder) {
		method_37021(builder);
	}
}
