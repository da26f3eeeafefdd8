/*
 * Shows the distance of the local player's last confirmed hit on another player. captureMyAttack
 * measures a candidate distance and stores it per target UUID in a ReachSnapshotTracker.
 * confirmMyHit must follow within the 1.5 s TTL to move that candidate into myDistance with a
 * wall-clock timestamp, and getMyDistance returns it while isFresh allows. A world change seen by
 * syncWorld, disabling the module, or clearPendingHits empties the pending candidates, and onTick
 * prunes expired ones.
 */
package com.brisarix.client.modules.hud;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.StringSetting;
import com.brisarix.client.hud.MyReachHudElement;

import java.util.UUID;

import net.minecraft.class_12392;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_746;

/** Retains the latest confirmed local-player hit distance for a HUD element. */
public class ReachDisplayModule extends com.brisarix.client.core.module.Module {
    private static final long ATTACK_CONFIRMATION_TTL_MILLIS = 1_500L;
    private final BooleanSetting showMyHit = addSetting(new BooleanSetting("Show My Hit Distance", true));
    private final ColorSetting myTextColor = addSetting(new ColorSetting("Own Reach Color", -11141291));
    private final BooleanSetting showLabels = addSetting(new BooleanSetting("Show Reach Labels", false,
            "Adds the optional custom label before each distance."));
    private final StringSetting myLabel = addSetting(new StringSetting("Own Reach Label", "My Reach:",
            "Used only when Show Reach Labels is enabled."));
    private final BooleanSetting fadeTimeout = addSetting(new BooleanSetting("Fade/Timeout", false,
            "Optionally hide values after Display Duration; disabled keeps the last valid hit visible."));
    private final DoubleSetting displayDuration = addSetting(new DoubleSetting("Display Duration",
            3.0, 1.0, 10.0, 0.5));
    private Double myDistance;
    /**
     * Zero means there is no confirmed hit yet, which isFresh treats as not fresh.
     */
    private long myTimestamp;
    private final ReachSnapshotTracker<UUID> pendingOwnHits =
            new ReachSnapshotTracker<>(ATTACK_CONFIRMATION_TTL_MILLIS);
    /**
     * Compared by identity, so any new world object, including a change to or from null, clears
     * pending intents.
     */
    private Object lastWorld;

    public ReachDisplayModule() {
        super("Reach Display", "Show your last server-confirmed player hit distance.", ModuleCategory.HUD);
        Brisarix.hud().register(new MyReachHudElement(this));
    }

    /**
     * Captures intent only. A later {@link #confirmMyHit} call must confirm the attack before it
     * becomes visible.
     */
    public void captureMyAttack(class_1297 target) {
        // Runs first so that intents captured in a previous world can never be confirmed in this
        // one.
        syncWorld();
        // Only class_1657 targets for which method_31481 returns false are measured, and only
        // while the module and the setting are on.
        if (!isEnabled() || !showMyHit.getValue() || !(target instanceof class_1657 enemy)
                || enemy.method_31481()) return;
        class_746 me = class_310.method_1551().field_1724;
        if (me == null || enemy == me) return;
        class_238 box = enemy.method_5829();
        // The candidate is the square root of the box's method_49271 value for the local player's
        // method_33571 point; the cap below adds range.method_76739(me) and comp_5262.
        double distance = Math.sqrt(box.method_49271(me.method_33571()));
        class_12392 range = me.method_76693();
        double legalMaximum = range.method_76739(me) + range.comp_5262();
        // Reject locally impossible intents; confirmation still owns the displayed value.
        if (distance <= legalMaximum + 1.0E-4) {
            pendingOwnHits.capture(enemy.method_5667(), distance);
        } else {
            // Discarding marks the target ambiguous in the tracker, so a confirmation for it is
            // ignored until that entry expires, even if an earlier valid capture existed.
            pendingOwnHits.discard(enemy.method_5667());
        }
    }

    /** Promotes the matching pending attack to the displayed distance. */
    public void confirmMyHit(class_1297 target) {
        syncWorld();
        if (!isEnabled() || !showMyHit.getValue() || !(target instanceof class_1657 enemy)) return;
        // Null when there is no capture, when the target was captured again or discarded while an
        // earlier entry was held, or when the capture is older than the TTL. A successful confirm
        // removes the entry, so one capture is shown at most once.
        Double confirmed = pendingOwnHits.confirm(enemy.method_5667());
        if (confirmed == null) return;
        myDistance = confirmed;
        myTimestamp = System.currentTimeMillis();
    }

    /**
     * With Fade/Timeout off, any nonzero timestamp is fresh; with it on and a duration of 3.0, the
     * value shows while fewer than 3000 ms have passed.
     */
    private boolean isFresh(long timestamp) {
        return timestamp != 0
                && (!fadeTimeout.getValue() || System.currentTimeMillis() - timestamp
                < displayDuration.getValue() * 1000.0);
    }

    public Double getMyDistance() { return isFresh(myTimestamp) ? myDistance : null; }
    public boolean isShowMyHit(){ return showMyHit.getValue(); }
    public int getMyTextColor(){ return myTextColor.getValue(); }
    public boolean isShowLabels(){ return showLabels.getValue(); }
    public String getMyLabel(){ return myLabel.getValue(); }

    /** Clears pending local attack intents. */
    public void clearPendingHits() {
        pendingOwnHits.clear();
    }

    @Override
    protected void onDisable() {
        // Pending intents are dropped, while the last confirmed distance and its timestamp are
        // kept.
        clearPendingHits();
    }

    @Override
    public void onTick() {
        syncWorld();
        // Removes expired candidates even when no attack events arrive.
        pendingOwnHits.pruneExpired();
    }

    private void syncWorld() {
        Object world = class_310.method_1551().field_1687;
        if (world != lastWorld) {
            clearPendingHits();
            lastWorld = world;
        }
    }
}
