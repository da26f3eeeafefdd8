package com.brisarix.client.modules.render;

import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;

import net.minecraft.class_310;

public class ZoomModule extends com.brisarix.client.core.module.Module {
    /**
     * Easing factor per frame is 1 - e^(-12·dt). At 60 fps (dt ≈ 0.0167) it closes about 18% of
     * the gap; at the 0.1 s ceiling, about 70%.
     */
    private static final double LERP_SPEED_PER_SECOND = 12.0;
    private static final double EPSILON = 0.001;
    /**
     * FOV below which the first-person hands are hidden during a zoom session.
     */
    public static final double HAND_HIDE_FOV = 55.0;

    /**
     * Set by the constructor. The static entry points return neutral values while it is null.
     */
    private static ZoomModule instance;

    private final DoubleSetting zoomFov =
            addSetting(new DoubleSetting("Zoom FOV", 30.0, 10.0, 70.0, 1.0));
    private final BooleanSetting smoothZoom =
            addSetting(new BooleanSetting("Smooth Zoom", true));
    private final OptionSetting zoomMode =
            addSetting(new OptionSetting("Zoom Mode", new String[]{"Hold", "Toggle"}, "Hold",
                    "Choose hold-to-zoom or toggle-to-zoom."));
    private final DoubleSetting scrollStep =
            addSetting(new DoubleSetting("Zoom Scroll Step", 3.0, 0.5, 10.0, 0.5,
                    "FOV change per wheel notch while zoom owns the wheel."));

    private boolean active;
    /**
     * A non-null originalFov marks an open session, including the ease-out after release.
     */
    private Integer originalFov;
    private Double originalSensitivity;
    private double appliedFov;
    private double targetFov;
    private long lastFrameNanos;
    /**
     * Held only for identity comparison in onFrame.
     */
    private Object sessionPlayer;
    private Object sessionWorld;

    public ZoomModule() {
        super("Zoom", "Smoothly magnify your view.", ModuleCategory.VISUAL);
        instance = this;
    }

    /**
     * While zoom is held, the wheel delta adjusts the target FOV. Returns true
     * when zoom claims the wheel, including while a session eases out.
     */
    public static boolean handleScroll(double verticalAmount) {
        ZoomModule zoom = instance;
        if (zoom == null || !zoom.isEnabled()) {
            return false;
        }

        // Not held but still easing out: the wheel stays claimed until the session ends, though
        // the target no longer changes. A screen has ended any session and keeps the wheel.
        if (!zoom.active || class_310.method_1551().field_1755 != null) {
            return zoom.originalFov != null;
        }

        // A scroll can arrive before the next frame opens the session. Opening it here gives
        // targetFov a valid start.
        if (zoom.originalFov == null) {
            zoom.beginSession();
        }

        // A zero delta still claims the wheel but leaves the target alone.
        if (verticalAmount != 0.0) {
            zoom.targetFov = nextScrollTarget(zoom.targetFov, verticalAmount, zoom.scrollStep.getValue(),
                    zoom.zoomFov.getMin(), zoom.zoomFov.getMax());
        }
        return true;
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Scrolling up decreases FOV and therefore increases magnification.
     */
    public static double nextScrollTarget(double current, double wheel, double step, double min, double max) {
        // Wheel 1, step 3, current 30 gives 27. The result is clamped to the Zoom FOV setting's
        // range.
        return clamp(current - (wheel * step), min, max);
    }

    /**
     * Frame-rate independent exponential interpolation. The snap threshold keeps
     * the session endpoint exact so the terminal restore is deterministic.
     */
    public static double interpolate(double current, double target, double elapsedSeconds) {
        // A negative elapsed time moves nothing. A stall longer than 0.1 s is treated as 0.1 s, so
        // a hitch does not jump the view.
        double dt = clamp(elapsedSeconds, 0.0, 0.1);
        double next = current + (target - current) * (1.0 - Math.exp(-LERP_SPEED_PER_SECOND * dt));
        // The snap lets appliedFov reach the target exactly. onFrame's == test for ending the
        // session depends on this.
        return Math.abs(next - target) <= EPSILON ? target : next;
    }

    /**
     * The field of view to render while a zoom session is active. Outside a
     * session the caller's original FOV passes through.
     */
    public static double renderedFov(double vanillaFov) {
        ZoomModule zoom = instance;
        if (zoom == null || zoom.originalFov == null) {
            return vanillaFov;
        }
        // During a session the caller's value is ignored entirely.
        return zoom.appliedFov;
    }

    /**
     * The zoomed FOV when {@code changingFov} is set, otherwise the vanilla one.
     *
     * @param vanillaFov  the field of view vanilla resolved for this frame
     * @param changingFov whether the caller wants the zoomed value
     * @return the projection fov to use
     */
    public static double renderedFov(double vanillaFov, boolean changingFov) {
        return projectionFov(vanillaFov, renderedFov(vanillaFov), changingFov);
    }

    /**
     * Whether the first-person hands should be suppressed: only during a zoom
     * session, and only while the eased FOV is below {@link #HAND_HIDE_FOV}.
     */
    public static boolean shouldHideHands(boolean zoomSessionActive, double renderedFov) {
        return zoomSessionActive && renderedFov < HAND_HIDE_FOV;
    }

    /**
     * Whether the first-person hands should be suppressed for the current frame.
     */
    public static boolean shouldHideHands() {
        ZoomModule zoom = instance;
        // originalFov != null is the session flag here.
        return zoom != null && shouldHideHands(zoom.originalFov != null, zoom.appliedFov);
    }

    /**
     * Select between the vanilla and zoomed field of view.
     *
     * @param vanillaFov  the field of view vanilla resolved for this frame
     * @param zoomedFov   what {@link #renderedFov(double)} reports
     * @param changingFov whether the zoomed value should be used
     * @return the chosen fov
     */
    public static double projectionFov(double vanillaFov, double zoomedFov, boolean changingFov) {
        return changingFov ? zoomedFov : vanillaFov;
    }

    /**
     * End any zoom session at once, restoring mouse sensitivity without
     * easing out.
     */
    public static void interruptSession() {
        if (instance != null) {
            instance.restoreImmediately();
        }
    }

    @Override
    public void onKeyPress() {
        if (!isEnabled()) {
            return;
        }
        // Presses are ignored while disabled. Releases are not, so a Hold can still end.
        active = activeAfterPress(zoomMode.getValue(), active);
    }

    @Override
    public void onKeyRelease() {
        active = activeAfterRelease(zoomMode.getValue(), active);
    }

    public static boolean activeAfterPress(String mode, boolean current) {
        // Any mode other than Toggle acts as Hold on press.
        return "Toggle".equals(mode) ? !current : true;
    }

    public static boolean activeAfterRelease(String mode, boolean current) {
        // In Toggle mode a release changes nothing.
        return "Hold".equals(mode) ? false : current;
    }

    @Override
    protected void onDisable() {
        // Cleared so the next frame does not open a new session.
        active = false;
        restoreImmediately();
    }

    @Override
    public void onFrame() {
        class_310 client = class_310.method_1551();

        // A changed player or world, or an open screen, ends the session.
        if (originalFov != null && (client.field_1724 != sessionPlayer || client.field_1687 != sessionWorld || client.field_1755 != null)) {
            restoreImmediately();
            return;
        }

        // A session opens on the first frame zoom is held with no screen open.
        if (active && originalFov == null && client.field_1755 == null) {
            beginSession();
        }

        if (originalFov == null || originalSensitivity == null) {
            return;
        }

        // While held, ease toward the clamped target. After release, ease back to the original
        // FOV.
        double target = active ? clamp(targetFov, zoomFov.getMin(), zoomFov.getMax()) : originalFov;
        if (smoothZoom.getValue()) {
            long now = System.nanoTime();
            // lastFrameNanos is only updated on the smooth path. Turning smoothing on mid-session
            // gives a large dt, which interpolate caps at 0.1 s.
            double dt = (now - lastFrameNanos) / 1_000_000_000.0;
            lastFrameNanos = now;
            appliedFov = interpolate(appliedFov, target, dt);
        } else {
            appliedFov = target;
        }

        // Sensitivity scales with the zoom so aiming feels the same.
        double nextSensitivity = originalFov == 0 ? originalSensitivity
                : originalSensitivity * (appliedFov / originalFov);
        // The option is written only when the value actually differs, not every frame.
        if (Double.compare(client.field_1690.method_42495().method_41753(), nextSensitivity) != 0) {
            client.field_1690.method_42495().method_41748(nextSensitivity);
        }

        // The Integer unboxes to an int compared against the double. Equality is exact because of
        // the snap in interpolate or the direct assignment.
        if (!active && appliedFov == originalFov) {
            restoreImmediately();
        }
    }

    private void beginSession() {
        class_310 client = class_310.method_1551();
        // Idempotent: the originals are captured once per session, before anything is changed.
        if (originalFov != null) {
            return;
        }
        originalFov = client.field_1690.method_41808().method_41753();
        originalSensitivity = client.field_1690.method_42495().method_41753();
        appliedFov = originalFov;
        targetFov = clamp(zoomFov.getValue(), zoomFov.getMin(), zoomFov.getMax());
        lastFrameNanos = System.nanoTime();
        sessionPlayer = client.field_1724;
        sessionWorld = client.field_1687;
    }

    private void restoreImmediately() {
        // Only sensitivity is written back. The FOV option is never modified; the zoom reaches the
        // view through renderedFov.
        if (originalFov != null && originalSensitivity != null) {
            class_310 client = class_310.method_1551();
            if (Double.compare(client.field_1690.method_42495().method_41753(), originalSensitivity) != 0) {
                client.field_1690.method_42495().method_41748(originalSensitivity);
            }
        }
        // Clearing originalFov ends the session. renderedFov then passes vanilla through and the
        // hands show again.
        originalFov = null;
        originalSensitivity = null;
        sessionPlayer = null;
        sessionWorld = null;
    }
}
