// Stand-in for the mod's servers (accounts): what one player has on them, kept in memory.
package host.backend;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** One account's wallet, inventory, cosmetics and settings. Guarded by the Backend's lock. */
final class Account {
    final UUID id;
    /** The name the session service vouched for at the last sign-in. */
    String username = "";

    long balance;
    /** Bought product ids, in order of purchase. */
    final Set<String> inventory = new LinkedHashSet<>();
    /** Purchase receipts by request id, so a repeated request is answered, not charged twice. */
    final Map<String, JsonObject> receipts = new LinkedHashMap<>();
    final List<String> topUpTickets = new ArrayList<>();
    boolean leaderboardPublic = true;

    final Set<String> capes = new LinkedHashSet<>();
    String cape;
    /** When the equipped cape was last changed, for the rate limit. */
    final Deque<Long> capeChanges = new ArrayDeque<>();

    final Set<String> hats = new LinkedHashSet<>();
    String hat;
    long hatRevision;
    final Map<String, String> hatReplies = new LinkedHashMap<>();

    /** Owned shields: product id to package id. */
    final Map<String, String> shields = new LinkedHashMap<>();
    String shield;
    long shieldRevision;
    final Map<String, String> shieldReplies = new LinkedHashMap<>();

    /** Until when the account counts as a client user (renewed by presence). */
    long presentUntil;
    boolean hideKingdom;

    /** When presets were shared, for the daily limit. */
    final Deque<Long> presetUploads = new ArrayDeque<>();

    Account(UUID id) {
        this.id = id;
    }

    String undashed() {
        return id.toString().replace("-", "");
    }
}
