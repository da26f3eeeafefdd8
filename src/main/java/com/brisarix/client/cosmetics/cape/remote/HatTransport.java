/*
 * Reads or saves the account's hats through CapeService.withSession, which supplies the session,
 * and turns each outcome into the same Reply that the commerce transport uses. A null body selects
 * the read, and any other body is sent as the save.
 */
package com.brisarix.client.cosmetics.cape.remote;

import com.google.gson.JsonObject;
import com.brisarix.client.badge.BackendRetry;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Objects;
import java.util.UUID;

/**
 * The hat backend, which rides the cape service: the same origin and the same session. A read is
 * {@code POST /v1/hats/state} with the account; a save is {@code PUT /v1/hats/equipped} with the
 * caller's body.
 */
public final class HatTransport {
	static final String STATE_PATH = "/v1/hats/state";
	static final String EQUIPPED_PATH = "/v1/hats/equipped";

	private final CapeService capes;

	/**
	 * @param origin the cape service's origin, checked here so hats stay offline when it is not usable
	 * @param allowPrivateBackend whether plain http to any host is allowed, in development only
	 * @throws IllegalArgumentException when the origin is not usable
	 */
	public HatTransport(String origin, boolean allowPrivateBackend, CapeService capes) {
		// Only the check matters here; the normalised origin is discarded, and a bad one throws
		// before capes is stored.
		CommerceSessionTransport.origin(origin, allowPrivateBackend);
		this.capes = Objects.requireNonNull(capes);
	}

	/**
	 * Reads the account's hat state when {@code jsonBody} is null, and saves {@code jsonBody}
	 * otherwise. No answer, or no session, comes back as status 0.
	 */
	public CommerceSessionTransport.Reply request(UUID account, CapeSessions.Proof proof, String jsonBody)
			throws InterruptedException {
		String method;
		String path;
		String body;
		if (jsonBody == null) {
			JsonObject read = new JsonObject();
			// The account is dereferenced here, so it must not be null for a read; the body is
			// {"uuid": "<hyphenated id>"}.
			read.addProperty("uuid", account.toString());
			method = "POST";
			path = STATE_PATH;
			body = read.toString();
		} else {
			method = "PUT";
			path = EQUIPPED_PATH;
			body = jsonBody;
		}
		HttpResponse<String> response;
		try {
			response = capes.withSession(account, proof, method, path, body);
		} catch (IOException e) {
			return new CommerceSessionTransport.Reply(0, "", 0L);
		}
		// Null: the proof could not be made or was rejected, so nothing was sent.
		if (response == null) return new CommerceSessionTransport.Reply(0, "", 0L);
		return new CommerceSessionTransport.Reply(response.statusCode(), response.body(),
				BackendRetry.retryAfterMillis(response).orElse(0L));
	}
}
