package com.brisarix.client.cosmetics.cape.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.brisarix.client.badge.BackendRetry;
import com.brisarix.client.badge.BoundedBody;
import com.brisarix.client.badge.ErrorEnvelope;
import com.brisarix.client.badge.StrictJson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * The cape backend's session layer: short-lived bearer tokens obtained by answering a server
 * challenge with a signed proof.
 *
 * <p>One attempt per account and epoch runs at a time and its outcome is shared with every caller
 * waiting on it. Failures are backed off, and a {@link #reset} supersedes an in-flight attempt so a
 * stale result cannot install a session. Tokens are held only in memory.
 */
public final class CapeSessions {
	/** A token is usable for at least this long, so no request carries one about to expire. */
	static final long SESSION_MARGIN_MILLIS = 60L * 1000L;
	/** Upper bound on a trusted {@code expiresAt}, so a far-future answer cannot mint a lasting session. */
	static final long MAX_SESSION_MILLIS = 24L * 60L * 60L * 1000L;
	/**
	 * Backoff after a failed session attempt starts at 30 s and is capped at 30 min. Any
	 * Retry-After is passed to BackendRetry along with these.
	 */
	static final long FAILURE_BASE_MILLIS = 30L * 1000L;
	static final long FAILURE_MAX_MILLIS = 30L * 60L * 1000L;
	/** How long a caller waits for an in-flight session attempt it joined. */
	static final long SHARED_WAIT_MILLIS = 45L * 1000L;
	/**
	 * Every response body is read through BoundedBody with this 64 KiB cap.
	 */
	static final int MAX_JSON_BYTES = 64 * 1024;

	/**
	 * The challenge token must be 40 to 128 of these characters before it is ever sent back as a
	 * bearer header value.
	 */
	private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9._-]{40,128}");
	/**
	 * The server id must be 1 to 64 of these characters before it reaches the proof.
	 */
	private static final Pattern SERVER_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

	// Error codes that show a failed equip was not applied (or the cape is locked); any other code
	// with the same status leaves the outcome uncertain.
	private static final Set<String> EQUIP_UNAUTHORISED = Set.of("unauthorised");
	private static final Set<String> EQUIP_LOCKED = Set.of("cape_locked");
	private static final Set<String> EQUIP_INVALID = Set.of("invalid_cape", "invalid_json");
	private static final Set<String> EQUIP_TOO_SOON = Set.of("rate_limited", "too_many_changes");
	private static final Set<String> EQUIP_REFUSED = Set.of("admission_unavailable", "configuration_invalid");

	/** No request may wait indefinitely. */
	static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(6L);

	/** Produces the signed proof body answering the backend's challenge. */
	@FunctionalInterface
	public interface Proof {
		/**
		 * Any exception but InterruptedException is reported as PROOF_UNAVAILABLE. An interrupt
		 * propagates and ends the attempt as STALE.
		 */
		String forChallenge(String serverId) throws Exception;
	}

	/** An authenticated session for one account and epoch. */
	record Session(UUID account, long epoch, String token, long expiresAt) {
		/** The bearer token is secret and is left out. */
		@Override
		public String toString() {
			return "Session[" + account + ", expiresAt=" + expiresAt + "]";
		}
	}

	/** Why a session could not be obtained. */
	public enum Failure {
		/** A recent failure is still inside its backoff window. */
		BACKING_OFF, LIMITED, PROOF_UNAVAILABLE, PROOF_REJECTED, FAILED, MALFORMED, STALE
	}

	static final class SessionFailure extends Exception {
		final Failure failure;
		/**
		 * This is -1 after a transport failure, 0 when no HTTP status applies, and otherwise the
		 * response status.
		 */
		final int status;
		final OptionalLong retryAfter;

		SessionFailure(Failure failure, int status, OptionalLong retryAfter) {
			// Stack trace and suppression are disabled because one instance is rethrown to every
			// waiter. The message reads e.g. "LIMITED (429)"; a status of 0 or -1 is left out.
			super(failure + (status > 0 ? " (" + status + ")" : ""), null, false, false);
			this.failure = failure;
			this.status = status;
			this.retryAfter = retryAfter;
		}
	}

	/** The outcome of reading the signed-in account's own cape state. */
	public record StateResult(StateResult.Kind kind, OwnerCapeState state, int status, OptionalLong retryAfter,
			Failure sessionFailure) {
		public enum Kind {
			OWNER, NO_SESSION, AUTH_REJECTED, LIMITED, FAILED, MALFORMED
		}

		static StateResult of(Kind kind, int status, OptionalLong retryAfter) {
			return new StateResult(kind, null, status, retryAfter, null);
		}
	}

	/**
	 * The outcome of an equip write. A transport failure or an unrecognised answer leaves the durable
	 * effect unknown, so it is reported as {@link Kind#UNCERTAIN} rather than assumed either way.
	 */
	public record EquipResult(EquipResult.Kind kind, String equipped, int status, OptionalLong retryAfter) {
		public enum Kind {
			/** A 200; {@link #equipped} carries the saved cape, or the requested one if the answer does not name it. */
			SAVED,
			/** Provably not applied: no session could be obtained, or a definite write refusal. */
			NOT_APPLIED,
			/** A 403 lock: the cape cannot be changed right now. */
			LOCKED,
			/** Any other outcome whose durable effect is unknown; the caller must read state once. */
			UNCERTAIN
		}
	}

	private final String baseUrl;
	private final HttpClient http;
	private final LongSupplier clock;
	private final Duration requestTimeout;

	/**
	 * Guards every mutable field below.
	 */
	private final Object lock = new Object();
	private Session session;
	private Flight flight;
	/**
	 * Raised by every reset. An attempt started under an older epoch may neither install its
	 * session nor extend the backoff.
	 */
	private long epoch;
	private int failures;
	private long blockedUntil;
	/**
	 * This is the Retry-After floor of the last failure as an absolute clock time, or 0.
	 * clearFailedBackoff resets blockedUntil to this value rather than to 0.
	 */
	private long serverBlockedUntil;
	private SessionFailure lastFailure;

	private static final class Flight {
		final UUID account;
		final long epoch;
		final CompletableFuture<Session> result = new CompletableFuture<>();

		Flight(UUID account, long epoch) {
			this.account = account;
			this.epoch = epoch;
		}
	}

	public CapeSessions(String baseUrl, HttpClient http, LongSupplier clock) {
		this(baseUrl, http, clock, REQUEST_TIMEOUT);
	}

	CapeSessions(String baseUrl, HttpClient http, LongSupplier clock, Duration requestTimeout) {
		this.baseUrl = Objects.requireNonNull(baseUrl);
		this.http = Objects.requireNonNull(http);
		this.clock = Objects.requireNonNull(clock);
		this.requestTimeout = Objects.requireNonNull(requestTimeout);
	}

	/**
	 * Redirects are not followed, so a 3xx reaches callers as an ordinary non-200 status.
	 */
	public static HttpClient newHttpClient() {
		return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4))
				.followRedirects(HttpClient.Redirect.NEVER).build();
	}

	public void reset() {
		Flight abandoned;
		synchronized (lock) {
			epoch++;
			session = null;
			abandoned = flight;
			flight = null;
			failures = 0;
			blockedUntil = 0L;
			serverBlockedUntil = 0L;
			lastFailure = null;
		}
		// Completed after the lock is released. Anyone waiting on the abandoned attempt gets
		// STALE, which adds no backoff.
		if (abandoned != null) {
			abandoned.result.completeExceptionally(
					new SessionFailure(Failure.STALE, 0, OptionalLong.empty()));
		}
	}

	/** Forgets the backoff for the explicit Retry action, while preserving live Retry-After floors. */
	public long clearFailedBackoff() {
		synchronized (lock) {
			// -1 means there is nothing to clear. Otherwise the new deadline is returned as an
			// absolute clock time: either 0 or the server's floor.
			if (lastFailure == null) {
				return -1L;
			}
			blockedUntil = serverBlockedUntil;
			return blockedUntil;
		}
	}

	boolean hasSession(UUID account) {
		synchronized (lock) {
			// A token within 60 s of expiry counts as no session.
			return session != null && session.account.equals(account)
					&& session.expiresAt - SESSION_MARGIN_MILLIS > clock.getAsLong();
		}
	}

	/** The signed-in account's own cape state. */
	public StateResult ownerState(UUID account, Proof proof) throws InterruptedException {
		JsonObject body = new JsonObject();
		body.addProperty("uuid", account.toString());
		// At most two passes are made; a second 401 is returned as AUTH_REJECTED.
		for (int attempt = 0;; attempt++) {
			Session current;
			try {
				current = obtain(account, proof);
			} catch (SessionFailure failure) {
				return new StateResult(StateResult.Kind.NO_SESSION, null,
						failure.status, failure.retryAfter, failure.failure);
			}
			HttpResponse<String> response;
			try {
				response = http.send(request("/v1/capes/state", current.token)
						.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
						BoundedBody.ofString(MAX_JSON_BYTES));
			} catch (IOException e) {
				return StateResult.of(StateResult.Kind.FAILED, -1, OptionalLong.empty());
			}
			int status = response.statusCode();
			if (status == 200) {
				try {
					return new StateResult(StateResult.Kind.OWNER,
							OwnerCapeState.parse(response.body()), 200, OptionalLong.empty(), null);
				} catch (IllegalArgumentException e) {
					return StateResult.of(StateResult.Kind.MALFORMED, 200, OptionalLong.empty());
				}
			}
			if (status == 401) {
				// Clears the session only if it still holds this token, so a fresher one set by
				// another caller survives.
				invalidate(current.token);
				if (attempt == 0) {
					continue; // The token expired: obtain a new one and retry once.
				}
				return StateResult.of(StateResult.Kind.AUTH_REJECTED, 401, OptionalLong.empty());
			}
			if (status == 429 || status == 503) {
				return StateResult.of(StateResult.Kind.LIMITED, status, BackendRetry.retryAfterMillis(response));
			}
			return StateResult.of(StateResult.Kind.FAILED, status, OptionalLong.empty());
		}
	}

	/** Sets or clears the signed-in account's equipped cape. */
	public EquipResult equip(UUID account, Proof proof, String capeId) throws InterruptedException {
		JsonObject body = new JsonObject();
		// A null capeId is sent as JSON null, which asks for the equipped cape to be cleared.
		body.add("capeId", capeId == null ? JsonNull.INSTANCE : new JsonPrimitive(capeId));
		for (int attempt = 0;; attempt++) {
			Session current;
			try {
				current = obtain(account, proof);
			} catch (SessionFailure failure) {
				// No PUT has been sent without a session.
				return new EquipResult(EquipResult.Kind.NOT_APPLIED, null, failure.status, failure.retryAfter);
			}
			HttpResponse<String> response;
			try {
				response = http.send(request("/v1/capes/equipped", current.token)
						.PUT(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
						BoundedBody.ofString(MAX_JSON_BYTES));
			} catch (IOException e) {
				// The request may have left the machine: nothing is known about the durable effect.
				return new EquipResult(EquipResult.Kind.UNCERTAIN, null, -1, OptionalLong.empty());
			}
			int status = response.statusCode();
			String answer = response.body();
			OptionalLong retryAfter = BackendRetry.retryAfterMillis(response);
			switch (status) {
				case 200 -> {
					return new EquipResult(EquipResult.Kind.SAVED,
							savedCape(answer, capeId), 200, OptionalLong.empty());
				}
				case 401 -> {
					invalidate(current.token);
					// Only the recognised unauthorised code shows the PUT was not applied, and
					// that is what makes resending it safe.
					if (!ErrorEnvelope.is(answer, EQUIP_UNAUTHORISED)) {
						// Any other 401 leaves the outcome unknown.
						return new EquipResult(EquipResult.Kind.UNCERTAIN, null, 401, retryAfter);
					}
					if (attempt == 0) {
						continue; // The bearer token expired: obtain a new one and retry once.
					}
					return new EquipResult(EquipResult.Kind.NOT_APPLIED, null, 401, OptionalLong.empty());
				}
				case 403 -> {
					return new EquipResult(ErrorEnvelope.is(answer, EQUIP_LOCKED)
							? EquipResult.Kind.LOCKED : EquipResult.Kind.UNCERTAIN, null, 403, retryAfter);
				}
				case 429 -> {
					return new EquipResult(ErrorEnvelope.is(answer, EQUIP_TOO_SOON)
							? EquipResult.Kind.NOT_APPLIED : EquipResult.Kind.UNCERTAIN, null, 429, retryAfter);
				}
				case 503 -> {
					return new EquipResult(ErrorEnvelope.is(answer, EQUIP_REFUSED)
							? EquipResult.Kind.NOT_APPLIED : EquipResult.Kind.UNCERTAIN, null, 503, retryAfter);
				}
				case 400 -> {
					return new EquipResult(ErrorEnvelope.is(answer, EQUIP_INVALID)
							? EquipResult.Kind.NOT_APPLIED : EquipResult.Kind.UNCERTAIN, null, 400, retryAfter);
				}
				default -> {
					return new EquipResult(EquipResult.Kind.UNCERTAIN, null, status, retryAfter);
				}
			}
		}
	}

	/**
	 * Sends a request with a valid session, retrying once with a new session on a 401. Returns
	 * {@code null} when no proof could be made or it was rejected.
	 */
	public HttpResponse<String> withSession(UUID account, Proof proof, String method, String path, String json)
			throws IOException, InterruptedException {
		// Unlike ownerState, a transport error from the request itself propagates as IOException.
		// A second 401 is returned to the caller as is.
		for (int attempt = 0;; attempt++) {
			Session current;
			try {
				current = obtain(account, proof);
			} catch (SessionFailure failure) {
				if (failure.failure == Failure.PROOF_UNAVAILABLE
						|| failure.failure == Failure.PROOF_REJECTED) {
					return null;
				}
				throw new IOException("no cape session: " + failure.getMessage());
			}
			HttpRequest.BodyPublisher body = json == null ? HttpRequest.BodyPublishers.noBody()
					: HttpRequest.BodyPublishers.ofString(json);
			HttpResponse<String> response = http.send(
					request(path, current.token).method(method, body).build(),
					BoundedBody.ofString(MAX_JSON_BYTES));
			if (response.statusCode() != 401) {
				return response;
			}
			invalidate(current.token);
			if (attempt > 0) {
				return response;
			}
		}
	}

	/**
	 * An explicit JSON null means the cape was cleared. A missing, non-primitive or ill-formed id,
	 * or an unreadable body, falls back to the requested id.
	 */
	private static String savedCape(String body, String requested) {
		try {
			JsonElement equipped = StrictJson.object(body).get("equipped");
			if (equipped != null && equipped.isJsonNull()) {
				return null;
			}
			if (equipped == null || !equipped.isJsonPrimitive()
					|| !OwnerCapeState.CAPE_ID.matcher(equipped.getAsString()).matches()) {
				return requested;
			}
			return equipped.getAsString();
		} catch (RuntimeException e) {
			return requested;
		}
	}

	Session obtain(UUID account, Proof proof) throws SessionFailure, InterruptedException {
		Flight mine = null;
		Flight shared;
		synchronized (lock) {
			long now = clock.getAsLong();
			// A session for another account is dropped first, so it is never handed out.
			if (session != null && !session.account.equals(account)) {
				session = null;
			}
			if (session != null && session.expiresAt - SESSION_MARGIN_MILLIS > now) {
				return session;
			}
			session = null;
			// Only an attempt for the same account and the current epoch is joined. Joining skips
			// the backoff check because that attempt is already running.
			if (flight != null && flight.account.equals(account) && flight.epoch == epoch) {
				shared = flight;
			} else {
				if (now < blockedUntil && lastFailure != null) {
					// The remaining wait is reported; e.g. blockedUntil 50000 at now 20000 gives
					// 30000 ms.
					throw new SessionFailure(Failure.BACKING_OFF, lastFailure.status,
							OptionalLong.of(blockedUntil - now));
				}
				mine = new Flight(account, epoch);
				// Replacing a flight for another account leaves that attempt to finish and
				// complete its own waiters.
				flight = mine;
				shared = mine;
			}
		}
		if (mine == null) {
			return await(shared);
		}

		Session established;
		// establish runs outside the lock, so the network round trips and the proof do not block
		// other callers.
		try {
			established = establish(account, proof, mine.epoch);
		} catch (SessionFailure failure) {
			finishFailed(mine, failure);
			throw failure;
		} catch (InterruptedException e) {
			// An interrupt ends the attempt as STALE, which finishFailed does not count towards
			// backoff.
			finishFailed(mine, new SessionFailure(Failure.STALE, 0, OptionalLong.empty()));
			throw e;
		} catch (RuntimeException e) {
			// Any unexpected runtime exception counts as an ordinary FAILED attempt.
			SessionFailure failure = new SessionFailure(Failure.FAILED, 0, OptionalLong.empty());
			finishFailed(mine, failure);
			throw failure;
		}

		synchronized (lock) {
			// A reset or another account may already have replaced the flight, so only this
			// attempt's own flight is cleared.
			if (flight == mine) {
				flight = null;
			}
			// The session is installed only if no reset happened since the attempt began.
			// Otherwise the caller and the joiners get STALE.
			if (mine.epoch == epoch) {
				session = established;
				failures = 0;
				blockedUntil = 0L;
				serverBlockedUntil = 0L;
				lastFailure = null;
				mine.result.complete(established);
				return established;
			}
		}
		SessionFailure stale = new SessionFailure(Failure.STALE, 0, OptionalLong.empty());
		mine.result.completeExceptionally(stale);
		throw stale;
	}

	/**
	 * A joiner gives up after 45 s with FAILED. The attempt itself carries on, and this timeout
	 * adds no backoff.
	 */
	private Session await(Flight shared) throws SessionFailure, InterruptedException {
		try {
			return shared.result.get(SHARED_WAIT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof SessionFailure failure) {
				throw failure;
			}
			throw new SessionFailure(Failure.FAILED, 0, OptionalLong.empty());
		} catch (TimeoutException e) {
			throw new SessionFailure(Failure.FAILED, 0, OptionalLong.empty());
		}
	}

	private void finishFailed(Flight mine, SessionFailure failure) {
		synchronized (lock) {
			if (flight == mine) {
				flight = null;
			}
			// STALE results and results from an older epoch leave the backoff state untouched.
			if (mine.epoch == epoch && failure.failure != Failure.STALE) {
				failures++;
				long wait = BackendRetry.backoffMillis(
						failures, FAILURE_BASE_MILLIS, FAILURE_MAX_MILLIS, failure.retryAfter);
				long now = clock.getAsLong();
				blockedUntil = now + wait;
				// For example, a Retry-After of 120000 ms at now 1000 keeps 121000 as the floor
				// for clearFailedBackoff.
				serverBlockedUntil = failure.retryAfter.isPresent()
						? now + failure.retryAfter.getAsLong() : 0L;
				lastFailure = failure;
			}
		}
		mine.result.completeExceptionally(failure);
	}

	void invalidate(String token) {
		synchronized (lock) {
			if (session != null && session.token.equals(token)) {
				session = null;
			}
		}
	}

	private Session establish(UUID account, Proof proof, long startedEpoch)
			throws SessionFailure, InterruptedException {
		JsonObject body = new JsonObject();
		body.addProperty("uuid", account.toString());
		HttpResponse<String> start = send(request("/v1/capes/session", null)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
		checkStatus(start);

		String token;
		String serverId;
		try {
			JsonObject challenge = StrictJson.object(start.body());
			token = StrictJson.string(challenge, "token");
			serverId = StrictJson.string(challenge, "serverId");
		} catch (RuntimeException e) {
			throw new SessionFailure(Failure.MALFORMED, 200, OptionalLong.empty());
		}
		if (!TOKEN.matcher(token).matches() || !SERVER_ID.matcher(serverId).matches()) {
			throw new SessionFailure(Failure.MALFORMED, 200, OptionalLong.empty());
		}

		final String proofBody;
		try {
			proofBody = proof.forChallenge(serverId);
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			throw new SessionFailure(Failure.PROOF_UNAVAILABLE, 0, OptionalLong.empty());
		}
		// Re-checked after the proof, which may take long, so that a reset in the meantime stops
		// the proof from being sent.
		synchronized (lock) {
			if (startedEpoch != epoch) {
				throw new SessionFailure(Failure.STALE, 0, OptionalLong.empty());
			}
		}

		// The challenge token serves as the bearer here and, once verified, becomes the session
		// token.
		HttpResponse<String> verified = send(request("/v1/capes/session/verify", token)
				.POST(HttpRequest.BodyPublishers.ofString(proofBody)).build());
		// Tested before checkStatus, which would report a 401 merely as FAILED.
		if (verified.statusCode() == 401) {
			throw new SessionFailure(Failure.PROOF_REJECTED, 401, OptionalLong.empty());
		}
		checkStatus(verified);
		long expiresAt;
		try {
			expiresAt = StrictJson.wholeNumber(StrictJson.object(verified.body()), "expiresAt");
		} catch (RuntimeException e) {
			// A missing or malformed expiry is treated as out of range.
			expiresAt = -1L;
		}
		long now = clock.getAsLong();
		// Only expiries in (now, now + 24 h] are accepted; at now 1000000 the latest is 87400000.
		if (expiresAt <= now || expiresAt > now + MAX_SESSION_MILLIS) {
			throw new SessionFailure(Failure.MALFORMED, 200, OptionalLong.empty());
		}
		return new Session(account, startedEpoch, token, expiresAt);
	}

	private HttpResponse<String> send(HttpRequest request) throws SessionFailure, InterruptedException {
		try {
			return http.send(request, BoundedBody.ofString(MAX_JSON_BYTES));
		} catch (IOException e) {
			// -1 marks a transport failure rather than an HTTP status.
			throw new SessionFailure(Failure.FAILED, -1, OptionalLong.empty());
		}
	}

	private static void checkStatus(HttpResponse<String> response) throws SessionFailure {
		int status = response.statusCode();
		// Only 429 and 503 carry a Retry-After into the failure, and so into backoff.
		if (status == 429 || status == 503) {
			throw new SessionFailure(Failure.LIMITED, status, BackendRetry.retryAfterMillis(response));
		}
		if (status != 200) {
			throw new SessionFailure(Failure.FAILED, status, OptionalLong.empty());
		}
	}

	private HttpRequest.Builder request(String path, String bearer) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
				.timeout(requestTimeout).header("Content-Type", "application/json");
		if (bearer != null) {
			builder.header("Authorization", "Bearer " + bearer);
		}
		return builder;
	}
}
