package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.component.ChipOptions;
import com.brisarix.client.gui.component.ChipRow;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.IconTabStrip;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.modules.visual.CrosshairDynamics;
import com.brisarix.client.modules.visual.CrosshairRenderer;
import com.brisarix.client.modules.visual.CrosshairsModule;

import java.util.List;
import java.util.Map;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The Crosshairs module's settings panel: a live preview of the configured mark pinned over two
 * backdrops, a state toggle that shows the mark as if aiming at a player, and a tab strip that
 * splits the settings by what they act on — the mark, the line arms, the dot, the dynamic
 * behaviour, and the aim indicator.
 */
public final class CrosshairsPage implements SettingsPage {
	/**
	 * Not used by pinnedHeight, which returns 140 on its own.
	 */
	private static final int PREVIEW_HEIGHT = 96;
	private static final int ZOOM = 3;

	static final String IDLE = "Idle";
	static final String AIMING = "Aiming at player";

	private static final int GREY = 0xFF808080;
	private static final int SKY_TOP = 0xFF6F9CE8;
	private static final int SKY_BOTTOM = 0xFFB4CFF5;

	/** The tabs the settings are split into. */
	private static final List<IconTabStrip.Tab> TABS = List.of(
			new IconTabStrip.Tab("crosshair", "Crosshair", GuiIcons.ui("tab_targets")),
			new IconTabStrip.Tab("lines", "Lines", GuiIcons.ui("tab_lines")),
			new IconTabStrip.Tab("dot", "Dot", GuiIcons.ui("tab_extras")),
			new IconTabStrip.Tab("dynamic", "Dynamic", GuiIcons.ui("tab_hit")),
			new IconTabStrip.Tab("indicator", "Indicator", GuiIcons.ui("hb_players"))
	);

	/**
	 * Which state the preview draws the mark in, so the indicator can be seen without a player in
	 * your sights.
	 */
	static final ChipOptions PREVIEW_STATES = ChipOptions.of(IDLE, AIMING)
			.withTooltips(Map.of(AIMING, "Show the indicator as if the crosshair rests on a player"));

	private final CrosshairsModule module;
	private final PreviewFrame frame = new PreviewFrame();
	private final CrosshairRenderer renderer = new CrosshairRenderer();

	/**
	 * Only a preview choice, never written to the module. It lives on this page object and
	 * survives rebuilds.
	 */
	private String previewState = IDLE;

	private Rect previewBounds;
	private class_327 textRenderer;

	public CrosshairsPage(CrosshairsModule module) {
		this.module = module;
	}

	@Override
	public int pinnedHeight(Rect area) {
		// Holds the preview, the state chips and the tab strip. At 140 the preview gets 96 (see
		// layout).
		return 140;
	}

	@Override
	public int layout(SettingsPageContext ctx, Rect area, int rowY) {
		textRenderer = ctx.textRenderer();
		Rect pinned = ctx.pinned();

		// The tab strip sits at the bottom of the pinned area, the state chips just above it, and
		// the preview fills what is left above the chips.
		int stripY = pinned.y() + pinned.height() - 22;
		int rowWidgetY = stripY - 4 - 14;
		previewBounds = new Rect(pinned.x(), pinned.y(),
				pinned.width(), Math.max(0, rowWidgetY - 4 - pinned.y()));

		ctx.addPinnedWidget(new ChipRow(textRenderer, pinned.x(), rowWidgetY,
				Math.max(40, Math.min(200, pinned.width())),
				PREVIEW_STATES, () -> previewState, value -> previewState = value));

		IconTabStrip tabs = ctx.addPinnedWidget(new IconTabStrip(textRenderer, pinned.x(), stripY, pinned.width(),
				"crosshairs", TABS, id -> ctx.rebuildFromTop()));

		return switch (tabs.selectedId()) {
			case "lines" -> linesTab(ctx, area, rowY);
			case "dot" -> dotTab(ctx, area, rowY);
			case "dynamic" -> dynamicTab(ctx, area, rowY);
			case "indicator" -> indicatorTab(ctx, area, rowY);
			// Any id not listed, including the first tab's, shows the Crosshair tab.
			default -> crosshairTab(ctx, area, rowY);
		};
	}

	/** The mark itself: what it looks like before any lines or extras are drawn on top of it. */
	private int crosshairTab(SettingsPageContext ctx, Rect area, int rowY) {
		rowY = SettingRows.swatch(ctx, area, rowY, "Color", module.color());
		rowY = SettingRows.slider(ctx, area, rowY, "Opacity", module.opacity(), CrosshairsPage::percent, () -> {});

		// Shape rebuilds, because the Circle-only sliders and the Dot tab's sliders depend on it.
		rowY = SettingRows.chips(ctx, area, rowY, "Shape", module.shape(),
				ChipOptions.of(module.shape()), ctx::rebuild);

		if ("Circle".equals(module.shape().getValue())) {
			rowY = SettingRows.slider(ctx, area, rowY, "Radius", module.circleRadius(), CrosshairsPage::pixels, () -> {});
			rowY = SettingRows.slider(ctx, area, rowY, "Ring", module.circleThickness(), CrosshairsPage::pixels, () -> {});
		}

		// Toggles that gate sub-rows rebuild so those rows appear or vanish. Plain sliders and
		// swatches do not.
		rowY = SettingRows.toggle(ctx, area, rowY, "Outline", module.outline(), ctx::rebuild);
		if (module.outline().getValue()) {
			rowY = SettingRows.slider(ctx, area, rowY, "Opacity", module.outlineOpacity(), CrosshairsPage::percent, () -> {});
			rowY = SettingRows.slider(ctx, area, rowY, "Thickness", module.outlineThickness(), CrosshairsPage::pixels, () -> {});
		}

		return rowY;
	}

	/** The inner and outer line arms of the mark. */
	private int linesTab(SettingsPageContext ctx, Rect area, int rowY) {
		rowY = SettingRows.toggle(ctx, area, rowY, "Inner", module.innerLines(), ctx::rebuild);
		if (module.innerLines().getValue()) {
			rowY = SettingRows.slider(ctx, area, rowY, "Opacity", module.innerOpacity(), CrosshairsPage::percent, () -> {});
			rowY = SettingRows.slider(ctx, area, rowY, "Length", module.innerLength(), CrosshairsPage::pixels, () -> {});
			rowY = SettingRows.slider(ctx, area, rowY, "Thickness", module.innerThickness(), CrosshairsPage::pixels, () -> {});
			rowY = SettingRows.slider(ctx, area, rowY, "Offset", module.innerOffset(), CrosshairsPage::pixels, () -> {});
		}

		rowY = SettingRows.toggle(ctx, area, rowY, "Outer", module.outerLines(), ctx::rebuild);
		if (module.outerLines().getValue()) {
			rowY = SettingRows.slider(ctx, area, rowY, "Opacity", module.outerOpacity(), CrosshairsPage::percent, () -> {});
			rowY = SettingRows.slider(ctx, area, rowY, "Length", module.outerLength(), CrosshairsPage::pixels, () -> {});
			rowY = SettingRows.slider(ctx, area, rowY, "Thickness", module.outerThickness(), CrosshairsPage::pixels, () -> {});
			rowY = SettingRows.slider(ctx, area, rowY, "Offset", module.outerOffset(), CrosshairsPage::pixels, () -> {});
		}

		return rowY;
	}

	/** The centre dot. */
	private int dotTab(SettingsPageContext ctx, Rect area, int rowY) {
		rowY = SettingRows.toggle(ctx, area, rowY, "Center Dot", module.centerDot(), ctx::rebuild);
		// A dotted mark is only a dot, so it offers its opacity and size here whether or not the
		// separate toggle has drawn a centre dot on top of it.
		if (module.centerDot().getValue() || "Dot".equals(module.shape().getValue())) {
			rowY = SettingRows.slider(ctx, area, rowY, "Opacity", module.centerDotOpacity(), CrosshairsPage::percent, () -> {});
			rowY = SettingRows.slider(ctx, area, rowY, "Thickness", module.centerDotThickness(), CrosshairsPage::pixels, () -> {});
		}
		return rowY;
	}

	/** How the spread follows the player's own motion. */
	private int dynamicTab(SettingsPageContext ctx, Rect area, int rowY) {
		rowY = SettingRows.chips(ctx, area, rowY, "Dynamic", module.dynamic(),
				ChipOptions.of(module.dynamic()), ctx::rebuild);
		// Every mode except "Off" gets the multiplier slider.
		if (!"Off".equals(module.dynamic().getValue())) {
			rowY = SettingRows.slider(ctx, area, rowY, "Multiplier", module.spreadMultiplier(),
					value -> String.format("%.1fx", value), () -> {});
		}
		return rowY;
	}

	/** The indicator shown while the crosshair rests on a target. */
	private int indicatorTab(SettingsPageContext ctx, Rect area, int rowY) {
		rowY = SettingRows.toggle(ctx, area, rowY, "Indicator", module.indicator(), ctx::rebuild);
		if (module.indicator().getValue()) {
			rowY = SettingRows.swatch(ctx, area, rowY, "Color", module.indicatorColor());
			rowY = SettingRows.chips(ctx, area, rowY, "Targets", module.indicatorTargets(),
					ChipOptions.of(module.indicatorTargets()), () -> {});
			rowY = SettingRows.chips(ctx, area, rowY, "Type", module.indicatorType(),
					ChipOptions.of(module.indicatorType()), () -> {});
		}
		return rowY;
	}

	@Override
	public void renderPinned(class_332 context, Rect pinned, int mouseX, int mouseY, float delta) {
		// Below 30 high, nothing is drawn, not even the frame.
		if (previewBounds == null || previewBounds.height() < 30) {
			return;
		}

		Rect content = frame.draw(context, textRenderer, previewBounds);
		PreviewFrame.clip(context, content);

		int half = content.width() / 2;
		int bottom = content.y() + content.height();
		// Left half is a flat grey backdrop and right half a vertical sky gradient, so the mark is
		// seen against both.
		context.method_25294(content.x(), content.y(), content.x() + half, bottom, GREY);
		context.method_25296(content.x() + half, content.y(), content.x() + content.width(), bottom, SKY_TOP, SKY_BOTTOM);

		// The spread is sampled from the clock each frame, so a dynamic mode animates in the
		// preview instead of freezing at one spread.
		int spread = CrosshairDynamics.previewSpread(module.dynamic().getValue(),
				module.spreadMultiplier().getValue(), System.nanoTime());
		boolean aiming = AIMING.equals(previewState);

		int centerY = content.y() + content.height() / 2;
		crosshair(context, content.x() + half / 2, centerY, spread, aiming);
		// One mark is centred in each half. The right half takes the odd pixel of an odd width.
		crosshair(context, content.x() + half + (content.width() - half) / 2, centerY, spread, aiming);

		context.method_44380();
	}

	private void crosshair(class_332 context, int centerX, int centerY, int spread, boolean aiming) {
		// Each mark gets its own push and pop, so the translate and scale never leak into the next
		// one.
		context.method_51448().pushMatrix();
		context.method_51448().translate(centerX - 1, centerY - 1);
		// The renderer draws at the origin, and the zoom of 3 enlarges it about the translated
		// centre.
		context.method_51448().scale(ZOOM, ZOOM);
		renderer.draw(context, 0, 0, module, spread, aiming);
		context.method_51448().popMatrix();
	}

	private static String percent(double value) {
		// 0.35 shows as "35%".
		return Math.round(value * 100) + "%";
	}

	private static String pixels(double value) {
		// Rounds to a whole pixel: 2.6 shows as "3px".
		return Math.round(value) + "px";
	}
}
