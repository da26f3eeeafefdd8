// Stand-in for authlib's offline session service (OfflineSessionService): only the members this mod calls.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// An offline account: no network; joinServer records what it was told, so a proof can be checked.
public final class OfflineSessionService implements MinecraftSessionService {
    private final Map<UUID, GameProfile> profiles = new ConcurrentHashMap<>();
    private final List<Join> joins = new ArrayList<>();

    public OfflineSessionService(GameProfile... known) {
        for (GameProfile profile : known) {
            profiles.put(profile.id(), profile);
        }
    }

    @Override
    public synchronized void joinServer(UUID profileId, String authenticationToken, String serverId) {
        joins.add(new Join(profileId, authenticationToken, serverId));
    }

    // The check a server makes for a proof: did this profile join with this server id.
    public synchronized boolean hasJoined(UUID profileId, String serverId) {
        for (Join join : joins) {
            if (join.profileId().equals(profileId) && join.serverId().equals(serverId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized List<Join> joins() {
        return List.copyOf(joins);
    }

    @Override
    public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) {
        GameProfile profile = profiles.get(profileId);
        return profile == null ? null : new ProfileResult(profile);
    }

    public void putProfile(GameProfile profile) {
        profiles.put(profile.id(), profile);
    }

    public record Join(UUID profileId, String authenticationToken, String serverId) {
    }
}
