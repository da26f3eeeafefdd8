// Stand-in for the mod's servers (core API, commerce API, update server): one local server with the routes the mod calls.
package host.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.minecraft.OfflineSessionService;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.minecraft.class_310;

/**
 * The core API, the commerce API and the update server on one port of 127.0.0.1, with their state in
 * memory. Sign-in checks the player's proof with the session service, as a game server does; billing is
 * not rebuilt: wallets start empty and only {@link #credit} adds Arkoins.
 */
public final class Backend {
    private static final long CHALLENGE_MILLIS = 60_000L;
    private static final long SESSION_MILLIS = 60 * 60_000L;
    /** Cape writes allowed per account in a sliding minute. */
    private static final int CAPE_WRITES = 10;
    private static final long CAPE_WINDOW_MILLIS = 60_000L;
    private static final int DAILY_PRESETS = 20;
    private static final int LIVE_PRESETS = 200;
    private static final long DAY_MILLIS = 24 * 60 * 60_000L;
    private static final int MAX_PRESET_BYTES = 16 * 1024;
    private static final int MAX_LOOKUP = 100;
    private static final int MAX_RESOLVE = 32;
    private static final String CODE_ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._+-]{0,63}");

    private record Challenge(UUID account, String serverId, long expiresAt) {}

    private record Session(UUID account, long expiresAt) {}

    private record Preset(UUID owner, String data, long createdAt) {}

    /** A refusal: the status, the error code and, for limits, the seconds to wait. */
    private static final class Answer extends RuntimeException {
        final int status;
        final String code;
        final long retryAfterSeconds;

        Answer(int status, String code) {
            this(status, code, 0L);
        }

        Answer(int status, String code, long retryAfterSeconds) {
            super(code, null, false, false);
            this.status = status;
            this.code = code;
            this.retryAfterSeconds = retryAfterSeconds;
        }
    }

    private final Catalog catalog = new Catalog();
    private final Path updates;
    private final SecureRandom random = new SecureRandom();
    private final Map<UUID, Account> accounts = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Preset> presets = new LinkedHashMap<>();
    private final List<String> health = new ArrayList<>();
    private final Set<WsContext> live = ConcurrentHashMap.newKeySet();
    /** Every WebSocket send goes through this one thread, so sends to a socket never overlap. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "backend-live");
        thread.setDaemon(true);
        return thread;
    });
    private final Javalin app;

    private Backend() {
        String folder = System.getProperty("brisarix.backend.updates");
        updates = folder != null ? Path.of(folder)
                : Path.of(System.getProperty("brisarix.gameDir", System.getProperty("user.dir"))).resolve("updates-server");
        app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            // The client pings every 40 s; the socket must outlive that.
            config.jetty.modifyWebSocketServletFactory(factory -> factory.setIdleTimeout(Duration.ofMinutes(5)));
        });
        app.exception(Answer.class, (answer, ctx) -> {
            if (answer.retryAfterSeconds > 0) ctx.header("Retry-After", Long.toString(answer.retryAfterSeconds));
            JsonObject error = new JsonObject();
            error.addProperty("error", answer.code);
            reply(ctx, answer.status, error);
        });
        app.ws("/v1/live", ws -> {
            ws.onConnect(live::add);
            ws.onMessage(ctx -> {
                if ("ping".equals(ctx.message())) sender.execute(() -> send(ctx, "pong"));
            });
            ws.onClose(live::remove);
            ws.onError(live::remove);
        });

        // Core API: badges, presence, capes, sessions, presets, hats, shields.
        app.post("/v1/badges/lookup", this::lookup);
        app.post("/v1/presence", this::presence);
        app.put("/v1/badges/privacy", this::kingdomPrivacy);
        app.get("/v1/capes/catalog", ctx -> reply(ctx, 200, capeCatalog()));
        app.get("/v1/capes/bundle/{id}/{version}", ctx -> bundle(ctx, catalog.capes, false));
        app.post("/v1/capes/session", this::challenge);
        app.post("/v1/capes/session/verify", this::verify);
        app.post("/v1/capes/state", this::capeState);
        app.put("/v1/capes/equipped", this::equipCape);
        app.post("/v1/presets", this::sharePreset);
        app.get("/v1/presets/{code}", this::fetchPreset);
        app.delete("/v1/presets/{code}", this::deletePreset);
        app.get("/v1/hats/catalog", ctx -> reply(ctx, 200, hatCatalog()));
        app.get("/v1/hats/bundle/{id}/{version}", ctx -> bundle(ctx, catalog.hats, true));
        app.post("/v1/hats/state", this::hatState);
        app.put("/v1/hats/equipped", this::equipHat);
        app.post("/v1/shields/state", this::shieldState);
        app.post("/v1/shields/resolve", this::resolveShields);
        app.put("/v1/shields/equipped", this::equipShield);

        // Commerce API: catalogue, artwork, announcements, and the account's own routes.
        app.get("/health", ctx -> reply(ctx, 200, object("status", "ok", "identity_integrated", true)));
        app.get("/api/catalog/revision", ctx -> {
            long now = System.currentTimeMillis();
            reply(ctx, 200, object("revision", catalog.storeRevision, "server_time", now,
                    "next_change_at", catalog.nextChange(now)));
        });
        app.get("/api/products", ctx -> {
            JsonArray listings = new JsonArray();
            catalog.products.values().forEach(listings::add);
            reply(ctx, 200, listings);
        });
        app.get("/api/drops", ctx -> reply(ctx, 200, catalog.drops(System.currentTimeMillis())));
        app.get("/api/catalog/cape-preview/{id}", ctx -> {
            String pack = catalog.packages.get(ctx.pathParam("id"));
            if (pack == null) throw new Answer(404, "not_found");
            ctx.contentType("application/json").result(pack);
        });
        app.get("/api/catalog/assets/{id}", ctx -> {
            byte[] image = catalog.assets.get(ctx.pathParam("id"));
            if (image == null) throw new Answer(404, "not_found");
            ctx.contentType("image/png").result(image);
        });
        app.get("/api/announcements", this::announcements);
        app.get("/api/me/wallet", this::wallet);
        app.get("/api/me/inventory", this::inventory);
        app.post("/api/me/purchases", this::purchase);
        app.post("/api/me/topup-ticket", this::topUpTicket);
        app.get("/api/me/leaderboard-privacy", this::leaderboardPrivacy);
        app.post("/api/me/leaderboard-privacy", this::leaderboardPrivacy);

        // Update server: a folder of signed manifests and jars, and the health reports.
        app.get("/{channel}/manifest.json", ctx -> serveFile(ctx, "application/json",
                segment(ctx.pathParam("channel")), "manifest.json"));
        app.get("/{channel}/releases/{version}/client.jar", ctx -> serveFile(ctx, "application/java-archive",
                segment(ctx.pathParam("channel")), "releases", segment(ctx.pathParam("version")), "client.jar"));
        app.post("/health", this::healthReport);
    }

    /** Starts the servers on 127.0.0.1; port 0 takes any free port. */
    public static Backend start(int port) {
        Backend backend = new Backend();
        backend.app.start("127.0.0.1", port);
        return backend;
    }

    public int port() {
        return app.port();
    }

    public void stop() {
        app.stop();
        sender.shutdownNow();
    }

    /** Adds Arkoins to a wallet: the one way coins arrive, since billing is not rebuilt. */
    public synchronized void credit(UUID account, long arkoins) {
        if (arkoins <= 0) throw new IllegalArgumentException("credit must be positive");
        account(account).balance = Math.addExact(account(account).balance, arkoins);
    }

    /** The health reports the updater posted, as their JSON text, oldest first. */
    public synchronized List<String> healthReports() {
        return List.copyOf(health);
    }

    /** How many clients listen on /v1/live now. */
    public int liveSockets() {
        return live.size();
    }

    // ----- sign-in: a challenge, answered by joining it with the session service -----

    private void challenge(Context ctx) {
        UUID account = uuid(body(ctx), "uuid");
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(36));
        String serverId = HexFormat.of().formatHex(randomBytes(10));
        long now = System.currentTimeMillis();
        synchronized (this) {
            challenges.values().removeIf(c -> c.expiresAt() <= now);
            challenges.put(token, new Challenge(account, serverId, now + CHALLENGE_MILLIS));
        }
        reply(ctx, 200, object("token", token, "serverId", serverId));
    }

    private void verify(Context ctx) {
        String token = bearer(ctx);
        JsonObject proof = body(ctx);
        UUID account = uuid(proof, "uuid");
        String username = string(proof, "username");
        Challenge challenge;
        synchronized (this) {
            challenge = challenges.remove(token);
        }
        long now = System.currentTimeMillis();
        if (challenge == null || challenge.expiresAt() <= now || !challenge.account().equals(account)
                || !hasJoined(account, challenge.serverId())) {
            throw new Answer(401, "unauthorised");
        }
        long expiresAt = now + SESSION_MILLIS;
        synchronized (this) {
            sessions.values().removeIf(s -> s.expiresAt() <= now);
            sessions.put(token, new Session(account, expiresAt));
            account(account).username = username;
        }
        reply(ctx, 200, object("expiresAt", expiresAt));
    }

    /** What a game server asks the session service: did this account join this server id. */
    private static boolean hasJoined(UUID account, String serverId) {
        // Sign-in fails unless class_310.method_1551() is non-null and the object reached through
        // method_73361().comp_837() is an OfflineSessionService that confirms the join; a game
        // server instead puts this question to the session service over the network.
        class_310 client = class_310.method_1551();
        return client != null && client.method_73361().comp_837() instanceof OfflineSessionService service
                && service.hasJoined(account, serverId);
    }

    /** The account of the request's session, or a 401. */
    private synchronized Account signed(Context ctx) {
        Session session = sessions.get(bearer(ctx));
        if (session == null || session.expiresAt() <= System.currentTimeMillis()) throw new Answer(401, "unauthorised");
        return account(session.account());
    }

    private static String bearer(Context ctx) {
        String header = ctx.header("Authorization");
        if (header == null || !header.startsWith("Bearer ")) throw new Answer(401, "unauthorised");
        return header.substring("Bearer ".length()).trim();
    }

    /** A signed read about an account must be about the session's own account. */
    private static void ownAccount(Account account, JsonObject body) {
        if (!account.id.equals(uuid(body, "uuid"))) throw new Answer(403, "wrong_account");
    }

    // ----- badges and presence -----

    private void lookup(Context ctx) {
        JsonArray asked = array(body(ctx), "uuids");
        if (asked.size() > MAX_LOOKUP) throw new Answer(400, "too_many_players");
        Set<UUID> players = new LinkedHashSet<>();
        for (JsonElement element : asked) players.add(uuid(element));
        long now = System.currentTimeMillis();
        JsonArray rows = new JsonArray();
        synchronized (this) {
            for (UUID player : players) {
                Account account = accounts.get(player);
                JsonObject row = new JsonObject();
                row.addProperty("uuid", player.toString());
                row.add("badge", badge(player, account, now));
                row.add("capeId", nullable(account == null ? null : account.cape));
                row.add("hatId", nullable(account == null ? null : account.hat));
                rows.add(row);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("players", rows);
        answer.addProperty("catalogVersion", catalog.capeVersion);
        reply(ctx, 200, answer);
    }

    /** The Kingdom badge unless hidden, else a listed badge, else the client badge while present. */
    private JsonElement badge(UUID player, Account account, long now) {
        boolean hidden = account != null && account.hideKingdom;
        Catalog.Badge badge = null;
        long expiresAt = -1L;
        if (catalog.kingdomPlayers.contains(player) && !hidden) {
            badge = catalog.kingdomBadge;
        } else if (catalog.badges.containsKey(player)) {
            badge = catalog.badges.get(player);
        } else if (account != null && account.presentUntil > now) {
            badge = catalog.clientBadge;
            expiresAt = account.presentUntil;
        }
        if (badge == null) return JsonNull.INSTANCE;
        JsonObject out = object("id", badge.id(), "label", badge.label(), "argb", badge.argb(),
                "persistent", expiresAt < 0);
        out.add("expiresAt", expiresAt < 0 ? JsonNull.INSTANCE : new JsonPrimitive(expiresAt));
        return out;
    }

    private void presence(Context ctx) {
        Account account = signed(ctx);
        ownAccount(account, body(ctx));
        long now = System.currentTimeMillis();
        boolean eligible;
        boolean hidden;
        boolean arrived;
        synchronized (this) {
            arrived = account.presentUntil <= now;
            account.presentUntil = now + catalog.clientBadgeSeconds * 1000L;
            eligible = catalog.kingdomPlayers.contains(account.id);
            hidden = account.hideKingdom;
        }
        if (arrived) broadcast(object("t", "player", "uuid", account.id.toString()));
        reply(ctx, 200, object("kingdomEligible", eligible, "kingdomHidden", hidden));
    }

    private void kingdomPrivacy(Context ctx) {
        Account account = signed(ctx);
        boolean hide = bool(body(ctx), "hideKingdom");
        boolean changed;
        synchronized (this) {
            if (!catalog.kingdomPlayers.contains(account.id)) throw new Answer(403, "not_eligible");
            changed = account.hideKingdom != hide;
            account.hideKingdom = hide;
        }
        if (changed) broadcast(object("t", "player", "uuid", account.id.toString()));
        reply(ctx, 200, object("hideKingdom", hide));
    }

    // ----- capes -----

    private JsonObject capeCatalog() {
        JsonArray capes = new JsonArray();
        for (Catalog.Bundle cape : catalog.capes.values()) {
            JsonObject entry = object("id", cape.id(), "builtin", false, "version", cape.version(), "sha256", cape.sha256());
            JsonArray collections = new JsonArray();
            cape.collections().forEach(collections::add);
            entry.add("collections", collections);
            capes.add(entry);
        }
        JsonObject answer = object("version", catalog.capeVersion);
        answer.add("capes", capes);
        return answer;
    }

    /** A bundle's exact bytes; hats also name their SHA-256 in a header. */
    private static void bundle(Context ctx, Map<String, Catalog.Bundle> bundles, boolean namedHash) {
        Catalog.Bundle bundle = bundles.get(ctx.pathParam("id"));
        if (bundle == null || !Long.toString(bundle.version()).equals(ctx.pathParam("version"))) {
            throw new Answer(404, "not_found");
        }
        if (namedHash) ctx.header("X-Hat-SHA256", bundle.sha256());
        ctx.contentType("application/json").result(bundle.bytes());
    }

    private void capeState(Context ctx) {
        Account account = signed(ctx);
        ownAccount(account, body(ctx));
        JsonObject answer = new JsonObject();
        synchronized (this) {
            answer.add("owned", strings(account.capes));
            answer.add("equipped", nullable(account.cape));
        }
        answer.addProperty("catalogVersion", catalog.capeVersion);
        reply(ctx, 200, answer);
    }

    private void equipCape(Context ctx) {
        Account account = signed(ctx);
        String cape = optionalString(body(ctx), "capeId");
        long now = System.currentTimeMillis();
        boolean changed;
        synchronized (this) {
            if (cape != null && !catalog.capes.containsKey(cape)) throw new Answer(400, "invalid_cape");
            if (cape != null && !account.capes.contains(cape)) throw new Answer(403, "cape_locked");
            limit(account.capeChanges, CAPE_WRITES, CAPE_WINDOW_MILLIS, now, "too_many_changes");
            account.capeChanges.addLast(now);
            changed = !Objects.equals(account.cape, cape);
            account.cape = cape;
        }
        if (changed) {
            JsonObject event = object("t", "cape", "uuid", account.id.toString());
            event.add("capeId", nullable(cape));
            broadcast(event);
        }
        JsonObject answer = new JsonObject();
        answer.add("equipped", nullable(cape));
        reply(ctx, 200, answer);
    }

    // ----- presets -----

    private void sharePreset(Context ctx) {
        Account account = signed(ctx);
        String data = string(body(ctx), "data");
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new Answer(400, "invalid_data");
        }
        if (decoded.length == 0 || decoded.length > MAX_PRESET_BYTES) throw new Answer(400, "invalid_data");
        long now = System.currentTimeMillis();
        String code;
        synchronized (this) {
            limit(account.presetUploads, DAILY_PRESETS, DAY_MILLIS, now, "too_many_presets");
            if (presets.values().stream().filter(p -> p.owner().equals(account.id)).count() >= LIVE_PRESETS) {
                throw new Answer(429, "too_many_live_presets");
            }
            do {
                StringBuilder chars = new StringBuilder();
                for (int i = 0; i < 9; i++) chars.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
                code = chars.toString();
            } while (presets.containsKey(code));
            presets.put(code, new Preset(account.id, data, now));
            account.presetUploads.addLast(now);
        }
        reply(ctx, 200, object("code", code));
    }

    private void fetchPreset(Context ctx) {
        Preset preset;
        synchronized (this) {
            preset = presets.get(ctx.pathParam("code"));
        }
        if (preset == null) throw new Answer(404, "not_found");
        reply(ctx, 200, object("data", preset.data()));
    }

    private void deletePreset(Context ctx) {
        Account account = signed(ctx);
        String code = ctx.pathParam("code");
        synchronized (this) {
            Preset preset = presets.get(code);
            if (preset == null) throw new Answer(404, "not_found");
            if (!preset.owner().equals(account.id)) throw new Answer(403, "not_yours");
            presets.remove(code);
        }
        reply(ctx, 200, object("deleted", code));
    }

    // ----- hats -----

    private JsonObject hatCatalog() {
        JsonArray hats = new JsonArray();
        for (Catalog.Bundle hat : catalog.hats.values()) {
            hats.add(object("id", hat.id(), "name", hat.name(), "sha256", hat.sha256(), "version", hat.version()));
        }
        JsonObject answer = object("version", catalog.hatVersion);
        answer.add("hats", hats);
        return answer;
    }

    private void hatState(Context ctx) {
        Account account = signed(ctx);
        ownAccount(account, body(ctx));
        JsonObject answer = object("uuid", account.id.toString());
        synchronized (this) {
            answer.add("owned", strings(account.hats));
            answer.add("equipped", nullable(account.hat));
            answer.addProperty("revision", account.hatRevision);
        }
        reply(ctx, 200, answer);
    }

    private void equipHat(Context ctx) {
        Account account = signed(ctx);
        JsonObject body = body(ctx);
        String hat = optionalString(body, "hatId");
        long expected = whole(body, "expectedRevision");
        String request = string(body, "requestId");
        String answer;
        boolean changed = false;
        synchronized (this) {
            answer = account.hatReplies.get(request);
            if (answer == null) {
                if (expected != account.hatRevision) throw new Answer(409, "revision_conflict");
                if (hat != null && !account.hats.contains(hat)) throw new Answer(403, "hat_not_owned");
                changed = !Objects.equals(account.hat, hat);
                account.hat = hat;
                account.hatRevision++;
                JsonObject saved = object("ok", true, "revision", account.hatRevision);
                saved.add("equipped", nullable(hat));
                answer = remember(account.hatReplies, request, saved.toString());
            }
        }
        if (changed) {
            JsonObject event = object("t", "hat", "uuid", account.id.toString());
            event.add("hatId", nullable(hat));
            broadcast(event);
        }
        ctx.contentType("application/json").result(answer);
    }

    // ----- shields -----

    private void shieldState(Context ctx) {
        Account account = signed(ctx);
        ownAccount(account, body(ctx));
        JsonObject answer = object("uuid", account.id.toString());
        synchronized (this) {
            JsonArray owned = new JsonArray();
            account.shields.forEach((product, pack) ->
                    owned.add(object("uuid", account.undashed(), "productId", product, "packageId", pack)));
            answer.add("owned", owned);
            answer.add("equipped", account.shield == null ? JsonNull.INSTANCE
                    : object("productId", account.shield, "packageId", account.shields.get(account.shield)));
            answer.addProperty("revision", account.shieldRevision);
        }
        reply(ctx, 200, answer);
    }

    private void resolveShields(Context ctx) {
        signed(ctx);
        JsonArray asked = array(body(ctx), "uuids");
        if (asked.size() > MAX_RESOLVE) throw new Answer(400, "too_many_players");
        Set<UUID> players = new LinkedHashSet<>();
        for (JsonElement element : asked) players.add(uuid(element));
        JsonArray shields = new JsonArray();
        synchronized (this) {
            for (UUID player : players) {
                Account other = accounts.get(player);
                if (other != null && other.shield != null) {
                    shields.add(object("uuid", player.toString(), "packageId", other.shields.get(other.shield)));
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("shields", shields);
        reply(ctx, 200, answer);
    }

    private void equipShield(Context ctx) {
        Account account = signed(ctx);
        JsonObject body = body(ctx);
        String product = optionalString(body, "productId");
        long expected = whole(body, "expectedRevision");
        String request = string(body, "requestId");
        String answer;
        synchronized (this) {
            answer = account.shieldReplies.get(request);
            if (answer == null) {
                if (expected != account.shieldRevision) throw new Answer(409, "revision_conflict");
                if (product != null && !account.shields.containsKey(product)) throw new Answer(403, "shield_not_owned");
                account.shield = product;
                account.shieldRevision++;
                answer = remember(account.shieldReplies, request,
                        object("ok", true, "revision", account.shieldRevision).toString());
            }
        }
        ctx.contentType("application/json").result(answer);
    }

    // ----- commerce -----

    private void announcements(Context ctx) {
        String etag = "\"ann-" + catalog.announcementRevision + "\"";
        ctx.header("ETag", etag);
        if (etag.equals(ctx.header("If-None-Match"))) {
            ctx.status(304);
            return;
        }
        ctx.contentType("application/json").result(catalog.announcements);
    }

    private void wallet(Context ctx) {
        Account account = signed(ctx);
        long balance;
        synchronized (this) {
            balance = account.balance;
        }
        reply(ctx, 200, object("uuid", account.undashed(), "currency", "ARKOINS", "balance", balance));
    }

    private void inventory(Context ctx) {
        Account account = signed(ctx);
        JsonArray items = new JsonArray();
        synchronized (this) {
            for (String product : account.inventory) {
                JsonObject item = catalog.products.get(product).deepCopy();
                item.remove("id");
                item.addProperty("product_id", product);
                items.add(item);
            }
        }
        JsonObject answer = object("uuid", account.undashed());
        answer.add("items", items);
        reply(ctx, 200, answer);
    }

    private void purchase(Context ctx) {
        Account account = signed(ctx);
        JsonObject body = body(ctx);
        String product = string(body, "product_id");
        String request = string(body, "request_id");
        long expectedPrice = whole(body, "expected_price");
        JsonObject receipt;
        synchronized (this) {
            receipt = account.receipts.get(request);
            if (receipt == null) {
                JsonObject listing = catalog.products.get(product);
                if (listing == null) throw new Answer(404, "product_not_found");
                if (account.inventory.contains(product)) throw new Answer(409, "already_owned");
                if (!Catalog.onSale(listing, System.currentTimeMillis())) throw new Answer(409, "product_unavailable");
                long price = listing.get("coin_price").getAsLong();
                if (expectedPrice != price) throw new Answer(409, "price_changed");
                if (account.balance < price) throw new Answer(409, "insufficient_balance");
                account.balance -= price;
                account.inventory.add(product);
                Catalog.Grant grant = Catalog.grant(listing);
                switch (grant.kind()) {
                    case "cape" -> account.capes.add(grant.id());
                    case "hat" -> account.hats.add(grant.id());
                    case "shield" -> account.shields.put(product, grant.id());
                    default -> { }
                }
                receipt = object("owned", true, "uuid", account.undashed(), "product_id", product, "request_id", request);
                account.receipts.put(request, receipt);
            }
        }
        reply(ctx, 201, receipt);
    }

    private void topUpTicket(Context ctx) {
        Account account = signed(ctx);
        String username = string(body(ctx), "username");
        if (!USERNAME.matcher(username).matches()) throw new Answer(400, "invalid_username");
        String ticket = HexFormat.of().formatHex(randomBytes(32));
        synchronized (this) {
            if (!username.equals(account.username)) throw new Answer(403, "wrong_account");
            // Issued and kept; without billing it is never paid, so it never completes.
            account.topUpTickets.add(ticket);
        }
        reply(ctx, 201, object("ticket", ticket));
    }

    private void leaderboardPrivacy(Context ctx) {
        Account account = signed(ctx);
        boolean shown;
        synchronized (this) {
            if (ctx.method().name().equals("POST")) account.leaderboardPublic = bool(body(ctx), "public");
            shown = account.leaderboardPublic;
        }
        reply(ctx, 200, object("public", shown));
    }

    // ----- update server -----

    private void serveFile(Context ctx, String type, String... path) throws IOException {
        Path file = updates;
        for (String part : path) file = file.resolve(part);
        if (!Files.isRegularFile(file)) throw new Answer(404, "not_found");
        ctx.header("Cache-Control", "no-cache").contentType(type).result(Files.readAllBytes(file));
    }

    private static String segment(String part) {
        if (!SEGMENT.matcher(part).matches() || part.contains("..")) throw new Answer(404, "not_found");
        return part;
    }

    private void healthReport(Context ctx) {
        JsonObject report = body(ctx);
        for (String key : List.of("installId", "channel", "version", "event")) string(report, key);
        synchronized (this) {
            health.add(report.toString());
        }
        ctx.status(204);
    }

    // ----- plumbing -----

    private Account account(UUID id) {
        return accounts.computeIfAbsent(id, Account::new);
    }

    /** Refuses with 429 once {@code max} writes fall within {@code window}; says when the oldest leaves it. */
    private static void limit(Deque<Long> times, int max, long window, long now, String code) {
        while (!times.isEmpty() && times.peekFirst() <= now - window) times.removeFirst();
        if (times.size() >= max) {
            throw new Answer(429, code, Math.max(1L, (times.peekFirst() + window - now + 999L) / 1000L));
        }
    }

    /** Keeps the last answers by request id, so a retried write gets the same answer. */
    private static String remember(Map<String, String> replies, String request, String answer) {
        replies.put(request, answer);
        Iterator<String> oldest = replies.keySet().iterator();
        while (replies.size() > 64) {
            oldest.next();
            oldest.remove();
        }
        return answer;
    }

    private void broadcast(JsonObject event) {
        String text = event.toString();
        sender.execute(() -> live.forEach(socket -> send(socket, text)));
    }

    private void send(WsContext socket, String text) {
        try {
            socket.send(text);
        } catch (RuntimeException e) {
            live.remove(socket);
        }
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static void reply(Context ctx, int status, JsonElement body) {
        ctx.status(status).contentType("application/json").result(body.toString());
    }

    private static JsonObject body(Context ctx) {
        try {
            JsonElement body = JsonParser.parseString(ctx.body());
            if (body.isJsonObject()) return body.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // Answered below.
        }
        throw new Answer(400, "invalid_json");
    }

    private static String string(JsonObject o, String key) {
        JsonElement value = o.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new Answer(400, "invalid_json");
        }
        return value.getAsString();
    }

    /** A member that must be present, holding a string or null. */
    private static String optionalString(JsonObject o, String key) {
        if (!o.has(key)) throw new Answer(400, "invalid_json");
        return o.get(key).isJsonNull() ? null : string(o, key);
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement value = o.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new Answer(400, "invalid_json");
        }
        return value.getAsBoolean();
    }

    private static long whole(JsonObject o, String key) {
        JsonElement value = o.get(key);
        try {
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                return value.getAsBigDecimal().longValueExact();
            }
        } catch (ArithmeticException ignored) {
            // Answered below.
        }
        throw new Answer(400, "invalid_json");
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement value = o.get(key);
        if (value == null || !value.isJsonArray()) throw new Answer(400, "invalid_json");
        return value.getAsJsonArray();
    }

    private static UUID uuid(JsonObject o, String key) {
        return uuid(o.get(key));
    }

    private static UUID uuid(JsonElement value) {
        try {
            return UUID.fromString(value.getAsString());
        } catch (RuntimeException e) {
            throw new Answer(400, "invalid_json");
        }
    }

    private static JsonElement nullable(String value) {
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value);
    }

    private static JsonArray strings(Iterable<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    /** An object from name, value pairs (strings, numbers, booleans or JSON). */
    private static JsonObject object(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            switch (value) {
                case String s -> o.addProperty(key, s);
                case Number n -> o.addProperty(key, n);
                case Boolean b -> o.addProperty(key, b);
                case JsonElement e -> o.add(key, e);
                default -> throw new IllegalArgumentException(key);
            }
        }
        return o;
    }
}
