package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import net.minecraft.class_11907;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;
import net.minecraft.class_9848;

/**
 * A bordered kit button drawn from plain fills and a text label. The press
 * state is mirrored locally from the mouse press and release handlers.
 * <p>
 * An optional icon ({@link #setIcon}) is drawn in place of the text label; a
 * missing or failed icon falls back to the label, so the button stays
 * operable. {@link #setTooltipText} adds hover help. All colors fade with the
 * widget's alpha.
 */
public class ThemedButton extends class_339 {

	/** The largest icon edge drawn on the button. */
	private static final int ICON_SIZE = 16;

	private final class_327 textRenderer;
	private final Runnable onClick;
	private boolean primary;
	private boolean pressed;
	private class_2960 icon;
	/** One line or empty. */
	private String tooltipText = "";
	/** The label {@link #labelWidth} was measured for. */
	private class_2561 measuredLabel;
	private int labelWidth;

	public ThemedButton(class_327 textRenderer, int x, int y, int width, int height,
			class_2561 message, Runnable onClick) {
		super(x, y, width, height, message);
		this.textRenderer = textRenderer;
		this.onClick = onClick;
	}

	/** A square icon-only button; {@code description} is its label and fallback text. */
	public static ThemedButton icon(class_327 textRenderer, int x, int y, int size,
			class_2960 icon, String description, Runnable onClick) {
		ThemedButton button = new ThemedButton(textRenderer, x, y, size, size,
				class_2561.method_43470(description), onClick);
		button.setIcon(icon);
		return button;
	}

	@Override
	public void method_25348(class_11909 click, boolean doubled) {
		onClick.run();
	}

	@Override
	public boolean method_25404(class_11908 input) {
		// The key is consumed only when both flags hold. Otherwise it is passed on.
		if (field_22763 && field_22764 && input.method_74229()) {
			// The sound plays here, before activate. Overrides of activate should not play it
			// again.
			method_25354(class_310.method_1551().method_1483());
			activate(input);
			return true;
		}
		return false;
	}

	/** Runs the button's action for a keyboard activation; the click sound
	 *  has already played. */
	protected void activate(class_11907 input) {
		onClick.run();
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	/** Draws {@code icon} instead of the label; null reverts to text. */
	public void setIcon(class_2960 icon) {
		this.icon = icon;
	}

	/** Sets the one-line hover tooltip; {@code null} clears it. */
	public void setTooltipText(String text) {
		this.tooltipText = text == null ? "" : text;
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		boolean handled = super.method_25402(click, doubled);
		// pressed is true only when the base class accepted the press.
		pressed = handled;
		return handled;
	}

	@Override
	public boolean method_25406(class_11909 click) {
		boolean handled = super.method_25406(click);
		// pressed is cleared on every release, even an unhandled one, so the button cannot stay
		// drawn as pressed.
		pressed = false;
		return handled;
	}

	/** Scales the color's alpha by the widget's alpha. */
	private int faded(int color) {
		// At alpha 1 or above the color is returned untouched. Below that the alpha byte is
		// scaled: at 0.5, 255 becomes 128, and a negative widget alpha counts as 0.
		return field_22765 >= 1.0F ? color
				: class_9848.method_61330(Math.round(class_9848.method_61320(color) * Math.max(0.0F, field_22765)),
						color);
	}

	static int fillColor(boolean active, boolean pressed, boolean primary, boolean hovered) {
		// Inactive overrides every other state, and pressed overrides hovered.
		if (!active) {
			return Theme.PANEL;
		}
		if (primary) {
			return pressed ? class_9848.method_61319(0.35F, Theme.ACCENT, 0xFF000000)
					: hovered ? class_9848.method_61319(0.35F, Theme.ACCENT, Theme.ACCENT_BRIGHT) : Theme.ACCENT;
		}
		return pressed ? Theme.BACKGROUND : hovered ? Theme.PANEL_RAISED : Theme.PANEL;
	}

	static int borderColor(boolean active, boolean primary, boolean hovered) {
		if (!active) {
			return Theme.BORDER;
		}
		if (primary) {
			return hovered ? class_9848.method_61319(0.45F, Theme.ACCENT_BRIGHT, 0xFFFFFFFF) : Theme.ACCENT_BRIGHT;
		}
		return hovered ? Theme.ACCENT_BRIGHT : Theme.BORDER;
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		int x = method_46426();
		int y = method_46427();
		int w = method_25368();
		int h = method_25364();
		boolean hovered = method_49606();
		context.method_25294(x, y, x + w, y + h, faded(fillColor(field_22763, pressed, primary, hovered)));
		context.method_73198(x, y, w, h, faded(borderColor(field_22763, primary, hovered)));
		int content = faded(field_22763 ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED);
		// The icon is at most 16px and 4px smaller than the shorter side. A 14x20 button gets a
		// 10px icon.
		int iconSize = Math.min(ICON_SIZE, Math.min(w, h) - 4);
		if (icon == null || !GuiIcons.draw(context, icon, x + (w - iconSize) / 2, y + (h - iconSize) / 2,
				iconSize, iconSize, content)) {
			// The label is re-measured only when the message changes.
			class_2561 label = method_25369();
			// This is a reference comparison. A new message object is re-measured even when its
			// text is the same.
			if (label != measuredLabel) {
				measuredLabel = label;
				labelWidth = textRenderer.method_27525(label);
			}
			context.method_27535(textRenderer, label, x + (w - labelWidth) / 2,
					y + (h - textRenderer.field_2000) / 2, content);
		}
		// The tooltip shows on hover even when the button is inactive, because this hovered does
		// not check field_22763.
		if (hovered) {
			GuiTooltips.draw(context, textRenderer, tooltipText, mouseX, mouseY);
		}
	}

	@Override
	protected void method_47399(class_6382 builder) {
		method_37021(builder);
	}
}
