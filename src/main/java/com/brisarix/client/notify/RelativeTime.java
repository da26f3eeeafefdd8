package com.brisarix.client.notify;

/**
 * "3h ago"-style ages for the panel. Pure and parameterized on "now"; the bell
 * redraws the strings at most once a minute ({@code NotificationBell.ensureLayout}).
 */
public final class RelativeTime {

	private static final long MINUTE = 60;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long MONTH = 30 * DAY;
	private static final long YEAR = 365 * DAY;

	private RelativeTime() {}

	public static String ago(long nowMillis, long thenMillis) {
		long seconds = Math.max(0, nowMillis - thenMillis) / 1000;
		if (seconds < MINUTE) {
			return "just now";
		}
		if (seconds < HOUR) {
			return seconds / MINUTE + "m ago";
		}
		if (seconds < DAY) {
			return seconds / HOUR + "h ago";
		}
		if (seconds < MONTH) {
			return seconds / DAY + "d ago";
		}
		return seconds < YEAR ? seconds / MONTH + "mo ago" : seconds / YEAR + "y ago";
	}
}
