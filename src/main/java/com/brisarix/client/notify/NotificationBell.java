package com.brisarix.client.notify;

import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.EasedValue;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.Scrollbar;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.updater.BrisarixUpdater;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_9848;

/**
 * The bell in the menu's upper-right corner: a button with an unread-count badge
 * and the dropdown panel behind it.
 *
 * <p>The bell owns its own interaction state (open panel, scroll, the "fresh"
 * rows being shown for the first time). {@link #mouseClicked} returns a
 * {@link Result} that tells the menu whether the bell took the click or whether it
 * should be passed on to the screen behind, and opening the store or a link goes
 * through {@link Actions}.
 */
public final class NotificationBell {

	/** What a click on the bell chrome did, so the menu knows whether to pass it on. */
	public enum Result {
		/** The panel is closed and the click was not on the button; not ours to claim. */
		IGNORED,
		/** The click landed on the bell's UI but triggered nothing. */
		HANDLED,
		/** The click toggled the panel, dismissed a row or ran a row's action. */
		ACTIVATED
	}

	/**
	 * The outside world the bell acts on, kept behind an interface rather than raw
	 * Minecraft references.
	 */
	public interface Actions {
		void openStore();

		void openLink(URI uri);

		/** Whether the updater has staged an update to restart into. */
		default boolean updateReady() {
			return BrisarixUpdater.updateReady();
		}

		/** Close Minecraft so the staged update can be installed. */
		default void quitToInstallUpdate() {
			BrisarixUpdater.quitToInstall();
		}
	}

	public static final int BUTTON_SIZE = 20;
	public static final int MARGIN = 8;
	public static final int PANEL_WIDTH = 220;

	static final int HEADER_HEIGHT = 20;
	static final int EMPTY_HEIGHT = 40;

	/** The panel never grows taller than this; the row list scrolls past it. */
	private static final int MAX_PANEL_HEIGHT = 300;
	/** Space kept free below the panel. */
	private static final int BOTTOM_CLEARANCE = 28;
	private static final int PANEL_GAP = 4;

	private static final int PAD = 8;
	private static final int ICON = 12;
	private static final int TEXT_X = PAD + ICON + 6;
	/** The dismiss x sits in the row's top-right corner; dismissing removes the notification. */
	private static final int DISMISS_SIZE = 12;
	private static final int DISMISS_X = PANEL_WIDTH - 2 - DISMISS_SIZE - PAD;
	private static final int TITLE_WIDTH = DISMISS_X - 4 - TEXT_X;
	private static final int BODY_WIDTH = 180;
	private static final int LINE = 10;
	private static final int ACTION_HEIGHT = 16;
	private static final int SCROLL_STEP = 24;
	private static final long AGE_REFRESH_MILLIS = 60_000;
	static final String UPDATE_AND_RESTART = "Update and Restart";

	private static final class_2960 BELL = GuiIcons.ui("bell");
	private static final class_2960 UPDATE_ICON = GuiIcons.ui("notify_update");

	private static final class_2960 SHOP_ICON = GuiIcons.ui("notify_shop");
	private static final class_2960 NEWS_ICON = GuiIcons.ui("notify_news");

	private final AnnouncementService service;
	private final Actions actions;
	private final Scrollbar scrollbar;

	/** Captured by {@link #resize}. */
	private class_327 textRenderer;
	private int screenWidth;
	private int screenHeight;

	private boolean open;
	/** Scroll offset into the row list, in pixels. */
	private double scroll;

	private Rect button;
	private Rect panel;
	/** The scrollable row area, below the panel title — window coordinates; rows are laid out at origin 0. */
	private Rect viewport;
	/** The list the rows were laid out for; when the service hands out a new one, the rows rebuild. */
	private List<Announcement> laidOut;
	/** Whether the updater had staged something when the rows were laid out. */
	private boolean laidOutReady;
	/** When the relative times ("3h ago") next need redoing, wall-clock. */
	private long relayoutAt;

	/**
	 * One notification row, wrapped and measured once per layout. Rows are laid out
	 * at origin 0 (coordinates are relative to the row); {@link #clickedRow} and
	 * painting both offset by {@link #viewport} so they share the numbers.
	 */
	record Row(Announcement item, int top, int height, boolean fresh,
			String title, String time, List<class_5481> body, int bodyY,
			String label, Rect action) {}

	private List<Row> rows = List.of();
	private int contentHeight;
	/** Announcements that were unread when the panel opened; their rows get an accent stripe. */
	private Set<String> fresh = Set.of();
	/** Badge text cache: the pulse redraws the button every frame, so the number form is built on change, not per frame. */
	private int badgeCount = -1;
	private String badgeText = "";

	public NotificationBell(AnnouncementService service, Actions actions) {
		this.service = service;
		this.actions = actions;
		scrollbar = new Scrollbar(() -> viewport, () -> contentHeight, () -> scroll, this::scrollTo);
	}

	/** Position the button for this screen. */
	public void resize(class_327 textRenderer,
			int screenWidth, int screenHeight) {
		this.textRenderer = textRenderer;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		button = anchor(screenWidth);
		laidOut = null;
		ensureLayout();
	}

	/** The button's spot: top-right, {@link #MARGIN} from each edge. */
	public static Rect anchor(int screenWidth) {
		return new Rect(screenWidth - MARGIN - BUTTON_SIZE, MARGIN,
				BUTTON_SIZE, BUTTON_SIZE);
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Whether {@code (mouseX, mouseY)} is over the bell's own UI: its button always,
	 * its panel while open.
	 */
	public boolean covers(double mouseX, double mouseY) {
		return SettingsUi.inside(button, (int) mouseX, (int) mouseY)
				|| (open && SettingsUi.inside(panel, (int) mouseX, (int) mouseY));
	}

	/**
	 * Opens the panel: remembers which visible announcements were still unread (they
	 * are drawn as fresh), then marks everything visible as read.
	 */
	private void open() {
		var freshIds = new HashSet<String>();
		for (var item : service.visible()) {
			if (!service.isRead(item.id())) {
				freshIds.add(item.id());
			}
		}
		fresh = freshIds;
		service.markAllRead();
		open = true;
		scroll = 0;
		laidOut = null;
		ensureLayout();
	}

	/** Close the panel; returns whether it was open. */
	public boolean close() {
		if (!open) {
			return false;
		}
		open = false;
		scrollbar.mouseReleased();
		return true;
	}

	/**
	 * Rebuild the layout when the service has a new list, the update state changed,
	 * or the relative times are due for a refresh while the panel is open. Announcements
	 * that arrive unread while the panel is open are added to the fresh set and marked read.
	 */
	private void ensureLayout() {
		if (open && service.unreadCount() > 0) {
			var unread = new HashSet<>(fresh);
			for (var item : service.visible()) {
				if (!service.isRead(item.id())) {
					unread.add(item.id());
				}
			}
			fresh = unread;
			service.markAllRead();
			laidOut = null;
		}
		var items = service.visible();
		long now = System.currentTimeMillis();
		boolean ready = actions.updateReady();
		if (laidOut == items && ready == laidOutReady && panel != null
				&& (!open || now < relayoutAt)) {
			return;
		}
		laidOut = items;
		laidOutReady = ready;
		relayoutAt = now + AGE_REFRESH_MILLIS;

		var built = new ArrayList<Row>(items.size());
		int y = 0;
		for (var item : items) {
			var row = layoutRow(item, y, now);
			built.add(row);
			y += row.height();
		}
		rows = built;
		contentHeight = y;

		int top = button.y() + button.height() + PANEL_GAP;
		int available = Math.max(60, Math.min(MAX_PANEL_HEIGHT, screenHeight - top - BOTTOM_CLEARANCE));
		int listHeight = items.isEmpty() ? EMPTY_HEIGHT : Math.min(contentHeight, available - HEADER_HEIGHT);
		panel = new Rect(button.x() + button.width() - PANEL_WIDTH, top,
				PANEL_WIDTH, HEADER_HEIGHT + listHeight);
		viewport = new Rect(panel.x(), panel.y() + HEADER_HEIGHT, PANEL_WIDTH, listHeight);
		scrollTo(scroll);
	}

	private Row layoutRow(Announcement item, int top, long now) {
		var body = item.body().isEmpty() ? List.<class_5481>of()
				: textRenderer.method_1728(class_5348.method_29430(item.body()), BODY_WIDTH);
		int bodyY = HEADER_HEIGHT + LINE;
		int y = bodyY + (body.isEmpty() ? 0 : body.size() * LINE + 4);
		String label = item.action() != Announcement.Action.NONE ? item.actionLabel()
				: offersRestart(item) ? UPDATE_AND_RESTART
				: null;
		Rect action = null;
		if (label != null) {
			int width = Math.min(BODY_WIDTH, Math.max(56, textRenderer.method_1727(label) + 16));
			action = new Rect(TEXT_X, y, width, ACTION_HEIGHT);
			y += ACTION_HEIGHT;
		}
		return new Row(item, top, y + PAD, fresh.contains(item.id()),
				ellipsize(item.title(), TITLE_WIDTH), RelativeTime.ago(now, item.startsAt()),
				body, bodyY, label, action);
	}

	private String ellipsize(String text, int width) {
		if (textRenderer.method_1727(text) <= width) {
			return text;
		}
		return textRenderer.method_27523(text, width - textRenderer.method_1727("...")) + "...";
	}

	private void scrollTo(double value) {
		scroll = Math.max(0, Math.min(value, Math.max(0, contentHeight - viewport.height())));
	}

	/**
	 * Handles a mouse click against the bell's UI. A click on the button toggles the
	 * panel. With the panel closed, any other click is IGNORED. With it open, a click
	 * outside the panel closes it, and a click inside goes to the scrollbar or the row
	 * it hit; either way it is not passed on to the menu behind.
	 */
	public Result mouseClicked(double mouseX, double mouseY) {
		ensureLayout();
		int x = (int) mouseX;
		int y = (int) mouseY;
		if (SettingsUi.inside(button, x, y)) {
			if (open) {
				close();
			} else {
				open();
			}
			return Result.ACTIVATED;
		}
		if (!open) {
			return Result.IGNORED;
		}
		if (!SettingsUi.inside(panel, x, y)) {
			// A click off the panel closes it, not a pass-through to the menu.
			close();
			return Result.HANDLED;
		}
		if (scrollbar.mouseClicked(x, y)) {
			return Result.HANDLED;
		}
		if (!SettingsUi.inside(viewport, x, y)) {
			return Result.HANDLED;
		}

		int contentY = y - viewport.y() + (int) scroll;
		for (var row : rows) {
			if (contentY >= row.top() && contentY < row.top() + row.height()) {
				return clickedRow(row, x - viewport.x(), contentY - row.top());
			}
		}
		return Result.HANDLED;
	}

	private Result clickedRow(Row row, int x, int y) {
		if (x >= DISMISS_X && x < DISMISS_X + DISMISS_SIZE
				&& y >= PAD - 2 && y < PAD - 2 + DISMISS_SIZE) {
			service.dismiss(row.item().id());
			ensureLayout();
			return Result.ACTIVATED;
		}
		if (row.action() != null && SettingsUi.inside(row.action(), x, y)) {
			perform(row.item());
			return Result.ACTIVATED;
		}
		return Result.HANDLED;
	}

	/** Whether the row offers the restart shortcut: an update notice without its own action, with an update staged. */
	private boolean offersRestart(Announcement item) {
		return item.kind() == Announcement.Kind.UPDATE
				&& item.action() == Announcement.Action.NONE && laidOutReady;
	}

	private void perform(Announcement item) {
		if (offersRestart(item)) {
			close();
			actions.quitToInstallUpdate();
		} else if (item.action() == Announcement.Action.STORE) {
			close();
			actions.openStore();
		} else if (item.action() == Announcement.Action.LINK) {
			// The panel stays open; only a link that parses is handed off.
			AnnouncementLink.parse(item.actionUrl()).ifPresent(actions::openLink);
		}
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
		ensureLayout();
		if (open && SettingsUi.inside(panel, (int) mouseX, (int) mouseY)) {
			scrollTo(scroll - verticalAmount * SCROLL_STEP);
			return true;
		}
		return false;
	}

	/** Drag the scrollbar's grip, if a drag started on it. */
	public boolean mouseDragged(double mouseY) {
		return scrollbar.mouseDragged((int) mouseY);
	}

	public boolean mouseReleased() {
		return scrollbar.mouseReleased();
	}

	public void render(class_332 graphics, int mouseX, int mouseY) {
		ensureLayout();
		drawButton(graphics, mouseX, mouseY);
		if (open) {
			drawPanel(graphics, mouseX, mouseY);
		}
	}

	private void drawButton(class_332 graphics, int mouseX, int mouseY) {
		boolean hovered = SettingsUi.inside(button, mouseX, mouseY);
		boolean lit = hovered || open;
		graphics.method_25294(button.x(), button.y(), button.x() + button.width(), button.y() + button.height(),
				Theme.PANEL_RAISED);
		SettingsUi.drawBorder(graphics, button.x(), button.y(), button.width(), button.height(),
				lit ? Theme.ACCENT_BRIGHT : Theme.BORDER);
		int tint = lit ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY;
		if (!GuiIcons.draw(graphics, BELL, button.x() + 2, button.y() + 2, 16, 16, tint)) {
			drawFallbackBell(graphics, button.x() + 4, button.y() + 4, tint);
		}
		int unread = service.unreadCount();
		if (unread > 0) {
			drawCountBadge(graphics, unread);
		}
	}

	/** A 12px bell drawn from filled rectangles, used when the bell icon can't be drawn. */
	private void drawFallbackBell(class_332 graphics, int x, int y, int color) {
		graphics.method_25294(x + 5, y, x + 7, y + 1, color);
		graphics.method_25294(x + 3, y + 1, x + 9, y + 2, color);
		graphics.method_25294(x + 2, y + 2, x + 10, y + 8, color);
		graphics.method_25294(x, y + 8, x + 12, y + 10, color);
		graphics.method_25294(x + 5, y + 10, x + 7, y + 12, color);
	}

	/** The unread count badge, pulsing between the accent colors, on the button's top-right corner. */
	private void drawCountBadge(class_332 graphics, int unread) {
		if (unread != badgeCount) {
			badgeCount = unread;
			badgeText = unread > 9 ? "9+" : Integer.toString(unread);
		}
		int width = Math.max(9, textRenderer.method_1727(badgeText) + 4);
		// Overhangs the button's corner by a few pixels.
		int x = button.x() + button.width() - width + 3;
		int y = button.y() - 3;
		int height = 9;
		int fill = class_9848.method_61319(EasedValue.pulse(System.nanoTime()) * 0.6F, Theme.ACCENT,
				Theme.ACCENT_BRIGHT);
		graphics.method_25294(x, y, x + width, y + height, fill);
		SettingsUi.drawBorder(graphics, x, y, width, height, Theme.PANEL);
		graphics.method_51433(textRenderer, badgeText, x + (width - textRenderer.method_1727(badgeText)) / 2, y + 1,
				Theme.TEXT_PRIMARY, false);
	}

	private void drawPanel(class_332 graphics, int mouseX, int mouseY) {
		SettingsUi.drawPanelBox(graphics, panel);
		graphics.method_25294(panel.x() + 1, panel.y(), panel.x() + panel.width() - 1, panel.y() + 1, Theme.ACCENT);
		graphics.method_51433(textRenderer, "Notifications",
				panel.x() + PAD, panel.y() + (HEADER_HEIGHT - textRenderer.field_2000) / 2 + 1, Theme.TEXT_PRIMARY, true);
		graphics.method_25294(panel.x() + 1, viewport.y() - 1, panel.x() + panel.width() - 1, viewport.y(), Theme.BORDER);

		if (rows.isEmpty()) {
			String text = "No notifications";
			graphics.method_51433(textRenderer, text,
					viewport.x() + (viewport.width() - textRenderer.method_1727(text)) / 2,
					viewport.y() + (viewport.height() - textRenderer.field_2000) / 2, Theme.TEXT_MUTED, false);
			return;
		}

		graphics.method_44379(viewport.x() + 1, viewport.y(),
				viewport.x() + viewport.width() - 1, viewport.y() + viewport.height());
		int top = viewport.y() - (int) scroll;
		for (int i = 0; i < rows.size(); i++) {
			var row = rows.get(i);
			int y = top + row.top();
			if (y + row.height() > viewport.y() && y < viewport.y() + viewport.height()) {
				drawRow(graphics, row, viewport.x(), y, mouseX, mouseY, i < rows.size() - 1);
			}
		}
		graphics.method_44380();
		Scrollbar.draw(graphics, viewport, contentHeight, scroll);
	}

	private void drawRow(class_332 graphics, Row row, int x, int y, int mouseX, int mouseY, boolean divider) {
		if (row.fresh()) {
			graphics.method_25294(x + 1, y, x + 4, y + row.height(), Theme.ACCENT);
		}
		boolean hovered = SettingsUi.inside(viewport, mouseX, mouseY);

		var icon = switch (row.item().kind()) {
			case NEWS -> NEWS_ICON;
			case SHOP -> SHOP_ICON;
			case UPDATE -> UPDATE_ICON;
		};
		GuiIcons.drawOrLabel(graphics, textRenderer, icon, row.item().kind().name().substring(0, 1),
				x + PAD, y + PAD - 2, ICON, ICON, row.fresh() ? Theme.ACCENT_BRIGHT : Theme.TEXT_SECONDARY);

		graphics.method_51433(textRenderer, row.title(), x + TEXT_X, y + PAD - 1, Theme.TEXT_PRIMARY, true);
		graphics.method_51433(textRenderer, row.time(), x + TEXT_X, y + PAD + 10, Theme.TEXT_MUTED, false);

		boolean overDismiss = hovered && mouseX >= x + DISMISS_X && mouseX < x + DISMISS_X + DISMISS_SIZE
				&& mouseY >= y + PAD - 2 && mouseY < y + PAD - 2 + DISMISS_SIZE;
		graphics.method_51433(textRenderer, "x", x + DISMISS_X + (DISMISS_SIZE - textRenderer.method_1727("x")) / 2,
				y + PAD, overDismiss ? Theme.ACCENT_BRIGHT : Theme.TEXT_MUTED, false);

		for (int i = 0; i < row.body().size(); i++) {
			graphics.method_51430(textRenderer, row.body().get(i), x + TEXT_X,
					y + row.bodyY() + i * LINE, Theme.TEXT_SECONDARY, false);
		}

		if (row.action() != null) {
			drawAction(graphics, row.label(), x + row.action().x(), y + row.action().y(),
					row.action().width(), hovered && mouseX >= x + row.action().x()
					&& mouseX < x + row.action().x() + row.action().width()
					&& mouseY >= y + row.action().y() && mouseY < y + row.action().y() + row.action().height());
		}

		if (divider) {
			graphics.method_25294(x + 1, y + row.height() - 1, x + PANEL_WIDTH - 1, y + row.height(), Theme.BORDER);
		}
	}

	private void drawAction(class_332 graphics, String label, int x, int y, int width, boolean hovered) {
		graphics.method_25294(x, y, x + width, y + ACTION_HEIGHT, hovered ? Theme.ACCENT_BRIGHT : Theme.ACCENT);
		SettingsUi.drawBorder(graphics, x, y, width, ACTION_HEIGHT, Theme.ACCENT_BRIGHT);
		graphics.method_51433(textRenderer, label, x + (width - textRenderer.method_1727(label)) / 2,
				y + (ACTION_HEIGHT - textRenderer.field_2000) / 2 + 1, Theme.TEXT_PRIMARY, false);
	}

	List<Row> rows() {
		return rows;
	}

	Rect button() {
		return button;
	}

	Rect panel() {
		return panel;
	}

	/** The scrollable row area, below the panel title — window coordinates. */
	Rect viewportBounds() {
		return viewport;
	}

	double scrollOffset() {
		return scroll;
	}
}
