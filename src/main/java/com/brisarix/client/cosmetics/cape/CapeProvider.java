package com.brisarix.client.cosmetics.cape;

import java.util.UUID;

/**
 * Resolves the equipped cape for players in the current world.
 */
@FunctionalInterface
public interface CapeProvider {
	/** The equipped cape id for the player. */
	String getEquippedCapeId(UUID playerId);
}
