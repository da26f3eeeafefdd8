package com.brisarix.client.notify;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

/**
 * Chooses which announcements the current client shows, and in what order.
 */
public final class AnnouncementFilter {

	private AnnouncementFilter() {}

	/**
	 * Every item that is not dismissed, not expired and in range for this client, newest first.
	 * A version range this does not understand hides the item rather than guessing.
	 */
	public static List<Announcement> visible(
		List<Announcement> items,
		String ownVersion,
		long now,
		Set<String> dismissed
	) {
		// Parsed once per call; an empty result hides every item that has a version bound.
		Optional<Version> client = parse(ownVersion);
		List<Announcement> result = new ArrayList<>();
		for (Announcement item : items) {
			if (dismissed.contains(item.id())) continue;
			// An item is hidden at the exact millisecond it expires. startsAt is not tested here
			// and only affects ordering.
			if (item.expiresAt() <= now) continue;
			if (!inRange(item, client)) continue;
			result.add(item);
		}
		// Newest start first, then newest creation, then by id.
		result.sort(NEWEST_FIRST);
		return List.copyOf(result);
	}

	/**
	 * Whether the client version is at least the item's {@code min_version} and below its
	 * {@code before_version}. An item without either bound always matches; otherwise an
	 * unparsable bound or client version hides it.
	 */
	static boolean inRange(Announcement item, Optional<Version> client) {
		// Unbounded items show even when the client's own version does not parse.
		if (item.minVersion() == null && item.beforeVersion() == null) return true;
		if (client.isEmpty()) return false;

		Optional<Version> min = item.minVersion() == null ? Optional.empty() : parse(item.minVersion());
		Optional<Version> before = item.beforeVersion() == null ? Optional.empty() : parse(item.beforeVersion());
		if (item.minVersion() != null && min.isEmpty()) return false;
		if (item.beforeVersion() != null && before.isEmpty()) return false;

		// min_version is inclusive and before_version is exclusive: with 1.0.0 and 1.1.0, client
		// 1.0.0 sees the item and 1.1.0 does not.
		if (min.isPresent() && client.get().compareTo(min.get()) < 0) return false;
		return before.isEmpty() || client.get().compareTo(before.get()) < 0;
	}

	/**
	 * Anything that does not parse as a semantic version reaches neither bound, so it hides
	 * an item rather than leaking one.
	 */
	private static Optional<Version> parse(String version) {
		try {
			return version == null
				? Optional.empty()
				: Optional.of(Version.parse(version)).filter(SemanticVersion.class::isInstance);
		} catch (VersionParsingException e) {
			return Optional.empty();
		}
	}

	/**
	 * Each reversed() applies only to its own key. The final id comparison is ascending and makes
	 * ties deterministic.
	 */
	private static final Comparator<Announcement> NEWEST_FIRST =
		Comparator.comparingLong(Announcement::startsAt).reversed()
			.thenComparing(Comparator.comparingLong(Announcement::createdAt).reversed())
			.thenComparing(Announcement::id);
}
