/*
 * Implements the store's commerce view on top of a caller-supplied Host, which gives the account,
 * proofs and username, and a Transport, which sends path and body requests. All network work runs
 * on the executor. Each task captures the generation and account at submit time and checks them
 * under the lock before publishing, so work started for an old account or after close is
 * discarded. A refresh loads the catalog first, reusing a shared revision-keyed cache. It then
 * checks the health route and reads the wallet and inventory into a READY snapshot. A purchase
 * posts its request and re-reads the inventory to confirm ownership.
 */
package com.brisarix.client.store;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.badge.StrictJson;
import com.brisarix.client.cosmetics.cape.remote.CapeSessions.Proof;
import com.brisarix.client.cosmetics.cape.remote.CommerceSessionTransport.Reply;

import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import net.minecraft.class_156;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Store commerce backed by the Arkoins service: catalog, wallet, inventory, purchases and top-up. */
public final class LiveCommerce implements CommerceView {
    private static final Logger LOGGER = LoggerFactory.getLogger("Brisarix Top Up");
    /**
     * Source of the active account, of the per-account proof passed to every request, and of the
     * player name used by top-up; username defaults to empty, which fails the player-name check in
     * topUp.
     */
    public interface Host {
        UUID account();
        Proof proof(UUID account);
        default String username() { return ""; }
    }
    /**
     * The transport is reset whenever the active account changes and on close.
     */
    public interface Transport {
        Reply request(UUID account, Proof proof, String path, String body) throws InterruptedException;
        void reset();
    }

    /**
     * Last fully loaded state for one account, used to seed the view immediately when that account
     * becomes active again.
     */
    private record Remembered(UUID account, List<StoreProduct> products, Set<String> owned,
        long balance, Map<String, CommerceContract.Entry> entries) {}
    /**
     * Shared by every instance; written only after a successful full read, and read back only when
     * the account matches.
     */
    private static volatile Remembered remembered;
    /**
     * Products and drops bodies kept for one server catalog revision; validUntil is compared
     * against the server time from the revision probe.
     */
    private record CatalogCache(long revision, long validUntil, String products, String drops) {}
    private static volatile CatalogCache catalogCache;

    /**
     * Clears both static caches so later instances start without remembered data.
     */
    static void forgetForTests() {
        remembered = null;
        catalogCache = null;
    }

    private final Host host;
    private final Transport transport;
    private final ExecutorService executor;
    private final LongSupplier clock;
    /**
     * Null until account() first runs, or when the host reports no account.
     */
    private UUID account;
    /**
     * Bumped on every account change and on close; background tasks compare their captured value
     * against it to know whether they may still publish.
     */
    private long generation;
    /**
     * Incremented for each new snapshot, so successive views carry increasing revision numbers.
     */
    private long revision;
    /**
     * True while a read or purchase is in flight; refresh and purchase refuse to start while it is
     * set.
     */
    private boolean busy;
    private boolean closed;
    private CommerceView.Snapshot view = new CommerceView.Snapshot(
        CommerceView.State.LOADING, List.of(), Set.of(), 0, 0);
    private Map<String, CommerceContract.Entry> entries = Map.of();
    private CommerceContract.Rotation weekly = CommerceContract.Rotation.NONE;

    public LiveCommerce(Host host, Transport transport, ExecutorService executor, LongSupplier clock) {
        this.host = host;
        this.transport = transport;
        this.executor = executor;
        this.clock = clock;
    }

    /**
     * Syncs with the host's current account and does nothing when it is unchanged; callers hold
     * the lock, so the switch is atomic with their own work.
     */
    private synchronized void account() {
        UUID current = host.account();
        if (Objects.equals(account, current)) return;
        account = current;
        // Invalidates every in-flight task for the old account, and clearing busy lets refresh
        // start at once for the new account.
        generation++;
        busy = false;
        entries = Map.of();
        // Drop any connection tied to the previous account.
        transport.reset();
        // Switching back to an account with remembered data shows its products, owned set and
        // balance while still in LOADING, with the balance marked known.
        Remembered last = remembered;
        if (last != null && last.account().equals(current)) {
            entries = last.entries();
            view = new CommerceView.Snapshot(CommerceView.State.LOADING, last.products(),
                last.owned(), last.balance(), ++revision, true);
        } else {
            empty(CommerceView.State.LOADING);
        }
    }

    /**
     * Publishes an empty view in the given state under a fresh revision.
     */
    private void empty(CommerceView.State state) {
        view = new CommerceView.Snapshot(state, List.of(), Set.of(), 0, ++revision);
    }

    /**
     * Keeps the visible products, owned set and balance, and only moves the state to REFRESHING
     * under a new revision.
     */
    private void refreshing() {
        view = new CommerceView.Snapshot(CommerceView.State.REFRESHING, view.products(),
            view.owned(), view.balance(), ++revision, view.balanceKnown());
    }

    /**
     * A task may publish only while the store is open, the generation has not moved and the
     * account is still the one it started with.
     */
    private synchronized boolean current(long gen, UUID accountId) {
        return !closed && gen == generation && Objects.equals(accountId, account);
    }

    /**
     * Once closed, the account is no longer re-checked, so the UNAVAILABLE view set by close
     * stays.
     */
    @Override public synchronized CommerceView.Snapshot snapshot() { if (!closed) account(); return view; }
    @Override public synchronized String accountKey() { account(); return account == null ? "" : account.toString(); }
    @Override public synchronized CommerceContract.Creator creator(String id) {
        CommerceContract.Entry found = entries.get(id); return found == null ? CommerceContract.Creator.NONE : found.creator();
    }
    /**
     * Listed means known to the catalog and not marked owned; unknown ids are not listed.
     */
    @Override public synchronized boolean listed(String id) { CommerceContract.Entry e = entries.get(id); return e != null && !e.owned(); }
    @Override public synchronized CommerceContract.Rotation weekly() { return weekly; }
    @Override public synchronized String description(String id) { CommerceContract.Entry e = entries.get(id); return e == null ? "" : e.description(); }
    /**
     * Capes and shields use their preview when one is set; otherwise a cape whose asset starts
     * with "commerce:" yields the rest of it, so asset "commerce:gold" gives "gold", and a shield
     * without a preview gives "".
     */
    @Override public synchronized String previewAsset(String id) {
        CommerceContract.Entry e = entries.get(id);
        return e == null ? "" : !e.preview().isEmpty() && (e.product().kind() == StoreProduct.Kind.CAPE
            || e.product().kind() == StoreProduct.Kind.SHIELD) ? e.preview()
            : e.product().kind() == StoreProduct.Kind.CAPE && e.asset().startsWith("commerce:") ? e.asset().substring("commerce:".length()) : "";
    }
    /**
     * The argument is unused; each tick only re-syncs the account.
     */
    @Override public void tick(long ignored) { account(); }

    /**
     * Starts at most one background read at a time; with no account it publishes UNAVAILABLE
     * instead.
     */
    @Override public synchronized void refresh() {
        account();
        if (closed || busy) return;
        if (account == null) { empty(CommerceView.State.UNAVAILABLE); return; }
        UUID accountId = account;
        long gen = generation;
        // The proof is taken under the lock, together with the account and generation it belongs
        // to.
        Proof proof = host.proof(accountId);
        busy = true;
        refreshing();
        executor.execute(() -> read(gen, accountId, proof));
    }

    /**
     * Runs on the executor, for refresh and as the confirmation step of purchase; on success it
     * clears busy and publishes READY, and on failure it clears busy and publishes UNAVAILABLE
     * with the catalog it has.
     */
    private void read(long gen, UUID accountId, Proof proof) {
        List<CommerceContract.Entry> publicEntries;
        synchronized (this) {
            // Fallback catalog for the failure path: the currently shown products that have a
            // known, unowned entry. It is replaced once the live catalog is fetched.
            publicEntries = view.products().stream()
                .map(product -> entries.get(product.id()))
                .filter(entry -> entry != null && !entry.owned())
                .toList();
        }
        String message = "Arkoins service unavailable.";
        try {
            String[] paths = { "/api/products", "/api/drops", "/api/me/wallet",
                "/api/me/inventory" };
            String[] bodies = new String[4];
            // Null means the account changed or the store closed while fetching, so nothing is
            // published.
            String[] catalog = freshCatalog(gen, accountId, proof);
            if (catalog == null) return;
            bodies[0] = catalog[0];
            bodies[1] = catalog[1];
            // Public-only catalog is available before the signed wallet request.
            publicEntries = CommerceContract.catalog(bodies[0], bodies[1]);
            CommerceContract.Rotation rotation = CommerceContract.weekly(bodies[1], publicEntries);
            synchronized (this) {
                if (current(gen, accountId)) {
                    // Merges into the existing entries so data already known for other ids, such
                    // as owned entries, survives until the full read replaces the map.
                    HashMap<String, CommerceContract.Entry> publicCatalog = new HashMap<>(entries);
                    for (CommerceContract.Entry item : publicEntries) {
                        publicCatalog.put(item.product().id(), item);
                    }
                    entries = Map.copyOf(publicCatalog);
                    weekly = rotation;
                    view = new CommerceView.Snapshot(
                        view.state() == CommerceView.State.LOADING ? CommerceView.State.LOADING : CommerceView.State.REFRESHING,
                        publicEntries.stream().map(CommerceContract.Entry::product).toList(),
                        view.owned(), view.balance(), ++revision, view.balanceKnown());
                }
            }
            // A 200 health reply whose identity_integrated is the boolean false means the account
            // link is not set up; a missing field, a different type or an unreadable body is
            // treated as linked.
            Reply accountHealth = transport.request(accountId, proof, "/health", null);
            boolean accountLinkMissing = false;
            try {
                JsonElement readiness = StrictJson.object(accountHealth.body())
                    .get("identity_integrated");
                accountLinkMissing = accountHealth.status() == 200 && readiness != null
                    && readiness.isJsonPrimitive() && readiness.getAsJsonPrimitive().isBoolean()
                    && !readiness.getAsBoolean();
            } catch (RuntimeException ignored) {}
            if (accountLinkMissing) {
                message = "Arkoins unavailable: website account connection is not configured.";
                throw new IllegalArgumentException("Unavailable");
            }
            // Fetches the wallet (index 2) and then the inventory (index 3), rechecking before
            // each request that the task is still current.
            for (int i = 2; i < paths.length; i++) {
                if (!current(gen, accountId)) return;
                Reply reply = transport.request(accountId, proof, paths[i], null);
                if (reply.status() != 200) {
                    message = "Arkoins account service unavailable. Catalog is read-only.";
                    try {
                        if (StrictJson.string(StrictJson.object(reply.body()), "error")
                            .equals("core_auth_integration_required")) {
                            message = "Arkoins unavailable: website account connection is not configured.";
                        }
                    } catch (RuntimeException ignored) {}
                    throw new IllegalArgumentException("Unavailable");
                }
                bodies[i] = reply.body();
            }
            // The parse takes the account and all four bodies; any exception from it goes to the
            // failure path below.
            CommerceContract.Data data = CommerceContract.parse(accountId, bodies[2], bodies[3],
                bodies[0], bodies[1]);
            synchronized (this) {
                if (!current(gen, accountId)) return;
                HashMap<String, CommerceContract.Entry> loaded = new HashMap<>();
                data.entries().forEach(entry -> loaded.put(entry.product().id(), entry));
                entries = Map.copyOf(loaded);
                view = new CommerceView.Snapshot(CommerceView.State.READY,
                    data.entries().stream().map(CommerceContract.Entry::product).toList(),
                    data.owned(), data.balance(), ++revision, true);
                busy = false;
                // Saved only after a successful READY read, so an account switch can restore this
                // state.
                remembered = new Remembered(accountId, view.products(), view.owned(),
                    view.balance(), entries);
            }
        } catch (Exception failure) {
            // Restores the interrupt flag before the failure is published, because the exception
            // itself is swallowed here.
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            synchronized (this) {
                if (current(gen, accountId)) {
                    // Entries shrink to the public catalog, while the owned set, balance and
                    // balance-known flag come from the previous view.
                    HashMap<String, CommerceContract.Entry> catalog = new HashMap<>();
                    publicEntries.forEach(entry -> catalog.put(entry.product().id(), entry));
                    entries = Map.copyOf(catalog);
                    CommerceView.Snapshot previous = view;
                    view = new CommerceView.Snapshot(CommerceView.State.UNAVAILABLE,
                        publicEntries.stream().map(CommerceContract.Entry::product).toList(),
                        previous.owned(), previous.balance(), ++revision, previous.balanceKnown());
                    // The message chosen by the step that failed; it keeps its default for
                    // transport or parse errors.
                    statusMessage = message;
                    busy = false;
                }
            }
        }
    }

    /**
     * Returns the products and drops bodies, reusing the cached pair while the
     * server's catalog revision is unchanged and still valid. Returns null if
     * the account changed meanwhile.
     */
    private String[] freshCatalog(long gen, UUID accountId, Proof proof)
        throws InterruptedException {
        CatalogCache cached = catalogCache;
        // -1 marks an unknown revision: the cache is then neither reused nor written.
        long cachedRevision = -1L;
        long serverTime = 0L;
        // A missing or null next_change_at means the revision has no expiry.
        long validUntil = Long.MAX_VALUE;
        Reply revisionProbe = transport.request(accountId, proof, "/api/catalog/revision", null);
        if (revisionProbe.status() == 200) {
            try {
                JsonObject revisionBody = StrictJson.object(revisionProbe.body());
                cachedRevision = StrictJson.wholeNumber(revisionBody, "revision");
                serverTime = StrictJson.wholeNumber(revisionBody, "server_time");
                JsonElement next = revisionBody.get("next_change_at");
                validUntil = next == null || next.isJsonNull() ? Long.MAX_VALUE
                    : next.getAsLong();
            } catch (RuntimeException ignored) { cachedRevision = -1L; }
        }
        // Example: cache holds revision 7 valid until 1000; probe says revision 7 at server time
        // 900, so it is reused; at server time 1000 it is fetched again.
        if (cachedRevision >= 0 && cached != null && cached.revision() == cachedRevision
            && serverTime < cached.validUntil()) {
            return new String[] { cached.products(), cached.drops() };
        }
        String[] bodies = new String[2];
        String[] paths = { "/api/products", "/api/drops" };
        for (int i = 0; i < paths.length; i++) {
            if (!current(gen, accountId)) return null;
            Reply reply = transport.request(accountId, proof, paths[i], null);
            if (reply.status() != 200) throw new IllegalArgumentException("Unavailable");
            bodies[i] = reply.body();
        }
        // Parses the fresh bodies before they are cached, so a body the catalog parser rejects
        // throws here and is never stored.
        CommerceContract.catalog(bodies[0], bodies[1]);
        if (cachedRevision >= 0) catalogCache = new CatalogCache(cachedRevision, validUntil,
            bodies[0], bodies[1]);
        return bodies;
    }

    /**
     * Completes at once with UNAVAILABLE, OWNED or EXPIRED when the buy cannot start. Otherwise it
     * posts the purchase in the background and re-reads the inventory before completing.
     */
    @Override public synchronized CompletionStage<CommerceView.Result> purchase(String id) {
        account();
        CommerceContract.Entry entry = entries.get(id);
        // Purchases need a READY view and no read in flight, so they are never checked against a
        // half-loaded catalog.
        if (closed || busy || view.state() != CommerceView.State.READY || entry == null) {
            return CompletableFuture.completedFuture(CommerceView.Result.UNAVAILABLE);
        }
        if (view.owned().contains(id)) {
            return CompletableFuture.completedFuture(CommerceView.Result.OWNED);
        }
        // Availability is judged with the injected clock, in epoch milliseconds.
        if (!entry.product().availableAt(Instant.ofEpochMilli(clock.getAsLong()))) {
            return CompletableFuture.completedFuture(CommerceView.Result.EXPIRED);
        }
        UUID accountId = account;
        long gen = generation;
        Proof proof = host.proof(accountId);
        busy = true;
        refreshing();
        JsonObject request = new JsonObject();
        request.addProperty("product_id", entry.productId());
        // A new request id per call; it is checked again in the receipt.
        request.addProperty("request_id", UUID.randomUUID().toString());
        // Sends the displayed price so the server can answer price_changed instead of charging a
        // different amount.
        request.addProperty("expected_price", entry.product().coins());
        CompletableFuture<CommerceView.Result> result = new CompletableFuture<>();
        executor.execute(() -> {
            // Any status not handled below leaves the outcome UNCERTAIN.
            CommerceView.Result outcome = CommerceView.Result.UNCERTAIN;
            try {
                if (!current(gen, accountId)) {
                    result.complete(CommerceView.Result.UNAVAILABLE);
                    return;
                }
                Reply reply = transport.request(accountId, proof, "/api/me/purchases",
                    request.toString());
                if (reply.status() == 201) {
                    JsonObject receipt = StrictJson.object(reply.body());
                    // A 201 counts as PURCHASED only if owned is true and each present uuid,
                    // product_id and request_id matches; the uuid is compared without dashes.
                    if (StrictJson.bool(receipt, "owned")
                        && matches(receipt, "uuid", accountId.toString().replace("-", ""))
                        && matches(receipt, "product_id", entry.productId())
                        && matches(receipt, "request_id", request.get("request_id").getAsString())) {
                        outcome = CommerceView.Result.PURCHASED;
                    }
                } else if (reply.status() == 409 || reply.status() == 404) {
                    outcome = switch (StrictJson.string(StrictJson.object(reply.body()), "error")) {
                        case "already_owned" -> CommerceView.Result.OWNED;
                        case "insufficient_balance" -> CommerceView.Result.INSUFFICIENT;
                        case "product_unavailable", "product_not_found", "drop_unavailable",
                            "purchase_revoked" -> CommerceView.Result.EXPIRED;
                        case "price_changed" -> CommerceView.Result.PRICE_CHANGED;
                        default -> CommerceView.Result.UNCERTAIN;
                    };
                } else if (Set.of(400, 401, 403, 429).contains(reply.status())) {
                    // These statuses mean the active account could not buy.
                    outcome = CommerceView.Result.UNAVAILABLE;
                }
            } catch (Exception failure) {
                // Any failure here leaves the outcome uncertain: the refreshed
                // inventory below is the only accepted ownership proof.
                if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            }
            synchronized (this) {
                if (!current(gen, accountId)) {
                    result.complete(CommerceView.Result.UNAVAILABLE);
                    return;
                }
                refreshing();
            }
            // Re-read the inventory to confirm the receipt.
            read(gen, accountId, proof);
            // A PURCHASED reply is downgraded to UNCERTAIN when the confirming read reached READY
            // but the inventory lacks the id; if that read failed, the reply stands.
            CommerceView.Result checked = outcome;
            synchronized (this) {
                if (checked == CommerceView.Result.PURCHASED && view.state() == CommerceView.State.READY
                    && !view.owned().contains(id)) {
                    checked = CommerceView.Result.UNCERTAIN;
                }
            }
            // A task overtaken by an account change or close reports UNAVAILABLE whatever the
            // server said.
            result.complete(current(gen, accountId) ? checked
                : CommerceView.Result.UNAVAILABLE);
        });
        return result;
    }

    /**
     * An absent key passes; a present key must be a string equal to the expected value.
     */
    private static boolean matches(JsonObject receipt, String key, String expected) {
        return !receipt.has(key) || StrictJson.string(receipt, key).equals(expected);
    }

    /**
     * Three to sixteen letters, digits or underscores: "Steve_01" passes, "Al" does not.
     */
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final String SIGN_IN =
        "Sign in with a premium Minecraft account to top up.";

    /**
     * Requests a top-up ticket and opens its link in the system browser.
     */
    @Override public CompletionStage<TopUpResult> topUp() {
// Passes the top-up link to class_156.method_668().method_673.
return topUp(uri -> class_156.method_668().method_673(uri));
    }

    /** Package-private test seam; production always uses the system browser. */
    CompletionStage<TopUpResult> topUp(Consumer<URI> browser) {
        // The account, proof and name are captured under the lock; the request and the browser
        // call happen on the executor.
        UUID accountId;
        Proof proof;
        String name;
        synchronized (this) {
            account();
            if (closed || account == null) {
                return notStarted("no signed-in account", SIGN_IN);
            }
            accountId = account;
            proof = host.proof(accountId);
            name = host.username();
        }
        // The name is checked before any request, so an invalid name never reaches the ticket
        // route.
        if (name == null || !PLAYER_NAME.matcher(name).matches()) {
            return notStarted("the player name isn't a premium name", SIGN_IN);
        }
        CompletableFuture<TopUpResult> result = new CompletableFuture<>();
        JsonObject request = new JsonObject();
        request.addProperty("username", name);
        try {
            executor.execute(() -> {
                TopUpResult outcome;
                try {
                    // The account changed while we waited for our turn.
                    if (!current(generationOf(), accountId)) {
                        outcome = stopped("the account changed", SIGN_IN);
                    } else {
                        Reply reply = transport.request(accountId, proof,
                            "/api/me/topup-ticket", request.toString());
                        if (reply.status() != 201) {
                            outcome = stopped("the server answered " + reply.status(),
                                TopUpResult.refusal(reply.status()));
                        } else if (!current(generationOf(), accountId)) {
                            outcome = stopped("the account changed", SIGN_IN);
                        } else {
                            URI link = TopUpLink.withTicket(StrictJson.string(
                                StrictJson.object(reply.body()), "ticket"));
                            try {
                                browser.accept(link);
                                outcome = TopUpResult.opened(link);
                                LOGGER.info("Top Up: ticket issued; asked the system "
                                    + "to open the browser (the link is also copied)");
                            } catch (RuntimeException failure) {
                                LOGGER.warn("Top Up: the browser could not be opened: {}",
                                    failure.toString());
                                // The result still carries the link when the browser call throws.
                                outcome = TopUpResult.browserFailed(link, failure.toString());
                            }
                        }
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    outcome = stopped("interrupted", "Top Up was cancelled. Try again.");
                } catch (Exception failure) {
                    // Transport and parsing failures never open the browser.
                    outcome = stopped("an unreadable ticket reply ("
                        + failure.getClass().getSimpleName() + ")",
                        "The Top Up server sent an unexpected reply. Try again in a moment.");
                }
                result.complete(outcome);
            });
        } catch (RejectedExecutionException closedExecutor) {
            // The executor rejects tasks after close calls shutdownNow, so this reports
            // unavailable without a request.
            result.complete(stopped("the store is closed",
                "Top Up is unavailable right now. Reopen the store and try again."));
        }
        return result;
    }

    /** Logs why no ticket was opened, then returns the player-facing result. */
    private static TopUpResult stopped(String reason, String message) {
        LOGGER.warn("Top Up did not start: {}", reason);
return TopUpResult.notStarted(message);
    }

    /** A terminal result for a top-up that never reached the ticket route. */
    private static CompletionStage<TopUpResult> notStarted(String reason, String message) {
        return CompletableFuture.completedFuture(stopped(reason, message));
    }

    /**
     * Asks the server to hide or show the player on the leaderboard. Completes
     * with {@code true} only when the server confirmed the new setting.
     */
    @Override public CompletionStage<Boolean> leaderboardHidden(boolean hidden) {
        UUID accountId;
        Proof proof;
        synchronized (this) {
            account();
            if (closed || account == null) return CompletableFuture.completedFuture(false);
            accountId = account;
            proof = host.proof(accountId);
        }
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                // Example: hidden=true sends public=false; the result is true only if the write
                // returns 200 and echoes public=false.
                boolean recorded = false;
                try {
                    // Read the current settings and replace only the public flag.
                    Reply current = transport.request(accountId, proof,
                        "/api/me/leaderboard-privacy", null);
                    if (current.status() == 200) {
                        JsonObject body = StrictJson.object(current.body());
                        body.addProperty("public", !hidden);
                        Reply reply = transport.request(accountId, proof,
                            "/api/me/leaderboard-privacy", body.toString());
                        recorded = reply.status() == 200
                            && StrictJson.bool(StrictJson.object(reply.body()), "public") == !hidden;
                    }
                } catch (Exception failure) {
                    if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
                }
                result.complete(recorded);
            });
        } catch (RejectedExecutionException closedExecutor) {
            // The store is closing; the setting was not changed.
            result.complete(false);
        }
        return result;
    }

    /**
     * Reads the generation under the lock for tasks running outside it.
     */
    private synchronized long generationOf() { return generation; }

    /**
     * Bumping the generation makes every running task fail its current() check. shutdownNow stops
     * queued tasks, so later top-up and leaderboard calls are rejected.
     */
    @Override public synchronized void close() {
        closed = true;
        generation++;
        busy = false;
        entries = Map.of();
        empty(CommerceView.State.UNAVAILABLE);
        transport.reset();
        executor.shutdownNow();
    }

    /**
     * Assigned only by read's failure path; the initial value is what is shown before any failure.
     */
    private String statusMessage = "Arkoins service unavailable.";
    @Override public synchronized String statusMessage() { return statusMessage; }
}
