/*
 * Lays out one card per SoundGroup value in a grid, each with a mute switch, a volume slider and a
 * preview button tied to the module's settings for that group. layout gets the column count and
 * row height from EasySoundsLayout and stores each card's bounds. renderContent and renderTooltip
 * read those bounds to draw card frames, icons and labels, and to show a tooltip for the hovered
 * card. mouseScrolled uses the same row height so scrolling moves by whole rows.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.audio.SoundGroup;
import com.brisarix.client.gui.EasySoundsLayout;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.GuiTooltips;
import com.brisarix.client.gui.component.SettingSlider;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.audio.EasySoundsModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;

public final class EasySoundsPage implements SettingsPage {
	private static final int CARD_MIN_WIDTH = 150;
	private static final int CARD_HEIGHT = 82;

	private final EasySoundsModule module;

	private record Card(SoundGroup group, Rect bounds) {}

	private final List<Card> cards = new ArrayList<>();
	private SettingsPageContext ctx;
	/**
	 * Default used before the first layout; layout replaces it with the grid's row height.
	 */
	private int rowHeight = CARD_HEIGHT + 8;

	public EasySoundsPage(EasySoundsModule module) {
		this.module = module;
	}

	@Override
	public int layout(SettingsPageContext ctx, Rect area, int rowY) {
		this.ctx = ctx;
		cards.clear();
		int innerWidth = Math.max(80, area.width() - 20);
		SoundGroup[] groups = SoundGroup.values();
		// The grid is chosen at the menu-scaled width, but cards are sized from the unscaled
		// innerWidth. For example, 2 columns at innerWidth 300 gives (300 - 8) / 2 = 146 px per
		// card.
		int responsiveWidth = Math.max(1, (int) Math.round(innerWidth * ctx.menuScale()));
		EasySoundsLayout.Grid responsiveGrid = EasySoundsLayout.calculate(responsiveWidth, groups.length, CARD_MIN_WIDTH, CARD_HEIGHT, 8);
		int columns = responsiveGrid.columns();
		int cardWidth = Math.max(80, (innerWidth - 8 * (columns - 1)) / columns);
		rowHeight = responsiveGrid.rowHeight();
		for (int index = 0; index < groups.length; index++) {
			SoundGroup group = groups[index];
			int column = index % columns;
			int row = index / columns;
			int cardX = area.x() + 10 + column * (cardWidth + 8);
			int cardY = rowY + row * rowHeight;
			cards.add(new Card(group, new Rect(cardX, cardY, cardWidth, CARD_HEIGHT)));
			// Mute changes are written and saved immediately. The slider instead passes
			// ctx::saveConfig as its callback.
			ctx.addWidget(new ToggleSwitch(cardX + cardWidth - 26 - 6, cardY + 6, module.muteSetting(group)::getValue, value -> { module.muteSetting(group).setValue(value); ctx.saveConfig(); }));
			ctx.addWidget(new SettingSlider(ctx.textRenderer(), cardX + 6, cardY + 31, cardWidth - 12, 16, "Volume", module.volumeSetting(group), ctx::saveConfig));
			ctx.addWidget(new ThemedButton(ctx.textRenderer(), cardX + 6, cardY + 56, Math.min(76, cardWidth - 12), 18, class_2561.method_43470("Preview"), () -> module.preview(group)));
		}
		// Drops the 8 px gap after the last row.
		return rowY + responsiveGrid.rows() * rowHeight - 8;
	}

	@Override
	public void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
		for (Card card : cards) {
			Rect bounds = card.bounds();
			context.method_25294(bounds.x(), bounds.y(), bounds.x() + bounds.width(), bounds.y() + bounds.height(), Theme.PANEL);
			SettingsUi.drawBorder(context, bounds.x(), bounds.y(), bounds.width(), bounds.height(), Theme.BORDER);
			context.method_51427(card.group().icon(), bounds.x() + 6, bounds.y() + 4);
			// The group label is cut to the card width minus 70 px (at least 20), leaving room for
			// the icon, the "Mute" label and the switch.
			String name = ctx.textRenderer().method_27523(card.group().label, Math.max(20, bounds.width() - 70));
			context.method_27535(ctx.textRenderer(), class_2561.method_43470(name), bounds.x() + 25, bounds.y() + 8, Theme.TEXT_PRIMARY);
			context.method_27535(ctx.textRenderer(), class_2561.method_43470("Mute"), bounds.x() + bounds.width() - 26 - 33, bounds.y() + 9, Theme.TEXT_SECONDARY);
		}
	}

	@Override
	public boolean renderTooltip(class_332 context, int mouseX, int mouseY) {
		for (Card card : cards) {
			if (SettingsUi.inside(card.bounds(), mouseX, mouseY)) {
				GuiTooltips.draw(context, ctx.textRenderer(), "Mute, set volume, or preview " + card.group().label + " sounds", mouseX, mouseY);
				return true;
			}
		}
		return false;
	}

	// Scrolls the page by whole card rows.
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Outside the area the event returns false. Inside it returns true even when there is no
		// vertical movement, so horizontal scrolling is consumed too.
		if (!SettingsUi.inside(ctx.area(), (int) mouseX, (int) mouseY)) {
			return false;
		}
		if (verticalAmount != 0.0) {
			ctx.scrollSettingsTo(EasySoundsLayout.scrollRows(ctx.settingsScroll(), verticalAmount, rowHeight, ctx.maxSettingsScroll()));
		}
		return true;
	}
}
