/*
 * Checks and holds the account's cape ownership as the cape service reports it. parse reads the
 * body with StrictJson.object and requires exactly three members. Each owned id must match
 * CAPE_ID, appear once, and number at most MAX_OWNED. The equipped member must be null or one of
 * the owned ids, and catalogVersion must be a whole number within range. The compact constructor
 * copies owned into an immutable set, so later changes to the caller's set do not show through.
 */
package com.brisarix.client.cosmetics.cape.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.badge.StrictJson;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The signed-in account's cape state as the cape service reports it: the capes it owns, the one it
 * has equipped (null for none) and the catalog version the service is on.
 *
 * <p>The body is {@code {"owned": [ids], "equipped": id|null, "catalogVersion": n}}, nothing more.
 */
public record OwnerCapeState(Set<String> owned, String equipped, long catalogVersion) {
	/**
	 * A cape id from the service. Ids end up in cache file names, URL paths and texture paths, so
	 * no slash, dot or dash gets through; this is a subset of what cape definitions accept.
	 */
	public static final Pattern CAPE_ID = Pattern.compile("[a-z0-9_]{1,64}");

	/** The array length is checked before any entry is read. */
	private static final int MAX_OWNED = 1024;
	/** 2^53 - 1, the largest integer a JSON double holds exactly. */
	private static final long MAX_VERSION = 9_007_199_254_740_991L;

	public OwnerCapeState {
		// Set.copyOf also refuses null elements, so a directly built state with a null id throws.
		owned = Set.copyOf(owned);
	}

	/**
	 * Parses one whole state.
	 *
	 * @throws IllegalArgumentException for any body that is malformed, has other members, names an
	 *         ill-formed or repeated id, equips a cape it does not own, or has a version out of range
	 */
	public static OwnerCapeState parse(String body) {
		JsonObject root = StrictJson.object(body);
		// The size check works with the lookups that follow: three members with "extra" in place
		// of "owned" pass here but fail at the owned lookup.
		if (root.size() != 3) {
			throw new IllegalArgumentException("cape state must have exactly owned, equipped and catalogVersion");
		}
		JsonElement ownedElement = root.get("owned");
		// The length is checked before iteration, so a body listing 2000 ids is refused without
		// checking any of them.
		if (ownedElement == null || !ownedElement.isJsonArray()
				|| ownedElement.getAsJsonArray().size() > MAX_OWNED) {
			throw new IllegalArgumentException("owned");
		}
		Set<String> owned = new HashSet<>();
		// ["red","red"] fails at the second add, and "Red" fails the pattern.
		for (JsonElement element : ownedElement.getAsJsonArray()) {
			// add returning false means a repeated id, which is rejected too.
			if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()
					|| !CAPE_ID.matcher(element.getAsString()).matches()
					|| !owned.add(element.getAsString())) {
				throw new IllegalArgumentException("owned entry");
			}
		}
		JsonElement equippedElement = root.get("equipped");
		// The member is required; JSON null means no cape.
		if (equippedElement == null) throw new IllegalArgumentException("equipped");
		String equipped = null;
		if (!equippedElement.isJsonNull()) {
			if (!equippedElement.isJsonPrimitive() || !equippedElement.getAsJsonPrimitive().isString()
					|| !owned.contains(equippedElement.getAsString())) {
				throw new IllegalArgumentException("unowned equipped cape");
			}
			equipped = equippedElement.getAsString();
		}
		// wholeNumber refuses 3.0 and "3", and the range check that follows refuses -1.
		long version = StrictJson.wholeNumber(root, "catalogVersion");
		if (version < 0L || version > MAX_VERSION) throw new IllegalArgumentException("catalogVersion");
		return new OwnerCapeState(owned, equipped, version);
	}
}
