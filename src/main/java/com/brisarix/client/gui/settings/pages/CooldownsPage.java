/*
 * Lays out a Show grid with one icon toggle per cooldown kind, then a Look section for position,
 * layout, seconds, size and the two colours. renderPinned refills a looping demo list with only
 * the kinds that are shown, scales it to fit the pinned frame, and draws a small crosshair mark
 * above it when the list is crosshair-anchored. When no kind is ticked, a centred hint is drawn
 * instead. layout must run first to supply the text renderer and pinned bounds.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.ChipOptions;
import com.brisarix.client.gui.component.IconToggle;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.hud.CooldownsHudElement;
import com.brisarix.client.modules.combat.CooldownDemo;
import com.brisarix.client.modules.combat.CooldownKind;
import com.brisarix.client.modules.combat.CooldownList;
import com.brisarix.client.modules.combat.CooldownsModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.class_156;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The Cooldowns module's settings panel, with a live preview of the configured list.
 */
public final class CooldownsPage implements SettingsPage {
	private static final int PREVIEW_HEIGHT = 72;
	/** The centre mark drawn above a crosshair-anchored list, to show what it sits under. */
	private static final int CROSSHAIR = 9;
	/** Shown in place of a list when nothing is ticked. */
	private static final String NOTHING = "Pick an item below";
	/**
	 * Cached once; its order sets the toggle order in the grid and the order in which shownCount
	 * walks the kinds.
	 */
	private static final CooldownKind[] KINDS = CooldownKind.values();

	private final CooldownsModule module;
	/**
	 * Bound to module.shows and handed to the demo each frame, so unticked kinds stay out of the
	 * preview.
	 */
	private final Predicate<CooldownKind> shown;
	private final PreviewFrame frame = new PreviewFrame("Live Preview");
	/**
	 * Owned by this page and refilled each frame by CooldownDemo.looping; its size sets the width
	 * used for centring.
	 */
	private final CooldownList demo = new CooldownList();

	private Rect previewBounds;
	private class_327 textRenderer;

	public CooldownsPage(CooldownsModule module) {
		this.module = module;
		this.shown = module::shows;
	}

	@Override
	public int pinnedHeight(Rect area) {
		return PREVIEW_HEIGHT;
	}

	@Override
	public int layout(SettingsPageContext ctx, Rect area, int rowY) {
		textRenderer = ctx.textRenderer();
		previewBounds = ctx.pinned();

		rowY = ctx.addSettingsSection("Show", area, rowY, 6);
		List<IconToggle> items = new ArrayList<>(KINDS.length);
		for (CooldownKind kind : KINDS) {
			// Each toggle writes the kind's shown setting directly. renderPinned reads those
			// settings each frame, so no rebuild is needed.
			items.add(SettingRows.iconToggle(ctx, null, kind.shortLabel(), module.shownSetting(kind), () -> {}));
		}
		rowY = SettingRows.toggleGrid(ctx, area, rowY, items);

		rowY = ctx.addSettingsSection("Look", area, rowY, 6);
		// No rebuild here either, since renderPinned asks isCrosshairAnchored each frame for the
		// caption and the mark.
		rowY = SettingRows.chips(ctx, area, rowY, "Position", module.position(),
				ChipOptions.of(module.position()).withTooltips(Map.of(
						"Crosshair", "Centred just below the crosshair",
						"Custom", "Where you drag it in the HUD editor")),
				() -> {});
		rowY = SettingRows.chips(ctx, area, rowY, "Layout", module.layout(),
				ChipOptions.of(module.layout()), () -> {});
		rowY = SettingRows.toggle(ctx, area, rowY, "Seconds", module.showSeconds(), () -> {});
		rowY = SettingRows.slider(ctx, area, rowY, "Size", module.size(), LabelledRows::times, () -> {});
		rowY = SettingRows.swatch(ctx, area, rowY, "Text", module.textColor());
		return SettingRows.swatch(ctx, area, rowY, "Disabled", module.disabledColor());
	}

	@Override
	public void renderPinned(class_332 context, Rect pinned, int mouseX, int mouseY, float delta) {
		CooldownsHudElement element = module.getElement();
		boolean crosshair = module.isCrosshairAnchored();
		frame.setCaption(crosshair ? "Crosshair" : "Custom", crosshair);
		Rect content = frame.draw(context, textRenderer, previewBounds);

		int count = shownCount();
		// With nothing ticked the element draws to nothing, so the panel says why instead.
		if (count == 0) {
			// 9 is the font's line height.
			context.method_25300(textRenderer, NOTHING,
					content.x() + content.width() / 2,
					content.y() + (content.height() - 9) / 2,
					Theme.TEXT_MUTED);
			return;
		}

		// Passes the current time from method_658 so the demo cooldowns advance and loop instead
		// of standing still.
		CooldownDemo.looping(demo, shown, class_156.method_658());
		// A crosshair-anchored list is preceded by a mark of where it follows.
		int top = crosshair ? CROSSHAIR + 11 : 0;
		// The box is at least as wide as the mark, and tall enough for the offset plus the list
		// sized for count rows.
		int boxWidth = Math.max(CROSSHAIR, element.width(textRenderer, count));
		int boxHeight = top + element.height(textRenderer, count);

		PreviewFrame.clip(context, content);
		PreviewFrame.pushFit(context, content, boxWidth, boxHeight, 2F);
		if (crosshair) {
			// A small crosshair mark above the list.
			int centre = boxWidth / 2;
			// A 1-wide vertical bar 9 tall, crossed by a 9-wide horizontal bar at rows 4 to 5.
			// With boxWidth 60, centre is 30 and the horizontal bar spans x 26 to 35.
			context.method_25294(centre, 0, centre + 1, CROSSHAIR, Theme.TEXT_SECONDARY);
			context.method_25294(centre - 4, CROSSHAIR - 5, centre + 4 + 1, CROSSHAIR - 4, Theme.TEXT_SECONDARY);
		}
		// Centre the list horizontally in the box.
		int x = (boxWidth - element.width(textRenderer, demo.size())) / 2;
		element.renderList(context, textRenderer, demo, x, top);
		// Pops the transform from pushFit, then releases what clip set.
		context.method_51448().popMatrix();
		context.method_44380();
	}

	/**
	 * Counts kinds with the same module.shows test as the shown predicate; a result of zero makes
	 * renderPinned show the hint.
	 */
	private int shownCount() {
		int count = 0;
		for (CooldownKind kind : KINDS) {
			if (module.shows(kind)) {
				count++;
			}
		}
		return count;
	}
}
