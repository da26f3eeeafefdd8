// Stand-in for the mod's servers (catalogues): the capes, hats, store, announcements and badges they serve, read from host/backend/data.
package host.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Everything the servers publish, built once from the data files; never changed while running. */
final class Catalog {
    /** A downloadable cape or hat: the exact bytes served and their SHA-256. */
    record Bundle(String id, String name, long version, byte[] bytes, String sha256, List<String> collections) {}

    /** What a product grants once bought: a cape id, a hat id or a shield package id. */
    record Grant(String kind, String id) {}

    /** A badge as the lookup shows it. */
    record Badge(String id, String label, long argb) {}

    final long capeVersion;
    final Map<String, Bundle> capes = new LinkedHashMap<>();
    final long hatVersion;
    final Map<String, Bundle> hats = new LinkedHashMap<>();

    final long storeRevision;
    final Map<String, JsonObject> products = new LinkedHashMap<>();
    final String weeklyTitle;
    final List<String> weeklyProducts = new ArrayList<>();
    final Map<String, String> packages = new LinkedHashMap<>();
    final Map<String, byte[]> assets = new LinkedHashMap<>();

    final long announcementRevision;
    final String announcements;

    final Badge clientBadge;
    final long clientBadgeSeconds;
    final Badge kingdomBadge;
    final List<UUID> kingdomPlayers = new ArrayList<>();
    final Map<UUID, Badge> badges = new LinkedHashMap<>();

    Catalog() {
        JsonObject capeData = json("capes.json");
        capeVersion = capeData.get("version").getAsLong();
        for (JsonElement element : capeData.getAsJsonArray("capes")) {
            JsonObject cape = element.getAsJsonObject();
            String id = cape.get("id").getAsString();
            long version = cape.get("version").getAsLong();
            JsonObject files = new JsonObject();
            cape.getAsJsonObject("files").entrySet().forEach(file ->
                    files.addProperty(file.getKey(), base64(bytes(file.getValue().getAsString()))));
            JsonObject bundle = new JsonObject();
            bundle.addProperty("format", 1);
            bundle.addProperty("id", id);
            bundle.addProperty("version", version);
            // The bundle carries cape.json as text, as a cape folder holds it.
            bundle.addProperty("manifest", cape.getAsJsonObject("manifest").toString());
            bundle.add("files", files);
            List<String> collections = new ArrayList<>();
            if (cape.has("collections")) cape.getAsJsonArray("collections").forEach(c -> collections.add(c.getAsString()));
            capes.put(id, bundle(id, cape.getAsJsonObject("manifest").get("name").getAsString(), version, bundle,
                    collections));
        }

        JsonObject hatData = json("hats.json");
        hatVersion = hatData.get("version").getAsLong();
        for (JsonElement element : hatData.getAsJsonArray("hats")) {
            JsonObject hat = element.getAsJsonObject();
            String id = hat.get("id").getAsString();
            JsonObject manifest = new JsonObject();
            manifest.addProperty("format", 1);
            manifest.addProperty("id", id);
            manifest.addProperty("name", hat.get("name").getAsString());
            manifest.addProperty("mesh", "mesh.json");
            manifest.addProperty("texture", "texture.png");
            manifest.addProperty("tips", hat.has("tips") && hat.get("tips").getAsBoolean());
            JsonObject files = new JsonObject();
            files.addProperty("mesh.json", base64(bytes(hat.get("mesh").getAsString())));
            files.addProperty("texture.png", base64(bytes(hat.get("texture").getAsString())));
            JsonObject bundle = new JsonObject();
            bundle.addProperty("format", 1);
            bundle.addProperty("id", id);
            bundle.addProperty("version", hat.get("version").getAsLong());
            bundle.add("manifest", manifest);
            bundle.add("files", files);
            hats.put(id, bundle(id, hat.get("name").getAsString(), hat.get("version").getAsLong(), bundle, List.of()));
        }

        JsonObject store = json("store.json");
        storeRevision = store.get("revision").getAsLong();
        for (JsonElement element : store.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            products.put(product.get("id").getAsString(), product);
        }
        JsonObject weekly = store.getAsJsonObject("weekly");
        weeklyTitle = weekly.get("section_title").getAsString();
        weekly.getAsJsonArray("products").forEach(id -> weeklyProducts.add(id.getAsString()));
        for (Map.Entry<String, JsonElement> entry : store.getAsJsonObject("packages").entrySet()) {
            JsonObject source = entry.getValue().getAsJsonObject();
            JsonObject textures = new JsonObject();
            source.getAsJsonObject("textures").entrySet().forEach(texture -> textures.addProperty(texture.getKey(),
                    "data:image/png;base64," + base64(bytes(texture.getValue().getAsString()))));
            JsonObject pack = new JsonObject();
            pack.add("manifest", source.getAsJsonObject("manifest"));
            pack.add("textures", textures);
            packages.put(entry.getKey(), pack.toString());
        }
        store.getAsJsonObject("assets").entrySet().forEach(asset ->
                assets.put(asset.getKey(), bytes(asset.getValue().getAsString())));

        JsonObject feed = json("announcements.json");
        announcementRevision = feed.get("revision").getAsLong();
        announcements = feed.toString();

        JsonObject badgeData = json("badges.json");
        JsonObject client = badgeData.getAsJsonObject("client");
        clientBadge = badge(client);
        clientBadgeSeconds = client.get("ttlSeconds").getAsLong();
        kingdomBadge = badge(badgeData.getAsJsonObject("kingdom"));
        badgeData.getAsJsonObject("kingdomPlayers").keySet().forEach(id -> kingdomPlayers.add(UUID.fromString(id)));
        badgeData.getAsJsonObject("players").entrySet().forEach(player ->
                badges.put(UUID.fromString(player.getKey()), badge(player.getValue().getAsJsonObject())));
    }

    /** What buying the product gives, from its listing: the cape, the {@code hat:<id>}, or the shield's package. */
    static Grant grant(JsonObject listing) {
        String type = listing.get("type").getAsString();
        String asset = listing.get("asset_reference").getAsString();
        return switch (type) {
            case "CAPE" -> new Grant("cape", asset.startsWith("commerce:") ? listing.get("cosmetic_id").getAsString() : asset);
            case "HAT" -> new Grant("hat", asset.substring("hat:".length()));
            case "SHIELD", "ANIMATED_SHIELD" -> {
                String route = listing.getAsJsonObject("package_preview").get("render_url").getAsString();
                yield new Grant("shield", route.substring(route.lastIndexOf('/') + 1));
            }
            default -> new Grant(type.toLowerCase(), asset);
        };
    }

    /** Whether the listing can be bought at {@code now}: active and inside its window. */
    static boolean onSale(JsonObject listing, long now) {
        long start = number(listing, "availability_start", 0L);
        long end = number(listing, "availability_end", Long.MAX_VALUE);
        return listing.get("active").getAsInt() == 1 && now >= start && now < end;
    }

    /** The current week's drop, Monday 00:00 UTC to the next Monday, one row per product. */
    JsonArray drops(long now) {
        LocalDate monday = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate()
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        long start = monday.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        long end = monday.plusWeeks(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        JsonArray rows = new JsonArray();
        for (String product : weeklyProducts) {
            JsonObject row = new JsonObject();
            row.addProperty("id", "week-" + monday);
            row.addProperty("product_id", product);
            row.addProperty("starts_at", start);
            row.addProperty("ends_at", end);
            row.addProperty("category", "This Week");
            row.addProperty("section_title", weeklyTitle);
            rows.add(row);
        }
        return rows;
    }

    /** The next moment the catalogue's answer changes: a listing's window edge or the weekly rotation. */
    long nextChange(long now) {
        long next = drops(now).get(0).getAsJsonObject().get("ends_at").getAsLong();
        for (JsonObject listing : products.values()) {
            for (String edge : List.of("availability_start", "availability_end")) {
                long at = number(listing, edge, -1L);
                if (at > now) next = Math.min(next, at);
            }
        }
        return next;
    }

    private static long number(JsonObject o, String key, long fallback) {
        JsonElement value = o.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsLong();
    }

    private static Badge badge(JsonObject o) {
        return new Badge(o.get("id").getAsString(), o.get("label").getAsString(), o.get("argb").getAsLong());
    }

    private static Bundle bundle(String id, String name, long version, JsonObject body, List<String> collections) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        return new Bundle(id, name, version, bytes, sha256(bytes), List.copyOf(collections));
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static JsonObject json(String path) {
        return JsonParser.parseString(new String(bytes(path), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] bytes(String path) {
        try (InputStream in = Catalog.class.getResourceAsStream("/host/backend/data/" + path)) {
            if (in == null) throw new IllegalStateException("missing data file host/backend/data/" + path);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
