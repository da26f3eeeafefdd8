/*
 * Builds the body the backend uses to check that the player really holds the account, using the
 * session-service join handshake. capture runs on the client thread and fixes the account, session
 * account, name, token, session service and offline-developer flag in an immutable object.
 * forChallenge can then run on any thread. It refuses unless the account to prove is the captured
 * session's account and the session is not an offline developer one. It then performs the join and
 * returns a small JSON body naming the account.
 */
package com.brisarix.client.badge;

import com.google.gson.JsonObject;
import com.brisarix.client.mixin.ProfileKeysSourceAccessor;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_320;

/**
 * Proves to the backend that the player is signed in as the account, the way a game server checks a joining
 * player: the client tells the session service that it joins the backend's challenge {@code serverId}, and
 * the backend asks the session service whether this account joined it.
 *
 * <p>{@link #capture} runs on the client thread and copies what the proof needs from the signed-in session;
 * {@link #forChallenge} runs later on a worker, since the session service is a network round trip.
 */
public final class PlayerProof {
  /**
   * The account the caller wants proven; it may be null, in which case forChallenge always
   * refuses.
   */
  private final UUID account;
  /** The signed-in session's account, which must still be the one asked about. */
  private final UUID sessionAccount;
  private final String username;
  private final String accessToken;
  private final MinecraftSessionService sessions;
  /** An offline developer session has no token the session service would accept. */
  private final boolean offlineDeveloper;

  private PlayerProof(UUID account, UUID sessionAccount, String username, String accessToken,
      MinecraftSessionService sessions, boolean offlineDeveloper) {
    this.account = account;
    this.sessionAccount = sessionAccount;
    this.username = username;
    this.accessToken = accessToken;
    this.sessions = sessions;
    this.offlineDeveloper = offlineDeveloper;
  }

  /** Copies the signed-in session for a proof of {@code account}. Call on the client thread. */
  public static PlayerProof capture(class_310 client, UUID account) {
    class_320 session = client.method_1548();
    // True only when the client exposes the accessor and it reports offline developer mode;
    // otherwise the flag stays false.
    boolean offlineDeveloper = (Object) client instanceof ProfileKeysSourceAccessor keys
        && keys.brisarix$isOfflineDeveloperMode();
    // The session's values fill the constructor in order, as session account, username and access
    // token, with the session service last.
    return new PlayerProof(account, session.method_44717(), session.method_1676(), session.method_1674(),
        client.method_73361().comp_837(), offlineDeveloper);
  }

  /**
   * Joins {@code serverId} with the session service and returns the body that lets the backend check it:
   * {@code {"uuid": "<dashed account>", "username": "<name>"}}. May take long.
   *
   * @throws Exception when the account is no longer the signed-in one, the session is an offline developer
   *     session, or the session service refuses the join
   */
  public String forChallenge(String serverId) throws Exception {
    // Both accounts are fixed at capture, so this refuses a proof asked for any account other than
    // the session's own.
    if (account == null || !account.equals(sessionAccount)) {
      throw new IllegalStateException("the signed-in account is not the one to prove");
    }
    if (offlineDeveloper) throw new IllegalStateException("an offline developer session can't be proven");
    // A blocking network call; a refusal surfaces as the exception, and then no body is built.
    sessions.joinServer(account, accessToken, serverId);
    JsonObject body = new JsonObject();
    // UUID.toString gives the dashed form that the documented body shape uses.
    body.addProperty("uuid", account.toString());
    body.addProperty("username", username);
    return body.toString();
  }

  /** The access token is secret and is left out. */
  @Override
  public String toString() {
    // Only the account is shown, so logging a proof cannot reveal the token.
    return "PlayerProof[" + account + "]";
  }
}
