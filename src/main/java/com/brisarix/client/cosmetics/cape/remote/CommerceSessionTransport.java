/*
 * Sends requests to the commerce API and returns every outcome as a Reply. request decides from
 * the path whether a route is signed. For a signed route it takes a bearer token from
 * CapeSessions, which talks to the core API origin over the same HttpClient. It then sends a GET
 * or a JSON POST, reads a bounded body, and on a first 401 invalidates that token and goes round
 * once more. origin checks and normalises both configured URLs in the constructor, so an unusable
 * one fails there. reset clears the session.
 */
package com.brisarix.client.cosmetics.cape.remote;

import com.brisarix.client.badge.BackendRetry;
import com.brisarix.client.badge.BoundedBody;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Locale;
import java.util.UUID;

/**
 * Requests to the commerce API. Its public routes go out bare; the account's own routes, under
 * {@code /api/me/}, carry the bearer token of a cape session, minted through the core API with the
 * player's proof, so the commerce API never sees the proof itself.
 *
 * <p>Every outcome is a {@link Reply}: when no answer arrived, or no session could be had, its
 * status is 0.
 */
public final class CommerceSessionTransport {
	/** Catalogue bodies are the largest the store reads; 1 MiB. */
	static final int MAX_BODY_BYTES = 1024 * 1024;
	/**
	 * Matched as a prefix, so "/api/me" without its trailing slash is treated as public.
	 */
	private static final String SIGNED_PREFIX = "/api/me/";

	/**
	 * One answer. {@code status} is 0 when none arrived; {@code retryAfterMillis} is the server's
	 * clamped Retry-After, or 0.
	 */
	public static record Reply(int status, String body, long retryAfterMillis) {
	}

	private final String origin;
	private final HttpClient http;
	private final CapeSessions sessions;

	/**
	 * @throws IllegalArgumentException when either origin is not usable
	 */
	public CommerceSessionTransport(String apiBaseUrl, String commerceUrl, boolean development) {
		// The commerce origin is checked first; either one failing throws from the constructor,
		// and no transport exists.
		this.origin = origin(commerceUrl, development);
		this.http = CapeSessions.newHttpClient();
		// Sessions are minted on the core API's origin, not the commerce one.
		this.sessions = new CapeSessions(origin(apiBaseUrl, development), http, System::currentTimeMillis);
	}

	/**
	 * Sends {@code body} as a JSON POST, or a GET when it is null, to the commerce path. A 401 on a
	 * signed route drops the session and tries once more with a new one.
	 */
	public Reply request(UUID account, CapeSessions.Proof proof, String path, String body)
			throws InterruptedException {
		if (path == null || !path.startsWith("/")) throw new IllegalArgumentException("path must start with /");
		boolean signed = path.startsWith(SIGNED_PREFIX);
		// Runs at most twice, because only attempt 0 can continue and attempt 1 always returns.
		for (int attempt = 0;; attempt++) {
			String token = null;
			if (signed) {
				try {
					// The token is asked for on each attempt, so the second attempt runs after the
					// refused token was invalidated.
					token = sessions.obtain(account, proof).token();
				} catch (CapeSessions.SessionFailure failure) {
					// Nothing was sent, so there is no status; a backoff the session layer knows of
					// is passed on.
					return new Reply(0, "", failure.retryAfter.orElse(0L));
				}
			}
			// A path that does not form a valid URI makes URI.create throw
			// IllegalArgumentException, which reaches the caller.
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(origin + path))
					.timeout(CapeSessions.REQUEST_TIMEOUT);
			if (body == null) {
				request.GET();
			} else {
				request.header("Content-Type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString(body));
			}
			// token is non-null only on signed routes, so public routes never carry the header.
			if (token != null) request.header("Authorization", "Bearer " + token);
			HttpResponse<String> response;
			try {
				// The body is read through BoundedBody with the 1 MiB cap.
				response = http.send(request.build(), BoundedBody.ofString(MAX_BODY_BYTES));
			} catch (IOException | RuntimeException e) {
				// Network and runtime failures become status 0 with no backoff;
				// InterruptedException is not caught and passes to the caller.
				return new Reply(0, "", 0L);
			}
			// A 401 on the second attempt, or on a public route, is returned as it came.
			if (signed && response.statusCode() == 401 && attempt == 0) {
				sessions.invalidate(token);
				continue;
			}
			return new Reply(response.statusCode(), response.body(),
					BackendRetry.retryAfterMillis(response).orElse(0L));
		}
	}

	/** Drops the session, on an account change or when the store closes. */
	public void reset() {
		sessions.reset();
	}

	/**
	 * The pinned origin in its normal form, {@code scheme://host[:port]} with no trailing slash,
	 * ready for paths to be appended. https is required; plain http is accepted for a loopback host
	 * (127.0.0.1 or localhost), as the updater accepts it for local testing, and for any host in a
	 * development environment. Anything else fails closed: never a guessed host.
	 *
	 * @throws IllegalArgumentException when the origin is not usable
	 */
	public static String origin(String raw, boolean development) {
		if (raw == null) throw new IllegalArgumentException("no origin");
		URI uri;
		try {
			// Surrounding whitespace is trimmed off before parsing.
			uri = new URI(raw.trim());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("origin is not a URI", e);
		}
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
		String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
		String path = uri.getRawPath();
		// An origin is scheme, host and port alone.
		if (host.isEmpty() || uri.getRawUserInfo() != null || uri.getRawQuery() != null
				|| uri.getRawFragment() != null || path != null && !path.isEmpty() && !path.equals("/")) {
			throw new IllegalArgumentException("not an origin");
		}
		boolean loopback = host.equals("127.0.0.1") || host.equals("localhost");
		if (!scheme.equals("https") && !(scheme.equals("http") && (loopback || development))) {
			throw new IllegalArgumentException("origin must use https");
		}
		return scheme + "://" + host + (uri.getPort() >= 0 ? ":" + uri.getPort() : "");
	}
}
