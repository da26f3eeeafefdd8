/*
 * Static layout and drawing helpers for settings pages: column positions derived from an area
 * rect, lookup of a module's settings by name, hit tests of points and widgets against rects and a
 * vertical scroll band, popup placement, and bordered panel drawing. The hit tests report false
 * when given a null rect.
 */
package com.brisarix.client.gui.settings;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.gui.Theme;

import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_339;

public final class SettingsUi {
	/**
	 * Width reserved for the control column, measured leftward from the content's right edge.
	 */
	private static final int CONTROL_COLUMN_WIDTH = 82;
	/**
	 * Inset applied on both the left and right sides of an area.
	 */
	private static final int TEXT_BUMPER = 10;

	private SettingsUi() {}
	/**
	 * With area x=0 and width 200, this gives 200-10-18=172.
	 */
	public static int settingResetX(Rect area) {
		return area.x() + area.width() - TEXT_BUMPER - 18;
	}

	/**
	 * Content spans from the left inset to 6 px before the reset column. With area x=0 and width
	 * 200, that is 10 to 166, giving 156. With width 60 the span would be 16, so the 40 floor
	 * applies.
	 */
	public static int settingContentWidth(Rect area) {
		int left = area.x() + TEXT_BUMPER;
		int right = settingResetX(area) - 6;
		return Math.max(40, right - left);
	}

	/**
	 * Text ends one inset before the control column. With area x=0 and width 200: contentRight is
	 * 190, the column left is max(50,108)=108, right is max(50,98)=98, giving a width of 88.
	 */
	public static int settingsTextWidth(Rect area) {
		int left = area.x() + TEXT_BUMPER;
		int right = Math.max(left + 40, controlColumnLeft(area) - TEXT_BUMPER);
		return Math.max(40, right - left);
	}

	/**
	 * The clamp keeps the control column at least 40 px to the right of where text starts, even in
	 * narrow areas.
	 */
	private static int controlColumnLeft(Rect area) {
		int contentRight = area.x() + area.width() - TEXT_BUMPER;
		return Math.max(area.x() + TEXT_BUMPER + 40, contentRight - CONTROL_COLUMN_WIDTH);
	}

	/**
	 * Results keep the module's own setting order, not the order of names. Unknown names are
	 * skipped, and toList returns an unmodifiable list.
	 */
	public static List<Setting<?>> settingsNamed(Module module, String... names) {
		List<String> wanted = List.of(names);
		return module.getSettings().stream().filter(setting -> wanted.contains(setting.getName())).toList();
	}

	/**
	 * Returns the first setting whose name matches. A wrong type makes the cast throw
	 * ClassCastException, and a missing name throws IllegalArgumentException.
	 */
	public static <T extends Setting<?>> T setting(Module module, String name, Class<T> type) {
		for (Setting<?> setting : module.getSettings()) {
			if (setting.getName().equals(name)) return type.cast(setting);
		}
		throw new IllegalArgumentException(module.getName() + " has no setting \"" + name + "\"");
	}

	/**
	 * The test is half-open: a rect with x=10 and width 20 covers x from 10 through 29.
	 */
	public static boolean inside(Rect rect, int x, int y) {
		return rect != null && x >= rect.x() && x < rect.x() + rect.width() && y >= rect.y() && y < rect.y() + rect.height();
	}

	/**
	 * Strict comparisons mean widgets that only share an edge with the rect do not count as
	 * overlapping.
	 */
	public static boolean intersects(class_339 widget, Rect rect) {
		return rect != null && widget.method_46426() < rect.x() + rect.width() && widget.method_46426() + widget.method_25368() > rect.x()
				&& widget.method_46427() < rect.y() + rect.height() && widget.method_46427() + widget.method_25364() > rect.y();
	}

	public static boolean isWidgetFullyInside(class_339 widget, Rect rect) {
		return rect != null && widget.method_46426() >= rect.x() && widget.method_46426() + widget.method_25368() <= rect.x() + rect.width()
				&& widget.method_46427() >= rect.y() && widget.method_46427() + widget.method_25364() <= rect.y() + rect.height();
	}

	/**
	 * Only vertical extents are compared; horizontal position is ignored.
	 */
	public static boolean isWidgetInScrollingViewport(class_339 widget, int contentTop, int contentBottom) {
		return widget.method_46427() < contentBottom && widget.method_46427() + widget.method_25364() > contentTop;
	}

	public static boolean isWidgetFullyInScrollingViewport(class_339 widget, int contentTop, int contentBottom) {
		return widget.method_46427() >= contentTop && widget.method_46427() + widget.method_25364() <= contentBottom;
	}

	/**
	 * The first flag needs the widget wholly inside list and at least partly in the band. The
	 * second flag also needs it wholly in the band, so a half-scrolled widget gets the first flag
	 * but not the second. A null list clears both flags. Flags come from current positions, so
	 * call this after widgets are placed for the current scroll.
	 */
	public static void showOnlyInside(Iterable<? extends class_339> widgets, Rect list, int contentTop, int contentBottom) {
		for (class_339 widget : widgets) {
			widget.field_22764 = isWidgetFullyInside(widget, list) && isWidgetInScrollingViewport(widget, contentTop, contentBottom);
			widget.field_22763 = widget.field_22764 && isWidgetFullyInScrollingViewport(widget, contentTop, contentBottom);
		}
	}

	/**
	 * Prefers 2 px below the anchor and flips above it on overflow, then clamps. Example: viewport
	 * y=0, height 100, anchor 80–90, popup height 30. Below would be 92, and 122>100, so it flips
	 * to 48. A popup taller than the viewport is pinned to the top.
	 */
	public static int popupY(Rect viewport, int anchorTop, int anchorBottom, int popupHeight) {
		int contentTop = viewport.y();
		int contentBottom = viewport.y() + viewport.height();
		int popupY = anchorBottom + 2;
		if (popupY + popupHeight > contentBottom) {
			popupY = anchorTop - popupHeight - 2;
		}
		return Math.max(contentTop, Math.min(contentBottom - popupHeight, popupY));
	}

	/**
	 * Makes four calls, each given a span one pixel thick: the top row, bottom row, left column
	 * and right column.
	 */
	public static void drawBorder(class_332 context, int x, int y, int width, int height, int color) {
		context.method_25294(x, y, x + width, y + 1, color);
		context.method_25294(x, y + height - 1, x + width, y + height, color);
		context.method_25294(x, y, x + 1, y + height, color);
		context.method_25294(x + width - 1, y, x + width, y + height, color);
	}

	/**
	 * Fills first, then draws the border, so the border lands on top of the fill.
	 */
	public static void drawPanelBox(class_332 context, Rect rect) {
		context.method_25294(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), Theme.PANEL);
		drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), Theme.BORDER);
	}

}
