package com.brisarix.client.preset;

import com.google.gson.JsonObject;
import com.brisarix.client.BrisarixClient;
import com.brisarix.client.badge.BoundedBody;
import com.brisarix.client.badge.ErrorEnvelope;
import com.brisarix.client.badge.StrictJson;
import com.brisarix.client.cosmetics.cape.remote.CapeSessions;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

/**
 * Cloud preset sharing against the server's {@code /v1/presets} API. Uploading and deleting go
 * through a signed {@link Session}; fetching is an open read.
 *
 * <p>All calls run on the caller's thread. The codes this client uploaded are remembered in a
 * plain file, one per line, so {@link #created} can tell which ones it may offer to delete; the
 * server still decides.</p>
 */
public final class PresetCloud {
    /** Sends a signed request to the server. */
    @FunctionalInterface
    public interface Session {
        HttpResponse<String> send(String method, String path, String json) throws IOException, InterruptedException;
    }

    /** A failed preset call, carrying a readable failure reason. */
    public static final class Failure extends Exception {
        Failure(String reason) {
            // The reason is the whole message. Suppression and the stack trace are switched off,
            // since the failure only carries text for the player.
            super(reason, null, false, false);
        }
    }

    private static final Duration TIMEOUT = Duration.ofSeconds(8);
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    /** The failure reasons for a missing or rejected session and for transport failures. */
    static final String NO_SESSION = "your account could not be verified";
    public static final String UNREACHABLE = "the server could not be reached";

    /** How many new codes one player may share per day. */
    public static final int DAILY_CODES = 20;

    /** How many live codes one player may have at once. */
    public static final int LIVE_CODES = 200;

    private final String baseUrl;
    private final HttpClient http;
    private final Path codesFile;

    public PresetCloud(String baseUrl, HttpClient http, Path codesFile) {
        // A null base URL becomes empty, which send() reads as no server configured.
        this.baseUrl = baseUrl == null ? "" : baseUrl;
        this.http = http;
        this.codesFile = codesFile;
    }

    /**
     * A cloud bound to the config directory's own code file.
     */
    public static PresetCloud inConfigDir(String baseUrl, Path configDir) {
        return new PresetCloud(baseUrl, CapeSessions.newHttpClient(), configDir.resolve("brisarix").resolve("preset-codes.txt"));
    }

    /**
     * Uploads the preset bytes and returns the short code the server assigned. A missing or
     * malformed code in the answer counts as a failure.
     *
     * @throws Failure with a readable reason when the server refuses or is unreachable
     */
    public String upload(Session session, byte[] data) throws Failure, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("data", Base64.getEncoder().encodeToString(data));
        HttpResponse<String> response = send(session, "POST", "/v1/presets", body.toString());
        String code = null;
        // The two 429 limits are told apart by the error code in the body. A 429 with any other
        // code leaves code null and ends in the generic failure below.
        if (response.statusCode() == 429 && ErrorEnvelope.is(response.body(), Set.of("too_many_presets"))) {
            throw new Failure("you have shared " + DAILY_CODES + " new codes today");
        }
        if (response.statusCode() == 429 && ErrorEnvelope.is(response.body(), Set.of("too_many_live_presets"))) {
            throw new Failure("you have " + LIVE_CODES + " shared codes; delete old ones to get short codes again, or use the long code");
        }
        if (response.statusCode() == 200) {
            // Any status other than 200 leaves code null. So does a 200 whose code field cannot be
            // read, because field() returns null.
            code = PresetShareCode.shortCode(field(response.body(), "code"));
        }
        if (code == null) {
            throw new Failure("the server could not make a code");
        }
        remember(code); // so the code can be deleted later
        return code;
    }

    /**
     * Fetches a code's preset bytes. An open read: needs no session.
     *
     * @throws Failure with a readable reason: no preset, too many lookups, damaged answer, or unreachable
     */
    public byte[] fetch(String code) throws Failure, InterruptedException {
        HttpResponse<String> response;
        try {
            // The fetch is a plain GET without a session. Its body is read through BoundedBody
            // with the 64 KiB limit.
            response = http.send(
                    HttpRequest.newBuilder(URI.create(baseUrl + "/v1/presets/" + code)).timeout(TIMEOUT).GET().build(),
                    BoundedBody.ofString(MAX_RESPONSE_BYTES)
            );
        } catch (IOException | IllegalArgumentException e) {
            throw new Failure(UNREACHABLE);
        }
        return switch (response.statusCode()) {
            case 200 -> {
                try {
                    // A missing field and invalid Base64 both throw a RuntimeException from the
                    // decoder, and both are reported as a damaged answer.
                    yield Base64.getDecoder().decode(field(response.body(), "data"));
                } catch (RuntimeException e) {
                    throw new Failure("the server's answer was damaged");
                }
            }
            case 404 -> throw new Failure("no preset has this code");
            case 429 -> throw new Failure("too many lookups, try again in a moment");
            default -> throw new Failure(UNREACHABLE);
        };
    }

    /**
     * Deletes a shared code. A 200, 404 or 403 answer also drops the remembered code.
     *
     * @throws Failure with a readable reason (403 keeps its own wording)
     */
    public void delete(Session session, String code) throws Failure, InterruptedException {
        HttpResponse<String> response = send(session, "DELETE", "/v1/presets/" + code, null);
        // A 404 means the code is gone and a 403 means it was never ours. Either way it no longer
        // belongs in the remembered list.
        if (response.statusCode() == 200 || response.statusCode() == 404 || response.statusCode() == 403) {
            forget(code);
        }
        if (response.statusCode() == 403) {
            throw new Failure("only the player who shared this code can delete it");
        }
        // A 404 counts as success: the code is already gone.
        if (response.statusCode() != 200 && response.statusCode() != 404) {
            throw new Failure(UNREACHABLE);
        }
    }

    /** Whether this client uploaded the code. */
    public synchronized boolean created(String code) {
        // The file is read on every call. A code matches only as an exact whole line.
        return codes().contains(code);
    }

    /**
     * A signed call: a missing session or a 401 answer fails with {@link #NO_SESSION}, transport
     * errors with {@link #UNREACHABLE}; any other answer is returned to the caller.
     */
    private HttpResponse<String> send(Session session, String method, String path, String json) throws Failure, InterruptedException {
        if (baseUrl.isEmpty()) {
            throw new Failure(UNREACHABLE); // no server configured
        }
        HttpResponse<String> response;
        try {
            // Without a session no request is sent, and the null response is handled below.
            response = session == null ? null : session.send(method, path, json);
        } catch (IOException | IllegalArgumentException e) {
            throw new Failure(UNREACHABLE);
        }
        // 'null' (absent session) falls through to the same session failure as a 401.
        if (response == null || response.statusCode() == 401) {
            throw new Failure(NO_SESSION);
        }
        return response;
    }

    /** One top-level string field of a server answer. */
    private static String field(String body, String name) {
        try {
            return StrictJson.string(StrictJson.object(body), name);
        } catch (RuntimeException e) {
            return null; // a broken answer yields no field rather than a crash
        }
    }

    // --- The remembered codes: the ones this client uploaded, one per line ---

    private List<String> codes() {
        try {
            // A missing file means no codes. A read failure also yields an empty list, so
            // created() answers false.
            return Files.isRegularFile(codesFile) ? Files.readAllLines(codesFile, StandardCharsets.UTF_8) : List.of();
        } catch (IOException e) {
            BrisarixClient.LOGGER.warn("Failed to read {}: {}", codesFile, e.toString());
            return List.of();
        }
    }

    /**
     * Synchronized with forget and created, so on this instance the duplicate check and the append
     * cannot interleave with a rewrite.
     */
    private synchronized void remember(String code) {
        if (codes().contains(code)) {
            return;
        }
        try {
            Files.createDirectories(codesFile.getParent());
            // APPEND keeps the earlier lines. The trailing newline keeps one code per line for
            // readAllLines.
            Files.writeString(codesFile, code + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            BrisarixClient.LOGGER.warn("Failed to remember the shared preset code: {}", e.toString());
        }
    }

    private synchronized void forget(String code) {
        List<String> kept = new ArrayList<>(codes());
        // The file is rewritten only when the code was present. Since remember never writes a
        // duplicate, removing the first match removes it completely.
        if (kept.remove(code)) {
            try {
                // The default options truncate and rewrite the whole file with the remaining
                // codes.
                Files.write(codesFile, kept, StandardCharsets.UTF_8);
            } catch (IOException e) {
                BrisarixClient.LOGGER.warn("Failed to forget the deleted preset code: {}", e.toString());
            }
        }
    }
}
