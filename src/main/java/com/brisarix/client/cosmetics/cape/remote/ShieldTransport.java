/*
 * Maps a shield operation name to a method and path on the core API and sends it through a
 * CapeSessions of its own, returning a Reply. An unusable core origin leaves sessions null instead
 * of throwing, so every request then returns status 0 and reset does nothing.
 */
package com.brisarix.client.cosmetics.cape.remote;

import com.google.gson.JsonObject;
import com.brisarix.client.badge.BackendRetry;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.UUID;

/**
 * The store shields' backend on the core API, with a cape session of its own. Operations map to
 * paths: {@code state} is {@code POST /v1/shields/state} with the account, {@code resolve} is
 * {@code POST /v1/shields/resolve} and {@code equipped} is {@code PUT /v1/shields/equipped}, both
 * with the caller's body.
 */
public final class ShieldTransport {
	static final String STATE_PATH = "/v1/shields/state";
	static final String RESOLVE_PATH = "/v1/shields/resolve";
	static final String EQUIPPED_PATH = "/v1/shields/equipped";

	/** Null when the core API's origin is not usable; every request then gets status 0. */
	private final CapeSessions sessions;

	public ShieldTransport(String apiBaseUrl, boolean development) {
		CapeSessions usable;
		try {
			// The core API origin is checked and normalised, and the session gets its own
			// HttpClient.
			usable = new CapeSessions(CommerceSessionTransport.origin(apiBaseUrl, development),
					CapeSessions.newHttpClient(), System::currentTimeMillis);
		} catch (IllegalArgumentException e) {
			// Shields stay off rather than failing the cosmetics start.
			usable = null;
		}
		this.sessions = usable;
	}

	/**
	 * Runs one operation, {@code state}, {@code resolve} or {@code equipped}. No answer, or no
	 * session, comes back as status 0.
	 *
	 * @throws IllegalArgumentException for any other operation
	 */
	public CommerceSessionTransport.Reply request(UUID account, CapeSessions.Proof proof, String op,
			String jsonBody) throws InterruptedException {
		String method;
		String path;
		// The caller's body is used for resolve and equipped; only state replaces it.
		String body = jsonBody;
		// A null op makes the String switch throw NullPointerException.
		switch (op) {
			case "state" -> {
				JsonObject read = new JsonObject();
				read.addProperty("uuid", account.toString());
				method = "POST";
				path = STATE_PATH;
				body = read.toString();
			}
			case "resolve" -> {
				method = "POST";
				path = RESOLVE_PATH;
			}
			case "equipped" -> {
				method = "PUT";
				path = EQUIPPED_PATH;
			}
			default -> throw new IllegalArgumentException("unknown shield operation " + op);
		}
		// The operation is checked before this, so an unknown op still throws while shields are
		// off.
		if (sessions == null) return new CommerceSessionTransport.Reply(0, "", 0L);
		HttpResponse<String> response;
		try {
			response = sessions.withSession(account, proof, method, path, body);
		} catch (IOException e) {
			return new CommerceSessionTransport.Reply(0, "", 0L);
		}
		// Null: the proof could not be made or was rejected, so nothing was sent.
		if (response == null) return new CommerceSessionTransport.Reply(0, "", 0L);
		return new CommerceSessionTransport.Reply(response.statusCode(), response.body(),
				BackendRetry.retryAfterMillis(response).orElse(0L));
	}

	/** Drops the session, on an account or world change and on close. */
	public void reset() {
		if (sessions != null) sessions.reset();
	}
}
