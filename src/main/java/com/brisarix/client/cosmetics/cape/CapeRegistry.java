package com.brisarix.client.cosmetics.cape;

import com.brisarix.client.BrisarixClient;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Insertion-ordered runtime registry with stable selector arrays and validation on every registration. */
public final class CapeRegistry {
	private final Map<String, CapeDefinition> capes = new LinkedHashMap<>();
	private final Set<String> externalIds = new HashSet<>();
	/**
	 * Rebuilt as a new array on every change, so an array returned earlier keeps its old contents.
	 * ids() hands out this array itself, so writing to it changes what every caller sees.
	 */
	private String[] idsSnapshot = new String[0];

	public CapeRegistry() {
		// NONE is registered first, so it is always present and first in ids.
		capes.put(CapeDefinition.NONE.id(), CapeDefinition.NONE);
		idsSnapshot = capes.keySet().toArray(String[]::new);
	}

	/**
	 * Validates and registers one definition. Null, invalid, and duplicate definitions are logged and skipped
	 * without failing.
	 */
	public boolean register(CapeDefinition definition) {
		if (definition == null) { BrisarixClient.LOGGER.warn("Ignoring null cape definition"); return false; }
		String error = definition.validationError();
		if (error != null) {
			BrisarixClient.LOGGER.warn("Ignoring invalid cape definition '{}': {}", definition.id(), error);
			return false;
		}
		// The first registration of an id wins.
		if (capes.containsKey(definition.id())) {
			BrisarixClient.LOGGER.warn("Ignoring duplicate cape id '{}'", definition.id());
			return false;
		}
		capes.put(definition.id(), definition);
		idsSnapshot = capes.keySet().toArray(String[]::new);
		BrisarixClient.LOGGER.info("Registered cape '{}' ({})", definition.id(), definition.displayName());
		return true;
	}

	/**
	 * Replaces the complete external (assets-folder) set.  Invalid entries and ids colliding with built-ins are
	 * skipped without rolling back the valid rest.  Returns the number of external capes added.
	 */
	public int replaceExternal(Collection<CapeDefinition> definitions) {
		// Previous externals are removed first so reloading the same folder does not collide with
		// itself; built-ins stay.
		capes.keySet().removeAll(externalIds);
		externalIds.clear();
		int added = 0;
		for (CapeDefinition definition : definitions) {
			// Null definitions fall through to register, which logs and rejects them.
			if (definition != null && capes.containsKey(definition.id())) {
				BrisarixClient.LOGGER.warn("Ignoring cape folder '{}': a built-in cape already uses that id", definition.id());
				continue;
			}
			if (register(definition)) {
				externalIds.add(definition.id());
				added++;
			}
		}
		// Rebuilt even when nothing was added, because the removal above changed the keys.
		idsSnapshot = capes.keySet().toArray(String[]::new);
		return added;
	}

	/** True for user-supplied assets-folder capes. */
	public boolean isExternal(String id) { return externalIds.contains(id); }

	/** Returns the exact definition; null and unknown ids are absent. */
	public Optional<CapeDefinition> get(String id) { return id == null ? Optional.empty() : Optional.ofNullable(capes.get(id)); }
	/** Returns the exact definition or the built-in none definition. */
	public CapeDefinition getOrNone(String id) { CapeDefinition d = id == null ? null : capes.get(id); return d == null ? CapeDefinition.NONE : d; }
	/** Returns true for a registered exact id. */
	public boolean contains(String id) { return id != null && capes.containsKey(id); }
	/** Returns the registered definitions in stable insertion order. */
	public Collection<CapeDefinition> all() { return Collections.unmodifiableCollection(capes.values()); }
	/** Returns the id snapshot array in the same stable order. */
	public String[] ids() { return idsSnapshot; }
}
