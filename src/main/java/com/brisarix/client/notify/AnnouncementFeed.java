package com.brisarix.client.notify;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.badge.StrictJson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A parsed announcements feed: its revision and its valid items, kept in the feed's own order.
 */
public record AnnouncementFeed(long revision, List<Announcement> items) {

	/** Enforced while reading, not after. */
	public static final int MAX_ITEMS = 50;

	/** The longest body accepted, counted in characters. */
	public static final int MAX_BYTES = 64 * 1024;

	/** Throws on anything not shaped exactly like the feed contract. */
	public static AnnouncementFeed parse(String body) {
		// Counts chars, not bytes: up to 65,536 chars pass, which can exceed 65,536 bytes once
		// encoded.
		if (body == null || body.length() > MAX_BYTES) throw new IllegalArgumentException("bad body");
		JsonObject obj = StrictJson.object(body);
		long revision = StrictJson.wholeNumber(obj, "revision");
		JsonElement raw = obj.get("items");
		// Checked after the revision is read, so a bad revision or a missing items array rejects
		// the whole feed.
		if (revision < 0 || raw == null || !raw.isJsonArray()) throw new IllegalArgumentException("bad envelope");
		return new AnnouncementFeed(revision, items(raw.getAsJsonArray()));
	}

	/**
	 * Every valid item, in the feed's order, at most {@link #MAX_ITEMS}. A duplicated id keeps
	 * its first occurrence. One bad entry is skipped rather than failing a feed that is
	 * otherwise fine.
	 */
	static List<Announcement> items(JsonArray array) {
		List<Announcement> result = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (JsonElement element : array) {
			// The cap counts accepted items. Skipped or duplicate entries do not use it up, and
			// nothing after the fiftieth accepted item is parsed.
			if (result.size() == MAX_ITEMS) break;
			if (!element.isJsonObject()) continue;
			try {
				Announcement item = Announcement.parse(element.getAsJsonObject());
				// A later item with an already seen id is dropped even if its other fields differ.
				if (seen.add(item.id())) result.add(item);
			} catch (IllegalArgumentException ignored) {
				// Skipped.
			}
		}
		return List.copyOf(result);
	}
}
