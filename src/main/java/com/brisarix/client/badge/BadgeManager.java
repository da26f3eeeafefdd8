/*
 * Keeps per-player badge state fed by a remote service and advances three independent request
 * loops from tick: roster lookups, presence, and the Kingdom-badge privacy choice. Each loop is
 * gated by an in-flight flag and a not-before time, and backs off through BackendRetry after
 * failures. Each request captures a generation counter: generation for lookups, accountGeneration
 * for presence and privacy. An answer whose counter is stale, from an earlier server, account or a
 * closed manager, is dropped. Worker tasks never write fields; they hand results to applyLookup,
 * applyPresence or applyPrivacy on the client thread.
 */
package com.brisarix.client.badge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.BrisarixClient;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.ClientSettings;
import com.brisarix.client.cosmetics.BrisarixCosmetics;
import com.brisarix.client.cosmetics.cape.remote.CapeService;
import com.brisarix.client.cosmetics.cape.remote.CapeSessions;
import com.brisarix.client.cosmetics.cape.remote.CommerceSessionTransport;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Badges next to player names, and the lookups and live updates that also carry other players' capes and
 * hats.
 *
 * <p>The players present are looked up from the core API in batches, timed by {@link LookupPlanner}:
 * {@code POST /v1/badges/lookup} with {@code {"uuids": [...]}} answers each player's badge, cape and hat
 * and the cape catalog version. Badges are kept for {@link #getCached}; capes and hats go to the listeners.
 * {@code /v1/live} announces changes in between.
 *
 * <p>The signed-in account announces its presence, {@code POST /v1/presence}, which marks it as a client
 * user and answers whether it may hide its Kingdom badge and whether it does; the player's choice is saved
 * with {@code PUT /v1/badges/privacy}, recorded in {@link PendingWrites} until confirmed. Both go through
 * the cape service's session.
 *
 * <p>Everything runs on the client thread but the requests, which run on one daemon worker and hand their
 * results back through the client's executor.
 */
public final class BadgeManager implements LiveUpdates.Handler, AutoCloseable {
  /**
   * The lookup is a plain POST to baseUrl plus this path. Presence and privacy go through
   * CapeService.withSession instead.
   */
  static final String LOOKUP_PATH = "/v1/badges/lookup";
  static final String PRESENCE_PATH = "/v1/presence";
  static final String PRIVACY_PATH = "/v1/badges/privacy";

  /** A lookup answer for 100 players fits well within this. */
  private static final int MAX_LOOKUP_BYTES = 256 * 1024;
  private static final int MAX_PRESENCE_BYTES = 4 * 1024;
  /**
   * Set on each lookup request, so a stalled lookup ends in an IOException and counts as a failed
   * lookup.
   */
  private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

  /** Failed lookups back off from 30 s up to 5 min. */
  private static final long LOOKUP_RETRY_MILLIS = 30_000L;
  /**
   * Both lookup limits go to BackendRetry.backoffMillis, together with the failure count and any
   * retry hint from the server.
   */
  private static final long LOOKUP_RETRY_MAX_MILLIS = 5 * 60_000L;

  /** Presence is renewed this often; failures back off from 30 s up to 10 min. */
  private static final long PRESENCE_INTERVAL_MILLIS = 5 * 60_000L;
  private static final long PRESENCE_RETRY_MILLIS = 30_000L;
  private static final long PRESENCE_RETRY_MAX_MILLIS = 10 * 60_000L;

  /** Pause after a privacy answer, so a toggle flicked back and forth is not sent every tick. */
  private static final long PRIVACY_COOLDOWN_MILLIS = 3_000L;
  /** How long an unconfirmed privacy change must age before it can no longer land. */
  private static final long PRIVACY_SAFE_MILLIS = 10 * 60_000L;

  /** Past this many cached badges, those of players no longer present are dropped. */
  private static final int MAX_CACHED = 4_096;
  /**
   * A longer id or label makes badge() throw, and that rejects the whole lookup answer, not just
   * the one badge.
   */
  private static final int MAX_BADGE_TEXT = 64;

  /**
   * Null until apiBaseUrl first runs. The empty string is cached as well, so a missing setting is
   * never read again.
   */
  private static volatile String apiBaseUrl;
  /**
   * The listeners are static so they can be set before or after a manager exists. Each use reads
   * one into a local first, so a concurrent set cannot change it between the null check and the
   * call.
   */
  private static volatile CapeListener capeListener;
  private static volatile HatListener hatListener;

  /** Where players' capes go. */
  public interface CapeListener {
    /** Whether capes are wanted from lookups at all. */
    boolean wantsResolve();

    /** The capes of the players looked up; missing players wear none. {@code catalog} is -1 when unknown. */
    void onResolved(List<UUID> requested, Map<UUID, String> equipped, long catalog);

    /** One player's cape changed; a null id means they took it off. */
    void onLiveCape(UUID uuid, String capeId);

    void onLiveCatalog(long catalog);
  }

  /** Where players' hats go. */
  public interface HatListener {
    /** The hats of the players looked up; missing players wear none. */
    void onResolved(List<UUID> requested, Map<UUID, String> worn);

    /** One player's hat changed; a null id means they took it off. */
    void onLiveHat(UUID player, String hatId);

    /** The hat catalog changed. */
    void onCatalog();
  }

  /**
   * When empty, tick returns at once, so neither requests nor the live connection ever start.
   */
  private final String baseUrl;
  private final HttpClient http;
  private final ExecutorService worker;
  private final LiveUpdates live;
  private final LookupPlanner planner = new LookupPlanner();
  /** Read on the render thread for every name drawn, so lookups are a plain map read. */
  private final Map<UUID, BadgeRecord> cache = new ConcurrentHashMap<>();

  /** Bumped on join, disconnect and close; lookup answers sent under an older one are dropped. */
  private long generation;
  /**
   * lookupInFlight allows one lookup at a time, lookupNotBefore holds back retries, and
   * lookupFailures feeds the backoff.
   */
  private boolean lookupInFlight;
  private long lookupNotBefore;
  private int lookupFailures;

  /** The account the presence and privacy state below belongs to. */
  private UUID account;
  /** Bumped on every account switch; presence and privacy answers for an older one are dropped. */
  private long accountGeneration;
  /**
   * The presence loop: nextPresence is both the renewal time and the retry time. eligible gates
   * the privacy loop.
   */
  private boolean presenceInFlight;
  private long nextPresence;
  private int presenceFailures;
  private boolean eligible;
  /** The service's Kingdom-badge choice for the account, null until presence has answered. */
  private Boolean remoteHidden;
  private boolean privacyInFlight;
  private long nextPrivacy;
  /**
   * Volatile, so a close from any thread is seen by the next tick and by callbacks already queued.
   */
  private volatile boolean closed;

  public BadgeManager() {
    this.baseUrl = apiBaseUrl();
    this.http = CapeSessions.newHttpClient();
    // A daemon thread, so a request still running does not keep the JVM from exiting.
    this.worker = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "Brisarix-Badges");
      thread.setDaemon(true);
      return thread;
    });
    // live gets the same origin and HTTP client as the lookups. It reports changes back through
    // this object's Handler methods.
    this.live = new LiveUpdates(baseUrl, http, this);
  }

  /**
   * The core API's origin, from the bundled build setting {@code /brisarix-api-url.txt}; "" when it is
   * absent or not a usable origin, and then nothing talks to the core API. Read once.
   */
  public static String apiBaseUrl() {
    String url = apiBaseUrl;
    // Filled lazily on first use. Every later call returns the cached value, even an empty one.
    if (url == null) {
      url = readApiBaseUrl();
      apiBaseUrl = url;
    }
    return url;
  }

  private static String readApiBaseUrl() {
    try (InputStream stream = BadgeManager.class.getResourceAsStream("/brisarix-api-url.txt")) {
      // A missing resource or blank contents disable the service silently. Only a read error or an
      // origin that CommerceSessionTransport.origin rejects logs a warning.
      if (stream == null) return "";
      String raw = new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
      if (raw.isEmpty()) return "";
      return CommerceSessionTransport.origin(raw, FabricLoader.getInstance().isDevelopmentEnvironment());
    } catch (IOException | RuntimeException e) {
      // Fail closed: no badge service rather than a guessed one.
      BrisarixClient.LOGGER.warn("The badge service origin is not usable; badges, capes and hats stay offline");
      return "";
    }
  }

  public static void setCapeListener(CapeListener listener) {
    capeListener = listener;
  }

  public static void setHatListener(HatListener listener) {
    hatListener = listener;
  }

  /** The player's badge, or null when they have none or it expired. */
  public BadgeRecord getCached(UUID uuid) {
    // A null uuid is answered with null before the map is touched. Expired badges stay in the
    // cache and are only hidden here.
    BadgeRecord badge = uuid == null ? null : cache.get(uuid);
    return badge == null || badge.isExpired(System.currentTimeMillis()) ? null : badge;
  }

  /** Call once per client tick. */
  public void tick(class_310 client) {
    if (closed || baseUrl.isEmpty()) return;
    long now = System.currentTimeMillis();
    // The account can be null. Any change, including to or from null, resets presence and privacy
    // through switchAccount before either loop runs this tick.
    UUID self = client.method_1548().method_44717();
    if (!Objects.equals(self, account)) switchAccount(self);
    ClientSettings settings = Brisarix.clientSettings();
    // Presence and privacy need a signed-in account. Lookups below still run without one.
    if (self != null) {
      presence(client, now);
      privacy(client, settings, now);
    }

    class_634 network = client.method_1562();
    // live is ticked every tick, with a flag saying whether a connection exists, even when there
    // is nothing to look up.
    live.tick(network != null);
    if (network == null) return;
    UUID lookupSelf = self;
    Set<UUID> roster = new HashSet<>();
    // In singleplayer the roster stays empty, so planner.players gets no one and only lookupSelf
    // can be batched.
    if (client.method_1496()) {
      // Singleplayer looks up only your own badge, and only when it is to be shown.
      if (!settings.showOwnBadgeInSingleplayer().getValue()) {
        lookupSelf = null;
        // Removing the cached own badge hides it at once when the setting is turned off, without
        // waiting for a lookup.
        if (self != null) cache.remove(self);
      }
    } else {
      for (class_640 entry : network.method_2880()) roster.add(entry.method_2966().id());
    }
    planner.players(roster, now);
    // Pruning happens only above MAX_CACHED. At 4,097 entries with 60 players listed, everyone
    // outside those 60 is dropped; in singleplayer the roster is empty, so the whole cache goes.
    if (cache.size() > MAX_CACHED) cache.keySet().retainAll(roster);
    if (lookupInFlight || now < lookupNotBefore) return;
    // The planner chooses who to ask. It is told whether the live stream is open and, through
    // expiryOf, when each cached badge expires.
    List<UUID> batch = planner.next(now, live.isOpen(), lookupSelf, this::expiryOf);
    if (!batch.isEmpty()) lookup(client, batch);
  }

  private long expiryOf(UUID uuid) {
    BadgeRecord badge = cache.get(uuid);
    // An uncached or persistent badge reports LookupPlanner.NO_EXPIRY instead of a time.
    return badge == null || badge.persistent() ? LookupPlanner.NO_EXPIRY : badge.expiresAtMillis();
  }

  public void onJoin() {
    // The generation bump drops any lookup answer already on its way, and clearing the flag lets
    // the new server be looked up without waiting for it. Unlike onDisconnect, the cache is kept.
    generation++;
    lookupInFlight = false;
    planner.reset(System.currentTimeMillis());
  }

  public void onDisconnect() {
    generation++;
    lookupInFlight = false;
    planner.reset(System.currentTimeMillis());
    cache.clear();
  }

  @Override
  public void close() {
    // Set first, so callbacks already queued on the client thread see it and return.
    closed = true;
    generation++;
    live.close();
    // Interrupts a request under way; its answer is dropped.
    worker.shutdownNow();
  }

  // ----- live updates, on the client thread -----

  @Override
  public void onCape(UUID player, String capeId) {
    CapeListener listener = capeListener;
    // Live events go to the listener only while the manager is open. The same guard applies to the
    // other handlers below.
    if (!closed && listener != null) listener.onLiveCape(player, capeId);
  }

  @Override
  public void onPlayer(UUID player) {
    // Re-asks that player's badge with the next lookup.
    if (!closed) planner.changed(player, System.currentTimeMillis());
  }

  @Override
  public void onCatalog(long version) {
    CapeListener listener = capeListener;
    if (!closed && listener != null) listener.onLiveCatalog(version);
  }

  @Override
  public void onHat(UUID player, String hatId) {
    HatListener listener = hatListener;
    if (!closed && listener != null) listener.onLiveHat(player, hatId);
  }

  @Override
  public void onHatCatalog() {
    HatListener listener = hatListener;
    if (!closed && listener != null) listener.onCatalog();
  }

  // ----- lookups -----

  /** One lookup answer: badges by player, capes and hats by player, and the cape catalog version. */
  private record Resolved(Map<UUID, BadgeRecord> badges, Map<UUID, String> capes, Map<UUID, String> hats,
      long catalog) {}

  private void lookup(class_310 client, List<UUID> players) {
    // Cleared by applyLookup, by submit's failure path, or by onJoin and onDisconnect.
    lookupInFlight = true;
    // The generation is captured when the lookup is sent, so applyLookup can tell whether a join,
    // disconnect or close happened in between.
    long sent = generation;
    JsonObject body = new JsonObject();
    JsonArray uuids = new JsonArray();
    players.forEach(uuid -> uuids.add(uuid.toString()));
    body.add("uuids", uuids);
    HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + LOOKUP_PATH))
        .timeout(REQUEST_TIMEOUT)
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        .build();
    submit(() -> {
      Resolved resolved = null;
      OptionalLong retryAfter = OptionalLong.empty();
      try {
        HttpResponse<String> response = http.send(request, BoundedBody.ofString(MAX_LOOKUP_BYTES));
        if (response.statusCode() == 200) {
          // A malformed body makes parseLookup throw IllegalArgumentException, which is caught
          // below and handled like a failed lookup.
          resolved = parseLookup(response.body(), players);
        } else {
          retryAfter = BackendRetry.retryAfterMillis(response);
          BrisarixClient.LOGGER.debug("Badge lookup answered {} ({})", response.statusCode(),
              ErrorEnvelope.forLog(response.body()));
        }
      } catch (IOException | IllegalArgumentException e) {
        BrisarixClient.LOGGER.debug("Badge lookup failed: {}", e.toString());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      Resolved answer = resolved;
      OptionalLong wait = retryAfter;
      // All field writes happen on the client thread, inside applyLookup.
      client.execute(() -> applyLookup(sent, players, answer, wait));
    }, () -> lookupInFlight = false);
  }

  private void applyLookup(long sent, List<UUID> players, Resolved resolved, OptionalLong retryAfter) {
    // A stale answer leaves lookupInFlight alone, because onJoin, onDisconnect or close already
    // moved on.
    if (closed || sent != generation) return;
    lookupInFlight = false;
    long now = System.currentTimeMillis();
    if (resolved == null) {
      lookupFailures++;
      lookupNotBefore = now + BackendRetry.backoffMillis(lookupFailures, LOOKUP_RETRY_MILLIS,
          LOOKUP_RETRY_MAX_MILLIS, retryAfter);
      // Asked again once the backoff ends.
      for (UUID player : players) planner.changed(player, now);
      // Failure leaves the cache untouched, so badges already shown stay until a later lookup
      // succeeds.
      return;
    }
    lookupFailures = 0;
    // Every requested player is updated. One whose answer has no badge loses the cached badge, so
    // a removal on the service shows here.
    for (UUID player : players) {
      BadgeRecord badge = resolved.badges().get(player);
      if (badge == null) cache.remove(player);
      else cache.put(player, badge);
    }
    CapeListener capes = capeListener;
    // Capes are passed on only when that listener asks for them; hats always are.
    if (capes != null && capes.wantsResolve()) capes.onResolved(players, resolved.capes(), resolved.catalog());
    HatListener hats = hatListener;
    if (hats != null) hats.onResolved(players, resolved.hats());
  }

  /**
   * {@code {"players": [{"uuid", "badge": {"id", "label", "argb", "persistent", "expiresAt"}|null,
   * "capeId": id|null, "hatId": id|null}], "catalogVersion": n}}. Players not asked after are ignored;
   * {@code expiresAt} is needed only for a badge that is not persistent.
   */
  static Resolved parseLookup(String body, List<UUID> requested) {
    JsonObject root = StrictJson.object(body);
    JsonElement rows = root.get("players");
    // More rows than players asked rejects the whole answer before any row is read: 51 rows for 50
    // uuids fails.
    if (rows == null || !rows.isJsonArray() || rows.getAsJsonArray().size() > requested.size()) {
      throw new IllegalArgumentException("players");
    }
    Set<UUID> asked = Set.copyOf(requested);
    Set<UUID> seen = new HashSet<>();
    Map<UUID, BadgeRecord> badges = new HashMap<>();
    Map<UUID, String> capes = new HashMap<>();
    Map<UUID, String> hats = new HashMap<>();
    for (JsonElement element : rows.getAsJsonArray()) {
      if (!element.isJsonObject()) throw new IllegalArgumentException("player row");
      JsonObject row = element.getAsJsonObject();
      UUID uuid = UUID.fromString(StrictJson.string(row, "uuid"));
      // seen is checked before asked, so a repeated uuid fails the answer even when that player
      // was never asked for.
      if (!seen.add(uuid)) throw new IllegalArgumentException("repeated player");
      if (!asked.contains(uuid)) continue;
      JsonElement badge = row.get("badge");
      if (badge != null && !badge.isJsonNull()) {
        if (!badge.isJsonObject()) throw new IllegalArgumentException("badge");
        badges.put(uuid, badge(uuid, badge.getAsJsonObject()));
      }
      String cape = optionalString(row, "capeId");
      if (cape != null) capes.put(uuid, cape);
      String hat = optionalString(row, "hatId");
      if (hat != null) hats.put(uuid, hat);
    }
    long catalog = StrictJson.wholeNumber(root, "catalogVersion");
    // Any negative catalog version becomes -1, the listener's "unknown".
    return new Resolved(badges, capes, hats, catalog < 0L ? -1L : catalog);
  }

  private static BadgeRecord badge(UUID uuid, JsonObject badge) {
    String id = StrictJson.string(badge, "id");
    String label = StrictJson.string(badge, "label");
    // Lengths are counted in UTF-16 chars. A 65-char label fails the whole answer.
    if (id.length() > MAX_BADGE_TEXT || label.length() > MAX_BADGE_TEXT) {
      throw new IllegalArgumentException("badge text too long");
    }
    long argb = StrictJson.wholeNumber(badge, "argb");
    // The value must fit in 32 unsigned bits. The int cast then keeps the bits, so 0xFFFF0000 is
    // stored as a negative int.
    if (argb < 0L || argb > 0xFFFFFFFFL) throw new IllegalArgumentException("argb");
    boolean persistent = StrictJson.bool(badge, "persistent");
    // expiresAt is read, and required, only for a badge that is not persistent.
    long expiresAt = persistent ? LookupPlanner.NO_EXPIRY : StrictJson.wholeNumber(badge, "expiresAt");
    return new BadgeRecord(uuid, id, label, (int) argb, persistent, expiresAt);
  }

  /** A member that is absent, null or a string. */
  private static String optionalString(JsonObject row, String name) {
    JsonElement value = row.get(name);
    // A JSON null counts the same as an absent member.
    return value == null || value.isJsonNull() ? null : StrictJson.string(row, name);
  }

  // ----- presence and the Kingdom badge choice -----

  private void switchAccount(UUID self) {
    // This also runs with a null account after signing out. Clearing the flags lets the new
    // account send at once, and the accountGeneration bump drops the old account's answers.
    account = self;
    accountGeneration++;
    presenceInFlight = false;
    privacyInFlight = false;
    presenceFailures = 0;
    nextPresence = 0L;
    nextPrivacy = 0L;
    eligible = false;
    remoteHidden = null;
    // Nothing is known of the new account until its presence answers.
    Brisarix.clientSettings().setKingdomBadgeEligibility(false, false);
  }

  private void presence(class_310 client, long now) {
    CapeService capes = BrisarixCosmetics.capeService();
    // Without a cape service presence simply waits, and no failure is counted.
    if (presenceInFlight || now < nextPresence || capes == null) return;
    presenceInFlight = true;
    // Set before sending, so if submit's failure path clears presenceInFlight, the next try still
    // waits PRESENCE_RETRY_MILLIS.
    nextPresence = now + PRESENCE_RETRY_MILLIS;
    long sent = accountGeneration;
    UUID player = account;
    // The proof is captured on the client thread. The worker uses it only through forChallenge.
    CapeSessions.Proof proof = PlayerProof.capture(client, player)::forChallenge;
    JsonObject body = new JsonObject();
    body.addProperty("uuid", player.toString());
    submit(() -> {
      JsonObject answer = null;
      OptionalLong retryAfter = OptionalLong.empty();
      try {
        HttpResponse<String> response = capes.withSession(player, proof, "POST", PRESENCE_PATH, body.toString());
        if (response != null && response.statusCode() == 200) {
          answer = StrictJson.object(response.body());
          boolean hidden = StrictJson.bool(answer, "kingdomHidden");
          // Both members are checked on the worker, so a malformed answer counts as a failure here
          // instead of throwing later in applyPresence. This value is discarded.
          StrictJson.bool(answer, "kingdomEligible");
          // The service shows what it holds, so a recorded change it already has, or one too old to
          // land, is settled here.
          PendingWrites.shared().settleObserved(PendingWrites.Kind.PRIVACY, player, Boolean.toString(hidden),
              System.currentTimeMillis(), PRIVACY_SAFE_MILLIS);
        } else if (response != null) {
          retryAfter = BackendRetry.retryAfterMillis(response);
        }
      } catch (IOException | IllegalArgumentException e) {
        answer = null;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      JsonObject presence = answer;
      OptionalLong wait = retryAfter;
      client.execute(() -> applyPresence(sent, presence, wait));
    }, () -> presenceInFlight = false);
  }

  private void applyPresence(long sent, JsonObject answer, OptionalLong retryAfter) {
    // A stale answer leaves presenceInFlight alone; switchAccount has already cleared it.
    if (closed || sent != accountGeneration) return;
    presenceInFlight = false;
    long now = System.currentTimeMillis();
    if (answer == null) {
      presenceFailures++;
      nextPresence = now + BackendRetry.backoffMillis(presenceFailures, PRESENCE_RETRY_MILLIS,
          PRESENCE_RETRY_MAX_MILLIS, retryAfter);
      return;
    }
    presenceFailures = 0;
    // On success the next renewal is a full PRESENCE_INTERVAL_MILLIS away, and the failure count
    // starts over.
    nextPresence = now + PRESENCE_INTERVAL_MILLIS;
    boolean hidden = StrictJson.bool(answer, "kingdomHidden");
    eligible = StrictJson.bool(answer, "kingdomEligible");
    ClientSettings settings = Brisarix.clientSettings();
    boolean chosen = settings.hideKingdomBadgeFromOthers().getValue();
    // A choice not yet sent or not yet confirmed is kept; otherwise the service's value is shown.
    boolean keepChoice = remoteHidden != null && chosen != remoteHidden
        || PendingWrites.shared().blocked(PendingWrites.Kind.PRIVACY, account);
    remoteHidden = hidden;
    settings.setKingdomBadgeEligibility(eligible, keepChoice ? chosen : hidden);
  }

  /** Saves the player's Kingdom-badge choice when it differs from the service's. */
  private void privacy(class_310 client, ClientSettings settings, long now) {
    CapeService capes = BrisarixCosmetics.capeService();
    // Nothing is sent before presence has answered for the account, and nothing is sent while it
    // is not eligible.
    if (!eligible || remoteHidden == null || privacyInFlight || now < nextPrivacy || capes == null) return;
    boolean hide = settings.hideKingdomBadgeFromOthers().getValue();
    if (hide == remoteHidden) return;
    PendingWrites pending = PendingWrites.shared();
    // While an earlier change is unconfirmed nothing is sent; the cosmetics status offers to resume.
    if (pending.blocked(PendingWrites.Kind.PRIVACY, account)) return;
    // The current toggle value is captured in hide. A later flick sends again after applyPrivacy's
    // cooldown.
    privacyInFlight = true;
    long sent = accountGeneration;
    UUID player = account;
    long sentAt = now;
    // A fresh id per attempt lets settle clear only this attempt's record.
    UUID operationId = UUID.randomUUID();
    CapeSessions.Proof proof = PlayerProof.capture(client, player)::forChallenge;
    JsonObject body = new JsonObject();
    body.addProperty("hideKingdom", hide);
    submit(() -> {
      // Recorded before it is sent; nothing is sent unless it could be recorded.
      if (!pending.begin(PendingWrites.Kind.PRIVACY, player, Boolean.toString(hide), sentAt, operationId)) {
        // Reported as FALSE, so applyPrivacy restores the service's value on the toggle.
        client.execute(() -> applyPrivacy(sent, hide, Boolean.FALSE, 0L));
        return;
      }
      // TRUE: saved. FALSE: provably not applied. null: unknown, so the record stays.
      Boolean outcome = null;
      long retryAfter = 0L;
      try {
        HttpResponse<String> response = capes.withSession(player, proof, "PUT", PRIVACY_PATH, body.toString());
        if (response == null) {
          outcome = Boolean.FALSE;
        } else if (response.statusCode() == 200) {
          // A 200 whose echoed hideKingdom differs from hide gives null, unknown, not FALSE.
          outcome = StrictJson.bool(StrictJson.object(response.body()), "hideKingdom") == hide ? Boolean.TRUE : null;
        } else if (response.statusCode() >= 400 && response.statusCode() < 500) {
          // A 4xx is a definite refusal. 5xx and any other code leave the outcome null, so the
          // record keeps blocking.
          outcome = Boolean.FALSE;
          retryAfter = BackendRetry.retryAfterMillis(response).orElse(0L);
        }
      } catch (IOException | IllegalArgumentException e) {
        outcome = null;
      } catch (InterruptedException e) {
        // The record stays, so the change is settled later.
        Thread.currentThread().interrupt();
        return;
      }
      // Only a known outcome clears the record. An unknown one keeps blocking until presence
      // settles it.
      if (outcome != null) pending.settle(PendingWrites.Kind.PRIVACY, player, operationId);
      Boolean result = outcome;
      long wait = retryAfter;
      client.execute(() -> applyPrivacy(sent, hide, result, wait));
    }, () -> privacyInFlight = false);
  }

  private void applyPrivacy(long sent, boolean hide, Boolean outcome, long retryAfter) {
    if (closed || sent != accountGeneration) return;
    privacyInFlight = false;
    long now = System.currentTimeMillis();
    // Even after success the next send waits at least 3 s, or longer when the server asked: a 10 s
    // hint gives 10 s.
    nextPrivacy = now + Math.max(PRIVACY_COOLDOWN_MILLIS, retryAfter);
    if (Boolean.TRUE.equals(outcome)) {
      // After this, privacy sees no difference and sends nothing more.
      remoteHidden = hide;
    } else if (Boolean.FALSE.equals(outcome)) {
      // Not applied: the toggle shows what the service holds again.
      Brisarix.clientSettings().setKingdomBadgeEligibility(eligible, remoteHidden);
      BrisarixClient.LOGGER.warn("Could not save the Kingdom badge choice; it is unchanged");
    } else {
      // Whether it landed is unknown: the record blocks further changes until presence shows the outcome,
      // it is old enough, or the player resumes saving.
      BrisarixClient.LOGGER.warn("The Kingdom badge choice could not be confirmed; saving is paused");
    }
  }

  /** {@code onFailure} runs when the task could not be queued or threw. */
  private void submit(Runnable task, Runnable onFailure) {
    try {
      // Only RuntimeException is caught. onFailure is then posted to the client thread, where the
      // in-flight flags live.
      worker.execute(() -> {
        try {
          task.run();
        } catch (RuntimeException e) {
          BrisarixClient.LOGGER.warn("A badge task failed ({})", e.getClass().getSimpleName());
          class_310.method_1551().execute(onFailure);
        }
      });
    } catch (RejectedExecutionException e) {
      // A rejected task, as after close's shutdownNow, runs onFailure directly on the calling
      // thread.
      onFailure.run();
    }
  }
}
