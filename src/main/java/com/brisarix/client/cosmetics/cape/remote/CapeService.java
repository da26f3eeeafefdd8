package com.brisarix.client.cosmetics.cape.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brisarix.client.BrisarixClient;
import com.brisarix.client.badge.BackendRetry;
import com.brisarix.client.badge.BoundedBody;
import com.brisarix.client.badge.PendingWrites;
import com.brisarix.client.badge.PlayerProof;
import com.brisarix.client.cosmetics.cape.CapeAccess;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.ui.CapesModule;
import com.brisarix.client.gui.title.TitleCinematic;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * Network work runs on the one worker thread. Results come back through Host.onClientThread and
 * are dropped when the generation they were sent under is no longer current. The in-flight flags,
 * timers and catalog maps are changed only from tick or from tasks posted to the client thread.
 */
public final class CapeService implements AutoCloseable {
    /**
     * A successful state answer schedules the next refetch this far out; failures use the
     * RETRY_MILLIS to RETRY_MAX_MILLIS backoff instead.
     */
    private static final long STATE_INTERVAL_MILLIS = 60_000L;
    private static final long RETRY_MILLIS = 20_000L;
    private static final long RETRY_MAX_MILLIS = 300_000L;
    // Slow cadence after a LOCKED answer or a 400, which a quick retry would not change.
    private static final long LOCKED_RETRY_MILLIS = 300_000L;
    /**
     * Floor between two state sends: stateSoon and retryFailedSession never schedule a send
     * earlier than lastStateSent plus this.
     */
    private static final long MIN_STATE_SPACING_MILLIS = 5_000L;
    /**
     * Pause after a SAVED answer, and the shortest wait after a 429.
     */
    private static final long EQUIP_COOLDOWN_MILLIS = 3_000L;
    // How long an unconfirmed cape equip must age before saving resumes on its own.
    static final long UNCONFIRMED_SAFE_MILLIS = 10 * 60_000L;

    // Caps the catalog download before it is buffered.
    private static final int MAX_CATALOG_BYTES = 1 * 1024 * 1024;
    // Marks that no catalog version is wanted yet.
    private static final long CATALOG_UNKNOWN = -2L;
    /**
     * 48 MiB, or 50,331,648 bytes; the limit applies to cached files and to downloads.
     */
    private static final int MAX_BUNDLE_BYTES = 48 * 1024 * 1024;
    /**
     * A .tmp file in the cache directory that is older than an hour is treated as abandoned and
     * pruned.
     */
    private static final long STALE_TEMP_MILLIS = 60 * 60_000L;

    /**
     * Lowercase only; catalog digests are lowercased before they are matched against this.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    static final String CATALOG_PATH = "/v1/capes/catalog?lit=1";

    private final HttpClient http;
    private final ExecutorService executor;
    private final LongSupplier clock;
    private final String baseUrl;
    private final boolean development;
    private final Host host;
    private final CapeSessions sessions;
    private final PendingWrites pending;
    /** Accounts already told that a cape change could not be confirmed. */
    private final Set<UUID> notified = new HashSet<>();

    /** What the player should know about saving their cape changes. */
    public enum SaveState {
        /** Nothing is held back. */
        IDLE,
        /** A change is out to the service. */
        SAVING,
        /** The last change could not be confirmed, so saving is paused. */
        UNRESOLVED,
        /** The pending-change record is locked or inaccessible, so saving is paused. */
        STORAGE_UNAVAILABLE
    }

    /** The game surface the service uses. */
    interface Host {
        /** Runs the task on the client's main thread. */
        void onClientThread(Runnable task);

        String selectedCapeId();

        void selectCape(String capeId);

        boolean capesEnabled();

        CapeAccess access();

        void setAccess(CapeAccess access);

        void setRemoteCapes(List<CapeDefinition> capes, Map<class_2960, byte[]> textures,
                Map<String, List<String>> collections);

        void applyResolved(List<UUID> players, Map<UUID, String> capeIds);

        void clearResolved();

        /** Tells the player a cape change could not be confirmed. */
        void notifyUnresolved();
    }

    /** A catalog entry whose bundle can be downloaded. */
    record Listed(String id, int version, String sha256) {
        /**
         * The digest is part of the name, so any change to the version or checksum gives a new
         * file, and the old file is pruned as unlisted.
         */
        String fileName() {
            return id + "-" + version + "-" + sha256 + ".bundle";
        }
    }

    /**
     * count is the number of failures in a row for one listing; until is the clock time before
     * which that listing is not retried.
     */
    private record Failure(int count, long until) {}

    /** When a state refetch is next due. */
    private long nextState;
    /** When the last state fetch was sent. */
    private long lastStateSent = Long.MIN_VALUE / 2;
    private long nextCatalog;
    private long nextEquip;
    private boolean stateInFlight;
    private boolean catalogInFlight;
    private boolean equipInFlight;
    /** The account the state below belongs to. */
    private UUID account;
    /** Bumped to discard answers that belong to an earlier account or session. */
    private volatile long generation;
    private int stateFailures;
    private int catalogFailures;
    private int equipFailures;
    private long catalogNotBefore;
    private volatile boolean closed;
    /**
     * -1 here against -2 in wantedCatalog: the two differ from the start, so the first tick
     * fetches the catalog.
     */
    private long appliedCatalog = -1L;
    private long wantedCatalog = CATALOG_UNKNOWN;
    private String serverEquipped = CapeDefinition.NONE.id();
    /**
     * Replaced as a whole on each merge and never changed in place.
     */
    private Map<String, Listed> listed = Map.of();
    private Map<String, List<String>> collections = Map.of();
    /**
     * Keyed by cape id alone; isListed tells whether an entry still matches the current listing's
     * version and digest.
     */
    private final Map<String, CapeBundle.Decoded> bundles = new HashMap<>();
    /**
     * Keyed by the whole Listed, so a new version or digest starts with no failure history.
     */
    private final Map<Listed, Failure> bundleFailures = new HashMap<>();
    private boolean bundleInFlight;
    private long bundleNotBefore;
    /** Capes players wear, whose bundles are fetched once the catalog lists them. */
    private final Set<String> wanted = ConcurrentHashMap.newKeySet();
    private final Path cacheDir;

    /** Keys of messages already logged, so each is logged once. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /** The account the cached proof supplier was made for. */
    private UUID proofAccount;
    private Supplier<CapeSessions.Proof> proofs;

    /** Whether the selection was taken from the backend's state for this account; until then
     *  nothing is saved. */
    private boolean adopted;

    /** Orchestrates cape selection, the catalog and cape bundles against the cape service.
     *
     *  <p>A change is recorded before it is sent and cleared only on a definitive answer. While
     *  one is unconfirmed, saving stays paused until the cape service shows it landed, it is
     *  older than {@code UNCONFIRMED_SAFE_MILLIS}, or the player resumes saving. */
    public CapeService(String baseUrl, boolean development, CapesModule module,
                       ServerCapeProvider provider) {
        // One daemon worker. It does not keep the JVM alive, and state, catalog, bundle and equip
        // tasks run one at a time in submission order, so a long bundle batch delays the next
        // state fetch.
        this(baseUrl, development, gameHost(module, provider), CapeSessions.newHttpClient(),
                Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "Brisarix-Capes");
                    thread.setDaemon(true);
                    return thread;
                }), System::currentTimeMillis, CapeSessions.REQUEST_TIMEOUT, PendingWrites.shared(),
                FabricLoader.getInstance().getGameDir()
                        .resolve("brisarix-cache").resolve("capes"));
    }

    CapeService(String baseUrl, boolean development, Host host, HttpClient http,
                ExecutorService executor, LongSupplier clock, Duration requestTimeout,
                PendingWrites pending) {
        this(baseUrl, development, host, http, executor, clock, requestTimeout, pending, null);
    }

    CapeService(String baseUrl, boolean development, Host host, HttpClient http,
                ExecutorService executor, LongSupplier clock, Duration requestTimeout,
                PendingWrites pending, Path cacheDir) {
        // A null cacheDir turns off the disk cache: bundles are always downloaded and pruneCache
        // does nothing.
        this.cacheDir = cacheDir;
        this.pending = pending;
        // A null base URL becomes empty, which makes tick a no-op.
        this.baseUrl = baseUrl == null ? "" : baseUrl;
        this.development = development;
        this.host = host;
        this.http = http;
        this.executor = executor;
        this.clock = clock;
        this.sessions = new CapeSessions(this.baseUrl, http, clock, requestTimeout);
    }

    /** Call once per client tick. No-op unconfigured or signed out; otherwise fetches the
     *  account's state, the catalog and missing bundles, and saves the selected cape. */
    public void tick(class_310 client) {
        UUID selectedAccount = client.method_1548().method_44717();
        // The supplier is rebuilt only when the account changes. A null account keeps the old
        // supplier, which tick never calls in that case.
        if (selectedAccount != null && !selectedAccount.equals(proofAccount)) {
            proofAccount = selectedAccount;
            // Each get() captures a new PlayerProof, and the method reference binds to it at that
            // moment, so every request uses a current capture.
            proofs = () -> PlayerProof.capture(client, selectedAccount)::forChallenge;
        }
        tick(selectedAccount, proofs);
    }

    void tick(UUID selectedAccount, Supplier<CapeSessions.Proof> freshProof) {
        if (baseUrl.isEmpty() || selectedAccount == null) {
            return;
        }
        if (!selectedAccount.equals(account)) {
            switchAccount(selectedAccount);
        }
        long now = clock.getAsLong();
        // fetchState moves nextState forward at once, so this fires again only after the spacing
        // floor or the schedule set by the answer.
        if (!stateInFlight && now >= nextState) {
            fetchState(selectedAccount, freshProof.get(), now);
        }
        // Runs while the wanted version is not the applied one. At start that is -2 against -1;
        // later it follows a version change reported live or by the state answer.
        if (!catalogInFlight && wantedCatalog != appliedCatalog && now >= nextCatalog) {
            fetchCatalog();
        }
        // Nothing is fetched until a catalog has listed something, since addMissing needs the
        // listing.
        if (!bundleInFlight && now >= bundleNotBefore && !listed.isEmpty()) {
            List<Listed> missing = missingBundles(now);
            if (!missing.isEmpty()) {
                fetchBundles(missing);
            }
        }
        // The local selection is untrusted until the first state answer: it may name a cape this
        // account does not own. Selection waits for the backend's verdict.
        if (!adopted) {
            return;
        }

        String selection = host.selectedCapeId();
        // A cape the account no longer owns never stays in use just because the local selection
        // outlived it.
        if (!host.access().canUse(selection)) {
            // The next tick sees NONE as the selection and may save it.
            host.selectCape(CapeDefinition.NONE.id());
            return;
        }
        // Save the selection when it differs from what the service has equipped.
        if (!equipInFlight && now >= nextEquip && !selection.equals(serverEquipped)) {
            // Resume-safety gate: while an earlier save is unconfirmed, saving pauses.
            // Entitlements and textures keep working; only the choice freezes.
            if (pending.blocked(PendingWrites.Kind.CAPE, selectedAccount)) {
                announceUnresolved(selectedAccount);
                return;
            }
            // freshProof.get() is called only when a save actually goes out.
            equip(selectedAccount, freshProof.get(), selection);
        }
    }

    CapeSessions sessions() {
        return sessions;
    }

    /** What the player should know about saving their changes right now. */
    public SaveState saveState() {
        if (account == null) {
            return SaveState.IDLE;
        }
        // SAVING takes precedence over storage problems: an answer to the request now out is still
        // to come.
        if (equipInFlight) {
            return SaveState.SAVING;
        }
        if (pending.storageUnavailable()) {
            return SaveState.STORAGE_UNAVAILABLE;
        }
        // anyBlocked covers every kind of pending change for the account, not only capes;
        // capeSaveState checks capes alone.
        return pending.anyBlocked(account) ? SaveState.UNRESOLVED : SaveState.IDLE;
    }

    /** The save state of cape changes alone. */
    public SaveState capeSaveState() {
        if (account == null) {
            return SaveState.IDLE;
        }
        if (equipInFlight) {
            return SaveState.SAVING;
        }
        if (pending.storageUnavailable()) {
            return SaveState.STORAGE_UNAVAILABLE;
        }
        return pending.blocked(PendingWrites.Kind.CAPE, account) ? SaveState.UNRESOLVED : SaveState.IDLE;
    }

    public HttpResponse<String> withSession(UUID player, CapeSessions.Proof proof, String method,
            String suffix, String body) throws IOException, InterruptedException {
        return sessions.withSession(player, proof, method, suffix, body);
    }

    /** Re-reads the pending-change record. */
    public void checkStorage() {
        pending.refresh();
    }

    /** The player asked to keep going despite an unconfirmed cape change: clear the hold and
     *  retry the equip without waiting out the cadence. */
    public void resumeSaving() {
        if (account == null || equipInFlight) {
            return;
        }
        if (pending.storageUnavailable()) {
            return;
        }
        if (!pending.resume(account)) {
            return;
        }
        // A new hold gets announced again, and the equip is retried right away.
        notified.remove(account);
        // 0 lets the next tick equip without waiting out the cooldown or backoff.
        nextEquip = 0L;
    }

    private void announceUnresolved(UUID player) {
        logPaused(player);
        if (pending.storageUnavailable()) {
            return;
        }
        if (notified.add(player)) {
            // Announced once per account until saving resumes.
            warnOnce("unresolved:" + player,
                    "A cape change could not be confirmed; saving is paused until you resume it in "
                            + "Cosmetics");
            host.notifyUnresolved();
        }
    }

    /** Logs why saving is paused, once per cause. */
    private void logPaused(UUID player) {
        // Keys carry the account, or the operation id for an entry, so each newly held change is
        // logged once.
        String key;
        String why;
        if (pending.storageUnavailable()) {
            key = "paused:storage:" + player;
            why = "the pending-change record (config/brisarix/pending-writes.json) is locked or "
                    + "inaccessible; another game using the same config folder may hold it";
        } else if (pending.unknown(player)) {
            key = "paused:unknown:" + player;
            why = "the pending-change record was unreadable, so an earlier change can't be ruled out";
        } else {
            PendingWrites.Entry blocking = pending.get(PendingWrites.Kind.CAPE, player).orElse(null);
            if (blocking == null) {
                return;
            }
            key = "paused:" + blocking.operationId();
            why = "an earlier change to '" + blocking.value() + "' sent "
                    + minutesAgo(blocking.sentAt()) + " min ago was never confirmed";
        }
        if (warned.add(key)) {
            BrisarixClient.LOGGER.info("Cape saving is paused: {}. It resumes by itself once the "
                            + "cape service shows the change landed or it is {} min old, or with "
                            + "Resume saving in the store, wardrobe or Client Settings > Cosmetics",
                    why, UNCONFIRMED_SAFE_MILLIS / 60_000L);
        }
    }

    private long minutesAgo(long sentAt) {
        // Clamped at 0 if the clock went back; 130,000 ms gives 2 min.
        return Math.max(0L, clock.getAsLong() - sentAt) / 60_000L;
    }

    /** Settles a recorded change from the service's answer: an unreadable record once it is old
     *  enough, and an entry once the service shows it landed or it can no longer land. */
    private void settleRecorded(UUID player, OwnerCapeState state) {
        // Runs on the worker thread before applyState is posted, so anything settled here is
        // already visible when applyState checks blocked.
        if (!pending.blocked(PendingWrites.Kind.CAPE, player)) {
            return;
        }
        long now = clock.getAsLong();
        if (pending.settleUnknown(player, now, UNCONFIRMED_SAFE_MILLIS)) {
            BrisarixClient.LOGGER.info("Cape saving resumed: the unreadable pending-change record "
                    + "is over {} min old, so no change it held can still land",
                    UNCONFIRMED_SAFE_MILLIS / 60_000L);
        }
        // A null equipped cape compares as NONE, matching how serverEquipped is stored.
        String reported = state.equipped() == null ? CapeDefinition.NONE.id() : state.equipped();
        pending.settleObserved(PendingWrites.Kind.CAPE, player, reported, now, UNCONFIRMED_SAFE_MILLIS)
                .ifPresent(settled -> {
                    if (settled.value().equals(reported)) {
                        BrisarixClient.LOGGER.info("Cape saving resumed: the cape service already "
                                + "has '{}', so the unconfirmed change landed", reported);
                    } else {
                        BrisarixClient.LOGGER.info("Cape saving resumed: the unconfirmed change "
                                + "to '{}' was sent {} min ago and can no longer land",
                                settled.value(), Math.abs(now - settled.sentAt()) / 60_000L);
                    }
                });
    }

    private void switchAccount(UUID newAccount) {
        account = newAccount;
        // The generation is bumped first, so any answer already out for the old account is
        // dropped.
        newGeneration();
        sessions.reset();
        // Until the new account's first state answer, tick neither checks nor saves the selection.
        adopted = false;
        // The catalog fields stay as they are; the catalog request carries no account.
        serverEquipped = CapeDefinition.NONE.id();
        stateFailures = 0;
        equipFailures = 0;
        nextState = 0L;
        nextEquip = 0L;
        // No verified entitlement for the new account until its state arrives.
        host.setAccess(development ? CapeAccess.DEVELOPMENT : CapeAccess.LOCKED);
    }

    private void newGeneration() {
        // The in-flight flags are cleared here because old tasks clear flags only under their own
        // generation; without this, a new fetch or equip would wait on an answer that gets
        // dropped. The catalog and bundle flags are not tied to a generation and stay set.
        generation++;
        stateInFlight = false;
        equipInFlight = false;
    }

    /** Applies a resolve batch on the client thread and notes the capes it names so their
     *  bundles get fetched. */
    public void onResolved(List<UUID> requested, Map<UUID, String> capeIds, long catalogVersion) {
        // Captured on the calling thread and compared on the client thread, so a batch that
        // crossed a join, disconnect or account switch is dropped.
        long sent = generation;
        host.onClientThread(() -> {
            if (sent != generation) {
                return;
            }
            host.applyResolved(requested, capeIds);
            capeIds.values().forEach(this::want);
            // A resolve that saw a different catalog version asks for that catalog.
            if (catalogVersion >= 0 && catalogVersion != appliedCatalog) {
                wantedCatalog = catalogVersion;
            }
        });
    }

    /** Notes a cape a player wears so its bundle is fetched once the catalog lists it. */
    public void want(String capeId) {
        if (capeId != null && OwnerCapeState.CAPE_ID.matcher(capeId).matches()) {
            wanted.add(capeId);
        }
    }

    /** A catalog version announced live; a different one is fetched as soon as any failure
     *  backoff allows. */
    public void onLiveCatalog(long version) {
        if (version != appliedCatalog) {
            wantedCatalog = version;
            // catalogNotBefore is 0 after a success, so the fetch goes out on the next tick; after
            // a failure, the backoff still holds.
            nextCatalog = catalogNotBefore;
        }
    }

    /** Whether players' capes should be resolved: only while capes are enabled. */
    public boolean wantsResolve() {
        return host.capesEnabled();
    }

    /** Discards in-flight answers and pulls the state soon. */
    public void onJoin() {
        newGeneration();
        stateSoon();
    }

    /** Discards in-flight answers, pulls the state soon and drops resolved capes. */
    public void onDisconnect() {
        newGeneration();
        stateSoon();
        host.clearResolved();
    }

    /** Pulls the account's state soon. */
    public void refreshOwnership() {
        stateSoon();
    }

    /** Clears a failed session's backoff and pulls the state as soon as the spacing floor
     *  allows. No-op when no such backoff is running. */
    public void retryFailedSession() {
        long notBefore = sessions.clearFailedBackoff();
        if (notBefore >= 0L) {
            // This only moves nextState earlier. With lastStateSent 100,000, notBefore 102,000 and
            // nextState 400,000, it becomes max(105,000, 102,000) = 105,000.
            nextState = Math.min(nextState, Math.max(lastStateSent + MIN_STATE_SPACING_MILLIS,
                    notBefore));
        }
    }

    /** Pull the state soon, but no sooner than the spacing floor past the previous send. A
     *  running failure backoff is left alone. */
    private void stateSoon() {
        // While failures are counting, the backoff set in applyState stands; only a success, an
        // account switch or retryFailedSession changes it.
        if (stateFailures != 0) {
            return;
        }
        // This only moves nextState earlier, and never before lastStateSent + 5 s. With now
        // 200,000, lastStateSent 198,000 and nextState 258,000, min gives 200,000 and max gives
        // 203,000. Starting lastStateSent at Long.MIN_VALUE / 2 keeps this addition from
        // overflowing before the first send.
        nextState = Math.max(lastStateSent + MIN_STATE_SPACING_MILLIS,
                Math.min(nextState, clock.getAsLong()));
    }

    private void fetchState(UUID player, CapeSessions.Proof proof, long now) {
        stateInFlight = true;
        lastStateSent = now;
        // Holds the next send at least 5 s out, even if the answer never comes.
        nextState = now + MIN_STATE_SPACING_MILLIS;
        long sent = generation;
        submit(() -> {
            CapeSessions.StateResult result;
            try {
                result = sessions.ownerState(player, proof);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // The service answered with the account's state, so a recorded change can be
            // settled against it.
            if (result.kind() == CapeSessions.StateResult.Kind.OWNER) {
                settleRecorded(player, result.state());
            }
            host.onClientThread(() -> applyState(sent, player, result));
        }, () -> {
            // A newer generation has already cleared the flag and may have a fetch of its own out.
            if (sent == generation) {
                stateInFlight = false;
            }
        });
    }

    private void applyState(long sent, UUID player, CapeSessions.StateResult result) {
        if (sent != generation || !player.equals(account)) {
            return;
        }
        stateInFlight = false;
        long now = clock.getAsLong();
        if (result.kind() != CapeSessions.StateResult.Kind.OWNER) {
            // Without the owner's state nothing changes; back off and retry.
            stateFailures++;
            // A retry window in the answer, when present, feeds into the backoff.
            nextState = now + BackendRetry.backoffMillis(stateFailures, RETRY_MILLIS,
                    RETRY_MAX_MILLIS, result.retryAfter());
            // Keyed by kind and session failure, so each distinct cause warns once.
            if (warned.add("state:" + result.kind() + ":" + result.sessionFailure())) {
                BrisarixClient.LOGGER.warn(
                        "Could not read this account's capes from the cape service ({}{}{}); "
                                + "keeping the last known state",
                        result.kind(),
                        result.sessionFailure() == null ? "" : " " + result.sessionFailure(),
                        result.status() > 0 ? ", " + result.status() : "");
            }
            return;
        }
        stateFailures = 0;
        nextState = now + STATE_INTERVAL_MILLIS;
        var state = result.state();
        // Entitlements from the service; development builds keep DEVELOPMENT access.
        host.setAccess(development
                ? CapeAccess.DEVELOPMENT : new CapeAccess(false, state.owned()));
        // A different catalog version is fetched soon.
        if (state.catalogVersion() != appliedCatalog) {
            wantedCatalog = state.catalogVersion();
        }
        serverEquipped = state.equipped() == null ? CapeDefinition.NONE.id() : state.equipped();
        // The record may already have been settled on the worker before this answer was posted.
        if (pending.blocked(PendingWrites.Kind.CAPE, player)) {
            announceUnresolved(player);
        } else {
            // Clearing this means a later hold is announced again.
            notified.remove(player);
        }
        // First answer for the account: adopt its equipped cape as the selection.
        if (!adopted) {
            // Adopting overwrites the local selection, so a cape chosen locally before the first
            // answer is replaced by the equipped one.
            host.selectCape(serverEquipped);
            adopted = true;
        }
    }

    private void fetchCatalog() {
        catalogInFlight = true;
        submit(() -> {
            // A fresh snapshot per fetch: capes removed since the last one drop out instead of
            // lingering with their bundles.
            Map<String, Listed> next = new LinkedHashMap<>();
            Map<String, List<String>> nextCollections = new HashMap<>();
            long version = -1L;
            boolean fetched = true;
            long retryAfter = 0L;
            try {
                HttpResponse<String> response = http.send(get(CATALOG_PATH),
                        BoundedBody.ofString(MAX_CATALOG_BYTES));
                if (response.statusCode() != 200) {
                    throw StatusFailure.of(response);
                }
                JsonObject catalog = JsonParser.parseString(response.body()).getAsJsonObject();
                version = catalog.get("version").getAsLong();
                for (JsonElement item : catalog.getAsJsonArray("capes")) {
                    JsonObject entry = item.getAsJsonObject();
                    // Collections are read before the built-in skip, so built-in capes keep
                    // theirs.
                    readCollections(entry, nextCollections);
                    // Built-in capes are not downloaded.
                    if (entry.get("builtin").getAsBoolean()) {
                        continue;
                    }
                    // Entries are validated where they arrive: the bundle file name on disk is
                    // built from them. A malformed entry makes the snapshot incomplete.
                    String id = entry.get("id").getAsString();
                    int bundleVersion = entry.get("version").getAsInt();
                    // Lowercased before the pattern check, so an uppercase digest is accepted.
                    String digest = entry.get("sha256").getAsString().toLowerCase(Locale.ROOT);
                    if (!OwnerCapeState.CAPE_ID.matcher(id).matches()
                            || !SHA256.matcher(digest).matches()) {
                        // Marks the fetch as incomplete: the cache is not pruned and the applied
                        // version does not advance, so the catalog is fetched again after a
                        // backoff.
                        fetched = false;
                        warnOnce("entry:" + safeId(id), "Skipped a malformed cape catalog entry '"
                                + safeId(id) + "'");
                        continue;
                    }
                    next.put(id, new Listed(id, bundleVersion, digest));
                }
                // Only a complete snapshot prunes; a partial one keeps what it may have missed.
                if (fetched) {
                    // Runs on the worker, before the new listing reaches the client thread.
                    pruneCache(next.values());
                }
            } catch (IOException | RuntimeException e) {
                // If the version was read before the throw, the entries gathered so far are still
                // merged below, but the fetch counts as failed.
                fetched = false;
                if (e instanceof StatusFailure status) {
                    retryAfter = Math.max(retryAfter, status.retryAfter);
                }
                BrisarixClient.LOGGER.warn("Could not refresh the cape catalog ({})", describe(e));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // Copies for the lambda, which needs effectively final values.
            long resolved = version;
            boolean complete = fetched && version >= 0L;
            // Any catalog that was read is applied, even an incomplete one; only a complete one
            // counts as the applied version.
            boolean merge = version >= 0L;
            OptionalLong wait = retryAfter > 0L ? OptionalLong.of(retryAfter) : OptionalLong.empty();
            host.onClientThread(() -> {
                // The closed check sits inside the deferred task, so it applies whenever that task
                // runs.
                TitleCinematic.whenUnseen(() -> {
                    if (closed) {
                        return;
                    }
                    // Cleared only once this block runs, so no second catalog fetch starts before
                    // the first one is applied.
                    catalogInFlight = false;
                    if (merge) {
                        listed = next;
                        collections = nextCollections;
                        // Drop bundles and failures for entries no longer listed.
                        bundles.values().removeIf(bundle -> !isListed(bundle));
                        // Listed equality covers id, version and digest, so failures for a
                        // replaced version are dropped too.
                        bundleFailures.keySet().retainAll(next.values());
                        applyRemote();
                    }
                    if (complete) {
                        catalogFailures = 0;
                        catalogNotBefore = 0L;
                        appliedCatalog = resolved;
                        // On the first catalog, with no version asked for yet, this version
                        // becomes the wanted one, ending the -2 start.
                        if (wantedCatalog == CATALOG_UNKNOWN) {
                            wantedCatalog = resolved;
                        }
                        BrisarixClient.LOGGER.info("Cape catalog v{}: {} downloadable cape(s), "
                                        + "fetched when needed", resolved, next.size());
                    } else {
                        catalogFailures++;
                        long backoff = BackendRetry.backoffMillis(catalogFailures, RETRY_MILLIS,
                                RETRY_MAX_MILLIS, wait);
                        nextCatalog = clock.getAsLong() + backoff;
                        // Remembered so that onLiveCatalog cannot pull a fetch forward inside this
                        // backoff.
                        catalogNotBefore = nextCatalog;
                    }
                });
            });
        }, () -> {
            catalogInFlight = false;
            // A failed task waits at least RETRY_MILLIS, even when no retry was scheduled.
            nextCatalog = Math.max(nextCatalog, clock.getAsLong() + RETRY_MILLIS);
        });
    }

    /** Whether a decoded bundle still describes the catalog entry it was fetched as: version
     *  and checksum must both match. */
    private boolean isListed(CapeBundle.Decoded bundle) {
        Listed entry = listed.get(bundle.id());
        return entry != null && entry.version() == bundle.version()
                && entry.sha256().equalsIgnoreCase(bundle.sha256());
    }

    private void applyRemote() {
        List<CapeDefinition> capes = new ArrayList<>();
        Map<class_2960, byte[]> textures = new HashMap<>();
        // listed keeps the catalog's order, so capes are published in that order, and only listed
        // capes with a loaded bundle are published.
        for (Listed entry : listed.values()) {
            CapeBundle.Decoded bundle = bundles.get(entry.id());
            if (bundle != null) {
                capes.add(bundle.cape());
                textures.putAll(bundle.files());
            }
        }
        host.setRemoteCapes(capes, textures, collections);
    }

    /** Bundles still to fetch: the selected cape, the equipped one, the ones the account may
     *  use, then the ones players wear. */
    private List<Listed> missingBundles(long now) {
        // A null list means none found yet, so no list is allocated on the usual tick where
        // nothing is missing.
        List<Listed> out = addMissing(null, host.selectedCapeId(), now);
        out = addMissing(out, serverEquipped, now);
        CapeAccess access = host.access();
        // With unlockAll, every listed cape counts as usable.
        for (String id : access.unlockAll() ? listed.keySet() : access.owned()) {
            out = addMissing(out, id, now);
        }
        for (String id : wanted) {
            out = addMissing(out, id, now);
        }
        return out == null ? List.of() : out;
    }

    private List<Listed> addMissing(List<Listed> into, String id, long now) {
        Listed entry = id == null ? null : listed.get(id);
        // Unlisted ids are skipped; a wanted id is fetched once a later catalog lists it.
        if (entry == null || bundles.containsKey(id)) {
            return into;
        }
        Failure failure = bundleFailures.get(entry);
        // A listing still inside its backoff is skipped this round.
        if (failure != null && now < failure.until()) {
            return into;
        }
        if (into == null) {
            into = new ArrayList<>();
        }
        // The same id can come from the selection, the equipped cape, access and wanted, so
        // duplicates are dropped here.
        if (!into.contains(entry)) {
            into.add(entry);
        }
        return into;
    }

    private void fetchBundles(List<Listed> todo) {
        bundleInFlight = true;
        submit(() -> {
            for (Listed entry : todo) {
                CapeBundle.Decoded bundle;
                try {
                    bundle = loadBundle(entry);
                } catch (IOException | RuntimeException e) {
                    // A server retry window stops this batch; other failures only back off
                    // that bundle.
                    long retryAfter = e instanceof StatusFailure status ? status.retryAfter : 0L;
                    BrisarixClient.LOGGER.warn("Could not load cape '{}' v{} ({})", entry.id(),
                            entry.version(), describe(e));
                    host.onClientThread(() -> bundleFailed(entry, retryAfter));
                    if (retryAfter > 0L) {
                        // Stops the batch; the remaining bundles are picked up again once
                        // bundleNotBefore has passed.
                        break;
                    }
                    continue;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                host.onClientThread(() -> bundleLoaded(entry, bundle));
            }
            // Posted after every result of the batch.
            host.onClientThread(() -> bundleInFlight = false);
        }, () -> {
            bundleInFlight = false;
            // A failed task still waits before the next batch.
            bundleNotBefore = Math.max(bundleNotBefore, clock.getAsLong() + RETRY_MILLIS);
        });
    }

    private void bundleLoaded(Listed entry, CapeBundle.Decoded bundle) {
        // Listed equality covers version and digest, so a download for a listing that has since
        // been replaced is dropped.
        if (closed || !entry.equals(listed.get(entry.id()))) {
            // A newer listing superseded this version while it downloaded.
            return;
        }
        bundleFailures.remove(entry);
        bundles.put(entry.id(), bundle);
        TitleCinematic.whenUnseen(() -> {
            if (!closed) {
                applyRemote();
            }
        });
    }

    private void bundleFailed(Listed entry, long retryAfter) {
        if (closed) {
            return;
        }
        long now = clock.getAsLong();
        Failure previous = bundleFailures.get(entry);
        // 1 on the first failure, then one more for each further failure of the same listing.
        int failures = previous == null ? 1 : previous.count() + 1;
        OptionalLong wait = retryAfter > 0L ? OptionalLong.of(retryAfter) : OptionalLong.empty();
        bundleFailures.put(entry, new Failure(failures,
                now + BackendRetry.backoffMillis(failures, RETRY_MILLIS, RETRY_MAX_MILLIS, wait)));
        if (retryAfter > 0L) {
            // A server retry window holds back every bundle, not only this one.
            bundleNotBefore = Math.max(bundleNotBefore, now + retryAfter);
        }
    }

    /** A non-200 response, keeping status and the advertised retry window together; nothing
     *  else from the response (bodies, headers) leaves this class. */
    static final class StatusFailure extends IOException {
        final int status;
        final long retryAfter;

        private StatusFailure(int status, long retryAfter) {
            super("HTTP " + status, null);
            this.status = status;
            this.retryAfter = retryAfter;
        }

        static StatusFailure of(HttpResponse<?> response) {
            int status = response.statusCode();
            // Only 429 and 503 carry a retry window; other statuses get 0.
            long retryAfter = status == 429 || status == 503
                    ? BackendRetry.retryAfterMillis(response).orElse(0L) : 0L;
            return new StatusFailure(status, retryAfter);
        }
    }

    /** Type plus status only, never the error text. */
    static String describe(Throwable failure) {
        return failure instanceof StatusFailure status ? "HTTP " + status.status
                : failure.getClass().getSimpleName();
    }

    /** A safe-to-log form of a catalog-sourced value: only the validated shape escapes. */
    private static String safeId(String id) {
        // Ids that do not match CAPE_ID are logged as "?".
        return id != null && OwnerCapeState.CAPE_ID.matcher(id).matches() ? id : "?";
    }

    private static void readCollections(JsonObject entry, Map<String, List<String>> into) {
        JsonElement field = entry.get("collections");
        if (field == null || !field.isJsonArray()) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (JsonElement value : field.getAsJsonArray()) {
            // Only collection names this build knows are kept.
            if (value.isJsonPrimitive()
                    && CapeDefinition.isKnownCollection(value.getAsString())) {
                names.add(value.getAsString());
            }
        }
        // Keyed by the raw id field, including for built-in entries and entries rejected later in
        // the loop.
        into.put(entry.get("id").getAsString(), List.copyOf(names));
    }

    private CapeBundle.Decoded loadBundle(Listed entry) throws IOException, InterruptedException {
        Path path = cacheDir == null ? null : cacheDir.resolve(entry.fileName());
        if (path != null && Files.isRegularFile(path)) {
            // A cache file that does not check out (too large, unreadable or altered) is
            // treated as a miss and fetched again.
            try {
                // The size is checked before readAllBytes, so an oversized file is never read into
                // memory.
                if (Files.size(path) <= MAX_BUNDLE_BYTES) {
                    return CapeBundle.decode(entry.id(), entry.version(), entry.sha256(),
                            Files.readAllBytes(path));
                }
            } catch (IOException | RuntimeException e) {
                BrisarixClient.LOGGER.debug("Cached cape '{}' v{} is unusable ({}); downloading "
                        + "it again", entry.id(), entry.version(), describe(e));
            }
            try {
                // The unusable file is removed before the download, so it cannot be read again.
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
                // The cache write after the download replaces whatever stayed.
            }
        }
        byte[] archive = download(entry.id(), entry.version());
        CapeBundle.Decoded decoded = CapeBundle.decode(entry.id(), entry.version(), entry.sha256(),
                archive);
        // Cached only after decode has accepted the archive, so an archive that fails its checks
        // is never stored.
        if (path != null) {
            writeCache(path, archive);
        }
        return decoded;
    }

    private void writeCache(Path path, byte[] archive) {
        Path staging = null;
        try {
            Files.createDirectories(cacheDir);
            // The staging file is created in the same directory so the move stays on one file
            // system, which ATOMIC_MOVE needs.
            staging = Files.createTempFile(cacheDir, "w", ".tmp");
            Files.write(staging, archive);
            // Moved into place atomically so a cache read never finds a partial file.
            Files.move(staging, path, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            // Cleared so the finally block does not delete the file that was just moved into
            // place.
            staging = null;
        } catch (IOException | RuntimeException e) {
            BrisarixClient.LOGGER.debug("Could not cache a cape bundle ({})", describe(e));
        } finally {
            if (staging != null) {
                try {
                    Files.deleteIfExists(staging);
                } catch (IOException ignored) {
                    // A leftover .tmp is swept by a later prune once it is stale.
                }
            }
        }
    }

    /** Drop cache files the catalog no longer lists, and stale staging files. Only a complete
     *  snapshot may prune; a partial catalog can be missing capes it still lists. */
    private void pruneCache(Collection<Listed> keep) {
        if (cacheDir == null || !Files.isDirectory(cacheDir)) {
            return;
        }
        Set<String> listedFiles = new HashSet<>();
        for (Listed entry : keep) {
            listedFiles.add(entry.fileName());
        }
        // Staging files younger than this may belong to a write still in progress.
        long staleBefore = System.currentTimeMillis() - STALE_TEMP_MILLIS;
        // staleBefore uses wall-clock time rather than the injected clock, because it is compared
        // with file modification times. Files with any suffix other than .bundle or .tmp are left
        // alone.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(cacheDir)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                try {
                    if (name.endsWith(".bundle")) {
                        if (!listedFiles.contains(name)) {
                            Files.deleteIfExists(file);
                        }
                    } else if (name.endsWith(".tmp")
                            && Files.getLastModifiedTime(file).toMillis() < staleBefore) {
                        Files.deleteIfExists(file);
                    }
                } catch (IOException ignored) {
                    // Left for the next prune.
                }
            }
        } catch (IOException | RuntimeException e) {
            BrisarixClient.LOGGER.debug("Could not tidy the cape cache ({})", describe(e));
        }
    }

    private byte[] download(String id, int version) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = http.send(get("/v1/capes/bundle/" + id + "/" + version),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            if (response.statusCode() != 200) {
                // A bounded part of the error body is read and discarded; the caller only sees
                // the status.
                body.readNBytes(64 * 1024);
                throw StatusFailure.of(response);
            }
            // Reading one byte past the limit tells a body of exactly 50,331,648 bytes apart from
            // a larger one.
            byte[] archive = body.readNBytes(MAX_BUNDLE_BYTES + 1);
            if (archive.length > MAX_BUNDLE_BYTES) {
                throw new IOException("cape bundle is larger than 48 MB");
            }
            return archive;
        }
    }

    private void equip(UUID player, CapeSessions.Proof proof, String capeId) {
        equipInFlight = true;
        long sent = generation;
        long sentAt = clock.getAsLong();
        // A new id for each attempt; the record is settled by this id.
        UUID operationId = UUID.randomUUID();
        submit(() -> {
            // The change is recorded before the request, so a crash between send and answer
            // leaves a record of it.
            if (!pending.begin(PendingWrites.Kind.CAPE, player, capeId, sentAt, operationId)) {
                // Nothing is sent unless the change could be recorded.
                CapeSessions.EquipResult notSent = new CapeSessions.EquipResult(
                        CapeSessions.EquipResult.Kind.NOT_APPLIED, null, 0, OptionalLong.empty());
                // A status of 0 on NOT_APPLIED takes the backoff branch in applyEquip and warns
                // with "no session".
                host.onClientThread(() -> applyEquip(sent, player, capeId, notSent));
                return;
            }
            CapeSessions.EquipResult result;
            try {
                // NONE is sent as null.
                result = sessions.equip(player, proof,
                        CapeDefinition.NONE.id().equals(capeId) ? null : capeId);
            } catch (InterruptedException e) {
                // The record stays, so the change is settled later.
                Thread.currentThread().interrupt();
                return;
            }
            // Only a definitive answer settles the record; an uncertain one keeps saving paused.
            if (result.kind() != CapeSessions.EquipResult.Kind.UNCERTAIN) {
                pending.settle(PendingWrites.Kind.CAPE, player, operationId);
            }
            host.onClientThread(() -> applyEquip(sent, player, capeId, result));
        }, () -> {
            if (sent == generation) {
                // For an older generation, the flag is left alone.
                equipInFlight = false;
                // Waits at least RETRY_MILLIS after a failed task.
                nextEquip = Math.max(nextEquip, clock.getAsLong() + RETRY_MILLIS);
            }
        });
    }

    private void applyEquip(long sent, UUID player, String capeId,
                            CapeSessions.EquipResult result) {
        // An answer for another account is dropped.
        if (!player.equals(account)) {
            return;
        }
        if (sent != generation) {
            // An answer from before a join or disconnect only updates what the service has
            // equipped.
            if (result.kind() == CapeSessions.EquipResult.Kind.SAVED) {
                serverEquipped = result.equipped() == null
                        ? CapeDefinition.NONE.id() : result.equipped();
            }
            return;
        }
        equipInFlight = false;
        long now = clock.getAsLong();
        switch (result.kind()) {
            case SAVED -> {
                equipFailures = 0;
                serverEquipped = result.equipped() == null ? CapeDefinition.NONE.id() : result.equipped();
                nextEquip = now + EQUIP_COOLDOWN_MILLIS;
                BrisarixClient.LOGGER.info("Saved cape '{}' to the cape service", serverEquipped);
            }
            case LOCKED -> {
                // The account may not use this cape: wait the slow cadence and recheck ownership.
                nextEquip = now + LOCKED_RETRY_MILLIS;
                // A running state backoff is left alone.
                stateSoon();
            }
            case NOT_APPLIED -> {
                equipFailures++;
                // A 429 with a 1,000 ms window waits 3,000 ms; one with a 10,000 ms window waits
                // 10,000 ms.
                if (result.status() == 429) {
                    // A server retry window is followed, never shorter than the cooldown.
                    nextEquip = now + Math.max(EQUIP_COOLDOWN_MILLIS, result.retryAfter().orElse(0L));
                } else if (result.status() == 400) {
                    // The request was rejected as invalid; a quick retry would fail the same way.
                    nextEquip = now + LOCKED_RETRY_MILLIS;
                } else {
                    nextEquip = now + BackendRetry.backoffMillis(equipFailures, RETRY_MILLIS,
                            RETRY_MAX_MILLIS, result.retryAfter());
                }
                warnOnce("equip:" + result.status(), "Could not save the selected cape to the cape "
                        + "service (not saved, "
                        + (result.status() > 0 ? result.status() : "no session") + "); it still "
                        + "shows to you");
            }
            case UNCERTAIN -> {
                // No new nextEquip is set; the record, which was never settled, is what the next
                // tick's blocked check sees.
                equipFailures++;
                // Whether the change landed is unknown, so saving pauses until it settles or the
                // player resumes.
                announceUnresolved(player);
            }
        }
    }

    /**
     * onFailure runs on the client thread when it is posted, or on the calling thread if the
     * executor refuses the task.
     */
    private void submit(Runnable task, Runnable onFailure) {
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException | Error failure) {
                    // A failed task would otherwise leave its in-flight flags set; reset them on
                    // the client thread. An Error still propagates.
                    warnOnce("task:" + describe(failure),
                            "A cape service task failed (" + describe(failure) + ")");
                    host.onClientThread(onFailure);
                    if (failure instanceof Error error) {
                        throw error;
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor is shut down: undo the in-flight state right away.
            onFailure.run();
        }
    }

    private HttpRequest get(String pathAndQuery) {
        // pathAndQuery must begin with "/", since it is appended to baseUrl as is. Each request
        // times out after 20 s.
        return HttpRequest.newBuilder(URI.create(baseUrl + pathAndQuery))
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build();
    }

    /** Warns once per distinct {@code key}, so a failure repeated every cycle does not flood
     *  the log. */
    private void warnOnce(String key, String what) {
        if (warned.add(key)) {
            BrisarixClient.LOGGER.warn(what);
        }
    }

    @Override
    public void close() {
        closed = true;
        // Bumped so that answers still on their way are dropped; closed stops catalog and bundle
        // results, which are not checked against the generation.
        generation++;
        sessions.reset();
        // shutdownNow interrupts a running task, and the InterruptedException paths then return
        // without posting anything.
        executor.shutdownNow();
    }

    private static Host gameHost(CapesModule module, ServerCapeProvider provider) {
        return new Host() {
            @Override
            public void onClientThread(Runnable task) {
                // Queued onto the client thread rather than run inline.
                class_310.method_1551().execute(task);
            }

            @Override
            public String selectedCapeId() {
                return module.getSelectedCapeId();
            }

            @Override
            public void selectCape(String capeId) {
                module.setSelectedCapeId(capeId);
            }

            @Override
            public boolean capesEnabled() {
                return module.isEnabled();
            }

            @Override
            public CapeAccess access() {
                return CapeManager.get().access();
            }

            @Override
            public void setAccess(CapeAccess access) {
                CapeManager.get().setAccess(access);
            }

            @Override
            public void setRemoteCapes(List<CapeDefinition> capes, Map<class_2960, byte[]> textures,
                                       Map<String, List<String>> collections) {
                CapeManager.get().setRemoteCapes(capes, textures);
                CapeManager.get().setCollections(collections);
            }

            @Override
            public void applyResolved(List<UUID> players, Map<UUID, String> capeIds) {
                provider.applyResolved(players, capeIds);
            }

            @Override
            public void clearResolved() {
                provider.clear();
            }

            @Override
            public void notifyUnresolved() {
                class_310 minecraft = class_310.method_1551();
                class_370.method_1990(minecraft.method_1566(), class_370.class_9037.field_47588,
                        class_2561.method_43470("Cape change not confirmed"),
                        class_2561.method_43470("Saving paused. Open Cosmetics for details."));
            }
        };
    }

}
