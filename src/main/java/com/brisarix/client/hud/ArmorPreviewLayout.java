/*
 * Lays out the armor preview, and in horizontal hotbar mode a hotbar and offhand slot next to it,
 * in local coordinates, then fits the union of those rectangles into the available area. calculate
 * builds the rectangles and merges them with union, where a null rectangle passes through
 * unchanged. From the merged bounds it derives a scale between 0.1 and 1.5 and a translation that
 * centers the scaled bounds.
 */
package com.brisarix.client.hud;

/** Pure extents-based fit for the armor preview. */
public final class ArmorPreviewLayout {
	public record Rect(int x, int y, int width, int height) {
		public int right() {
			return x + width;
		}

		public int bottom() {
			return y + height;
		}
	}

	public record Composition(Rect armor, Rect hotbar,
			Rect offhand, Rect bounds, float scale, float translateX, float translateY) {}

	private ArmorPreviewLayout() {
	}

	public static Composition calculate(String mode, boolean anchorRight, boolean offhandLeft,
			int armorWidth, int armorHeight, int availableWidth, int availableHeight) {
		Rect hotbarRectangle = null;
		Rect offhandRectangle = null;
		Rect armorRectangle;

		if ("Horizontal Hotbar".equals(mode)) {
			hotbarRectangle = new Rect(0, 1, 182, 22);
			offhandRectangle = offhandLeft
					? new Rect(-29, 0, 29, 24) : new Rect(182, 0, 29, 24);
			Rect hotbarGroup = union(hotbarRectangle, offhandRectangle);
			// The armor sits 4 pixels past the hotbar group on the anchored side and is centered
			// on the 24-pixel slot row; an armorHeight of 40 gives y = (24 - 40) / 2 = -8.
			armorRectangle = anchorRight
					? new Rect(hotbarGroup.right() + 4, (24 - armorHeight) / 2,
					armorWidth, armorHeight)
					: new Rect(hotbarGroup.x() - 4 - armorWidth,
					(24 - armorHeight) / 2, armorWidth, armorHeight);
		} else {
			armorRectangle = new Rect(0, 0, armorWidth, armorHeight);
		}

		Rect bounds = union(armorRectangle, union(hotbarRectangle, offhandRectangle));
		// Math.max(1, ...) avoids division by zero on empty bounds, and the smaller ratio keeps
		// both axes inside the area.
		float scale = Math.min(1.5F, Math.min(availableWidth / (float) Math.max(1, bounds.width()),
				availableHeight / (float) Math.max(1, bounds.height())));
		scale = Math.max(0.1F, scale);

		// Subtracting the scaled origin shifts negative coordinates, such as a left offhand at x
		// -29, back into the centered box.
		float translateX = (availableWidth - bounds.width() * scale) / 2.0F - bounds.x() * scale;
		float translateY = (availableHeight - bounds.height() * scale) / 2.0F - bounds.y() * scale;
		return new Composition(armorRectangle, hotbarRectangle, offhandRectangle,
				bounds, scale, translateX, translateY);
	}

	private static Rect union(Rect first, Rect second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		int left = Math.min(first.x(), second.x());
		int topEdge = Math.min(first.y(), second.y());
		int rightEdge = Math.max(first.right(), second.right());
		int bottomEdge = Math.max(first.bottom(), second.bottom());
		return new Rect(left, topEdge, rightEdge - left, bottomEdge - topEdge);
	}

}
