package com.brisarix.client.cosmetics.preview;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The profile a player is drawn with, falling back to what the session servers hold when the local
 * one has no skin. The first profile seen is kept, and the lookup is retried a few times with growing
 * delays until a profile with a skin turns up.
 */
public final class SessionProfile {

    /**
     * Four attempts at most. After attempt n the next is due RETRY_DELAYS_MS[n] later: 15 s, then
     * 60 s, then 300 s. The leading 0 is never read as a delay; it only counts toward the length.
     */
    private static final long[] RETRY_DELAYS_MS = {0L, 15_000L, 60_000L, 300_000L};

    /**
     * One instance for the whole client, so base, attempts and the recovered profile are shared by
     * every caller of get. Each lookup gets its own virtual thread.
     */
    private static final SessionProfile SHARED = new SessionProfile(System::currentTimeMillis,
        work -> Thread.ofVirtual().name("brisarix-session-profile").start(work));

    private final LongSupplier clock;
    private final Consumer<Runnable> background;
    private GameProfile base;
    /**
     * Written on the lookup thread and read by resolve, hence volatile. base, attempts and
     * nextAttempt are touched only inside resolve.
     */
    private volatile GameProfile recovered;
    private volatile boolean asking;
    private int attempts;
    private long nextAttempt;

    SessionProfile(LongSupplier clock, Consumer<Runnable> background) {
        this.clock = clock;
        this.background = background;
    }

    /**
     * A null result from the session service is passed on as no profile, which resolve treats like
     * a lookup that found no skin.
     */
    public static GameProfile get(GameProfile vanilla, MinecraftSessionService sessions) {
        return SHARED.resolve(vanilla, () -> {
            ProfileResult result = sessions.fetchProfile(vanilla.id(), true);
            return result == null ? null : result.profile();
        });
    }

    /**
     * Returns at once. The session lookup, when one is due, runs on the background executor and its
     * result is picked up by a later call.
     */
    GameProfile resolve(GameProfile vanilla, Supplier<GameProfile> lookup) {
        // Only the first profile is kept; a different vanilla profile on a later call is ignored.
        if (base == null) {
            base = vanilla;
        }
        if (hasSkin(base)) {
            return base;
        }
        GameProfile found = recovered;
        if (found != null) {
            return found;
        }
        long now = clock.getAsLong();
        // At most one lookup in flight, and none once all attempts are used.
        if (!asking && attempts < RETRY_DELAYS_MS.length && now >= nextAttempt) {
            attempts++;
            // The next attempt is timed from this one; after the last one there is none.
            nextAttempt = attempts < RETRY_DELAYS_MS.length ? now + RETRY_DELAYS_MS[attempts] : Long.MAX_VALUE;
            // Set before handing the task off, so a call arriving before the task starts cannot
            // launch a second lookup.
            asking = true;
            background.accept(() -> {
                try {
                    GameProfile profile = lookup.get();
                    // A profile without a skin is dropped, leaving the next scheduled attempt to
                    // try again.
                    if (profile != null && hasSkin(profile)) {
                        recovered = profile;
                    }
                } finally {
                    // In finally so that a lookup that throws still lets later attempts run.
                    asking = false;
                }
            });
        }
        return base;
    }

    private static boolean hasSkin(GameProfile profile) {
        return profile.properties().containsKey("textures");
    }
}
