/*
 * Wraps one HTTP client that never follows redirects. Each GET goes through send, which accepts
 * only status 200 and closes the body otherwise. fetch reads a capped body into memory. download
 * streams to a sibling .part file while hashing, and moves it onto dest only when both the byte
 * count and the SHA-256 equal the values passed in. postJson sends a JSON body and accepts any 2xx
 * status.
 */
package com.brisarix.client.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;

/**
 * Bounded HTTP fetches: the body cap is enforced while reading, not by trusting
 * {@code Content-Length}. Redirects are not followed.
 */
public final class Http {
    /**
     * One client is shared by all calls. With redirects set to NEVER, a 3xx response reaches send
     * and fails its 200 check instead of being followed.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /**
     * Sent as the User-Agent header on both GET and POST requests.
     */
    private final String userAgent;

    public Http(String userAgent) {
        this.userAgent = userAgent;
    }

    public byte[] fetch(String url, int maxBytes) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = send(url, Duration.ofSeconds(20));
        try (InputStream in = response.body()) {
            // Reading one byte past the cap is how an oversize body is detected. With maxBytes
            // 65536, a 65537-byte result throws, while exactly 65536 bytes is returned.
            byte[] bytes = in.readNBytes(maxBytes + 1);
            if (bytes.length > maxBytes) {
                throw new IOException("response larger than " + maxBytes + " bytes");
            }
            return bytes;
        }
    }

    /** POSTs a JSON body; any non-2xx status is an {@link IOException}. */
    public void postJson(String url, String json) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", userAgent)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();
        // The body is discarded, so only the status code decides the outcome.
        int code = client.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
        // Integer division groups statuses by hundreds: 204 / 100 is 2 and passes, while 301 / 100
        // is 3 and throws.
        if (code / 100 != 2) {
            throw new IOException("HTTP " + code + " for " + url);
        }
    }

    /**
     * Downloads {@code url} to {@code dest} while hashing it, aborting past
     * {@code size} bytes, and promotes {@code dest.part → dest} only when the size and
     * SHA-256 match the (already signed) manifest values.
     */
    public void download(String url, Path dest, long size, String sha256)
            throws IOException, InterruptedException {
        Path part = dest.resolveSibling(dest.getFileName() + ".part");
        // A leftover .part file from an earlier attempt is removed, so the new file and its hash
        // hold only this download.
        Files.deleteIfExists(part);
        // Requires usable space of twice the size plus 16 MiB (16L << 20 = 16,777,216). For
        // example, a 10 MiB JAR needs at least 36 MiB free on dest's file store.
        if (Files.getFileStore(dest.getParent()).getUsableSpace() < size * 2 + (16L << 20)) {
            throw new IOException("not enough free disk space for the update");
        }
        HttpResponse<InputStream> response = send(url, Duration.ofMinutes(5));
        MessageDigest md;
        try {
            // A missing SHA-256 provider is raised as an unchecked error, not as a download
            // IOException.
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        long got = 0;
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(part)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                got += n;
                // The cap is checked before the chunk is hashed or written, so the .part file
                // never holds more than size bytes.
                if (got > size) {
                    throw new IOException("download larger than the signed size");
                }
                md.update(buf, 0, n);
                out.write(buf, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            // A failed read, a failed write or an oversize body all delete the partial file before
            // the exception propagates.
            Files.deleteIfExists(part);
            throw e;
        }
        String hash = HexFormat.of().formatHex(md.digest());
        // A short body (got < size) is caught here, because the loop stops only oversize ones.
        // HexFormat.of() yields lowercase hex, so sha256 must be lowercase to match.
        if (got != size || !hash.equals(sha256)) {
            Files.deleteIfExists(part);
            throw new IOException("download does not match the signed size/hash ("
                    + got + " bytes, " + hash + ")");
        }
        Store.moveReplacing(part, dest);
    }

    private HttpResponse<InputStream> send(String url, Duration timeout)
            throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header("User-Agent", userAgent)
                .header("Cache-Control", "no-cache")
                .GET()
                .build();
        // The body comes back as an open stream, and the caller closes it.
        HttpResponse<InputStream> response = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // On a non-200 status the unread body is closed before throwing, so the stream is not
            // left open.
            response.body().close();
            throw new IOException("HTTP " + response.statusCode() + " for " + url);
        }
        return response;
    }
}
