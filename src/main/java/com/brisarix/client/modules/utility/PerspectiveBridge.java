/*
 * Holds free-look state in unsynchronized static fields, so every caller shares one camera
 * rotation. setCameraRotation seeds the angles, accumulateDelta changes them with each look input,
 * and the getters hand them back. The active flag only records whether free look is on; nothing
 * here checks it before accepting deltas.
 */
package com.brisarix.client.modules.utility;

/**
 * Free-look camera state shared between {@link PerspectiveModule} and the injection layer.
 *
 * <p>While active, the player's look input turns this camera rotation instead of the player
 * ({@link #accumulateDelta}), and the camera takes it each frame ({@link #getCameraYaw},
 * {@link #getCameraPitch}).
 */
public final class PerspectiveBridge {

    /** Degrees per unit of cursor delta, the same factor vanilla turns the player by. */
    private static final float SENSITIVITY = 0.15F;

    private static boolean active;
    private static float cameraYaw;
    private static float cameraPitch;

    private PerspectiveBridge() {
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Sets both angles at once, replacing whatever accumulateDelta had built up.
     */
    public static void setCameraRotation(float yaw, float pitch) {
        cameraYaw = yaw;
        cameraPitch = pitch;
    }

    public static float getCameraYaw() {
        return cameraYaw;
    }

    public static float getCameraPitch() {
        return cameraPitch;
    }

    /** Turns the camera by a look delta as vanilla turns the player: pitch stays within ±90. */
    public static void accumulateDelta(double cursorDeltaX, double cursorDeltaY) {
        cameraYaw += (float) cursorDeltaX * SENSITIVITY;
        // Only pitch is clamped; yaw accumulates without wrapping and can grow past 360. Example:
        // a pitch of 89 plus a delta of 20 (3 degrees) is clamped to 90.
        cameraPitch = Math.max(-90.0F, Math.min(90.0F, cameraPitch + (float) cursorDeltaY * SENSITIVITY));
    }
}
