package com.brisarix.client.cosmetics.headwear;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.BrisarixClient;
import com.brisarix.client.badge.BackendRetry;
import com.brisarix.client.badge.BoundedBody;
import com.brisarix.client.badge.StrictJson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import net.minecraft.class_2960;

/**
 * The downloaded hats: the live catalog of them and their parsed bundles.
 *
 * <p>Unlike the built-in {@link HatVariant variants}, a hat here arrives from the API. The catalog is fetched
 * on the first tick and again whenever {@link #refreshCatalog} asks; a bundle is fetched only for a hat that
 * {@link #want} named. Bundles are kept in an on-disk cache, keyed by id, version and checksum, so a hat worn
 * before opens from disk instead of the network. The cache is pruned to the hats the catalog lists, and
 * temporaries older than an hour are removed. A downloaded bundle is read only up to the bundle limit, so an
 * oversize bundle is cut off rather than read whole. A hat whose download fails is remembered with its own
 * backoff, so one bad bundle cannot stall the rest.
 */
public final class HatRegistry implements AutoCloseable {

    /**
     * Bundles are fetched from this path's sibling "/v1/hats/bundle/<id>/<version>", built in
     * download().
     */
    static final String CATALOG_PATH = "/v1/hats/catalog";
    /** The least time between catalog fetches after a complete one. */
    static final long MIN_CATALOG_SPACING_MILLIS = 5_000L;
    /**
     * Base and ceiling for BackendRetry.backoffMillis, used for both catalog and per-hat backoff.
     * RETRY_MILLIS is also the fixed pause after a task is refused or throws.
     */
    static final long RETRY_MILLIS = 20_000L;
    static final long RETRY_MAX_MILLIS = 300_000L;
    /**
     * 1,048,576 bytes is 1 MiB, the cap handed to BoundedBody for the catalog body.
     */
    private static final int MAX_CATALOG_BYTES = 1_048_576;
    /**
     * A list longer than this rejects the whole catalog instead of keeping the first 512.
     */
    private static final int MAX_LISTED = 512;
    /**
     * Once this many ids are held, every further id is ignored, valid or not.
     */
    private static final int MAX_WANTED = 4096;
    private static final long STALE_TEMP_MILLIS = 3_600_000L;
    /**
     * Lowercase only, but the catalog checksum is lowercased before matching, so uppercase hex is
     * accepted.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * The game-client surface the registry needs: turn bytes into a live texture and let it go again. Kept
     * as an interface so this logic is testable without a game.
     */
    public interface Textures {
        /** Uploads {@code png} as a live texture for the hat {@code key} at {@code version}. */
        class_2960 upload(String key, long version, byte[] png) throws IOException;

        /** Frees a texture from {@link #upload}. */
        void release(class_2960 texture);
    }

    /**
     * A delivered hat, ready to wear. {@code resting} is the {@link HatRenderBridge.Worn hand-off} for the
     * calm (no-tip) hat, prebuilt once here so a calm hat is drawn without a fresh allocation per frame.
     */
    public record Delivered(String id, long version, String name, boolean tips, HatMesh mesh,
            class_2960 texture, HatRenderBridge.Worn resting) {}

    /** A catalog entry: the small metadata, enough to revalidate a cached bundle and know the name. */
    record Listed(String id, String name, long version, String sha256) {
        /** The on-disk cache file for this exact bundle revision: id, version, and its checksum. */
        String fileName() {
            // For example, id "straw" at version 3 becomes "straw-3-<64 hex>.bundle". Changing
            // this format leaves old files unmatched, and prune() deletes them on the next
            // complete catalog.
            return id + "-" + version + "-" + sha256 + ".bundle";
        }
    }

    /**
     * count is the consecutive failures of one exact entry. until is the clock() time before which
     * missing() skips that entry.
     */
    private record Failure(int count, long until) {}

    private final String baseUrl;
    private final HttpClient http;
    private final ExecutorService executor;
    private final Executor clientThread;
    private final LongSupplier clock;
    private final Path cacheDir;
    private final Textures textures;

    /** The live catalog the backend advertised, or empty before the first fetch has been parsed. */
    private Map<String, Listed> listed = Map.of();
    /** The bundles currently downloaded and uploaded, keyed by hat id. */
    private final Map<String, Delivered> loaded = new HashMap<>();
    /** Per-hat failure memory, keyed by the entry it failed so a new version is tried at once. */
    private final Map<Listed, Failure> failures = new HashMap<>();

    /** The hat ids asked for through {@link #want}. */
    private final Set<String> wanted = ConcurrentHashMap.newKeySet();
    /** Whether a catalog fetch has been asked for and not yet started (absorbs same-tick re-requests). */
    private boolean catalogWanted = true;
    /**
     * These fields are read and written on the client thread: tick, applyCatalog, loaded, failed
     * and the refusal callbacks. The worker hands results back through clientThread.
     */
    private boolean catalogInFlight;
    private boolean bundleInFlight;
    private long nextCatalog;
    private long bundleNotBefore;
    private int catalogFailures;
    /**
     * Volatile so a close() from another thread is seen by later client-thread callbacks.
     */
    private volatile boolean closed;

    public HatRegistry(String baseUrl, HttpClient http, ExecutorService executor, Executor clientThread,
            LongSupplier clock, Path cacheDir, Textures textures) {
        // A null base URL becomes "", and tick() treats that as disabled.
        this.baseUrl = baseUrl == null ? "" : baseUrl;
        this.http = http;
        this.executor = executor;
        this.clientThread = clientThread;
        this.clock = clock;
        this.cacheDir = cacheDir;
        this.textures = textures;
    }

    /** The downloaded, ready-to-wear hat for {@code id}, or null while it is not downloaded and decoded. */
    public Delivered get(String id) {
        return id == null ? null : loaded.get(id);
    }

    /** Whether the backend advertised this hat, which is what makes it wearable. */
    public boolean listed(String id) {
        return id != null && listed.containsKey(id);
    }

    /** The catalogued display name, or null if unknown. */
    public String name(String id) {
        Listed entry = id == null ? null : listed.get(id);
        return entry == null ? null : entry.name();
    }

    /** Every hat the current catalog lists. */
    public Collection<String> ids() {
        // A view of the current map only; a later catalog replaces the map, so a held collection
        // keeps the old list.
        return listed.keySet();
    }

    /**
     * Records that {@code id} is wanted, so its bundle is fetched on a later tick once the catalog lists it.
     * Only structurally-valid, non-reserved ids are accepted and the set is capped, so a stream of bogus ids
     * costs nothing.
     */
    public void want(String id) {
        // The size check runs first, so when the set is full a well-formed id is dropped too.
        if (id == null || wanted.size() >= MAX_WANTED || !HatState.ID.matcher(id).matches()
                || HatVariant.reserved(id)) {
            return;
        }
        wanted.add(id);
    }

    /** Asks for the catalog to be fetched again on a later tick, no sooner than its spacing allows. */
    public void refreshCatalog() {
        catalogWanted = true;
    }

    public void tick() {
        if (closed || baseUrl.isEmpty()) {
            return;
        }
        long now = clock.getAsLong();
        if (catalogWanted && !catalogInFlight && now >= nextCatalog) {
            fetchCatalog(now);
        }
        // Nothing is fetched until a parsed catalog lists at least one hat.
        if (!bundleInFlight && now >= bundleNotBefore && !listed.isEmpty()) {
            List<Listed> missing = missing(now);
            if (missing != null) {
                fetchBundles(missing, now);
            }
        }
    }

    // --- The catalog: the advertised hats ---

    private void fetchCatalog(long now) {
        // Set before submitting so the next tick cannot start a second fetch. catalogWanted is
        // cleared so a refresh asked for during the flight queues exactly one more.
        catalogInFlight = true;
        catalogWanted = false;
        submit(() -> {
            Map<String, Listed> entries = new LinkedHashMap<>();
            // reached means a 200 with a parseable top level. complete means every entry was valid
            // as well.
            boolean reached = false, complete = false;
            long retryAfter = 0L;
            try {
                HttpResponse<String> response =
                        http.send(request(CATALOG_PATH), BoundedBody.ofString(MAX_CATALOG_BYTES));
                if (response.statusCode() != 200) {
                    throw Status.of(response);
                }
                complete = parseCatalog(response.body(), entries);
                reached = true;
                if (complete) {
                    // Only a complete catalog prunes, so a hat whose entry was malformed this time
                    // keeps its cached bundle.
                    prune(entries.values());
                }
            } catch (IOException | RuntimeException e) {
                if (e instanceof Status s) {
                    retryAfter = s.retryAfter;
                }
                BrisarixClient.LOGGER.warn("Could not refresh the hat catalog ({})", describe(e));
            } catch (InterruptedException e) {
                // close() uses shutdownNow, which interrupts a blocked send. Nothing is posted
                // back, and a closed registry ignores callbacks anyway.
                Thread.currentThread().interrupt();
                return;
            }
            boolean reachedFinal = reached, completeFinal = complete;
            long retryAfterFinal = retryAfter;
            // entries is not touched on this thread after the hand-off.
            clientThread.execute(() -> applyCatalog(reachedFinal, completeFinal, entries, retryAfterFinal));
        }, () -> {
            // Runs when the pool refuses the task or it throws. It re-arms the fetch no sooner
            // than RETRY_MILLIS from the tick that started it.
            catalogInFlight = false;
            catalogWanted = true;
            nextCatalog = Math.max(nextCatalog, now + RETRY_MILLIS);
        });
    }

    /** Parses the catalog into {@code into}, skipping one malformed entry rather than failing the whole list. */
    static boolean parseCatalog(String text, Map<String, Listed> into) {
        JsonObject object = StrictJson.object(text);
        // The top-level version must be a whole number, though its value is unused. A failure here
        // throws out of the method, so the fetch counts as not reached.
        StrictJson.wholeNumber(object, "version");
        JsonElement array = object.get("hats");
        if (array == null || !array.isJsonArray() || array.getAsJsonArray().size() > MAX_LISTED) {
            throw new IllegalArgumentException("hats");
        }
        boolean complete = true;
        for (JsonElement element : array.getAsJsonArray()) {
            try {
                JsonObject hat = element.getAsJsonObject();
                String id = StrictJson.string(hat, "id");
                String name = StrictJson.string(hat, "name");
                // Lowercased so fileName() and record equality see one spelling of the checksum.
                String sha256 = StrictJson.string(hat, "sha256").toLowerCase(Locale.ROOT);
                long version = StrictJson.wholeNumber(hat, "version");
                if (!HatState.ID.matcher(id).matches()
                        || HatVariant.reserved(id)
                        || !SHA256.matcher(sha256).matches()
                        || version < 0
                        || !HatBundle.validName(name)
                        || into.containsKey(id)) {
                    throw new IllegalArgumentException("entry");
                }
                into.put(id, new Listed(id, name, version, sha256));
            } catch (RuntimeException malformed) {
                complete = false;
            }
        }
        return complete;
    }

    private void applyCatalog(boolean reached, boolean complete, Map<String, Listed> entries, long retryAfter) {
        if (closed) {
            return;
        }
        catalogInFlight = false;
        long now = clock.getAsLong();
        if (reached) {
            // Applied even when incomplete, so a hat with a malformed entry stops being listed
            // until a later fetch.
            listed = Collections.unmodifiableMap(entries);
            // Drop any uploaded hat whose version the catalog no longer lists, so a re-uploaded hat is
            // replaced rather than kept.
            loaded.values().removeIf(hat -> {
                Listed entry = entries.get(hat.id());
                boolean gone = entry == null || entry.version() != hat.version();
                if (gone) {
                    textures.release(hat.texture());
                }
                return gone;
            });
            // Listed is a record, so equality covers id, name, version and checksum. Any change,
            // including the name, drops the backoff and the hat is tried at once.
            failures.keySet().retainAll(entries.values());
        }
        if (reached && complete) {
            catalogFailures = 0;
            nextCatalog = now + MIN_CATALOG_SPACING_MILLIS;
            BrisarixClient.LOGGER.info("Hat catalog: {} delivered hat(s), fetched when needed", entries.size());
        } else {
            // Both an unreached and an incomplete catalog count as a failure. The count resets
            // only on a complete one.
            catalogFailures++;
            catalogWanted = true;
            nextCatalog = now + BackendRetry.backoffMillis(catalogFailures, RETRY_MILLIS, RETRY_MAX_MILLIS,
                    retryAfter > 0L ? OptionalLong.of(retryAfter) : OptionalLong.empty());
        }
    }

    // --- The bundles: a hat's own model and texture ---

    /**
     * The catalogued hats that are wanted and not yet loaded, or null if there is nothing to fetch now. A hat
     * still backing off after a failure is skipped.
     */
    private List<Listed> missing(long now) {
        List<Listed> missing = null;
        for (String id : wanted) {
            Listed entry = listed.get(id);
            if (entry == null || loaded.containsKey(id)) {
                continue;
            }
            Failure failure = failures.get(entry);
            if (failure != null && now < failure.until()) {
                continue;
            }
            if (missing == null) {
                missing = new ArrayList<>();
            }
            missing.add(entry);
        }
        return missing;
    }

    private void fetchBundles(List<Listed> missing, long now) {
        // One batch at a time. It is cleared by the task posted after every per-hat result.
        bundleInFlight = true;
        submit(() -> {
            for (Listed entry : missing) {
                HatBundle.Decoded decoded;
                try {
                    decoded = load(entry);
                } catch (IOException | RuntimeException e) {
                    long retryAfter = e instanceof Status s ? s.retryAfter : 0L;
                    BrisarixClient.LOGGER.warn("Could not load hat '{}' v{} ({})",
                            entry.id(), entry.version(), describe(e));
                    // Each failure is posted to the client thread, since failures and
                    // bundleNotBefore are owned there.
                    clientThread.execute(() -> failed(entry, retryAfter));
                    // Only a 429 or 503 carrying a Retry-After stops the batch. Any other failure
                    // moves on to the next hat.
                    if (retryAfter > 0) {
                        break; // Throttled; the rest are tried again later.
                    }
                    continue;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                clientThread.execute(() -> loaded(entry, decoded));
            }
            clientThread.execute(() -> bundleInFlight = false);
        }, () -> {
            bundleInFlight = false;
            bundleNotBefore = Math.max(bundleNotBefore, now + RETRY_MILLIS);
        });
    }

    private void loaded(Listed entry, HatBundle.Decoded decoded) {
        // Whole-record equality, so a new version, checksum or name since the fetch discards this
        // result.
        if (closed || !entry.equals(listed.get(entry.id()))) {
            return; // Closed, or the catalog moved on while the bundle downloaded.
        }
        class_2960 texture;
        try {
            texture = textures.upload(entry.id(), entry.version(), decoded.texture());
        } catch (IOException | RuntimeException e) {
            BrisarixClient.LOGGER.warn("Hat '{}' v{}: its texture could not be uploaded ({})",
                    entry.id(), entry.version(), describe(e));
            // An upload failure backs this entry off like a download failure, with no Retry-After.
            failed(entry, 0L);
            return;
        }
        // A success clears the entry's backoff.
        failures.remove(entry);
        Delivered old = loaded.put(entry.id(), new Delivered(entry.id(), entry.version(),
                decoded.name(), decoded.tips(), decoded.mesh(), texture,
                new HatRenderBridge.Worn(decoded.mesh(), texture, 0f)));
        // The old texture is released only after the map points at the new one.
        if (old != null) {
            textures.release(old.texture());
        }
    }

    private void failed(Listed entry, long retryAfter) {
        if (closed) {
            return;
        }
        long now = clock.getAsLong();
        Failure before = failures.get(entry);
        // The count grows only for the same entry. A new version is a new key and starts again at
        // 1.
        int count = before == null ? 1 : before.count() + 1;
        failures.put(entry, new Failure(count,
                now + BackendRetry.backoffMillis(count, RETRY_MILLIS, RETRY_MAX_MILLIS,
                        retryAfter > 0L ? OptionalLong.of(retryAfter) : OptionalLong.empty())));
        if (retryAfter > 0) {
            // Honour the server's Retry-After for every hat, not just this one.
            bundleNotBefore = Math.max(bundleNotBefore, now + retryAfter);
        }
    }

    /**
     * Loads {@code entry}'s bundle: from the disk cache when a usable copy is there, otherwise over the
     * network (cached for next time). A corrupt or oversize cache file is discarded and downloaded again.
     * Blocking I/O runs on the fetch worker, never the client thread.
     */
    private HatBundle.Decoded load(Listed entry) throws IOException, InterruptedException {
        Path cached = cacheDir == null ? null : cacheDir.resolve(entry.fileName());
        if (cached != null && Files.isRegularFile(cached)) {
            try {
                // 12,582,912 bytes is 12 MiB (12 × 1,048,576), the same limit download() enforces.
                if (Files.size(cached) <= 12_582_912L) {
                    return HatBundle.decode(entry.id(), entry.version(), entry.sha256(), Files.readAllBytes(cached));
                }
            } catch (IOException | RuntimeException e) {
                BrisarixClient.LOGGER.debug("Cached hat '{}' v{} is unusable ({}); downloading it again",
                        entry.id(), entry.version(), describe(e));
            }
            // Reached when the file is oversize or failed to read or decode; it is deleted before
            // downloading again.
            try {
                Files.deleteIfExists(cached);
            } catch (IOException ignored) {
            }
        }
        byte[] body = download(entry);
        HatBundle.Decoded decoded = HatBundle.decode(entry.id(), entry.version(), entry.sha256(), body);
        // Written only after decode succeeded, so a bundle that fails decoding is never cached.
        if (cached != null) {
            writeCache(cached, body);
        }
        return decoded;
    }

    private byte[] download(Listed entry) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = http.send(
                request("/v1/hats/bundle/" + entry.id() + "/" + entry.version()),
                HttpResponse.BodyHandlers.ofInputStream());
        // Read as a byte stream and only up to one byte past the bundle limit, so a server cannot make us
        // buffer an unbounded body; an oversize bundle is cut off and rejected here.
        try (InputStream body = response.body()) {
            if (response.statusCode() != 200) {
                // At most 64 KiB of the error body is read and discarded.
                body.readNBytes(65_536);
                throw Status.of(response);
            }
            // A missing header is accepted; a present one must match the catalog checksum,
            // ignoring case.
            String named = response.headers().firstValue("X-Hat-SHA256").orElse(entry.sha256());
            if (!named.equalsIgnoreCase(entry.sha256())) {
                throw new IOException("hat bundle is not the catalog's");
            }
            // One byte past the limit, so a 12,582,913-byte read proves the body is oversize.
            byte[] read = body.readNBytes(12_582_913);
            if (read.length > 12_582_912) {
                throw new IOException("hat bundle is too large");
            }
            return read;
        }
    }

    private void writeCache(Path cached, byte[] body) {
        Path temp = null;
        try {
            Files.createDirectories(cacheDir);
            // The temporary sits in the cache directory so the move can be atomic. Its ".tmp"
            // suffix is what prune() sweeps.
            temp = Files.createTempFile(cacheDir, "w", ".tmp");
            Files.write(temp, body);
            Files.move(temp, cached, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Cleared after the move so the finally block does not delete the new cache file.
            temp = null;
        } catch (IOException | RuntimeException e) {
            // Failing to cache is harmless: the bundle is already decoded in memory for this session and
            // simply downloads again next time.
            BrisarixClient.LOGGER.debug("Could not cache a hat bundle ({})", describe(e));
        } finally {
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Deletes cached bundles the catalog no longer advertises, including any from a past version of the
     * same hat, and any {@code .tmp} older than an hour (a stale temporary means a crash mid-cache).
     * Catalog-driven, so the cache holds only the current hats.
     */
    private void prune(Collection<Listed> entries) {
        if (cacheDir == null || !Files.isDirectory(cacheDir)) {
            return;
        }
        Set<String> keep = new HashSet<>();
        for (Listed entry : entries) {
            keep.add(entry.fileName());
        }
        // Wall-clock time rather than clock(), because file modification times are wall-clock.
        long staleTemp = System.currentTimeMillis() - STALE_TEMP_MILLIS;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(cacheDir)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                try {
                    // Files with any other ending are left alone.
                    if (name.endsWith(".bundle")) {
                        if (!keep.contains(name)) {
                            Files.deleteIfExists(file);
                        }
                    } else if (name.endsWith(".tmp")
                            && Files.getLastModifiedTime(file).toMillis() < staleTemp) {
                        Files.deleteIfExists(file);
                    }
                } catch (IOException ignored) {
                    // One stuck file must not abort the sweep.
                }
            }
        } catch (IOException | RuntimeException e) {
            BrisarixClient.LOGGER.debug("Could not tidy the hat cache ({})", describe(e));
        }
    }

    /** A non-200 response, carrying any advertised {@code Retry-After} (0 when none). */
    private static final class Status extends IOException {
        final int status;
        final long retryAfter;

        private Status(int status, long retryAfter) {
            super("HTTP " + status, null);
            this.status = status;
            this.retryAfter = retryAfter;
        }

        static Status of(HttpResponse<?> response) {
            int status = response.statusCode();
            // Retry-After is read only for 429 and 503. Any other status carries 0 and falls back
            // to the normal backoff.
            return new Status(status, status == 429 || status == 503
                    ? BackendRetry.retryAfterMillis(response).orElse(0L) : 0L);
        }
    }

    /** The HTTP status, or the exception's class name otherwise (never a URL or a body). */
    private static String describe(Throwable error) {
        return error instanceof Status s ? "HTTP " + s.status : error.getClass().getSimpleName();
    }

    private HttpRequest request(String path) {
        // Every request times out after 20 seconds.
        return HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(20)).GET().build();
    }

    /**
     * Runs {@code task} on the fetch pool. If the pool refuses it, {@code rejected} runs at once on the
     * caller; if the task fails, {@code rejected} runs on the client thread. Either way no in-flight flag is
     * left stuck.
     */
    private void submit(Runnable task, Runnable rejected) {
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    BrisarixClient.LOGGER.warn("A hat registry task failed ({})", describe(e));
                    // Only RuntimeException is caught here; the refusal callback runs on the
                    // client thread.
                    clientThread.execute(rejected);
                }
            });
        } catch (RejectedExecutionException e) {
            rejected.run();
        }
    }

    /** Stops the fetch worker. Loaded hats stay registered. */
    @Override
    public void close() {
        // Set before shutdown so callbacks already queued on the client thread return without
        // touching state. Uploaded textures are not released here.
        closed = true;
        executor.shutdownNow();
    }
}
