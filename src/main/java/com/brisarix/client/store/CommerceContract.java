/*
 * Turns JSON text from the commerce store (catalog listings, time-limited drops, wallet and
 * ownership records) into immutable entries, rotation data and account data, rejecting anything
 * outside strict shapes and bounds. Both catalog and parse first collect rotating product ids from
 * drops, then pass each listing through entry via addEntries. addEntries skips and logs bad items,
 * but it throws when every item of a non-empty array fails. parse also checks that the wallet and
 * inventory belong to the given account, then appends owned entries behind catalog entries,
 * keeping the first entry for each product id. The helpers array, str, optional and number enforce
 * size and range limits by throwing IllegalArgumentException.
 */
package com.brisarix.client.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.badge.StrictJson;
import com.brisarix.client.cosmetics.headwear.HatVariant;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Strict read-only parser for the commerce store contract. */
public final class CommerceContract {
	public record Creator(String name, String avatar, String banner) {
		/**
		 * Empty-string fallback, used when a listing has no creator profile or a malformed one.
		 */
		public static final Creator NONE = new Creator("", "", "");
	}

	public record Entry(StoreProduct product, String productId, String asset, String description, boolean owned,
			String preview, Creator creator) {
		public Entry(StoreProduct product, String productId, String asset, String description, boolean owned,
				String preview) { this(product, productId, asset, description, owned, preview, Creator.NONE); }
	}

	static Creator creator(JsonObject o) {
		// Any runtime failure while reading the profile yields NONE instead of rejecting the whole
		// listing; the name is capped at 60 characters.
		try {
			if (!o.has("creator_profile") || !o.get("creator_profile").isJsonObject()) return Creator.NONE;
			JsonObject p = o.getAsJsonObject("creator_profile");
			return new Creator(optional(p, "name", "", 60), brand(p, "avatar"), brand(p, "banner"));
		} catch (RuntimeException ignored) { return Creator.NONE; }
	}

	private static String brand(JsonObject profile, String key) {
		if (!profile.has(key) || !profile.get(key).isJsonObject()) return "";
		String url = optional(profile.getAsJsonObject(key), "url", "", 80);
		// Only an asset path ending in a lowercase UUID is accepted; substring(20) strips the
		// 20-character "/api/catalog/assets/" prefix, so the result is "brand:" followed by the
		// UUID.
		return url.matches("/api/catalog/assets/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
				? "brand:" + url.substring(20) : "";
	}

	public record Data(long balance, List<Entry> entries, Set<String> owned) {}

	/**
	 * All entries built here have owned=false; the LinkedHashMap keeps listing order.
	 */
	public static List<Entry> catalog(String catalog, String drops) {
		Set<String> rotating = rotating(drops);
		LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
		addEntries(array(catalog), false, rotating, entries);
		return List.copyOf(entries.values());
	}

	private static final Logger LOGGER = LoggerFactory.getLogger("Brisarix Store");
	/**
	 * Shared across threads; limits logging to one warning per id and at most 64 distinct ids for
	 * the life of the process.
	 */
	private static final Set<String> reported = ConcurrentHashMap.newKeySet();

	private static void addEntries(JsonArray items, boolean owned, Set<String> rotating, Map<String, Entry> into) {
		int bad = 0;
		for (JsonElement item : items) {
			try {
				Entry e = entry(item.getAsJsonObject(), owned, rotating);
				// putIfAbsent keeps the earliest listing when product ids repeat.
				into.putIfAbsent(e.product().id(), e);
			} catch (RuntimeException error) {
				bad++;
				skipped(item, error);
			}
		}
		// An empty array passes, and so does a partly bad one; only a non-empty array in which
		// every item failed is rejected.
		if (bad > 0 && bad == items.size()) throw new IllegalArgumentException("No valid listing");
	}

	private static void skipped(JsonElement item, RuntimeException error) {
		String id = "?";
		try {
			JsonObject o = item.getAsJsonObject();
			// Prefers "id" and falls back to "product_id", matching the key entry reads for
			// catalog and owned records.
			String key = o.has("id") ? "id" : "product_id";
			if (o.has(key) && o.get(key).isJsonPrimitive()) id = o.get(key).getAsString();
		} catch (RuntimeException ignored) {}
		if (id.length() > 100) id = id.substring(0, 100);
		// The id is cut to 100 characters and characters outside the listed set become '?' before
		// logging.
		if (reported.size() < 64 && reported.add(id))
			LOGGER.warn("Store: skipping listing '{}' ({})", id.replaceAll("[^A-Za-z0-9_.:-]", "?"), error.getMessage());
	}

	/**
	 * Any drop with a valid window contributes its product_id; the current time is not checked,
	 * and bad drops are logged and skipped.
	 */
	private static Set<String> rotating(String drops) {
		HashSet<String> rotating = new HashSet<>();
		for (JsonElement element : array(drops)) {
			try {
			JsonObject d = element.getAsJsonObject();
			long start = number(d, "starts_at"), end = number(d, "ends_at");
			if (end <= start) throw new IllegalArgumentException("Invalid drop");
			rotating.add(str(d, "product_id", 100));
			} catch (RuntimeException error) { skipped(element, error); }
		}
		return rotating;
	}

	public record Rotation(String title, long startsAt, long endsAt, List<String> products) {
		public static final Rotation NONE = new Rotation("", 0, 0, List.of());

		/**
		 * Copies products so the list is immutable; List.copyOf rejects null elements.
		 */
		public Rotation { products = List.copyOf(products); }

		/**
		 * The window is half-open: with startsAt 1000 and endsAt 2000, now 1999 is active and 2000
		 * is not.
		 */
		public boolean activeAt(long now) { return !products.isEmpty() && now >= startsAt && now < endsAt; }
	}

	/** Builds the first valid "This Week" drop from unowned entries; malformed input yields NONE. */
	public static Rotation weekly(String drops, List<Entry> entries) {
		try {
		HashMap<String, String> ids = new HashMap<>();
		// Maps server product ids to client ids for unowned entries only, so owned items never
		// enter the weekly list.
		for (Entry e : entries) if (!e.owned()) ids.putIfAbsent(e.productId(), e.product().id());
		String drop = null; String title = ""; long start = 0, end = 0; ArrayList<String> products = new ArrayList<>();
		for (JsonElement element : array(drops)) {
			try {
			JsonObject d = element.getAsJsonObject();
			// A missing category counts as "This Week"; the match trims whitespace and ignores
			// case.
			if (!optional(d, "category", "This Week", 100).trim().equalsIgnoreCase("This Week")) continue;
			String id = str(d, "id", 100);
			// The first element with a valid window fixes the drop id, window and title; later
			// elements with other ids are ignored.
			if (drop == null) { long s = number(d, "starts_at"), e = number(d, "ends_at"); if (e <= s) continue; drop = id; start = s; end = e; title = optional(d, "section_title", "", 100); }
			if (!id.equals(drop)) continue; String client = ids.get(str(d, "product_id", 100));
			// Unknown or owned product ids are dropped, and so are duplicates.
			if (client != null && !products.contains(client)) products.add(client);
			} catch (RuntimeException ignored) {}
		}
		return drop == null ? Rotation.NONE : new Rotation(title, start, end, products);
		} catch (RuntimeException malformed) { return Rotation.NONE; }
	}

	static JsonArray array(String body) {
		// Wraps the body in an object so StrictJson.object can parse a bare array; null or more
		// than 2000 items is rejected.
		JsonArray items = StrictJson.object("{\"items\":" + body + "}").getAsJsonArray("items");
		if (items == null || items.size() > 2000) throw new IllegalArgumentException("Invalid array");
		return items;
	}

	static String str(JsonObject o, String key, int max) {
		String s = StrictJson.string(o, key); if (s.length() > max) throw new IllegalArgumentException("Invalid field"); return s;
	}

	static String optional(JsonObject o, String key, String fallback, int max) {
		// A missing key or a JSON null gives the fallback; a present value must still pass str's
		// length check.
		return o.has(key) && !o.get(key).isJsonNull() ? str(o, key, max) : fallback;
	}

	static long number(JsonObject o, String key) {
		// 9007199254740991 is 2^53−1, the largest integer a double holds exactly.
		long n = StrictJson.wholeNumber(o, key); if (n < 0 || n > 9007199254740991L) throw new IllegalArgumentException("Invalid number"); return n;
	}

	/** Checks wallet and inventory identity against the account, then merges owned items into the catalog. */
	public static Data parse(UUID account, String wallet, String ownership, String catalog, String drops) {
		JsonObject w = StrictJson.object(wallet);
		// Compares the account UUID in its 32-character form without dashes; the currency must be
		// exactly "ARKOINS".
		if (!str(w, "uuid", 32).equals(account.toString().replace("-", "")) || !str(w, "currency", 16).equals("ARKOINS"))
			throw new IllegalArgumentException("Wrong wallet identity");
		long balance = number(w, "balance"); Set<String> rotating = rotating(drops);
		LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
		// Catalog entries go in first, so a catalog listing wins over an owned record with the
		// same id; owned items missing from the catalog are appended after it.
		addEntries(array(catalog), false, rotating, entries);
		HashSet<String> owned = new HashSet<>(); JsonObject inventory = StrictJson.object(ownership);
		if (!str(inventory, "uuid", 32).equals(account.toString().replace("-", ""))) throw new IllegalArgumentException("Wrong inventory identity");
		LinkedHashMap<String, Entry> ownedEntries = new LinkedHashMap<>();
		// The items value is serialized back to text so it passes array()'s size limits; a missing
		// "items" makes parse throw.
		addEntries(array(inventory.get("items").toString()), true, rotating, ownedEntries);
		for (Entry e : ownedEntries.values()) { owned.add(e.product().id()); entries.putIfAbsent(e.product().id(), e); }
		return new Data(balance, List.copyOf(entries.values()), Set.copyOf(owned));
	}

	static Entry entry(JsonObject o, boolean owned, Set<String> rotating) {
		// Owned records carry "product_id", while catalog listings carry "id".
		String productId = str(o, owned ? "product_id" : "id", 100), asset = str(o, "asset_reference", 200);
		if (productId.isBlank() || asset.isBlank()) throw new IllegalArgumentException("Missing identity");
		String type = str(o, "type", 40).toUpperCase(Locale.ROOT);
		if (type.equals("ANIMATED_SHIELD")) type = "SHIELD";
		// valueOf throws on an unknown type, so addEntries skips the listing.
		StoreProduct.Kind kind = StoreProduct.Kind.valueOf(type);
		String capeId = asset.startsWith("commerce:") ? str(o, "cosmetic_id", 64) : asset;
		// substring(9) removes the 9-character "commerce:" prefix before checking for a UUID.
		if (asset.startsWith("commerce:") && !asset.substring(9).matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
			throw new IllegalArgumentException("Invalid asset reference");
		boolean hatRef = asset.startsWith("hat:"); String hatId = hatRef ? asset.substring(4) : null;
		// A hat: reference needs kind HAT and an id known to HatVariant.byId or
		// HatProducts.deliveredId.
		if (hatRef && (kind != StoreProduct.Kind.HAT || HatVariant.byId(hatId) == null && !HatProducts.deliveredId(hatId)))
			throw new IllegalArgumentException("Invalid hat reference");
		// A cape uses capeId, a hat reference uses the whole asset string, and anything else uses
		// "<kind>:<productId>"; for example, SHIELD with product "p1" gives "shield:p1".
		String id = kind == StoreProduct.Kind.CAPE ? capeId : hatRef ? asset : kind.name().toLowerCase(Locale.ROOT) + ":" + productId;
		if (kind == StoreProduct.Kind.CAPE && !id.matches("[a-z0-9][a-z0-9_-]{0,63}")) throw new IllegalArgumentException("Invalid cape reference");
		// metadata is a JSON string holding an object of up to 16000 characters, with "{}" as the
		// default.
		JsonObject meta = StrictJson.object(optional(o, "metadata", "{}", 16000));
		// Rarity comes from metadata, then display_tier, then "common"; an unknown tier makes
		// valueOf throw.
		String rarity = optional(meta, "rarity", optional(o, "display_tier", "common", 32), 32).toUpperCase(Locale.ROOT);
		StoreRarity tier = StoreRarity.valueOf(rarity);
		long start = o.has("availability_start") && !o.get("availability_start").isJsonNull() ? number(o, "availability_start") : 0;
		long end = o.has("availability_end") && !o.get("availability_end").isJsonNull() ? number(o, "availability_end") : 4102444800000L;
		// active must be 0 or 1, and a price of zero rejects the offer.
		long activeValue = number(o, "active"); if (activeValue > 1 || number(o, "coin_price") == 0) throw new IllegalArgumentException("Invalid offer");
		// An inactive offer gets the window [0, 1) in epoch milliseconds, which excludes any later
		// time.
		boolean active = activeValue == 1; if (!active) { start = 0; end = 1; }
		String creator = optional(o, "creator", "", 100), theme = optional(o, "theme", "", 100);
		// Category precedence is metadata category, then listing category, then theme, then "This
		// Week" if the product is rotating, "Creators" if it has a creator, otherwise "Store".
		String collection = optional(meta, "category", optional(o, "category", !theme.isBlank() ? theme : rotating.contains(productId) ? "This Week" : !creator.isBlank() ? "Creators" : "Store", 100), 100);
		if (theme.equalsIgnoreCase("KingdomSMP") || theme.equalsIgnoreCase("Kingdom") || collection.equalsIgnoreCase("Kingdom"))
			collection = "KingdomSMP";
		else if (theme.equalsIgnoreCase("Creators") || theme.equalsIgnoreCase("Creator") || collection.equalsIgnoreCase("Creator")
				|| collection.equalsIgnoreCase("Creators"))
			collection = "Creators";
		String preview = "";
		if (o.has("package_preview") && !o.get("package_preview").isJsonNull()) {
			JsonObject pp = o.getAsJsonObject("package_preview"); String route = optional(pp, "render_url", "", 160);
			if (!route.isEmpty()) {
				// The last path segment of a matching route becomes "package:<id>"; any other
				// non-empty route rejects the listing.
				if (!route.matches("/api/catalog/cape-preview/[a-f0-9-]{36}")) throw new IllegalArgumentException("Invalid preview route");
				preview = "package:" + route.substring(route.lastIndexOf('/') + 1);
			}
		}
		if (kind == StoreProduct.Kind.SHIELD && preview.startsWith("package:"))
			preview = "shieldpackage:" + preview.substring(8);
		if (kind == StoreProduct.Kind.SHIELD && preview.isEmpty() && o.has("assets")
				&& o.get("assets").isJsonArray()) {
			ArrayList<String> frames = new ArrayList<>();
			for (JsonElement assetElement : o.getAsJsonArray("assets")) {
				if (!assetElement.isJsonObject()) continue;
				JsonObject assetObject = assetElement.getAsJsonObject();
				if (!"animation_frame".equals(optional(assetObject, "role", "", 40))) continue;
				String frameId = optional(assetObject, "id", "", 36);
				long frameMs = assetObject.has("frame_ms") && !assetObject.get("frame_ms").isJsonNull()
						? number(assetObject, "frame_ms") : 100;
				// A frame needs a UUID, a duration of 40 to 10000 ms (default 100) and room within
				// 8 frames; two 100 ms frames give "shield:a@100,b@100". A frame_ms outside
				// number()'s range rejects the listing.
				if (frameId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
						&& frameMs >= 40 && frameMs <= 10_000 && frames.size() < 8)
					frames.add(frameId + "@" + frameMs);
			}
			if (!frames.isEmpty()) preview = "shield:" + String.join(",", frames);
			else if (o.has("assets")) {
				// Fallback: the first "texture" asset with a valid UUID becomes a single-frame
				// preview at 1000 ms.
				for (String preferredRole : List.of("texture")) {
					boolean found = false;
					for (JsonElement assetElement : o.getAsJsonArray("assets")) {
						if (!assetElement.isJsonObject()) continue;
						JsonObject assetObject = assetElement.getAsJsonObject();
						if (!preferredRole.equals(optional(assetObject, "role", "", 40))) continue;
						String assetId = optional(assetObject, "id", "", 36);
						if (assetId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
							preview = "shield:" + assetId + "@1000"; found = true; break;
						}
					}
					if (found) break;
				}
			}
		}
		String displayName = optional(o, "name", "", 160).trim();
		// Names that are empty or merely repeat an id are replaced with a placeholder.
		if (displayName.isEmpty() || displayName.equals(productId) || displayName.equals(id)) displayName = "Unnamed Cosmetic";
		long price = number(o, "coin_price");
		long[] discount = discount(o, price);
		return new Entry(new StoreProduct(id, displayName, kind, collection, creator, price, Instant.ofEpochMilli(start), Instant.ofEpochMilli(end), tier, discount[0], (int) discount[1], discount[2] == 1), productId, asset, optional(meta, "description", optional(o, "description", "", 4000), 4000), owned, preview, creator(o));
	}

	/**
	 * Returns {compare-at price, percent, tag flag}; malformed fields are ignored rather than
	 * rejecting the listing. For price 100, compare 150, percent 33 and tag true, the result is
	 * {150, 33, 1}.
	 */
	static long[] discount(JsonObject o, long price) {
		long compare = 0;
		try { if (has(o, "compare_at_price")) { long n = StrictJson.wholeNumber(o, "compare_at_price"); if (n > price && n <= 9007199254740991L) compare = n; } } catch (RuntimeException ignored) {}
		// A compare-at price that is absent or not above the price means no discount.
		if (compare == 0) return new long[] { 0, 0, 0 }; long percent = 0;
		// A percent outside 1..99 cancels the whole discount.
		try { if (has(o, "discount_percent")) { long n = StrictJson.wholeNumber(o, "discount_percent"); if (n < 1 || n > 99) return new long[] { 0, 0, 0 }; percent = n; } } catch (RuntimeException ignored) {}
		boolean tag = false; try { tag = has(o, "show_discount_tag") && StrictJson.bool(o, "show_discount_tag"); } catch (RuntimeException ignored) {}
		return new long[] { compare, percent, tag ? 1 : 0 };
	}
	private static boolean has(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull(); }
	private CommerceContract() {}
}
