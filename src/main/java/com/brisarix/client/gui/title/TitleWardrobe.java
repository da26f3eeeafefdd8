/*
 * Lays out, animates and draws three clickable cards around a 3D figure on the title screen, one
 * each for shield, cape and hat, plus a picker panel of owned items for the chosen slot. Each card
 * has a leader line to the body part it dresses. Each frame, render runs twice. The behind pass
 * eases openness and alpha, projects every slot through the supplied Lens in layout, and syncs the
 * cape list with the store snapshot. The front pass draws front cards, the back button and the
 * picker. The per-slot arrays filled by layout feed drawing, hit testing in mouseClicked and panel
 * placement. Equipping goes through HatProducts.LIVE, the LiveCosmetics cape list or
 * ShieldEquipment, depending on the slot kind.
 */
package com.brisarix.client.gui.title;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.cosmetics.headwear.HatService;
import com.brisarix.client.cosmetics.headwear.Headwear;
import com.brisarix.client.gui.CosmeticsScreen;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.store.CommerceView;
import com.brisarix.client.store.CosmeticThumbnails;
import com.brisarix.client.store.HatProducts;
import com.brisarix.client.store.HubOwnership;
import com.brisarix.client.store.LiveCosmetics;
import com.brisarix.client.store.ShieldEquipment;
import com.brisarix.client.store.StoreProduct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;

import org.joml.Matrix3x2fStack;

/**
 * The title's wardrobe: three cards floating around the figure (Shield, Cape,
 * Hat). Each card has a leader line to the part it dresses, and clicking one
 * opens a picker of what the account owns for that slot.
 *
 * <p>This class only lays out, animates and draws; the title screen does the
 * 3D projection and hands it in through {@link Lens}.
 */
final class TitleWardrobe
{
	/** Projects a world point to frame pixels with depth; returns false when it cannot be projected. */
	interface Lens
	{
		/**
		 * The caller fills out with screen x, y and a depth in out[2]; layout treats a larger
		 * depth as further from the camera.
		 */
		boolean project(float x, float y, float z, float[] out);
	}

	/** Per slot: the part's offset, its outward normal and the card's anchor, relative to the figure. */
	private enum Slot
	{
		/**
		 * Offsets are in figure units along the figure's right, up and forward axes. The hat's
		 * normal is zero, so its facing term is always 0 and its seen value stays at 0.5. As a
		 * result, its leader is always drawn in the front pass.
		 */
		SHIELD("Shield", StoreProduct.Kind.SHIELD, -0.42f, 0.72f, 0.12f, -1.0f, 0.0f, -1.20f, 0.95f, 0.20f),
		CAPE("Cape",     StoreProduct.Kind.CAPE,    0.00f, 1.12f, -0.20f, 0.0f, -1.0f,  1.05f, 1.30f, -0.50f),
		HAT("Hat",       StoreProduct.Kind.HAT,     0.00f, 2.02f,  0.00f, 0.0f,  0.0f, -0.95f, 2.05f, 0.25f);

		final String label;
		final StoreProduct.Kind kind;
		final float right, up, forward;
		final float normalRight, normalForward; // outward-facing side, for the visibility dot
		final float cardRight, cardUp, cardForward; // the card's resting anchor, further out and higher

		Slot(String label, StoreProduct.Kind kind, float right, float up, float forward,
			float normalRight, float normalForward, float cardRight, float cardUp, float cardForward)
		{
			this.label = label; this.kind = kind;
			this.right = right; this.up = up; this.forward = forward;
			this.normalRight = normalRight; this.normalForward = normalForward;
			this.cardRight = cardRight; this.cardUp = cardUp; this.cardForward = cardForward;
		}
	}

	/**
	 * Array indices match ordinal(), which is how the per-slot arrays and panelX/panelY are
	 * addressed.
	 */
	private static final Slot[] SLOTS = Slot.values();

	private static final int CARD_W = 66;
	private static final int CARD_H = 84;
	private static final int HEADER_H = 13;
	private static final int FOOTER_H = 12;
	private static final int TILE_W = 36;
	private static final int TILE_H = 50;
	private static final int COLS = 4;
	private static final int ROWS = 3;
	private static final int PAD = 6;
	private static final int GAP = 4;
	private static final int HEADER = 14;
	private static final int FOOTER = 12;
	/**
	 * 6*2 + 4*36 + 3*4 = 168 pixels wide; PANEL_H works out to 14+6+150+8+12+6 = 196.
	 */
	private static final int PANEL_W = PAD * 2 + COLS * TILE_W + (COLS - 1) * GAP;
	private static final int PANEL_H = HEADER + PAD + ROWS * TILE_H + (ROWS - 1) * GAP + FOOTER + PAD;

	/** Card fills (gradient stops) and leader line colour, fixed across themes. */
	private static final int LINE = 0xFFFFFFFF;
	private static final int CARD_TOP = 0xFF22161A;
	private static final int CARD_BOTTOM = 0xFF0B0709;

	private final class_310 client;
	private final class_327 text;
	/**
	 * Holds the cape catalog, the selected cape and whether cape saving is paused.
	 */
	private final LiveCosmetics capes = new LiveCosmetics();
	/**
	 * Passed to capes.catchUp every frame and cleared in open(), so whatever catchUp records
	 * starts fresh for each opening.
	 */
	private final Set<String> ownershipAsked = new HashSet<>();
	private final ThemedButton back;
	/**
	 * The theme is read once at construction, so the accent colours stay fixed for this instance's
	 * lifetime.
	 */
	private final boolean crimson = TitleTheme.current() == TitleTheme.CRIMSON;
	private final int accent = crimson ? Theme.ACCENT : 0xFFE6E6EA;
	private final int accentBright = crimson ? Theme.ACCENT_BRIGHT : 0xFFFFFFFF;

	/**
	 * Per-slot layout state indexed by ordinal. It is rewritten by layout during each behind pass
	 * and read by drawing and hit testing.
	 */
	private final float[] cardX = new float[SLOTS.length];
	private final float[] cardY = new float[SLOTS.length];
	private final float[] cardScale = new float[SLOTS.length];
	private final boolean[] cardBehind = new boolean[SLOTS.length];
	private final boolean[] visible = new boolean[SLOTS.length];
	private final float[] spotX = new float[SLOTS.length];
	private final float[] spotY = new float[SLOTS.length];
	/**
	 * Ranges from 0 (part faces away) to 1 (faces the camera); 0.5 decides whether the leader
	 * draws behind or in front of the figure.
	 */
	private final float[] seen = new float[SLOTS.length];
	private final float[] hover = new float[SLOTS.length];

	private CosmeticThumbnails thumbnails;
	private CommerceView commerce;
	private boolean open;
	/**
	 * Eases toward 1 while open and toward 0 after close, so closing fades out over several
	 * frames.
	 */
	private float openness;
	private float alpha;
	/**
	 * The slot whose picker panel is showing, or null when none is.
	 */
	private Slot picker;
	/**
	 * Pixel offset of the tile grid, kept between 0 and maxScroll.
	 */
	private float scroll;
	/**
	 * A one-shot message that takes the place of the status line. It is cleared when a card is
	 * clicked or an equip succeeds.
	 */
	private String notice = "";
	private int width, height;

	TitleWardrobe(class_310 client)
	{
		this.client = client;
		this.text = client.field_1772;
		this.back = new ThemedButton(text, 8, 8, 60, 20, class_2561.method_43470("< Back"), this::close);
	}

	boolean isOpen() { return open; }
	float openness() { return openness; }

	/**
	 * Clears the ownership asks and refreshes cape, hat service and hat catalog state so the cards
	 * reflect current data on each opening.
	 */
	void open()
	{
		open = true;
		ownershipAsked.clear();
		capes.opened();
		HatService hats = Headwear.service();
		if (hats != null) hats.refresh();
		Headwear.refreshCatalog();
	}

	void close()
	{
		// Only the target flips; render keeps drawing while openness decays toward 0.
		open = false;
		picker = null;
	}

	/**
	 * Animate and draw for one frame. Call twice: with {@code behind} true before
	 * the figure draws (animation, layout and everything behind it), and with
	 * {@code behind} false after it (everything in front, the back button and the picker).
	 */
	void render(class_332 context, int mouseX, int mouseY, Lens lens, float[] figure,
		float facingDegrees, float[] eye, float figureHeight, int screenWidth, int screenHeight,
		CommerceView commerce, boolean behind)
	{
		if (behind)
		{
			// Each frame moves 14% of the remaining distance: from 0 it goes to 0.14, then about
			// 0.26.
			openness += ((open ? 1 : 0) - openness) * 0.14f;
			// The geometric approach never reaches 0 on its own, so the tail is snapped off.
			if (openness < 0.01f && !open) openness = 0;
			// Alpha stays 0 until openness passes 0.35, then rises linearly; for example, openness
			// 0.675 gives alpha 0.5.
			alpha = class_3532.method_15363((openness - 0.35f) / 0.65f, 0, 1);
		}
		// The front pass relies on the alpha computed by that frame's behind pass, so the behind
		// call must come first.
		if (alpha <= 0) return;

		this.commerce = commerce;
		width = screenWidth;
		height = screenHeight;
		// If construction throws, the field stays null and creation is retried on the next frame;
		// cards then draw without thumbnails.
		if (thumbnails == null)
		{
			try { thumbnails = new CosmeticThumbnails(); }
			catch (RuntimeException e) { BrisarixClient.LOGGER.warn("Wardrobe thumbnails unavailable: {}", e.toString()); }
		}

		if (behind)
		{
			// Layout runs only in the behind pass, so both passes use the same positions.
			layout(lens, figure, facingDegrees, eye, mouseX, mouseY);
			// Keep the cape list in step with the store's products and ownership.
			if (open && commerce != null)
			{
				CommerceView.Snapshot snapshot = commerce.snapshot();
				for (StoreProduct p : snapshot.products())
					capes.catchUp(p, snapshot.owned().contains(p.id()), ownershipAsked);
			}
		}

		for (int i = 0; i < SLOTS.length; i++)
		{
			// The leader side follows the part's facing, while the card side follows card depth;
			// the two are decided independently.
			if (visible[i] && (seen[i] < 0.5f) == behind) drawLeader(context, i);
		}
		for (int i = 0; i < SLOTS.length; i++)
		{
			if (visible[i] && cardBehind[i] == behind) drawCard(context, i);
		}

		if (!behind)
		{
			back.method_25350(alpha);
			back.method_25394(context, mouseX, mouseY, 0);
			if (picker != null) drawPicker(context, picker, mouseX, mouseY);
			// Thumbnails are drawn in both passes, but endFrame is called once, after the last
			// draw of the frame.
			if (thumbnails != null) thumbnails.endFrame();
		}
	}

	private void layout(Lens lens, float[] figure, float facingDegrees, float[] eye,
		int mouseX, int mouseY)
	{
		double yaw = Math.toRadians(facingDegrees);
		// Forward comes from the yaw, and right is its horizontal perpendicular; at 0 degrees,
		// forward is (0, 1) and right is (-1, 0).
		float forwardX = (float) Math.sin(yaw), forwardZ = (float) Math.cos(yaw);
		float rightX = -forwardZ, rightZ = forwardX;
		float[] point = new float[3];
		// Depth of a point 1.10 units above the figure base is the reference for card scale and
		// for deciding which cards are behind. If it cannot be projected, 1 is used.
		float centreDepth = lens.project(figure[0], figure[1] + 1.10f, figure[2], point)
			? point[2] : 1f;
		double time = System.nanoTime() / 1.0e9;
		for (int i = 0; i < SLOTS.length; i++)
		{
			Slot slot = SLOTS[i];
			float x = figure[0] + rightX * slot.right + forwardX * slot.forward;
			float y = figure[1] + slot.up;
			float z = figure[2] + rightZ * slot.right + forwardZ * slot.forward;

			boolean spot = lens.project(x, y, z, point);
			spotX[i] = point[0];
			spotY[i] = point[1];

			// Visibility from the outward-facing side: the normal against the
			// direction from the part to the camera, widened so it fades in and out.
			float nx = rightX * slot.normalRight + forwardX * slot.normalForward;
			float nz = rightZ * slot.normalRight + forwardZ * slot.normalForward;
			float tx = eye[0] - x, ty = eye[1] - y, tz = eye[2] - z;
			// This is the horizontal dot product of the normal with the vector to the eye, divided
			// by the full 3D distance.
			float facing = (nx * tx + nz * tz)
				/ Math.max(0.001f, (float) Math.sqrt(tx * tx + ty * ty + tz * tz));
			// Facing is amplified and centred at 0.5: a facing of 0.25 gives 1, -0.25 gives 0, and
			// an edge-on part gives 0.5.
			seen[i] = class_3532.method_15363(0.5f + facing * 2f, 0, 1);

			// A sine bob of up to 0.03 units, with a per-slot phase so the cards do not move in
			// unison.
			float bob = (float) Math.sin(time * 1.4 + i * 1.9) * 0.03f;
			boolean card = lens.project(
				figure[0] + rightX * slot.cardRight + forwardX * slot.cardForward,
				figure[1] + slot.cardUp + bob,
				figure[2] + rightZ * slot.cardRight + forwardZ * slot.cardForward, point);
			// Both the part and the card anchor must project for the card and leader to show.
			visible[i] = spot && card;
			// Nearer cards grow: with centre depth 1.8 and card depth 2, the scale is 0.9, clamped
			// to 0.78..1.20.
			cardScale[i] = class_3532.method_15363(centreDepth / Math.max(0.1f, point[2]), 0.78f, 1.20f);
			// A card must be more than 0.15 deeper than the figure centre to count as behind it.
			cardBehind[i] = point[2] > centreDepth + 0.15f;

			float halfW = CARD_W * cardScale[i] / 2f, halfH = CARD_H * cardScale[i] / 2f;
			// The card centre is clamped so the scaled card keeps 6 pixels from the sides, at
			// least 60 from the top and 8 from the bottom.
			cardX[i] = class_3532.method_15363(point[0], halfW + 6, width - halfW - 6);
			cardY[i] = class_3532.method_15363(point[1], halfH + 60, height - halfH - 8);

			// Hover eases 25% per frame toward 1 while the mouse is over the card, and is held at
			// 1 for the slot whose picker is open.
			boolean over = picker == slot || overCard(i, mouseX, mouseY);
			hover[i] += ((over ? 1 : 0) - hover[i]) * 0.25f;
		}
	}

	private void drawLeader(class_332 context, int i)
	{
		// Uses the same hover-grown scale as drawCard, so the line starts exactly at the card's
		// edge.
		float s = cardScale[i] * (1f + 0.04f * hover[i]);
		boolean toRight = spotX[i] > cardX[i];
		// The line leaves from whichever side of the card faces the part, 17 scaled pixels below
		// the card top.
		float startX = cardX[i] + (toRight ? 1 : -1) * CARD_W * s / 2f;
		float startY = cardY[i] - CARD_H * s / 2f + 17 * s;
		float elbowX = startX + (toRight ? 1 : -1) * 10;
		// Cards behind the figure are dimmed to 55%.
		float fade = alpha * (cardBehind[i] ? 0.55f : 1f);
		// Line alpha is fade*(30+140*seen+60*hover); at full fade it ranges from 30 (hidden, idle)
		// to 230 (facing, hovered).
		int color = Theme.withAlpha(LINE, Math.round(fade * (30 + 140 * seen[i] + 60 * hover[i])));
		line(context, startX, startY, elbowX, startY, color);
		line(context, elbowX, startY, spotX[i], spotY[i], color);

		// Diamond marker on the part, with a ring that expands and fades.
		Matrix3x2fStack matrices = context.method_51448();
		matrices.pushMatrix();
		matrices.translate(spotX[i], spotY[i]);
		// A 45 degree turn makes the square fills below draw as diamonds.
		matrices.rotate(0.7853982f);
		int node = Math.round(fade * (60 + 190 * seen[i]));
		context.method_25294(-2, -2, 2, 2, Theme.withAlpha(accentBright, node));
		context.method_25294(-1, -1, 1, 1, Theme.withAlpha(LINE, node));
		// A sawtooth from 0 to 1 every 1.6 seconds, offset 0.7 seconds per slot.
		float pulse = (float) ((System.nanoTime() / 1.0e9 + i * 0.7) % 1.6 / 1.6);
		// The ring radius grows from 2 to 7 pixels while its alpha drops toward 0.
		int ring = Math.round(2 + 5 * pulse);
		context.method_73198(-ring, -ring, ring * 2, ring * 2,
			Theme.withAlpha(accentBright, Math.round(node * (1f - pulse) * 0.7f)));
		matrices.popMatrix();
	}

	/** A slot card: gradient fill, border with corner brackets, a header, the worn item and its name. */
	private void drawCard(class_332 context, int i)
	{
		Slot slot = SLOTS[i];
		float h = hover[i];
		float fade = alpha * (cardBehind[i] ? 0.55f : 1f);
		int a = Math.round(fade * 255);
		Matrix3x2fStack matrices = context.method_51448();
		matrices.pushMatrix();
		matrices.translate(cardX[i], cardY[i]);
		// The card grows by up to 4% with hover.
		float s = cardScale[i] * (1f + 0.04f * h);
		matrices.scale(s, s);
		// After the translate, the card is centred on the origin: l is -33, t is -42.
		int l = -CARD_W / 2, t = -CARD_H / 2, r = l + CARD_W, b = t + CARD_H;

		// The glow halo is skipped while hover is negligible.
		if (h > 0.02f)
			context.method_25294(l - 3, t - 3, r + 3, b + 3, Theme.withAlpha(accentBright, Math.round(fade * 40 * h)));
		context.method_25296(l, t, r, b,
			Theme.withAlpha(CARD_TOP, Math.round(fade * 236)),
			Theme.withAlpha(CARD_BOTTOM, Math.round(fade * 244)));
		context.method_73198(l, t, CARD_W, CARD_H, Theme.withAlpha(Theme.BORDER, a));
		// Brackets switch to the bright accent and double thickness once hover passes halfway.
		int bracket = Theme.withAlpha(h > 0.5f ? accentBright : accent, a);
		brackets(context, l, t, r, b, 7, h > 0.5f ? 2 : 1, bracket);

		// Header: the slot's name beside an accent rule.
		context.method_25294(l + 5, t + 4, l + 7, t + HEADER_H - 2, Theme.withAlpha(accentBright, a));
		small(context, slot.label.toUpperCase(Locale.ROOT), l + 10, t + 5,
			Theme.withAlpha(Theme.TEXT_PRIMARY, a), false);
		context.method_25294(l + 4, t + HEADER_H, r - 4, t + HEADER_H + 1, Theme.withAlpha(Theme.BORDER, a));

		// The well holding the worn item.
		int wellT = t + HEADER_H + 4, wellB = b - FOOTER - 2;
		context.method_25296(l + 5, wellT, r - 5, wellB,
			Theme.withAlpha(accentBright, 0), Theme.withAlpha(accentBright, Math.round(fade * (26 + 30 * h))));
		// The worn item is looked up in the freshly built owned list on every frame.
		StoreProduct worn = equipped(slot, owned(slot));
		if (worn != null && slot.kind == StoreProduct.Kind.HAT)
		{
			// A hat is drawn after the card's transform is popped, below.
		}
		else if (worn != null && thumbnails != null && commerce != null)
		{
			thumbnails.draw(context, commerce, worn, l + 8, wellT + 2, CARD_W - 16, wellB - wellT - 4);
		}
		else if (worn == null)
		{
			small(context, "+", 0, (wellT + wellB) / 2f - 6, Theme.withAlpha(Theme.TEXT_MUTED, a), true);
		}
		String name = worn == null ? "Empty" : worn.name();
		// Each pass cuts two characters and appends an ellipsis; the replace merges a doubled one.
		// For example, "Crimson Wings" becomes "Crimson Win…", then "Crimson Wi…". The loop stops
		// at 3 characters.
		while (name.length() > 3 && text.method_1727(name) * 0.7f > CARD_W - 10)
		{
			name = name.substring(0, name.length() - 2) + "\u2026";
			name = name.replace("\u2026\u2026", "\u2026");
		}
		context.method_25294(l + 4, b - FOOTER - 1, r - 4, b - FOOTER, Theme.withAlpha(Theme.BORDER, a));
		small(context, name, 0, b - FOOTER + 2, Theme.withAlpha(worn == null ? Theme.TEXT_MUTED : Theme.TEXT_SECONDARY, a), true);
		matrices.popMatrix();
		// The hat is drawn outside the 2D matrix, so its well position and size
		// are mapped through the card's translation and scale by hand.
		if (worn != null && slot.kind == StoreProduct.Kind.HAT && !cardBehind[i]
			&& thumbnails != null && commerce != null)
		{
			thumbnails.draw(context, commerce, worn,
				Math.round(cardX[i] + (l + 8) * s),
				Math.round(cardY[i] + (wellT + 2) * s),
				Math.round((CARD_W - 16) * s),
				Math.round((wellB - wellT - 4) * s));
		}
	}

	/** Four corner brackets around a rectangle. */
	static void brackets(class_332 context, int l, int t, int r, int b, int arm, int weight, int color)
	{
		// Each corner is built from a horizontal and a vertical bar, arm long and weight thick.
		context.method_25294(l, t, l + arm, t + weight, color);
		context.method_25294(l, t, l + weight, t + arm, color);
		context.method_25294(r - arm, t, r, t + weight, color);
		context.method_25294(r - weight, t, r, t + arm, color);
		context.method_25294(l, b - weight, l + arm, b, color);
		context.method_25294(l, b - arm, l + weight, b, color);
		context.method_25294(r - arm, b - weight, r, b, color);
		context.method_25294(r - weight, b - arm, r, b, color);
	}

	/** One-pixel line between two points, however it is oriented. */
	private static void line(class_332 context, float x1, float y1, float x2, float y2, int color)
	{
		float dx = x2 - x1, dy = y2 - y1;
		Matrix3x2fStack matrices = context.method_51448();
		matrices.pushMatrix();
		matrices.translate(x1, y1);
		matrices.rotate((float) Math.atan2(dy, dx));
		// A 1-pixel-tall bar as long as the distance, rotated by atan2, so the line works in any
		// direction.
		context.method_25294(0, 0, Math.round((float) Math.sqrt(dx * dx + dy * dy)), 1, color);
		matrices.popMatrix();
	}

	private void drawPicker(class_332 context, Slot slot, int mouseX, int mouseY)
	{
		int index = slot.ordinal();
		int px = panelX(index), py = panelY(index);
		int a = Math.round(alpha * 255);
		context.method_25296(px, py, px + PANEL_W, py + PANEL_H,
			Theme.withAlpha(CARD_TOP, Math.round(alpha * 250)), Theme.withAlpha(CARD_BOTTOM, Math.round(alpha * 252)));
		context.method_73198(px, py, PANEL_W, PANEL_H, Theme.withAlpha(Theme.BORDER, a));
		brackets(context, px, py, px + PANEL_W, py + PANEL_H, 9, 1, Theme.withAlpha(accentBright, a));
		context.method_25294(px + PAD, py + PAD, px + PAD + 2, py + PAD + 8, Theme.withAlpha(accentBright, a));
		context.method_25303(text, slot.label, px + PAD + 6, py + PAD, Theme.withAlpha(Theme.TEXT_PRIMARY, a));

		List<StoreProduct> owned = owned(slot);
		StoreProduct worn = equipped(slot, owned);
		// Tile 0 is "None" and the last tile links to the Store; for example, 5 owned items make 7
		// tiles in 2 rows.
		int tiles = owned.size() + 2;
		// Re-clamped on every draw because the owned list can shrink between frames.
		scroll = class_3532.method_15363(scroll, 0, maxScroll(tiles));
		int top = py + PAD + HEADER;
		int bottom = top + ROWS * TILE_H + (ROWS - 1) * GAP;
		// Drawing between this call and the matching one after the loop is limited to the tile
		// band.
		context.method_44379(px, top, px + PANEL_W, bottom);
		String hovered = null;
		for (int t = 0; t < tiles; t++)
		{
			int tx = px + PAD + (t % COLS) * (TILE_W + GAP);
			int ty = top + (t / COLS) * (TILE_H + GAP) - Math.round(scroll);
			// Tiles scrolled fully outside the band are skipped.
			if (ty + TILE_H < top || ty > bottom) continue;
			StoreProduct product = (t == 0 || t == tiles - 1) ? null : owned.get(t - 1);
			// The None tile is marked when nothing is worn; other tiles compare by identity with
			// worn, which comes from the same list.
			boolean wornHere = t == 0 ? worn == null : product != null && product == worn;
			// The mouse must also be inside the visible band, so tiles partly scrolled out do not
			// react past the clip.
			boolean hot = inside(mouseX, mouseY, tx, ty, TILE_W, TILE_H) && mouseY >= top && mouseY < bottom;
			context.method_25296(tx, ty, tx + TILE_W, ty + TILE_H,
				Theme.withAlpha(CARD_TOP, a), Theme.withAlpha(Theme.PANEL_RAISED, a));
			context.method_73198(tx, ty, TILE_W, TILE_H,
				Theme.withAlpha(wornHere ? accentBright : hot ? Theme.TEXT_SECONDARY : Theme.BORDER, a));
			if (wornHere) brackets(context, tx, ty, tx + TILE_W, ty + TILE_H, 5, 2, Theme.withAlpha(accentBright, a));

			if (t == 0)
			{
				small(context, "None", tx + TILE_W / 2f, ty + TILE_H / 2f - 3, Theme.withAlpha(Theme.TEXT_SECONDARY, a), true);
			}
			else if (product == null)
			{
				small(context, "+", tx + TILE_W / 2f, ty + TILE_H / 2f - 10, Theme.withAlpha(accentBright, a), true);
				small(context, "Store", tx + TILE_W / 2f, ty + TILE_H / 2f + 2, Theme.withAlpha(Theme.TEXT_SECONDARY, a), true);
			}
			else if (thumbnails != null && commerce != null)
			{
				thumbnails.draw(context, commerce, product, tx + 3, ty + 3, TILE_W - 6, TILE_H - 6);
			}
			if (hot) hovered = t == 0 ? "Take it off" : product == null ? "Get more in the Store" : product.name();
		}
		context.method_44380();

		// Priority order: the notice, then the slot's own status, then the empty-ownership
		// messages below.
		String status = !notice.isEmpty() ? notice : status(slot);
		if (slot.kind == StoreProduct.Kind.HAT && notice.isEmpty() && owned.isEmpty())
			status = "No hats yet";
		else if (status.isEmpty() && owned.isEmpty())
			status = "You don't own a " + slot.label.toLowerCase(Locale.ROOT) + " yet";
		// While cape saving is paused and no notice is shown, the footer becomes the resume button
		// that pick() handles.
		if (resumeOffered(slot))
		{
			boolean hot = inside(mouseX, mouseY, px, bottom + 2, PANEL_W, FOOTER);
			small(context, "Saving paused \u00b7 " + capes.resumeLabel(), px + PANEL_W / 2f, bottom + 5,
				Theme.withAlpha(hot ? accentBright : accent, a), true);
			if (hot) hovered = capes.status();
		}
		else
		{
			small(context, status, px + PANEL_W / 2f, bottom + 5, Theme.withAlpha(Theme.TEXT_MUTED, a), true);
		}
		if (hovered != null)
			context.method_51438(text, class_2561.method_43470(hovered), mouseX, mouseY);
	}

	/** Returns true when the wardrobe consumed the click. */
	boolean mouseClicked(double x, double y)
	{
		// Clicks pass through until the wardrobe is at least half open.
		if (!open || openness < 0.5f) return false;
		if (picker != null)
		{
			int index = picker.ordinal();
			int px = panelX(index), py = panelY(index);
			// Any click inside the panel is consumed, even one that lands on padding.
			if (inside(x, y, px, py, PANEL_W, PANEL_H))
			{
				pick(picker, x, y, px, py);
				return true;
			}
		}
		// Cards in front take precedence over ones behind.
		for (boolean front : new boolean[]{true, false})
		{
			for (int i = 0; i < SLOTS.length; i++)
			{
				// In the first round (front true) cards behind the figure are skipped; the second
				// round takes only those behind.
				if (!visible[i] || cardBehind[i] == front) continue;
				if (overCard(i, x, y))
				{
					// Clicking the card whose picker is open toggles it shut.
					picker = picker == SLOTS[i] ? null : SLOTS[i];
					scroll = 0;
					notice = "";
					click();
					return true;
				}
			}
		}
		if (back.method_25405(x, y))
		{
			click();
			close();
			return true;
		}
		// A click elsewhere dismisses an open picker without consuming the click.
		if (picker != null)
		{
			picker = null;
			return false;
		}
		return false;
	}

	/**
	 * The hit box uses cardScale without the 4% hover growth.
	 */
	private boolean overCard(int i, double x, double y)
	{
		float halfW = CARD_W * cardScale[i] / 2f, halfH = CARD_H * cardScale[i] / 2f;
		return Math.abs(x - cardX[i]) < halfW && Math.abs(y - cardY[i]) < halfH;
	}

	private void pick(Slot slot, double x, double y, int px, int py)
	{
		int top = py + PAD + HEADER;
		int bottom = top + ROWS * TILE_H + (ROWS - 1) * GAP;
		// The status row acts as a resume button while cape saving is paused.
		if (resumeOffered(slot) && y >= bottom + 2 && y < bottom + 2 + FOOTER)
		{
			click();
			capes.resume();
			notice = capes.paused() ? "Still paused. See Client Settings > Cosmetics" : "Saving resumed";
			return;
		}
		// Clicks on the header or below the footer row do nothing.
		if (y < top || y >= bottom) return;
		int column = (int) ((x - px - PAD) / (TILE_W + GAP));
		// Scroll is added back so the row indexes the full grid.
		int row = (int) ((y - top + scroll) / (TILE_H + GAP));
		// Clicks in the gap between columns are rejected; for example, an offset of 38 into column
		// 0 is past its 36-pixel width.
		if (column < 0 || column >= COLS || x - px - PAD - column * (TILE_W + GAP) >= TILE_W) return;
		List<StoreProduct> owned = owned(slot);
		int t = row * COLS + column;
		// Clicks past the Store tile in the last row are ignored.
		if (t > owned.size() + 1) return;
		click();
		if (t == owned.size() + 1)
		{
			client.method_1507(new CosmeticsScreen(client.field_1755));
			return;
		}
		boolean saved = equip(slot, t == 0 ? null : owned.get(t - 1), owned);
		// A failed equip leaves a notice. A success clears it, which lets the normal status
		// return.
		notice = saved ? "" : "Can't change that right now";
	}

	boolean mouseScrolled(double x, double y, double amount)
	{
		if (picker == null) return false;
		int index = picker.ordinal();
		if (!inside(x, y, panelX(index), panelY(index), PANEL_W, PANEL_H)) return false;
		// Each notch moves half a row, 27 pixels, and a positive amount scrolls toward the top.
		scroll = class_3532.method_15363(scroll - (float) amount * (TILE_H + GAP) / 2f, 0,
			maxScroll(owned(picker).size() + 2));
		return true;
	}

	boolean escape()
	{
		// Escape peels one layer at a time: the picker first, then the wardrobe. The return value
		// says whether the key was used.
		if (picker != null) { picker = null; return true; }
		if (open) { close(); return true; }
		return false;
	}

	void dispose()
	{
		// Nulling the field lets render create a new instance if the wardrobe is drawn again.
		if (thumbnails != null)
		{
			thumbnails.close();
			thumbnails = null;
		}
	}

	private List<StoreProduct> owned(Slot slot)
	{
		// Hats come from HatProducts, capes from the cape catalog, and shields from store products
		// that ShieldEquipment authorizes. The shield list is empty without commerce or shield
		// equipment.
		if (slot.kind == StoreProduct.Kind.HAT) return HatProducts.wardrobe(HatProducts.LIVE);
		List<StoreProduct> owned = new ArrayList<>();
		if (slot.kind == StoreProduct.Kind.CAPE)
		{
			for (StoreProduct p : capes.catalog())
				if (p.kind() == StoreProduct.Kind.CAPE) owned.add(p);
		}
		else if (commerce != null && ShieldEquipment.get() != null)
		{
			for (StoreProduct p : commerce.snapshot().products())
				if (p.kind() == StoreProduct.Kind.SHIELD && ShieldEquipment.get().authorized(p.id()))
					owned.add(p);
		}
		return owned;
	}

	/** The item currently worn in a slot, or null when the slot is empty. */
	private StoreProduct equipped(Slot slot, List<StoreProduct> owned)
	{
		String wornHat = slot.kind == StoreProduct.Kind.HAT ? HatProducts.LIVE.equippedId() : null;
		// Hat product ids carry a "hat:" prefix that the equipped id lacks.
		String hat = wornHat == null ? null : "hat:" + wornHat;
		for (StoreProduct p : owned)
		{
			boolean on = switch (slot.kind)
			{
				case CAPE -> p.id().equals(capes.selected());
				case HAT -> p.id().equals(hat);
				default -> ShieldEquipment.get().equipped(p.id());
			};
			if (on) return p;
		}
		return null;
	}

	private boolean equip(Slot slot, StoreProduct product, List<StoreProduct> owned)
	{
		// Returns true when the change was saved or nothing needed changing.
		if (slot.kind == StoreProduct.Kind.HAT)
		{
			StoreProduct worn = equipped(slot, owned);
			// Taking off when nothing is worn counts as success without calling remove.
			if (product == null) return worn == null || HatProducts.LIVE.remove();
			// The "hat:" prefix is stripped before selecting.
			return product == worn || HatProducts.LIVE.select(product.id().substring("hat:".length()));
		}
		if (slot.kind == StoreProduct.Kind.CAPE)
		{
			if (product != null) return HubOwnership.select(product, false, capes);
			// "None" for capes is refused while cape saving is not allowed.
			if (!capes.savingAllowed()) return false;
			capes.selectAndSave("none");
			return true;
		}
		ShieldEquipment shields = ShieldEquipment.get();
		if (shields == null) return false;
		StoreProduct worn = equipped(slot, owned);
		// A shield is equipped with select(id, false); taking one off calls select on the worn id
		// with true.
		return product != null ? product == worn || shields.select(product.id(), false)
			: worn == null || shields.select(worn.id(), true);
	}

	private boolean resumeOffered(Slot slot)
	{
		return slot.kind == StoreProduct.Kind.CAPE && notice.isEmpty() && capes.paused();
	}

	private String status(Slot slot)
	{
		if (slot.kind == StoreProduct.Kind.HAT) return HatProducts.LIVE.status();
		return slot.kind == StoreProduct.Kind.CAPE
			? capes.status() : ShieldEquipment.get() == null ? "" : ShieldEquipment.get().status();
	}

	private int panelX(int i)
	{
		float halfW = CARD_W * cardScale[i] / 2f;
		// The panel opens on the side away from the nearer screen edge. For example, with width
		// 640 and a card at x 500 with scale 1, it opens at 500-33-8-168 = 291.
		int x = cardX[i] > width / 2f
			? Math.round(cardX[i] - halfW) - 8 - PANEL_W
			: Math.round(cardX[i] + halfW) + 8;
		return class_3532.method_15340(x, 6, Math.max(6, width - PANEL_W - 6));
	}

	private int panelY(int i)
	{
		// The panel top aligns with the card top, clamped between 32 and height minus PANEL_H
		// minus 8.
		return class_3532.method_15340(Math.round(cardY[i] - CARD_H * cardScale[i] / 2f), 32,
			Math.max(32, height - PANEL_H - 8));
	}

	private static float maxScroll(int tiles)
	{
		// Rows round up past the 3 visible ones; for example, 14 tiles make 4 rows, giving 54
		// pixels of scroll.
		return Math.max(0, (tiles + COLS - 1) / COLS - ROWS) * (TILE_H + GAP);
	}

	private static boolean inside(double x, double y, int left, int top, int w, int h)
	{
		// The left and top edges count as inside; the right and bottom edges do not.
		return x >= left && x < left + w && y >= top && y < top + h;
	}

	/**
	 * Text is drawn at 70% size around the given point, either centred on it or starting from it.
	 */
	private void small(class_332 context, String s, float x, float y, int color, boolean centred)
	{
		Matrix3x2fStack matrices = context.method_51448();
		matrices.pushMatrix();
		matrices.translate(x, y);
		matrices.scale(0.7f, 0.7f);
		if (centred) context.method_25300(text, s, 0, 0, color);
		else context.method_25303(text, s, 0, 0, color);
		matrices.popMatrix();
	}

	/**
	 * Shared audio feedback for every click the wardrobe accepts.
	 */
	private void click()
	{
		client.method_1483().method_4873(
			class_1109.method_4757(class_3417.field_15015.comp_349(), 1f, 0.1625f));
	}
}
