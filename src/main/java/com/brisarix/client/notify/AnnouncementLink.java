package com.brisarix.client.notify;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.Set;

/**
 * Decides whether an announcement's link button may open a URL. Only HTTPS links whose host
 * is exactly one of the allowed hosts pass; there are no wildcards.
 */
public final class AnnouncementLink {

	private static final Set<String> HOSTS = Set.of(
		"client.example",
		"www.client.example",
		"curseforge.com",
		"www.curseforge.com",
		"modrinth.com",
		"www.modrinth.com"
	);

	/** The longest link accepted. */
	private static final int MAX_LENGTH = 512;

	/**
	 * Empty unless the link is HTTPS and its authority is exactly one of the hosts above — no
	 * userinfo, no alternate port. Host comparison is exact, so a look-alike that only starts
	 * with an allowed host, or carries one as userinfo, falls through.
	 */
	public static Optional<URI> parse(String link) {
		// Null, empty and over-512-char links are rejected before URI parsing.
		if (link == null || link.isEmpty() || link.length() > MAX_LENGTH) return Optional.empty();

		URI uri;
		try {
			uri = new URI(link);
		} catch (URISyntaxException e) {
			return Optional.empty();
		}

		// Both comparisons are exact, so an upper-case scheme or host fails. The port check also
		// rejects an explicit :443.
		boolean allowed = "https".equals(uri.getScheme())
			&& uri.getUserInfo() == null
			&& uri.getPort() == -1
			&& uri.getHost() != null
			&& HOSTS.contains(uri.getHost())
			// The raw authority must be exactly the host.
			&& uri.getRawAuthority().equals(uri.getHost());

		return allowed ? Optional.of(uri) : Optional.empty();
	}

	private AnnouncementLink() {}
}
