/*
 * Lays out rows for the Container Tooltips module's mode, hint, compact and tint settings, and
 * draws a pinned live preview of a fixed sample container tooltip. layout must run before
 * renderPinned, because it captures the text renderer and pinned bounds that rendering uses. The
 * preview grid is cached by sample() and rebuilt only when the compact or tint setting differs
 * from the one it was built with. The width and height worked out with each rebuild size both the
 * tooltip background and the scale-to-fit box.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.component.ChipOptions;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.modules.utility.ContainerTooltipsModule;
import com.brisarix.client.tooltip.ContainerPreview;
import com.brisarix.client.tooltip.ContainerTooltips;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_8002;

/** The Container Tooltips module's settings panel, with the shared live preview. */
public final class ContainerTooltipsPage implements SettingsPage {
	/**
	 * Returned by pinnedHeight as the height reserved for the preview above the setting rows.
	 */
	private static final int PREVIEW_HEIGHT = 104;
	/**
	 * Margin on every side of the tooltip. pushFit is given the sample size plus twice this, so a
	 * 150x60 sample fits a 158x68 box with the background at (4, 4).
	 */
	private static final int TOOLTIP_PAD = 4;
	/**
	 * Vertical space for the title line; the grid is drawn this far below the title and is counted
	 * in sampleHeight.
	 */
	private static final int TITLE_HEIGHT = 12;

	/**
	 * Keys must match the mode setting's values; each value shows as its shorter label, so "Hold
	 * Shift" reads "Shift".
	 */
	private static final Map<String, String> MODE_LABELS =
			Map.of("Always", "Always", "Hold Shift", "Shift", "Hold Alt", "Alt");

	private final ContainerTooltipsModule module;
	private final PreviewFrame frame = new PreviewFrame("Live Preview");

	private Rect previewBounds;
	private class_327 textRenderer;

	// The preview container is fixed, so its grid is built once — lazily, once the panel exists and
	// its style is known — and rebuilt only when that style changes.
	private List<class_1799> sampleSlots;
	private class_2561 sampleTitle;
	private ContainerPreview sample;
	/**
	 * Compact and tint values the cached sample was built with; sample() compares them to the live
	 * settings to decide on a rebuild.
	 */
	private boolean sampleCompact;
	private boolean sampleColor;
	/**
	 * Wider of the title and the grid, and the grid's height plus TITLE_HEIGHT, refreshed with
	 * each rebuild.
	 */
	private int sampleWidth;
	private int sampleHeight;

	public ContainerTooltipsPage(ContainerTooltipsModule module) {
		this.module = module;
	}

	@Override
	public int pinnedHeight(Rect area) {
		return PREVIEW_HEIGHT;
	}

	@Override
	public int layout(SettingsPageContext ctx, Rect area, int rowY) {
		// Captured for renderPinned, which has no context of its own.
		textRenderer = ctx.textRenderer();
		previewBounds = ctx.pinned();

		// Changing the mode rebuilds the page, because the mode decides whether the Hint row
		// exists.
		rowY = SettingRows.chips(ctx, area, rowY, "Show", module.mode(),
				ChipOptions.of(module.mode(), MODE_LABELS)
						.withTooltips(Map.of("Hold Shift", "While Shift is held",
								"Hold Alt", "While Alt is held")),
				ctx::rebuild);
		// A null hint key means no key has to be held, and then no Hint row is offered.
		if (ContainerTooltipsModule.hintKey(module.mode().getValue()) != null) {
			rowY = SettingRows.toggle(ctx, area, rowY, "Hint", module.hint(), () -> {});
		}
		// No-op callbacks are enough here, since sample() notices compact or tint changes on the
		// next frame.
		rowY = SettingRows.toggle(ctx, area, rowY, "Compact", module.compact(), () -> {});
		return SettingRows.toggle(ctx, area, rowY, "Tint", module.shulkerColor(), () -> {});
	}

	@Override
	public void renderPinned(class_332 context, Rect pinned, int mouseX, int mouseY,
			float delta) {
		String key = ContainerTooltipsModule.hintKey(module.mode().getValue());
		// A null key reads "Always", "Alt" reads "Alt held", and any other key reads "Shift held".
		frame.setCaption(key == null ? "Always" : "Alt".equals(key) ? "Alt held" : "Shift held",
				true);
		Rect content = frame.draw(context, textRenderer, previewBounds);
		ContainerPreview preview = sample();
		PreviewFrame.clip(context, content);
		// Everything drawn below uses box coordinates from (0, 0). The transform pushed here is
		// popped after the grid is drawn.
		PreviewFrame.pushFit(context, content, sampleWidth + TOOLTIP_PAD * 2,
				sampleHeight + TOOLTIP_PAD * 2, 2F);
		class_8002.method_47946(context, TOOLTIP_PAD, TOOLTIP_PAD, sampleWidth, sampleHeight,
				null);
		context.method_27535(textRenderer, sampleTitle, TOOLTIP_PAD, TOOLTIP_PAD, 0xFFFFFFFF);
		preview.method_32665(context, textRenderer, TOOLTIP_PAD, TOOLTIP_PAD + TITLE_HEIGHT);
		// Takes the same origin as the grid above, offset by the title height, plus the sample
		// size.
		preview.method_32666(textRenderer, TOOLTIP_PAD, TOOLTIP_PAD + TITLE_HEIGHT, sampleWidth,
				sampleHeight, context);
		// Pops the fit transform, then releases what clip set, in the reverse order of setup.
		context.method_51448().popMatrix();
		context.method_44380();
	}

	/**
	 * Returns the cached preview unless compact or tint changed. The fixed slots and title are
	 * built only on the first call, and the size is recomputed on every rebuild, so textRenderer
	 * must already be set.
	 */
	private ContainerPreview sample() {
		boolean compact = module.compact().getValue();
		boolean color = module.shulkerColor().getValue();
		if (sample != null && compact == sampleCompact && color == sampleColor) {
			return sample;
		}
		if (sampleSlots == null) {
			sampleSlots = sampleSlots();
			sampleTitle = class_1802.field_8676.method_63680();
		}
		// With tint on, the colour comes from ContainerTooltips.tint for the sample item;
		// otherwise the fixed 0xFFC6C6C6 is used.
		sample = ContainerPreview.of(sampleSlots, compact,
				color ? ContainerTooltips.tint(class_1802.field_8676) : 0xFFC6C6C6);
		sampleCompact = compact;
		sampleColor = color;
		// For example, a title 80 wide over a grid 162 wide gives a width of 162.
		sampleWidth = Math.max(textRenderer.method_27525(sampleTitle), sample.method_32664(textRenderer));
		sampleHeight = TITLE_HEIGHT + sample.method_32661(textRenderer);
		return sample;
	}

	/** A fixed, varied shulker so the preview reads like a real one. */
	private static List<class_1799> sampleSlots() {
		// There are 21 entries, and counts is parallel to this array by index. Null entries become
		// the empty stack, so their zero counts are never used.
		class_1792[] items = {
				class_1802.field_8288, class_1802.field_8288,
				class_1802.field_8301, class_1802.field_8301,
				class_1802.field_8281, class_1802.field_8281,
				class_1802.field_8634, class_1802.field_8463,
				class_1802.field_8287, class_1802.field_23141,
				class_1802.field_8801, null,
				class_1802.field_8288, null,
				class_1802.field_8301, null,
				null, class_1802.field_8639,
				class_1802.field_22022, null,
				class_1802.field_8288
		};
		int[] counts = { 1, 1, 64, 64, 64, 64, 16, 64, 64, 64, 64, 0, 1, 0, 32, 0, 0, 64, 1, 0, 1 };
		List<class_1799> slots = new ArrayList<>(items.length);
		for (int i = 0; i < items.length; i++) {
			slots.add(items[i] == null ? class_1799.field_8037 : new class_1799(items[i], counts[i]));
		}
		return slots;
	}
}
