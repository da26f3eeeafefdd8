package com.brisarix.client.notify;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.badge.StrictJson;

import java.util.regex.Pattern;

/**
 * A news item from the announcements feed. Every field goes through the allowlist checks in
 * {@link #parse}.
 */
public record Announcement(
	String id,
	Announcement.Kind kind,
	String title,
	/** May be empty. */
	String body,
	Announcement.Action action,
	/** Null when {@link #action} is {@link Action#NONE}. */
	String actionLabel,
	/** Null for {@link Action#NONE} and {@link Action#STORE}; an {@link AnnouncementLink} otherwise. */
	String actionUrl,
	/** Null means no lower bound. */
	String minVersion,
	/** Null means no upper bound. */
	String beforeVersion,
	/** Unix milliseconds. */
	long startsAt,
	/** Unix milliseconds; {@link Long#MAX_VALUE} when the feed left it null. */
	long expiresAt,
	/** Unix milliseconds, used to order items that start at the same moment. */
	long createdAt
) {

	/** The kind of announcement. */
	public enum Kind { NEWS, UPDATE, SHOP }

	/** What the item's button does. */
	public enum Action { NONE, STORE, LINK }

	/**
	 * Stands in for an absent or null expires_at. toJson() writes it back as null, so parse and
	 * toJson round-trip.
	 */
	public static final long NEVER = Long.MAX_VALUE;

	/** Title, body and label length caps. */
	public static final int MAX_TITLE = 60;
	public static final int MAX_BODY = 280;
	public static final int MAX_LABEL = 24;

	/**
	 * UUID shape, 8-4-4-4-12 hex digits in either case. matches() requires the whole string, so no
	 * surrounding text is allowed.
	 */
	private static final Pattern ID = Pattern.compile(
		"[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
	);

	/**
	 * Limits only the characters, to 1 to 40 of them. Whether the string is a usable version is
	 * decided later by AnnouncementFilter, which hides the item if not.
	 */
	private static final Pattern VERSION = Pattern.compile("[0-9A-Za-z.+-]{1,40}");

	/**
	 * Parses a feed item, rejecting it on the first violation. A feed with one bad item must
	 * still deliver the rest, so callers skip the item rather than the whole request.
	 */
	public static Announcement parse(JsonObject obj) {
		String id = StrictJson.string(obj, "id");
		if (!ID.matcher(id).matches()) throw new IllegalArgumentException("bad id");

		// valueOf is case-sensitive and throws IllegalArgumentException on an unknown name, so
		// "news" or a new kind drops the item.
		Kind kind = Kind.valueOf(StrictJson.string(obj, "kind"));
		String title = text(StrictJson.string(obj, "title"), 1, MAX_TITLE, false);
		// Minimum 0 and multiline: an empty or blank body is accepted and may contain newlines.
		String body = text(StrictJson.string(obj, "body"), 0, MAX_BODY, true);

		Action action = Action.valueOf(StrictJson.string(obj, "action"));
		String label = null;
		String link = null;
		if (action != Action.NONE) {
			String raw = optionalString(obj, "action_label");
			// An absent label falls back to a default. A present but empty label is rejected, not
			// defaulted.
			label = raw == null ? defaultLabel(kind, action) : text(raw, 1, MAX_LABEL, false);
		}
		if (action == Action.LINK) {
			link = optionalString(obj, "action_url");
			// A missing action_url reaches AnnouncementLink.parse as null, which it rejects, so a
			// LINK item without a URL is dropped. STORE items ignore action_url and keep it null.
			if (AnnouncementLink.parse(link).isEmpty()) {
				throw new IllegalArgumentException("link not allowed");
			}
		}

		String min = version(optionalString(obj, "min_version"));
		String before = version(optionalString(obj, "before_version"));

		long startsAt = nonNegative(StrictJson.wholeNumber(obj, "starts_at"));
		JsonElement expires = obj.get("expires_at");
		// A present expires_at must be a whole number of at least 0. Only absent or JSON null
		// means never.
		long expiresAt = expires == null || expires.isJsonNull()
			? NEVER
			: nonNegative(StrictJson.wholeNumber(obj, "expires_at"));
		long createdAt = nonNegative(StrictJson.wholeNumber(obj, "created_at"));

		return new Announcement(id, kind, title, body, action, label, link, min, before,
			startsAt, expiresAt, createdAt);
	}

	/** This item as JSON, in the shape the feed delivers it. */
	public JsonObject toJson() {
		JsonObject obj = new JsonObject();
		obj.addProperty("id", id);
		obj.addProperty("kind", kind.name());
		obj.addProperty("title", title);
		obj.addProperty("body", body);
		obj.addProperty("action", action.name());
		obj.addProperty("action_label", actionLabel);
		obj.addProperty("action_url", actionUrl);
		obj.addProperty("min_version", minVersion);
		obj.addProperty("before_version", beforeVersion);
		obj.addProperty("starts_at", startsAt);
		// Gson writes a null Number as JSON null, matching what parse() reads as NEVER. The null
		// label and URL are written the same way.
		obj.addProperty("expires_at", expiresAt == NEVER ? null : expiresAt);
		obj.addProperty("created_at", createdAt);
		return obj;
	}

	private static String defaultLabel(Kind kind, Action action) {
		if (action == Action.STORE) return "Open Store";
		return kind == Kind.UPDATE ? "Download" : "Open link";
	}

	/** Returns null for an absent or null field and the value for a present string. */
	private static String optionalString(JsonObject obj, String name) {
		JsonElement element = obj.get(name);
		return element == null || element.isJsonNull() ? null : StrictJson.string(obj, name);
	}

	private static String version(String value) {
		if (value == null) return null;
		if (!VERSION.matcher(value).matches()) throw new IllegalArgumentException("bad version");
		return value;
	}

	private static long nonNegative(long value) {
		if (value < 0) throw new IllegalArgumentException("negative time");
		return value;
	}

	/**
	 * Rejects text outside the length bounds, control characters and section signs. Multiline
	 * text keeps its newlines.
	 */
	private static String text(String value, int min, int max, boolean multiline) {
		// Lengths count UTF-16 chars. The blank check applies only when text is required, so a
		// title of spaces fails while a blank body passes.
		if (value.length() < min || value.length() > max || (value.isBlank() && min > 0)) {
			throw new IllegalArgumentException("bad text length");
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// && binds tighter than ||, so DEL is rejected in every mode. Only '\n' is exempt, and
			// only in multiline text; tab and '\r' are rejected everywhere.
			boolean control = c < 0x20 && !(multiline && c == '\n') || c == 0x7f;
			if (control || c == '\u00a7') throw new IllegalArgumentException("bad character");
		}
		return value;
	}
}
