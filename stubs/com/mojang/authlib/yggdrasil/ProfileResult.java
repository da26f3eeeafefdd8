// Stand-in for authlib's profile lookup result (ProfileResult): only the members this mod calls.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {
}
