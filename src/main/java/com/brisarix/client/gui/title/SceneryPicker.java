package com.brisarix.client.gui.title;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.store.StoreRarity;
import com.brisarix.client.store.StoreStyle;

import java.util.Locale;

import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

/**
 * The title screen's scenery chooser: a card per scene plus a placeholder for more.
 */
final class SceneryPicker {
	private static final TitleTheme[] SCENES = TitleTheme.values();

	/** Size of a preview texture. */
	private static final int THUMB_W = 384, THUMB_H = 216;

	/** Space between cards, and height of a card's label strip. */
	private static final int GAP = 10, LABEL_H = 18;

	/** Top and bottom colours of the panel and card gradients. */
	private static final int CARD_TOP = 0xFF22161A, CARD_BOTTOM = 0xFF0B0709;

	private final class_310 client;
	private final class_327 text;
	private final TitleTheme current;
	private final int accent, accentBright;

	private final float[] hover = new float[SCENES.length + 1]; // + the MORE card
	/** Rarity captions, built on first use per scene. */
	private final StoreStyle.Title[] rarities = new StoreStyle.Title[SCENES.length];
	private boolean open;
	private @Nullable TitleTheme switchTo;
	private int ticksWaited;
	private float openness;

	/** Layout from the last rendered frame, used for clicks. */
	private int cardsLeft, cardsTop, cardW, cardH, panelL, panelT, panelR, panelB;

	SceneryPicker(class_310 client) {
		this.client = client;
		this.text = client.field_1772;
		current = TitleTheme.current();
		// Only CRIMSON uses the theme accent; every other scene gets neutral whites.
		accent = current == TitleTheme.CRIMSON ? Theme.ACCENT : 0xFFE6E6EA;
		accentBright = current == TitleTheme.CRIMSON ? Theme.ACCENT_BRIGHT : 0xFFFFFFFF;
	}

	boolean isOpen() {
		return open;
	}

	void open() {
		open = true;
	}

	private static class_2960 preview(TitleTheme theme) {
		return class_2960.method_60655("brisarix-client",
				"textures/title/scenery/" + (theme == TitleTheme.CRIMSON ? "crimson" : "cherry") + ".png");
	}

	void render(class_332 context, int mouseX, int mouseY, int width, int height) {
		// Eases a quarter of the way toward open or closed each frame. Below 0.01 it snaps shut
		// and stops drawing.
		openness += ((open ? 1 : 0) - openness) * 0.25F;
		if (!open && openness < 0.01F) {
			openness = 0;
			return;
		}
		int a = java.lang.Math.round(openness * 255);

		context.method_25294(0, 0, width, height, Theme.withAlpha(0xFF000000, java.lang.Math.round(openness * 150)));

		// Every scene plus the MORE card, side by side, sized to fit.
		int cards = SCENES.length + 1;
		// Cards are at most 150 wide, with 24 px of margin on each side. For example, width 480
		// with three cards gives (480 - 48 - 20) / 3 = 137.
		int width2 = java.lang.Math.min(150, (width - 48 - GAP * (cards - 1)) / cards);
		// The art keeps the 384:216 preview ratio plus the label strip, so 137 wide gives 77 + 18
		// = 95 tall.
		int cardHeight = width2 * THUMB_H / THUMB_W + LABEL_H;
		cardW = width2;
		int rowW = cards * cardW + (cards - 1) * GAP;
		this.cardsLeft = (width - rowW) / 2;
		int cardH = cardHeight;
		this.cardH = cardH;
		// Slides the row up to 12 px into place as the picker opens.
		this.cardsTop = (height - cardH) / 2 + 8 + java.lang.Math.round((1 - openness) * 12);
		this.panelL = cardsLeft - 12;
		this.panelR = cardsLeft + rowW + 12;
		this.panelT = cardsTop - 30;
		this.panelB = cardsTop + cardH + 22;
		context.method_25296(panelL, panelT, panelR, panelB,
				Theme.withAlpha(CARD_TOP, java.lang.Math.round(openness * 242)),
				Theme.withAlpha(CARD_BOTTOM, java.lang.Math.round(openness * 248)));
		context.method_73198(panelL, panelT, panelR - panelL, panelB - panelT,
				Theme.withAlpha(Theme.BORDER, a));
		TitleWardrobe.brackets(context, panelL, panelT, panelR, panelB, 9, 1, Theme.withAlpha(accentBright, a));
		// Accent bar, then the heading.
		context.method_25294(panelL + 10, panelT + 9, panelL + 12, panelT + 19, Theme.withAlpha(accentBright, a));
		context.method_25303(text, "SCENERY", panelL + 16, panelT + 10, Theme.withAlpha(Theme.TEXT_PRIMARY, a));
		small(context, "The world behind your menu", panelR - 10, panelT + 12, Theme.withAlpha(Theme.TEXT_SECONDARY, a), 1);
		context.method_25294(panelL + 8, panelT + 22, panelR - 8, panelT + 23, Theme.withAlpha(Theme.BORDER, a));

		int hovered = cardAt(mouseX, mouseY);
		for (int i = 0; i < cards; i++) {
			hover[i] += ((i == hovered ? 1 : 0) - hover[i]) * 0.3F;
			int x = cardsLeft + i * (cardW + GAP);
			// A hovered card rises up to 2 px; cardAt extends its top edge by that much.
			int y = cardsTop - java.lang.Math.round(hover[i] * 2);
			if (i < SCENES.length) {
				drawScene(context, SCENES[i], x, y, hover[i], a);
			} else {
				drawMore(context, x, y, hover[i], a);
			}
		}

		small(context, "Esc to close", (panelL + panelR) / 2f, panelB - 13,
				Theme.withAlpha(Theme.TEXT_MUTED, a), 0.5F);
	}

	/** Draws text at 0.7 scale, aligned by {@code align} (0 left, 0.5 centre, 1 right). */
	private void small(class_332 context, String s, float x, float y, int color, float align) {
		Matrix3x2fStack matrices = context.method_51448();
		matrices.pushMatrix();
		// Shifting by width × 0.7 × align aligns the scaled text. For example, width 100 with
		// align 1 starts 70 px left of x.
		matrices.translate(x - text.method_1727(s) * 0.7F * align, y);
		matrices.scale(0.7F, 0.7F);
		context.method_25303(text, s, 0, 0, color);
		matrices.popMatrix();
	}

	private void drawScene(class_332 context, TitleTheme theme, int x, int y, float h, int a) {
		boolean chosen = theme == current;
		int artH = cardH - LABEL_H;

		// Glow behind a hovered or chosen card.
		if (h > 0.02F || chosen) {
			// The chosen card gets a base alpha of a × 0.16, and hover adds up to the same again,
			// so 255 becomes 82 at most.
			context.method_25294(x - 3, y - 3, x + cardW + 3, y + cardH + 3,
					Theme.withAlpha(accentBright, java.lang.Math.round(a * (chosen ? 0.16F : 0) + a * 0.16F * h)));
		}
		context.method_25294(x, y, x + cardW, y + cardH, Theme.withAlpha(CARD_BOTTOM, a));
		context.method_25293(class_10799.field_56883, preview(theme), x, y, 0, 0,
				cardW, artH, THUMB_W, THUMB_H, THUMB_W, THUMB_H,
				Theme.withAlpha(chosen || h > 0.5F ? -1 : 0xFFC8C8C8, a));

		// The label plate, with the rarity's colour at its top edge.
		context.method_25296(x, y + artH, x + cardW, y + cardH,
				Theme.withAlpha(CARD_TOP, a), Theme.withAlpha(CARD_BOTTOM, a));
		context.method_25294(x, y + artH, x + cardW, y + artH + 1, Theme.withAlpha(theme.rarity.color, a));
		// Rarity tag in the top-left corner, once the picker is nearly open.
		if (openness > 0.9F) {
			StoreStyle.Title rarity = rarities[theme.ordinal()];
			if (rarity == null) {
				// Built once per scene, then reused every frame.
				rarity = rarities[theme.ordinal()] = new StoreStyle.Title(
						text, theme.rarity.label.toUpperCase(Locale.ROOT));
			}
			Matrix3x2fStack matrices = context.method_51448();
			context.method_25294(x + 4, y + 4, x + 10 + java.lang.Math.round(rarity.width() * 0.7F), y + 14, 0xB0000000);
			matrices.pushMatrix();
			matrices.translate(x + 7, y + 6);
			matrices.scale(0.7F, 0.7F);
			// MYTHIC passes a phase in [0, 1) that repeats every four seconds; other rarities pass
			// -1.
			rarity.draw(context, text, 0, 0, Integer.MAX_VALUE, theme.rarity.color,
					StoreStyle.rarityEnd(theme.rarity),
					theme.rarity == StoreRarity.MYTHIC ? (System.nanoTime() % 4_000_000_000L) / 4.0e9 : -1);
			matrices.popMatrix();
		}

		// The scene's name, and a mark on the one in use.
		small(context, theme.label.toUpperCase(Locale.ROOT), x + 6, y + artH + 6,
				Theme.withAlpha(Theme.TEXT_PRIMARY, a), 0);
		if (chosen) {
			small(context, "IN USE", x + cardW - 6, y + artH + 6, Theme.withAlpha(accentBright, a), 1);
		}

		context.method_73198(x, y, cardW, cardH, Theme.withAlpha(chosen ? accent : Theme.BORDER, a));
		TitleWardrobe.brackets(context, x, y, x + cardW, y + cardH, 7, chosen || h > 0.5F ? 2 : 1,
				Theme.withAlpha(chosen || h > 0.5F ? accentBright : accent, a));
	}

	/** Placeholder card for scenery still to come. */
	private void drawMore(class_332 context, int x, int y, float h, int a) {
		context.method_25296(x, y, x + cardW, y + cardH,
				Theme.withAlpha(CARD_TOP, a), Theme.withAlpha(CARD_BOTTOM, a));
		// Dashed frame, brighter when hovered.
		int dash = Theme.withAlpha(h > 0.5F ? Theme.TEXT_SECONDARY : Theme.TEXT_MUTED, a);
		// 3 px dashes every 6 px, trimmed by min so the last one stays inside the card.
		for (int d = x; d < x + cardW; d += 6) {
			context.method_25294(d, y, java.lang.Math.min(d + 3, x + cardW), y + 1, dash);
			context.method_25294(d, y + cardH - 1, java.lang.Math.min(d + 3, x + cardW), y + cardH, dash);
		}
		for (int d = y; d < y + cardH; d += 6) {
			context.method_25294(x, d, x + 1, java.lang.Math.min(d + 3, y + cardH), dash);
			context.method_25294(x + cardW - 1, d, x + cardW, java.lang.Math.min(d + 3, y + cardH), dash);
		}
		Matrix3x2fStack matrices = context.method_51448();
		matrices.pushMatrix();
		matrices.translate(x + cardW / 2f, y + (cardH - LABEL_H) / 2f - 4);
		matrices.scale(3, 3);
		context.method_25300(text, "+", 0, -4, Theme.withAlpha(h > 0.5F ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY, a));
		matrices.popMatrix();
		small(context, "MORE SCENERY", x + cardW / 2f, y + cardH - LABEL_H + 1,
				Theme.withAlpha(Theme.TEXT_PRIMARY, a), 0.5F);
		small(context, "Coming soon", x + cardW / 2f, y + cardH - LABEL_H + 9,
				Theme.withAlpha(Theme.TEXT_MUTED, a), 0.5F);
	}

	private int cardAt(double x, double y) {
		// Layout comes from the last rendered frame. The extra 2 px on top covers a hovered card's
		// lift.
		if (!open || y < cardsTop - 2 || y >= cardsTop + cardH) {
			return -1;
		}
		// Includes index SCENES.length, which is the MORE card.
		for (int i = 0; i <= SCENES.length; i++) {
			int left = cardsLeft + i * (cardW + GAP);
			if (x >= left && x < left + cardW) {
				return i;
			}
		}
		return -1;
	}

	/** Whether the click was the picker's to take. */
	boolean mouseClicked(double x, double y) {
		if (!open) {
			return false;
		}
		int card = cardAt(x, y);
		// A click on the MORE card, or on the gaps inside the panel, changes nothing but is still
		// consumed.
		if (card >= 0 && card < SCENES.length) {
			click();
			open = false;
			// The scene in use only closes the picker; another one is switched to two ticks later.
			if (SCENES[card] != current) {
				// The picker vanishes at once instead of fading while the new screen loads.
				openness = 0;
				switchTo = SCENES[card];
				ticksWaited = 0;
			}
		} else if (x < panelL || x >= panelR || y < panelT || y >= panelB) {
			open = false; // clicked outside the panel
		}
		// While open, the picker takes every click.
		return true;
	}

	/** Counts down a pending switch; {@code crowd} is the current scene's crowd, handed to the dissolve. */
	void tick(@Nullable TitleCrowd crowd) {
		// The switch runs on the second tick after the click.
		if (switchTo == null || ++ticksWaited < 2) return;
		TitleTheme target = switchTo;
		switchTo = null;
		// Start the dissolve from the current scene, then save the new one and reopen the title screen.
		SceneSnap.begin(TitleTheme.current(), crowd);
		Brisarix.clientSettings().titleTheme().setValue(target.displayName);
		Brisarix.config().saveClientSettings(Brisarix.clientSettings());
		client.method_1483().method_4873(
				class_1109.method_4757(class_3417.field_15074, 0.6F, 0.52F));
		client.method_1507(new BrisarixTitleScreen());
	}

	/** Closes the picker on Esc; false if it was not open. */
	boolean escape() {
		if (!open) {
			return false;
		}
		open = false;
		return true;
	}

	private void click() {
		client.method_1483().method_4873(class_1109.method_4757(
				class_3417.field_15015.comp_349(), 1f, 0.1625F));
	}
}
