/*
 * Decides which cape ids may be worn: all of them when unlockAll is set, otherwise only owned ids;
 * a null or NONE id always passes.
 */
package com.brisarix.client.cosmetics.cape;

import java.util.Set;

/** Which capes the player may use. */
public record CapeAccess(boolean unlockAll, Set<String> owned)
{

    public static final CapeAccess LOCKED = new CapeAccess(false, Set.of());
    public static final CapeAccess DEVELOPMENT = new CapeAccess(true, Set.of());

    public CapeAccess
    {
        // Set.copyOf detaches the set from the caller's set and rejects null.
        owned = Set.copyOf(owned);
    }

    public boolean canUse(String capeId)
    {
        return capeId == null
            || CapeDefinition.NONE.id().equals(capeId)
            || this.unlockAll
            || this.owned.contains(capeId);
    }

}
