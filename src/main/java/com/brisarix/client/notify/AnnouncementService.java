package com.brisarix.client.notify;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.badge.BackendRetry;
import com.brisarix.client.badge.BoundedBody;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.cosmetics.cape.remote.CommerceSessionTransport;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Backend-driven in-game news: polls {@code GET /api/announcements}, caches the answer in
 * {@link NotificationState}, and toasts a new update. The request carries no session and nothing about the player.
 *
 * <p><b>Invariants kept here.</b><ul>
 * <li><b>Fail closed, show nothing.</b> A dead, slow, oversized, malformed or non-200 answer leaves the LAST
 * GOOD feed in place and backs off ({@link BackendRetry}, honouring Retry-After) — it never invents an
 * announcement, and it warns once per failure KIND, not on every retry. Without a configured origin nothing
 * is requested.</li>
 * <li><b>Toasted once.</b> A toast is persisted per id BEFORE it is shown.</li>
 * <li><b>Stale until the answer says otherwise.</b> A cached answer holds for ten minutes and the last good
 * feed keeps showing while the network is being asked again. Opening a page re-filters synchronously — expiry
 * there costs no request — but only asks when the last attempt is at least a minute old.</li>
 * </ul>
 */
public final class AnnouncementService implements AutoCloseable {

    /** The busy clock: a cached answer holds ten minutes. */
    static final long POLL_MILLIS = 600_000L;
    /** The minimum gap between attempts triggered by opening a page. */
    static final long OPEN_REFRESH_MILLIS = 60_000L;
    /** Base retry delay after a failure (before applying the server's Retry-After floor). */
    static final long RETRY_MILLIS = 30_000L;
    /** Connect and request timeout. */
    static final Duration TIMEOUT = Duration.ofSeconds(5);
    static final String TOAST_BODY = "Open the bell to download";
    /** The toast body when automatic updates are ON. */
    static final String TOAST_BODY_AUTO = "Downloading now. It installs when you quit.";

    /** Run after a new update has been toasted; may be null. */
    public static Runnable onNewUpdateNotice;

    private static final String PATH = "/api/announcements";
    /** One warning per failure KIND, not one per retry. */
    private final Set<String> warned = new HashSet<>();

    /**
     * The seam between the network/decide core and the live game: where to hop back, which build is asking,
     * how to paint a toast. The constructor never touches the game, so headless tests never load it.
     */
    interface Host {
        void onClientThread(Runnable task);

        String clientVersion();

        /**
         * Paint an update toast. The default — paint nothing — is the headless core's behaviour; the live host
         * overrides it with the themed toast ({@link ClientToasts}).
         */
        default void toastUpdate(Announcement newest) {
        }
    }

    private final String baseUrl;
    private final Host host;
    private final NotificationState state;
    private final java.net.http.HttpClient http;
    private final ExecutorService executor;
    private final java.util.function.LongSupplier clock;
    private final Duration timeout;

    /** The filtered feed — refreshed from {@link #state} on every apply and every expiry tick. */
    private List<Announcement> visible = List.of();
    private int unread;

    /**
     * Starts at 0, so the first polling tick asks at once.
     */
    private long nextPoll;
    /** The instant before which opening a page does not fetch (set to the back-off after a failure). */
    private long openHoldUntil;
    /**
     * Half of Long.MIN_VALUE keeps now - lastAttempt from overflowing, so the first page open
     * always counts as a minute past the last attempt.
     */
    private long lastAttempt = Long.MIN_VALUE / 2;
    private int failures;
    private boolean inFlight;
    private boolean closed;

    AnnouncementService(String baseUrl, Host host, NotificationState state,
                        java.net.http.HttpClient http, ExecutorService executor,
                        java.util.function.LongSupplier clock, Duration timeout) {
        this.baseUrl = baseUrl;
        this.host = host;
        this.state = state;
        this.http = http;
        this.executor = executor;
        this.clock = clock;
        this.timeout = timeout;
        // This refresh may already toast an update from the persisted feed, before any network
        // call.
        refresh(); // render the persisted feed before any network call
    }

    /** The process-lived service, created on first use. */
    public static AnnouncementService shared() {
        if (shared == null) {
            shared = new AnnouncementService(
                    commerceBase(), gameHost(),
                    NotificationState.open(FabricLoader.getInstance().getConfigDir()
                            .resolve("brisarix").resolve("notifications.json")),
                    java.net.http.HttpClient.newBuilder()
                            .connectTimeout(TIMEOUT)
                            .followRedirects(java.net.http.HttpClient.Redirect.NEVER)
                            .build(),
                    Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "Brisarix-Notifications");
                        // Daemon, so a pending request never keeps the JVM alive on quit.
                        t.setDaemon(true);
                        return t;
                    }),
                    System::currentTimeMillis, TIMEOUT);
        }
        return shared;
    }

    private static AnnouncementService shared;

    /** Per-frame tick: re-filters on expiry and polls while in a world or on the title screen. */
    public void tick(net.minecraft.class_310 client) {
        tick(polls(client.field_1687 != null, client.field_1755 instanceof net.minecraft.class_442));
    }

    /** The busy clock runs while the player might read the feed: inside a world, or on the title screen. */
    static boolean polls(boolean inWorld, boolean titleScreen) {
        return inWorld || titleScreen;
    }

    void tick(boolean polling) {
        // Expiry re-filtering runs even when not polling, because it costs no request.
        if (!closed && clock.getAsLong() >= nextExpiry) refresh();
        // The game thread only ever asks; the request runs on the worker and the answer lands back through
        // onClientThread. A closed service asks nothing.
        if (polling && !closed && !baseUrl.isEmpty() && !inFlight && clock.getAsLong() >= nextPoll) {
            fetch();
        }
    }

    public void onHudEditorOpened() {
        refreshIfStale();
    }

    public void onTitleScreenOpened() {
        refreshIfStale();
    }

    private void refreshIfStale() {
        if (closed) return;
        refresh();
        // Asks at most once a minute and respects the back-off hold.
        long now = clock.getAsLong();
        // A back-off hold set by a failure also blocks page-open fetches, so opening pages cannot
        // bypass it.
        if (!baseUrl.isEmpty() && !inFlight && now >= openHoldUntil && now - lastAttempt >= OPEN_REFRESH_MILLIS) {
            fetch();
        }
    }

    public List<Announcement> visible() {
        return visible;
    }

    public int unreadCount() {
        return unread;
    }

    public boolean isRead(String id) {
        return state.isRead(id);
    }

    public void markAllRead() {
        // Only the currently visible items are marked; filtered-out ones keep their read state.
        List<String> ids = new ArrayList<>(visible.size());
        for (Announcement a : visible) ids.add(a.id());
        // Saves and re-derives only when markRead returns true.
        if (state.markRead(ids)) {
            state.save();
            refresh();
        }
    }

    public void dismiss(String id) {
        if (state.dismiss(id)) {
            state.save();
            refresh();
        }
    }

    boolean idle() {
        return !inFlight;
    }

    /** Re-derive the visible feed from {@code state} and its soonest expiry. */
    private void refresh() {
        visible = AnnouncementFilter.visible(state.feed(), host.clientVersion(), clock.getAsLong(),
                state.dismissed());
        int u = 0;
        // With no visible items this stays Long.MAX_VALUE, so tick never fires an expiry refresh.
        long soonest = Long.MAX_VALUE;
        for (Announcement a : visible) {
            if (!state.isRead(a.id())) u++;
            soonest = Math.min(soonest, a.expiresAt());
        }
        unread = u;
        nextExpiry = soonest;
        // Every refresh, including the one in the constructor and the one after each outcome, can
        // toast.
        toastNewUpdate();
    }

    /** When the next visible feed item lapses ({@link Long#MAX_VALUE} when none); the self-refresh alarm. */
    private long nextExpiry = Long.MAX_VALUE;

    /**
     * If a NEW update arrived (one not yet read or toasted), show one themed toast. Each id toasts ONCE (the
     * persisted {@code toasted} set), and the toast is painted only after that write lands.
     */
    private void toastNewUpdate() {
        List<String> ids = new ArrayList<>();
        Announcement newest = null;
        for (Announcement a : visible) {
            if (a.kind() == Announcement.Kind.UPDATE && !state.isRead(a.id()) && !state.wasToasted(a.id())) {
                // The toast shows the first new update in visible order, but every matching id is
                // marked, so several new updates produce one toast.
                if (newest == null) newest = a; // keep the first match
                ids.add(a.id());
            }
        }
        // No toast unless markToasted returns true; the id set is saved before the toast is
        // painted, so a crash mid-paint cannot toast it twice.
        if (newest == null || !state.markToasted(ids)) return;
        state.save();
        host.toastUpdate(newest);
        if (onNewUpdateNotice != null) onNewUpdateNotice.run();
    }

    // ----- the worker ----------------------------------------------------------------------------------

    private void fetch() {
        // Set before submitting, so a second tick or page open cannot start a parallel request.
        inFlight = true;
        lastAttempt = clock.getAsLong();
        // The ETag is read here on the client thread and handed to the worker, which touches no
        // mutable state.
        String etag = state.etag();
        try {
            executor.execute(() -> {
                Outcome outcome = request(etag);
                host.onClientThread(() -> apply(outcome));
            });
        } catch (RejectedExecutionException shutDown) {
            // Only a shut-down executor rejects; no outcome will arrive, so the in-flight flag is
            // cleared here.
            inFlight = false;
        }
    }

    /** What one fetch learned, built on the worker and applied on the client thread. */
    private record Outcome(Outcome.Kind kind, AnnouncementFeed feed, String etag, String problem,
                           OptionalLong retryAfter) {
        enum Kind {FEED, NOT_MODIFIED, NOT_DEPLOYED, FAILED}

        static Outcome of(Kind kind) {
            return new Outcome(kind, null, null, null, OptionalLong.empty());
        }

        static Outcome failed(String problem, OptionalLong retryAfter) {
            return new Outcome(Kind.FAILED, null, null, problem, retryAfter);
        }
    }

    /** Worker: touches no mutable state and no game objects. */
    private Outcome request(String etag) {
        java.util.concurrent.CompletableFuture<HttpResponse<String>> future = null;
        try {
            // A malformed base URL throws IllegalArgumentException, caught below as a failure.
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + PATH))
                    .timeout(timeout).header("Accept", "application/json").GET();
            if (etag != null) b.header("If-None-Match", etag);
            // The body is capped while it is read.
            future = http.sendAsync(b.build(), BoundedBody.ofString(65536));
            // Outer guard at twice the request timeout: with 5 s that is 10 s before giving up.
            HttpResponse<String> response = future.get(timeout.toMillis() * 2, TimeUnit.MILLISECONDS);
            int status = response.statusCode();
            return switch (status) {
                case 200 -> feed(response);
                case 304 -> Outcome.of(Outcome.Kind.NOT_MODIFIED);
                // 404 means the endpoint is absent: the cached feed is cleared and it counts as a
                // success, not a failure.
                case 404 -> Outcome.of(Outcome.Kind.NOT_DEPLOYED);
                // Only 429 and 503 carry a Retry-After into the back-off.
                case 429, 503 -> Outcome.failed("HTTP " + status, BackendRetry.retryAfterMillis(response));
                default -> Outcome.failed("HTTP " + status, OptionalLong.empty());
            };
        } catch (InterruptedException e) {
            if (future != null) future.cancel(true);
            Thread.currentThread().interrupt(); // restore the interrupt flag
            return Outcome.failed("interrupted", OptionalLong.empty());
        } catch (TimeoutException e) {
            if (future != null) future.cancel(true);
            return Outcome.failed("timeout", OptionalLong.empty());
        } catch (ExecutionException e) {
            // The cause's class name becomes the failure kind, which is what the
            // one-warning-per-kind set keys on.
            return Outcome.failed(e.getCause().getClass().getSimpleName(), OptionalLong.empty());
        } catch (RuntimeException e) {
            return Outcome.failed(e.getClass().getSimpleName(), OptionalLong.empty());
        }
    }

    /** A 200: parse the feed, then keep the header's stamp for the NEXT ask. */
    private static Outcome feed(HttpResponse<String> response) {
        try {
            // A missing or rejected ETag is stored as null, so the next ask sends no
            // If-None-Match.
            String etag = NotificationState.validEtag(
                    response.headers().firstValue("ETag").orElse(null));
            return new Outcome(Outcome.Kind.FEED, AnnouncementFeed.parse(response.body()),
                    etag, null, OptionalLong.empty());
        } catch (IllegalArgumentException malformed) {
            // The last good feed stays in place; only the outcome is a failure.
            return Outcome.failed("malformed answer", OptionalLong.empty());
        }
    }

    /** Client thread: integrate one outcome. */
    private void apply(Outcome o) {
        inFlight = false;
        // inFlight is cleared first, so nothing is left pending after close.
        if (closed) return; // do not persist into a closed store
        long now = clock.getAsLong();
        switch (o.kind()) {
            case FEED -> {
                if (state.setFeed(o.feed().items(), o.etag())) state.save();
                succeeded(now);
            }
            case NOT_MODIFIED -> succeeded(now); // the cached feed stands, no write
            case NOT_DEPLOYED -> {
                if (state.clearFeed()) state.save();
                succeeded(now);
            }
            case FAILED -> {
                failures++;
                // Back off, and hold page-open fetches until the same instant.
                nextPoll = now + BackendRetry.backoffMillis(failures, RETRY_MILLIS, POLL_MILLIS, o.retryAfter());
                openHoldUntil = nextPoll;
                // The same problem string warns once until a success clears the set.
                if (warned.add(o.problem())) {
                    BrisarixClient.LOGGER.warn("Announcements unavailable ({})", o.problem());
                }
            }
            default -> { }
        }
        refresh();
    }

    private void succeeded(long now) {
        failures = 0;
        // Zero lifts the hold; only the one-minute gap then limits page opens.
        openHoldUntil = 0L;
        nextPoll = now + POLL_MILLIS;
        warned.clear();
    }

    @Override
    public void close() {
        closed = true;
        // Interrupts a running request; its outcome still hops back but apply ignores it once
        // closed.
        executor.shutdownNow();
    }

    // ----- pinned configuration -------------------------------------------------------------------------

    /** The commerce origin read from the bundled resource; empty when absent or invalid. */
    private static String commerceBase() {
        try (InputStream in = AnnouncementService.class.getResourceAsStream(
                "/brisarix-commerce-api-url.txt")) {
            // No resource means an empty origin, and an empty origin means nothing is ever
            // requested.
            if (in == null) return "";
            String raw = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return CommerceSessionTransport.origin(raw, FabricLoader.getInstance().isDevelopmentEnvironment());
        } catch (IOException | RuntimeException e) {
            return ""; // absent/unreadable pin ⇒ no feed: fail closed, never a guessed host
        }
    }

    private static Host gameHost() {
        return new Host() {
            @Override
            public void onClientThread(Runnable task) {
                net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
                // With no client the outcome is dropped.
                if (client != null) client.execute(task);
            }

            @Override
            public String clientVersion() {
                return com.brisarix.client.BrisarixClient.VERSION;
            }

            @Override
            public void toastUpdate(Announcement newest) {
                // The body reflects whether automatic updates are on.
                boolean auto = Brisarix.clientSettings().automaticUpdates().getValue();
                String body = auto ? TOAST_BODY_AUTO : TOAST_BODY;
                ClientToasts.show(ClientToasts.Kind.UPDATE,
                        net.minecraft.class_2561.method_43470(newest.title()),
                        net.minecraft.class_2561.method_43470(body));
            }
        };
    }
}
