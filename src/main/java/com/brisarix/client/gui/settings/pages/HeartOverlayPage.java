package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.ChipOptions;
import com.brisarix.client.gui.component.ChipRow;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.IconToggle;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.hud.HeartOverlayHudElement;
import com.brisarix.client.hud.HeartPreviewTimeline;
import com.brisarix.client.hud.HeartSample;
import com.brisarix.client.modules.hud.HeartOverlayModule;

import java.util.List;
import java.util.Map;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The heart overlay settings page: how the custom hearts are drawn and which
 * of their parts show. A live preview fills the pinned area; its titlebar
 * holds the {@code Off}/{@code On} chip that flips only the preview between the
 * vanilla hearts and the custom overlay.
 *
 * <p>Layout comes from {@link SettingRows}; the slider rows come from
 * {@link LabelledRows}.
 */
public final class HeartOverlayPage implements SettingsPage {
	/** Setting names mapped to the labels shown on this page's rows. */
	static final Map<String, String> LABELS = Map.of(
			"Show Absorption", "Absorption",
			"Hide Vanilla Hearts", "Hide vanilla",
			"Health Number", "Number",
			"Scale", "Size",
			"Spacing", "Gap");

	private static final String OFF = "Off";
	private static final String ON = "On";

	private static final class_2960 HOTBAR = class_2960.method_60656("hud/hotbar");
	private static final class_2960 HOTBAR_SELECTION = class_2960.method_60656("hud/hotbar_selection");
	private static final class_2960 CROSSHAIR = class_2960.method_60656("hud/crosshair");
	private static final class_2960 FOOD_EMPTY = class_2960.method_60656("hud/food_empty");
	private static final class_2960 FOOD_HALF = class_2960.method_60656("hud/food_half");
	private static final class_2960 FOOD_FULL = class_2960.method_60656("hud/food_full");

	// The vanilla scene is laid out in this fixed artboard and scaled up to fit
	// the pinned frame, so the hearts and icons read the same at any window size.
	private static final int SCENE_WIDTH = 300;
	private static final int SCENE_HEIGHT = 70;
	private static final int HOTBAR_WIDTH = 182;
	private static final int HOTBAR_HEIGHT = 22;
	private static final int ICON = 9;
	private static final int ICON_STEP = 8;
	private static final int ICON_ROW_GAP = 10;
	private static final int FOOD_POINTS = 17;
	private static final int OVERLAY_X = 6;
	private static final int OVERLAY_Y = 4;

	/** Narrowest the On/Off chip pair is allowed to get. */
	private static final int MIN_CHIP_WIDTH = 24;

	private final HeartOverlayModule module;
	private final PinnedPreview preview = new PinnedPreview("Live Preview", "heart_overlay", List.of());
	/**
	 * Monotonic milliseconds: elapsed time in renderPinned counts from when this page was built,
	 * so the timeline starts at zero and never runs backwards if the system clock changes.
	 */
	private final long startMillis = System.nanoTime() / 1_000_000L;
	// Which view the titlebar chip picked for this session: null while untouched,
	// so the preview follows whether the module is enabled.
	private Boolean viewOverride;
	private class_327 textRenderer;
	private HeartSample sample;

	public HeartOverlayPage(HeartOverlayModule module) {
		this.module = module;
	}

	@Override
	public void onOpen() {
		// Each opening drops the chip's earlier pick, so the preview again follows whether the
		// module is enabled.
		viewOverride = null;
	}

	@Override
	public int pinnedHeight(Rect area) {
		return preview.pinnedHeight();
	}

	@Override
	public int layout(SettingsPageContext ctx, Rect area, int rowY) {
		textRenderer = ctx.textRenderer();
		preview.layout(ctx);
		// The wider of the two labels plus 12px of padding, never under 24. A label 16px wide
		// gives 28.
		int chipWidth = Math.max(MIN_CHIP_WIDTH,
				Math.max(textRenderer.method_1727(OFF), textRenderer.method_1727(ON)) + 12);
		// Two equal chips with a 3px gap between them.
		int width = (chipWidth * 2) + 3;
		Rect bounds = preview.bounds();
		// Right-aligned 4px in from the titlebar's right edge and 1px below its top.
		ctx.addPinnedWidget(new ChipRow(textRenderer,
				bounds.x() + bounds.width() - 4 - width, bounds.y() + 1,
				width, ChipOptions.of(OFF, ON),
				() -> overlayShown() ? ON : OFF, value -> chooseView(ON.equals(value))));

		List<IconToggle> toggles = List.of(
				toggle(ctx, "heart_absorption", "Show Absorption"),
				toggle(ctx, "heart_hide_vanilla", "Hide Vanilla Hearts"),
				toggle(ctx, "heart_number", "Health Number"));
		rowY = SettingRows.toggleGrid(ctx, area, rowY, toggles);

		LabelledRows rows = new LabelledRows(ctx, area, module, LABELS);
		rowY = rows.slider(rowY, "Scale", LabelledRows::times);
		return rows.slider(rowY, "Spacing", value -> Math.round(value) + "px");
	}

	private IconToggle toggle(SettingsPageContext ctx, String icon, String name) {
		return SettingRows.iconToggle(ctx, GuiIcons.ui(icon), LABELS.get(name),
				SettingsUi.setting(module, name, BooleanSetting.class), () -> {
				});
	}

	void chooseView(boolean overlayOn) {
		viewOverride = overlayOn;
	}

	/** Whether the preview is showing the custom overlay, or only the vanilla hearts. */
	boolean overlayShown() {
		return viewOverride != null ? viewOverride : module.isEnabled();
	}

	@Override
	public void renderPinned(class_332 context, Rect pinned, int mouseX, int mouseY, float delta) {
		Rect content = preview.draw(context);
		if (content == null) {
			return;
		}

		// Hearts follow a timeline on wall-clock time, so the preview moves even
		// while the game is paused.
		long elapsed = (System.nanoTime() / 1_000_000L) - startMillis;
		float health = HeartPreviewTimeline.health(elapsed);
		float absorption = HeartPreviewTimeline.absorption(elapsed);
		// A new sample is built only when the timeline values change. Max health is fixed at 20.
		if (sample == null || sample.health() != health || sample.absorption() != absorption) {
			sample = new HeartSample(health, 20.0F, absorption, false, false);
		}

		PreviewFrame.clip(context, content);
		// pushFit pushes the matrix that the popMatrix below pops, so these calls must stay
		// paired.
		PreviewFrame.pushFit(context, content, SCENE_WIDTH, SCENE_HEIGHT, 2.0F);
		drawScene(context, overlayShown());
		context.method_51448().popMatrix();
		context.method_44380();
	}

	/** Paints the vanilla icon row, plus the custom heart block when {@code overlayOn}. */
	private void drawScene(class_332 context, boolean overlayOn) {
		context.method_25294(0, 0, SCENE_WIDTH, SCENE_HEIGHT, Theme.BACKGROUND);
		context.method_73198(0, 0, SCENE_WIDTH, SCENE_HEIGHT, Theme.BORDER);

		context.method_52706(class_10799.field_56883, CROSSHAIR, 142, 12, 15, 15);

		int hotbarX = 59;
		int hotbarY = 46;
		context.method_52706(class_10799.field_56883, HOTBAR, hotbarX, hotbarY, HOTBAR_WIDTH, HOTBAR_HEIGHT);
		context.method_52706(class_10799.field_56883, HOTBAR_SELECTION, hotbarX - 1, hotbarY - 1, 24, 23);

		// The icon row sits ICON + 8 = 17 units above the hotbar, at y 46 - 17 = 29.
		int iconsY = hotbarY - (ICON + 8);
		// Vanilla hearts are hidden only when the overlay is shown and hide-vanilla is set. With
		// the overlay off they always show.
		if (!overlayOn || !module.isHideVanillaHearts()) {
			drawVanillaHearts(context, hotbarX, iconsY);
		}
		for (int i = 0; i < 10; i++) {
			// Counting from the right, icon 0 has 17 points and icon 8 has 1 (half). Icon 9 has
			// -1, so only its empty slot is drawn.
			int points = FOOD_POINTS - (i * 2);
			context.method_52706(class_10799.field_56883, FOOD_EMPTY,
					hotbarX + HOTBAR_WIDTH - ICON - (i * ICON_STEP), iconsY, ICON, ICON);
			if (points > 0) {
				context.method_52706(class_10799.field_56883, points == 1 ? FOOD_HALF : FOOD_FULL,
						hotbarX + HOTBAR_WIDTH - ICON - (i * ICON_STEP), iconsY, ICON, ICON);
			}
		}

		if (overlayOn) {
			HeartOverlayHudElement element = module.getElement();
			context.method_51448().pushMatrix();
			context.method_51448().translate(OVERLAY_X, OVERLAY_Y);
			// Scaled after the translate, so the overlay's origin stays at (6, 4) in scene units
			// whatever the heart scale.
			context.method_51448().scale((float) module.getHeartScale(), (float) module.getHeartScale());
			element.render(context, textRenderer, 0, 0, sample);
			context.method_51448().popMatrix();
		}
	}

	private void drawVanillaHearts(class_332 context, int x, int y) {
		for (int i = 0; i < 10; i++) {
			// Each heart gets the points left after the ones before it. With health 13, heart 6
			// gets 1 (half), and hearts 7 to 9 get 0 or less (container only).
			drawVanillaHeart(context, false, sample.health() - (i * 2.0F), x + (i * ICON_STEP), y);
		}
		// One heart per 2 absorption points, rounded up: 5 points gives 3 hearts, drawn
		// ICON_ROW_GAP above the health row.
		for (int i = 0; i < (int) Math.ceil(sample.absorption() / 2.0); i++) {
			drawVanillaHeart(context, true, sample.absorption() - (i * 2.0F),
					x + (i * ICON_STEP), y - ICON_ROW_GAP);
		}
	}

	private static void drawVanillaHeart(class_332 context, boolean absorbing, float points, int x, int y) {
		context.method_52706(class_10799.field_56883, HeartOverlayHudElement.CONTAINER, x, y, ICON, ICON);
		// At zero or fewer points only the container is drawn. Below 2 points the second argument
		// is true.
		if (points > 0.0F) {
			context.method_52706(class_10799.field_56883,
					HeartOverlayHudElement.vanillaHeart(absorbing, points < 2.0F),
					x, y, ICON, ICON);
		}
	}
}
