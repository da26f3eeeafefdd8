/*
 * Reconciles a local boolean setting with a remote leaderboard-hidden flag. Each tick sends the
 * wanted value only when it differs from the last confirmed one, nothing is pending and the retry
 * delay has passed. The result is handed to the executor from class_310.method_1551, where done
 * closes the view and records the value or schedules a retry.
 */
package com.brisarix.client.store;

import com.brisarix.client.core.settings.BooleanSetting;

import java.util.function.Supplier;

import net.minecraft.class_310;

/** Keeps the account-wide leaderboard opt-out in sync with the seller. */
public final class LeaderboardPrivacy {
    static final long RETRY_MILLIS = 60_000L;

    private final BooleanSetting setting;
    private final Supplier<CommerceView> commerce;
    private boolean confirmed;
    private boolean inFlight;
    private long notBefore;

    public LeaderboardPrivacy(BooleanSetting setting) {
        this(setting, CommerceRuntime::create);
    }

    LeaderboardPrivacy(BooleanSetting setting, Supplier<CommerceView> commerce) {
        this.setting = setting;
        this.commerce = commerce;
    }

    /** Starts at most one reconciliation request and waits before retrying a failed one. */
    public void tick(long nowMillis) {
        boolean wanted = setting.getValue();
        // Since confirmed starts false, a setting of false sends nothing.
        if (inFlight || wanted == confirmed || nowMillis < notBefore) return;
        inFlight = true;
        // Each request gets its own view, which done closes.
        CommerceView view = commerce.get();
        view.leaderboardHidden(wanted).whenComplete((ok, error) ->
                class_310.method_1551().execute(() ->
                        done(wanted, error == null && Boolean.TRUE.equals(ok),
                                System.currentTimeMillis(), view)));
    }

    void done(boolean sent, boolean ok, long nowMillis, CommerceView view) {
        inFlight = false;
        view.close();
        // A failure leaves confirmed unchanged, so a resend is attempted 60 seconds later.
        if (ok) confirmed = sent;
        else notBefore = nowMillis + RETRY_MILLIS;
    }
}
