package com.brisarix.client.cosmetics.headwear;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.badge.StrictJson;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Immutable hat inventory paired with its selected owned hat and compare-and-swap revision.
 *
 * @param owned owned hat identifiers
 * @param equipped equipped hat identifier, or null
 * @param revision compare-and-swap revision
 */
public record HatState(Set<String> owned, String equipped, long revision) {
    /** Empty initial state used before the first server read. */
    public static final HatState EMPTY = new HatState(Set.of(), null, 0L);

    /** Allowed form of a hat identifier. */
    public static final Pattern ID = Pattern.compile("[a-z0-9_]{3,48}");

    /**
     * The array length is checked before any entry is read.
     */
    private static final int MAX_OWNED = 256;

    /**
     * Copies the owned set so the state stays immutable.
     */
    public HatState {
        // Set.copyOf rejects null entries and makes the set unmodifiable.
        owned = Set.copyOf(owned);
    }

    /** Locally known displayed hat, or null unless the selection is a known hat. */
    public HatVariant equippedVariant() {
        return HatVariant.byId(equipped);
    }

    /** State after a server-confirmed selection with one advanced revision. */
    public HatState withEquipped(String hatId, long newRevision) {
        return new HatState(owned, hatId, newRevision);
    }

    /**
     * Parses one whole state and binds it to the requesting account.
     *
     * @param account account that must own the response
     * @param raw raw JSON body
     * @return replacement hat state
     * @throws IllegalArgumentException if the body is malformed, for another account, selects an unowned hat
     *         or has a revision outside the allowed range
     */
    public static HatState parse(UUID account, String raw) {
        JsonObject value = StrictJson.object(raw);
        // The object must hold exactly four keys. The uuid must equal the canonical lowercase form
        // from UUID.toString.
        if (value.size() != 4 || !StrictJson.string(value, "uuid").equals(account.toString())) {
            throw new IllegalArgumentException("wrong account");
        }
        JsonElement ownedElement = value.get("owned");
        if (ownedElement == null || !ownedElement.isJsonArray()
                || ownedElement.getAsJsonArray().size() > MAX_OWNED) {
            throw new IllegalArgumentException("owned");
        }
        Set<String> owned = new HashSet<>();
        for (JsonElement element : ownedElement.getAsJsonArray()) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()
                    || !ID.matcher(element.getAsString()).matches()
                    || !owned.add(element.getAsString())) {
                // owned.add returning false means a duplicate identifier, which is rejected.
                throw new IllegalArgumentException("owned entry");
            }
        }
        JsonElement selectedElement = value.get("equipped");
        // The key is required. A JSON null means no selection, and any other value must be an
        // owned string.
        if (selectedElement == null) throw new IllegalArgumentException("equipped");
        String equipped = null;
        if (!selectedElement.isJsonNull()) {
            if (!selectedElement.isJsonPrimitive() || !selectedElement.getAsJsonPrimitive().isString()
                    || !owned.contains(selectedElement.getAsString())) {
                throw new IllegalArgumentException("unowned selection");
            }
            equipped = selectedElement.getAsString();
        }
        long revision = StrictJson.wholeNumber(value, "revision");
        // 9 007 199 254 740 991 is 2^53 − 1, the largest integer a JSON double holds exactly.
        if (revision < 0L || revision > 9_007_199_254_740_991L) {
            throw new IllegalArgumentException("revision");
        }
        return new HatState(owned, equipped, revision);
    }
}
