/*
 * Answers which cape id each player wears. The player whose id matches the one read from class_310
 * gets the supplier's current value. Every other player is looked up in an immutable map. That map
 * is rebuilt and replaced on every change by applyOne for live updates, applyResolved for batch
 * answers, and clear. Ids are checked against OwnerCapeState.CAPE_ID before they enter the map,
 * and the map never grows past MAX_REMOTE.
 */
package com.brisarix.client.cosmetics.cape.remote;

import com.brisarix.client.cosmetics.cape.CapeProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_310;

/**
 * Who wears which cape: the signed-in account wears its own selection, read live, so a change
 * shows at once, even before it is saved and without a world; everyone else wears what the
 * badge lookup resolved or a live update announced.
 *
 * <p>Used on the client and render threads only.
 */
public final class ServerCapeProvider implements CapeProvider {
	/** Upper bound on the players remembered. */
	static final int MAX_REMOTE = 2_048;

	private final Supplier<String> selectedCapeId;
	/** Replaced whole on every change, so a reader never sees it half updated. */
	private Map<UUID, String> remote = Map.of();

	public ServerCapeProvider(Supplier<String> selectedCapeId) {
		this.selectedCapeId = selectedCapeId;
	}

	@Override
	public String getEquippedCapeId(UUID playerId) {
		// A null id wears no cape and never reaches the comparison.
		if (playerId == null) return null;
		// The comparison is made on every call, not cached.
		if (playerId.equals(class_310.method_1551().method_1548().method_44717())) {
			return selectedCapeId.get();
		}
		return remote.get(playerId);
	}

	/** One player's cape changed; a null id means they took it off. */
	public void applyOne(UUID player, String capeId) {
		if (player == null) return;
		// An ill-formed id is ignored entirely and leaves the player's earlier cape in place;
		// "Red-Cape" changes nothing.
		if (capeId != null && !OwnerCapeState.CAPE_ID.matcher(capeId).matches()) return;
		// A player not yet known is added only below the cap; a known one can always change.
		if (capeId != null && !remote.containsKey(player) && remote.size() >= MAX_REMOTE) return;
		Map<UUID, String> updated = new HashMap<>(remote);
		if (capeId == null) updated.remove(player);
		else updated.put(player, capeId);
		remote = Map.copyOf(updated);
	}

	/**
	 * Replaces the entries of the players asked after: a player missing from {@code capeIds}, or
	 * with a null or ill-formed id, wears no cape.
	 */
	public void applyResolved(List<UUID> players, Map<UUID, String> capeIds) {
		// Asked players missing from capeIds end up with no entry, and entries for players who
		// were not asked are ignored.
		Set<UUID> asked = new HashSet<>(players);
		Map<UUID, String> updated = new HashMap<>(remote);
		asked.forEach(updated::remove);
		capeIds.forEach((player, id) -> {
			if (asked.contains(player) && id != null && OwnerCapeState.CAPE_ID.matcher(id).matches()) {
				updated.put(player, id);
			}
		});
		// Over the cap, only this answer's players are kept.
		if (updated.size() > MAX_REMOTE) updated.keySet().retainAll(asked);
		remote = Map.copyOf(updated);
	}

	/** Forgets every other player's cape, on disconnect. */
	public void clear() {
		remote = Map.of();
	}
}
