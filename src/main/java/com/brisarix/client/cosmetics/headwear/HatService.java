/*
 * Keeps one account's hat ownership and selection in step with a backend, tracks other players'
 * selected hats, and drives a short tip animation. tick follows the current account and, once
 * nextRead passes, read sends a null-body request on the executor whose reply returns through
 * host.onClientThread to applyState. save sends a JSON body carrying the expected revision, and
 * applySave accepts it only if the reply echoes the next revision. Each request captures
 * generation and account, and replies are dropped if either changed or the service closed, so
 * switchAccount and close invalidate everything in flight. The connection counter guards
 * onResolved the same way across joins and disconnects.
 */
package com.brisarix.client.cosmetics.headwear;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.brisarix.client.BrisarixClient;
import com.brisarix.client.badge.BackendRetry;
import com.brisarix.client.badge.StrictJson;
import com.brisarix.client.cosmetics.cape.remote.CapeSessions;
import com.brisarix.client.cosmetics.cape.remote.CommerceSessionTransport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Ownership and selection service for headwear.
 *
 * <p>Backend requests run on the given executor and their results are applied on
 * the client thread, only if no account switch, disconnect or close has
 * invalidated the operation in the meantime.</p>
 */
public final class HatService implements AutoCloseable {
    /**
     * Reread interval after a successful read.
     */
    static final long STATE_INTERVAL_MILLIS = 5 * 60_000L;
    /**
     * Floor between two reads; refresh and rereads never schedule earlier than lastRead plus this.
     */
    static final long MIN_STATE_SPACING_MILLIS = 5_000L;
    /**
     * Base and cap of the failure backoff passed to BackendRetry.
     */
    static final long RETRY_MILLIS = 20_000L;
    static final long RETRY_MAX_MILLIS = 5 * 60_000L;
    /**
     * Upper bound on the number of players kept in remote.
     */
    static final int MAX_REMOTE = 2_048;
    /**
     * Total tip duration; tipAngle is already back at zero from 0.86 s, so the tail just holds
     * zero.
     */
    static final double TIP_SECONDS = 1.1D;

    /** Performs one hat state read (null body) or save request. */
    public interface Backend {
        /**
         * A null jsonBody means a state read; otherwise it is a save payload.
         */
        CommerceSessionTransport.Reply request(UUID account, CapeSessions.Proof proof,
                String jsonBody) throws InterruptedException;
    }

    /** Client-side operations the service depends on. */
    interface Host {
        /**
         * Runs a task on the client thread, where every reply is applied.
         */
        void onClientThread(Runnable task);
        CapeSessions.Proof proof(UUID account);
        boolean present(UUID player);
    }

    private final Backend backend;
    private final boolean development;
    private final Host host;
    private final ExecutorService executor;
    private final LongSupplier clock;

    private UUID account;
    /**
     * Incremented on account switch and close; a reply is applied only if it carries the value
     * current when it was sent.
     */
    private long generation;
    /**
     * Incremented on join, disconnect, account switch and close so onResolved results from an
     * older connection are ignored.
     */
    private volatile long connection;
    private volatile boolean closed;

    private HatState state = HatState.EMPTY;
    /**
     * True once a read parsed; outside development it gates owns and equippedId.
     */
    private boolean ready;
    /**
     * At most one backend request at a time; tick and canSave wait while it is set.
     */
    private boolean busy;
    /**
     * Set when refresh is called during a request, so applyState schedules the next read at the
     * spacing floor instead of the full interval.
     */
    private boolean rereadAfter;
    private long nextRead;
    /**
     * Half of Long.MIN_VALUE so adding the spacing cannot overflow; before any read, refresh's
     * max() therefore picks the clock.
     */
    private long lastRead = Long.MIN_VALUE / 2L;
    /**
     * Consecutive failed reads, driving backoff; refresh does nothing while it is nonzero.
     */
    private int failures;
    private String status = "";
    /**
     * Immutable map replaced as a whole on every change.
     */
    private Map<UUID, String> remote = Map.of();
    private String devSelection;
    /**
     * Long.MIN_VALUE means no tip animation is running.
     */
    private long tipStarted = Long.MIN_VALUE;
    private Consumer<String> needs = id -> { };

    /**
     * Creates the service around a backend, host, executor and clock.
     */
    HatService(Backend backend, boolean development, Host host,
                      ExecutorService executor, LongSupplier clock) {
        this.backend = backend;
        this.development = development;
        this.host = host;
        this.executor = executor;
        this.clock = clock;
    }

    /** Sets the sink that receives hat identifiers which need to be loaded. */
    public void onNeeded(Consumer<String> sink) {
        needs = sink;
    }

    /** Follows account switches and schedules state reads once per client tick. */
    public void tick(UUID current) {
        if (closed) return;
        // A change to null also switches, clearing all per-account state.
        if (!Objects.equals(current, account)) switchAccount(current);
        // Without a backend no reads are ever made.
        if (account == null || backend == null || busy) return;
        long now = clock.getAsLong();
        if (now >= nextRead) read(now);
    }

    private void switchAccount(UUID current) {
        account = current;
        generation++;
        connection++;
        state = HatState.EMPTY;
        ready = false;
        busy = false;
        rereadAfter = false;
        failures = 0;
        // Zero makes the next tick read immediately for any non-negative clock.
        nextRead = 0L;
        remote = Map.of();
        devSelection = null;
        tipStarted = Long.MIN_VALUE;
        status = "";
    }

    /** Requests a state reread, no sooner than the minimum spacing between reads. */
    public void refresh() {
        if (failures == 0) {
            // The in-flight read may already be stale, so applyState must schedule another read
            // soon.
            if (busy) rereadAfter = true;
            long minimum = Math.max(lastRead + MIN_STATE_SPACING_MILLIS, clock.getAsLong());
            // min() only ever moves the read earlier. Example: lastRead 10 000, now 12 000,
            // nextRead 310 000 gives 15 000.
            nextRead = Math.min(nextRead, minimum);
        }
    }

    /** Invalidates stale remote reads on a new server connection. */
    public void onJoin() {
        // Pending onResolved results belong to the old server and will be discarded.
        connection++;
        remote = Map.of();
        refresh();
    }

    /** Drops all transient world-scoped state. */
    public void onDisconnect() {
        connection++;
        remote = Map.of();
        tipStarted = Long.MIN_VALUE;
    }

    private void read(long now) {
        // Set before submitting so tick cannot start a second read while this one runs.
        busy = true;
        lastRead = now;
        nextRead = now + MIN_STATE_SPACING_MILLIS;
        long sent = generation;
        UUID owner = account;
        // The proof is obtained on the calling thread before the task is handed to the executor.
        CapeSessions.Proof proof = host.proof(owner);
        submit(() -> {
            CommerceSessionTransport.Reply result;
            try {
                result = backend.request(owner, proof, null);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
            host.onClientThread(() -> applyState(sent, owner, result));
        });
    }

    private boolean current(long sent, UUID owner) {
        return !closed && sent == generation && owner.equals(account);
    }

    private void applyState(long sent, UUID owner, CommerceSessionTransport.Reply result) {
        // Replies for a previous account, generation or a closed service are dropped without
        // touching busy.
        if (!current(sent, owner)) return;
        busy = false;
        long now = clock.getAsLong();
        HatState parsed = null;
        // Any other status, or a body that fails parsing, counts as a failure.
        if (result.status() == 200) {
            try { parsed = HatState.parse(owner, result.body()); }
            catch (RuntimeException ignored) {
                BrisarixClient.LOGGER.warn("Ignored an invalid hat state ({})",
                        ignored.getClass().getSimpleName());
            }
        }
        if (parsed == null) {
            failures++;
            // A server retry delay is used only for 429 or 503 with a positive value.
            boolean throttled = result.status() == 429 || result.status() == 503;
            nextRead = now + BackendRetry.backoffMillis(failures, RETRY_MILLIS, RETRY_MAX_MILLIS,
                    throttled && result.retryAfterMillis() > 0
                            ? OptionalLong.of(result.retryAfterMillis())
                            : OptionalLong.empty());
            // Once a state has been read, the last good state stays in use and no error is shown.
            if (!ready) status = "Hat service unavailable.";
            return;
        }
        failures = 0;
        // A reread requested while busy waits only for the spacing floor.
        nextRead = rereadAfter
                ? Math.max(lastRead + MIN_STATE_SPACING_MILLIS, now)
                : now + STATE_INTERVAL_MILLIS;
        rereadAfter = false;
        state = parsed;
        ready = true;
        status = "";
        // Every owned identifier is passed to the needs sink so it can be loaded.
        parsed.owned().forEach(needs);
    }

    /** Whether a selection can be saved right now. */
    public boolean canSave() {
        // Development mode skips the backend, readiness and busy checks.
        return !closed && account != null
                && (development || backend != null && ready && !busy);
    }

    /** Returns whether one model is owned in the current environment. */
    public boolean owns(HatVariant variant) {
        return variant != null && owns(variant.id());
    }

    /** Returns whether a raw identifier is an owned hat. */
    public boolean owns(String hatId) {
        if (hatId == null || account == null || !HatState.ID.matcher(hatId).matches()) return false;
        // Development treats any catalogued variant or listed id as owned; otherwise only the last
        // read state counts.
        return development
                ? HatVariant.byId(hatId) != null || Headwear.listed(hatId)
                : ready && state.owned().contains(hatId);
    }

    /** Locally recognised selected model. */
    public HatVariant equipped() { return HatVariant.byId(equippedId()); }

    /** Last confirmed or development selected identifier. */
    public String equippedId() {
        return development ? devSelection : (ready ? state.equipped() : null);
    }

    /** User-facing service status. */
    public String status() { return status; }

    /** Selects a model and saves it; false when no save was started. */
    public boolean select(HatVariant variant) {
        return variant != null && save(variant.id());
    }

    /** Selects a hat by identifier and saves it; false when no save was started. */
    public boolean select(String hatId) {
        return hatId != null && save(hatId);
    }

    /** Removes display without altering ownership. */
    public boolean remove() {
        // False when nothing is equipped, since there is nothing to remove.
        return equippedId() != null && save(null);
    }

    private boolean save(String hatId) {
        if (!canSave()) return false;
        // A null hatId means removal, so ownership is not checked.
        if (hatId != null && !owns(hatId)) return false;
        String old = development ? devSelection : state.equipped();
        // Saving the current selection again starts no request and returns false.
        if (Objects.equals(hatId, old)) return false;
        if (development) {
            devSelection = hatId;
            return true;
        }
        // Sent for compare-and-swap; the server is expected to answer with this revision plus one.
        long expected = state.revision();
        JsonObject body = new JsonObject();
        body.add("hatId", hatId == null ? JsonNull.INSTANCE : new JsonPrimitive(hatId));
        body.addProperty("expectedRevision", expected);
        // A fresh random id for each save.
        body.addProperty("requestId", UUID.randomUUID().toString());
        busy = true;
        status = hatId == null ? "Removing hat…" : "Saving hat…";
        long sent = generation;
        UUID owner = account;
        CapeSessions.Proof proof = host.proof(owner);
        String payload = body.toString();
        submit(() -> {
            CommerceSessionTransport.Reply result;
            try { result = backend.request(owner, proof, payload); }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
            host.onClientThread(() -> applySave(sent, owner, hatId, expected, result));
        });
        return true;
    }

    private void applySave(long sent, UUID owner, String hatId, long expected,
                           CommerceSessionTransport.Reply result) {
        if (!current(sent, owner)) return;
        busy = false;
        long now = clock.getAsLong();
        // Example: expected 7 succeeds only if the reply reports revision 8 and the same equipped
        // value.
        if (result.status() == 200 && confirmed(result.body(), hatId, expected + 1L)) {
            // Ownership is kept; only the selection and revision change.
            state = state.withEquipped(hatId, expected + 1L);
            status = hatId == null ? "Hat removed." : "Hat saved.";
            return;
        }
        status = switch (result.status()) {
            case 403 -> "This hat is no longer yours.";
            case 409 -> "Hats changed on another device. Refreshing.";
            case 429 -> "Please wait a moment before changing hats again.";
            default -> "Hat save unconfirmed. Refreshing.";
        };
        // 429 waits at least one second or the server delay; other rejections reread on the next
        // tick.
        long floor = result.status() == 429 ? Math.max(1_000L, result.retryAfterMillis()) : 0L;
        // A rejected write rereads the state soon instead of entering exponential backoff.
        failures = 0;
        nextRead = now + floor;
    }

    /**
     * Any parse error yields false; removal requires equipped to be JSON null, a selection
     * requires the same string.
     */
    static boolean confirmed(String body, String hatId, long revision) {
        try {
            JsonObject root = StrictJson.object(body);
            return StrictJson.bool(root, "ok")
                    && StrictJson.wholeNumber(root, "revision") == revision
                    && root.get("equipped") != null
                    && (hatId == null ? root.get("equipped").isJsonNull()
                    : root.get("equipped").isJsonPrimitive()
                    && root.get("equipped").getAsJsonPrimitive().isString()
                    && hatId.equals(root.get("equipped").getAsString()));
        } catch (RuntimeException ignored) { return false; }
    }

    /** Replaces the remote selections of the requested players; players missing from the reply are dropped. */
    public void onResolved(List<UUID> requested, Map<UUID, String> response) {
        // Captured at call time and compared on the client thread to discard results from an older
        // connection.
        long sent = connection;
        host.onClientThread(() -> {
            if (closed || sent != connection) return;
            Set<UUID> asked = new HashSet<>(requested);
            Map<UUID, String> updated = new HashMap<>(remote);
            // Every requested player is removed first, so those absent from the response lose
            // their entry.
            asked.forEach(updated::remove);
            response.forEach((player, id) -> {
                // Entries for players not requested, null or malformed ids are ignored.
                if (asked.contains(player) && id != null && HatState.ID.matcher(id).matches()) {
                    updated.put(player, id);
                }
            });
            if (updated.size() > MAX_REMOTE) {
                // Over the cap, only the players of this request are kept.
                updated.keySet().retainAll(asked);
            }
            remote = Map.copyOf(updated);
            // All held values, not just new ones, are passed to needs.
            remote.values().forEach(needs);
        });
    }

    /** Applies a live hat change for one player. */
    public void onLive(UUID player, String hatId) {
        if (closed || player == null) return;
        // The local player's own change is not applied; a differing value only schedules a reread.
        if (player.equals(account)) {
            if (!Objects.equals(hatId, state.equipped())) refresh();
            return;
        }
        if (hatId != null && !HatState.ID.matcher(hatId).matches()) return;
        // A player not yet tracked is added only for a non-null hat, when present and while under
        // the cap.
        if (!remote.containsKey(player) && (hatId == null || !host.present(player)
                || remote.size() >= MAX_REMOTE)) return;
        Map<UUID, String> updated = new HashMap<>(remote);
        if (hatId == null) updated.remove(player);
        else updated.put(player, hatId);
        remote = Map.copyOf(updated);
        if (hatId != null) needs.accept(hatId);
    }

    /** Local or remote selection for rendering/preparation. */
    public String worn(UUID player, boolean local) {
        if (closed) return null;
        return local ? equippedId() : remote.get(player);
    }

    /** Starts the tip animation if the equipped hat supports it. */
    public boolean tip(long nowNanos) {
        // tipStarted is only set when the equipped hat's style supports tipping.
        if (!Headwear.tips(equippedId())) return false;
        tipStarted = nowNanos;
        return true;
    }

    /** Returns the current downward rotation in degrees. */
    public float tipDegrees(long nowNanos) {
        if (tipStarted == Long.MIN_VALUE) return 0F;
        double elapsed = (nowNanos - tipStarted) / 1_000_000_000D;
        // Negative elapsed time or a finished animation clears the start so later calls return
        // zero quickly.
        if (elapsed < 0D || elapsed >= TIP_SECONDS) {
            tipStarted = Long.MIN_VALUE;
            return 0F;
        }
        return tipAngle(elapsed);
    }

    /** Tip angle in degrees: lowers until 0.26 s, holds until 0.5 s and returns by 0.86 s. */
    static float tipAngle(double elapsed) {
        if (elapsed < 0D || elapsed >= TIP_SECONDS) return 0F;
        // Linear descent: 0.13 s gives -6 degrees.
        if (elapsed < 0.26D) return (float) (-12D * elapsed / 0.26D);
        if (elapsed < 0.50D) return -12F;
        // Linear return over 0.36 s: 0.68 s gives -12 × 0.18 / 0.36 = -6 degrees.
        if (elapsed < 0.86D) return (float) (-12D * (0.86D - elapsed) / 0.36D);
        return 0F;
    }

    private void submit(Runnable task) {
        try { executor.execute(task); }
        catch (RejectedExecutionException ignored) { busy = false; }
    }

    @Override
    public void close() {
        closed = true;
        // Incrementing both counters makes every pending reply fail its staleness check.
        generation++;
        connection++;
        // shutdownNow interrupts running requests, which then return without applying a result.
        executor.shutdownNow();
    }
}
