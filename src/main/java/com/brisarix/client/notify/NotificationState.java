package com.brisarix.client.notify;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.BrisarixClient;
import com.brisarix.client.badge.StrictJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * What the notification shelf persists: the feed as it was fetched, the id sets
 * (read, dismissed, toasted), and the entity tag for the next conditional fetch.
 *
 * <p>The file on disk is not trusted. The version is checked, the id sets are
 * capped, and the ETag must match a strict shape before it is kept. {@link #open}
 * recovers by emptying the state; the file is written atomically. Every mutator hands
 * back whether it changed anything, so a caller writes the shelf down only when there
 * is something to write.
 */
public final class NotificationState {

	private static final int VERSION = 1;
	/** Whole-file cap: a larger file is not read at all. */
	private static final long MAX_FILE_BYTES = 256 * 1024;
	private static final int MAX_IDS = 200;
	private static final Pattern ETAG = Pattern.compile("(W/)?\"[A-Za-z0-9._:-]{1,64}\"");

	private final Path file;
	private final Set<String> read = new LinkedHashSet<>();
	private final Set<String> dismissed = new LinkedHashSet<>();
	/** Ids already shown as a toast, so they are not shown again. */
	private final Set<String> toasted = new LinkedHashSet<>();
	private List<Announcement> feed = List.of();
	private String etag;
	private boolean warned;

	private NotificationState(Path file) {
		this.file = file;
	}

	/** An empty state that persists nothing. */
	public static NotificationState inMemory() {
		return new NotificationState(null);
	}

	/** Load the shelf, recovering any damage to an empty one. */
	public static NotificationState open(Path file) {
		var state = new NotificationState(file);
		try {
			if (Files.size(file) <= MAX_FILE_BYTES) {
				var bytes = Files.readString(file, StandardCharsets.UTF_8);
				state.load(StrictJson.object(bytes));
			}
		} catch (NoSuchFileException first) {
			// No file is the normal first launch: an empty shelf, nothing to recover.
		} catch (IOException | RuntimeException damaged) {
			// Recovery is always "start from an empty shelf": drop whatever was partially read.
			state.read.clear();
			state.dismissed.clear();
			state.toasted.clear();
			state.feed = List.of();
			state.etag = null;
		}
		return state;
	}

	private void load(JsonObject root) {
		if (StrictJson.wholeNumber(root, "version") != VERSION) {
			throw new IllegalArgumentException("unknown version");
		}
		strings(root.getAsJsonArray("read"), read);
		strings(root.getAsJsonArray("dismissed"), dismissed);
		// `toasted` is optional; a malformed one still empties the shelf via the catch in `open`.
		var toastedArray = root.getAsJsonArray("toasted");
		if (toastedArray != null) {
			strings(toastedArray, toasted);
		}
		feed = AnnouncementFeed.items(root.getAsJsonArray("feed"));
		// An absent tag is legitimate; a present tag outside the accepted shape is dropped.
		var tag = root.get("etag");
		etag = tag == null || tag.isJsonNull() ? null : validEtag(StrictJson.string(root, "etag"));
	}

	/** Read only string ids, within the cap, so a padded file cannot grow the shelf. */
	private static void strings(JsonArray array, Set<String> into) {
		for (var element : array) {
			if (into.size() < MAX_IDS && element.isJsonPrimitive()
					&& element.getAsJsonPrimitive().isString()) {
				into.add(element.getAsString());
			}
		}
	}

	/** The ETag value this feed client is willing to store and later send. */
	public static String validEtag(String value) {
		return value != null && ETAG.matcher(value).matches() ? value : null;
	}

	public List<Announcement> feed() {
		return feed;
	}

	public String etag() {
		return etag;
	}

	/** Every dismissed id still in the feed. */
	public Set<String> dismissed() {
		return dismissed;
	}

	public boolean isRead(String id) {
		return read.contains(id);
	}

	/** Whether this id was ever shown as a toast. */
	public boolean wasToasted(String id) {
		return toasted.contains(id);
	}

	/** Records ids a toast was just shown for. */
	public boolean markToasted(Iterable<String> ids) {
		boolean changed = false;
		for (var id : ids) {
			changed |= toasted.size() < MAX_IDS && toasted.add(id);
		}
		return changed;
	}

	/**
	 * Replace the feed and prune the id sets to it: an item that left the feed
	 * stops counting as read, dismissed or toasted, and the shelf stops carrying stale ids.
	 */
	public boolean setFeed(List<Announcement> items, String newEtag) {
		var live = new LinkedHashSet<String>();
		for (var item : items) {
			live.add(item.id());
		}
		boolean changed = !items.equals(feed) || !Objects.equals(newEtag, etag);
		changed |= read.retainAll(live);
		changed |= dismissed.retainAll(live);
		changed |= toasted.retainAll(live);
		feed = List.copyOf(items);
		etag = newEtag;
		return changed;
	}

	/** Drops the feed and its ETag, keeping the id sets. */
	public boolean clearFeed() {
		boolean changed = !feed.isEmpty() || etag != null;
		feed = List.of();
		etag = null;
		return changed;
	}

	public boolean markRead(Iterable<String> ids) {
		boolean changed = false;
		for (var id : ids) {
			changed |= read.size() < MAX_IDS && read.add(id);
		}
		return changed;
	}

	public boolean dismiss(String id) {
		return dismissed.size() < MAX_IDS && dismissed.add(id);
	}

	/** Atomic write: to a sibling first, then a rename, so an interrupted save cannot leave a torn file. */
	public void save() {
		if (file == null) {
			return;
		}
		var root = new JsonObject();
		root.addProperty("version", VERSION);
		root.addProperty("etag", etag);
		root.add("read", array(read));
		root.add("dismissed", array(dismissed));
		root.add("toasted", array(toasted));
		var items = new JsonArray();
		for (var item : feed) {
			items.add(item.toJson());
		}
		root.add("feed", items);

		var temp = file.resolveSibling(file.getFileName() + ".tmp");
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(temp, root.toString(), StandardCharsets.UTF_8);
			Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException failure) {
			// Warn once per session only.
			if (!warned) {
				warned = true;
				BrisarixClient.LOGGER.warn("Could not save notifications ({})", failure.getClass().getSimpleName());
			}
		}
	}

	private static JsonArray array(Set<String> values) {
		var array = new JsonArray();
		for (var value : values) {
			array.add(value);
		}
		return array;
	}
}
