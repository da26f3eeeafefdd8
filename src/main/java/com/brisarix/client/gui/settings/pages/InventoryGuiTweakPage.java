package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.component.ScaleLevelSlider;
import com.brisarix.client.gui.scale.ContainerScale;
import com.brisarix.client.gui.scale.GuiScaleLevels;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.utility.InventoryGuiTweakModule;

import net.minecraft.class_1041;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The "scaling" settings page: one slider for the level the inventory scales
 * to. Beside it the preview paints the vanilla inventory screen twice: at the
 * game's real GUI scale, marked {@code Game}, and at the container scale the
 * slider's level gives.
 */
public final class InventoryGuiTweakPage implements SettingsPage {
	/** The pinned live preview's height. */
	private static final int PREVIEW_HEIGHT = 96;

	/** The vanilla inventory screen backdrop, at its 176x166 logical size. */
	private static final class_2960 INVENTORY = class_2960.method_60656("textures/gui/container/inventory.png");
	private static final int INVENTORY_WIDTH = 176;
	private static final int INVENTORY_HEIGHT = 166;

	/** Gap between each preview screen and the caption under it. */
	private static final int LABEL_GAP = 3;

	private final InventoryGuiTweakModule module;
	private final PreviewFrame frame = new PreviewFrame("Live Preview");

	/** The pinned preview's bounds, handed in during layout. */
	private Rect previewBounds;
	private class_327 textRenderer;
	// The factors the captions were last built from, so the label strings are
	// rebuilt only on a real change.
	private int shownGameFactor = -1;
	private int shownContainerFactor = -1;
	private String gameLabel;
	private String containerLabel;

	public InventoryGuiTweakPage(InventoryGuiTweakModule module) {
		this.module = module;
	}

	@Override
	public int pinnedHeight(Rect area) {
		return PREVIEW_HEIGHT;
	}

	@Override
	public int layout(SettingsPageContext ctx, Rect area, int rowY) {
		textRenderer = ctx.textRenderer();
		// Both this and textRenderer come only from layout, so layout must run before
		// renderPinned.
		previewBounds = ctx.pinned();
		// One slider, kept in the rows so it scrolls with them.
		ctx.addWidget(ScaleLevelSlider.forSetting(textRenderer, area.x() + 10, rowY,
				SettingsUi.settingContentWidth(area), 26, "Inventory Scale",
				module.scaleLevel(), () -> maxUsableLevel(ctx.client()), ctx::saveConfig));
		ctx.addSettingResetButton(module.scaleLevel(), area, rowY);
		// The slider's height of 26 plus an 8px gap before the next row.
		return rowY + 26 + 8;
	}

	@Override
	public void renderPinned(class_332 context, Rect pinned, int mouseX, int mouseY, float delta) {
		// The game's real GUI scaling against the containers' at the slider's level.
		class_1041 window = class_310.method_1551().method_22683();
		int gameFactor = window.method_4495();
		int containerFactor = ContainerScale.scaleFactor(
				GuiScaleLevels.level(module.scaleLevel().getValue().doubleValue()),
				gameFactor, window.method_4489(), window.method_4506());
		updateLabels(gameFactor, containerFactor);

		frame.setCaption(module.isEnabled() ? null : "Off", false);
		Rect content = frame.draw(context, textRenderer, previewBounds);

		PreviewFrame.clip(context, content);
		// The game's screen goes on the left half. The right half takes the remainder, so an odd
		// pixel goes to the container side.
		int half = content.width() / 2;
		// Fit each screen to its half of the frame at the larger of the two
		// factors, so the game's screen never grows as the levels are turned:
		float unit = previewUnit(half - 8, content.height() - textRenderer.field_2000 - LABEL_GAP,
				Math.max(gameFactor, containerFactor));
		drawInventory(context, content.x(), half, content,
				unit * gameFactor, gameLabel, false);
		drawInventory(context, content.x() + half, content.width() - half, content,
				unit * containerFactor, containerLabel, containerFactor != gameFactor);
		context.method_44380();
	}

	/**
	 * The per-factor scale at which an inventory screen drawn at the largest
	 * factor just fits the given box.
	 */
	static float previewUnit(int width, int height, int largestFactor) {
		// For an 80x70 box: min(80/176 = 0.455, 70/166 = 0.422) = 0.422. With a largest factor of
		// 3 the unit is 0.141, and the factor-3 screen then just fills the height.
		float perFactor = Math.min((float) width / INVENTORY_WIDTH, (float) height / INVENTORY_HEIGHT);
		// A factor of zero or less is treated as 1, so there is no division by zero. A box smaller
		// than zero gives 0 rather than a mirrored drawing.
		return Math.max(0.0F, perFactor / Math.max(1, largestFactor));
	}

	/**
	 * The largest level worth offering at the current window size, checked
	 * against a 320x240 area. Without a client it returns 6.
	 */
	static int maxUsableLevel(class_310 client) {
		if (client == null) {
			return 6;
		}
		class_1041 window = client.method_22683();
		return GuiScaleLevels.maxUsableLevel(window.method_4489(), window.method_4506(),
				320, 240);
	}

	/** Rebuilds the captions only when a factor changed, keyed on the factors. */
	private void updateLabels(int gameFactor, int containerFactor) {
		if (gameFactor == shownGameFactor && containerFactor == shownContainerFactor) {
			return;
		}
		shownGameFactor = gameFactor;
		shownContainerFactor = containerFactor;
		gameLabel = "Game " + gameFactor + "x";
		containerLabel = "Inventory " + containerFactor + "x";
	}

	private void drawInventory(class_332 context, int x, int width, Rect content, float scale, String label,
			boolean accent) {
		int labelY = content.y() + content.height() - textRenderer.field_2000;
		context.method_51448().pushMatrix();
		// Centred across its half, and down the space above the caption and its gap.
		context.method_51448().translate(PreviewFrame.centred(x, width, INVENTORY_WIDTH * scale),
				PreviewFrame.centred(content.y(), labelY - LABEL_GAP - content.y(), INVENTORY_HEIGHT * scale));
		context.method_51448().scale(scale, scale);
		// The top-left 176x166 region of a 256x256 texture.
		context.method_25290(class_10799.field_56883, INVENTORY, 0, 0, 0.0F, 0.0F,
				INVENTORY_WIDTH, INVENTORY_HEIGHT, 256, 256);
		context.method_51448().popMatrix();
		// Caption centred under its own half, rounding down by integer division.
		context.method_51433(textRenderer, label, x + ((width - textRenderer.method_1727(label)) / 2), labelY,
				accent ? Theme.ACCENT_BRIGHT : Theme.TEXT_SECONDARY, true);
	}
}
