// Stand-in for authlib's session service (MinecraftSessionService): only the members this mod calls.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;
import java.util.UUID;

public interface MinecraftSessionService {
    /**
     * No throws clause here; authlib's joinServer declares AuthenticationException.
     */
    void joinServer(UUID profileId, String authenticationToken, String serverId);

    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);
}
