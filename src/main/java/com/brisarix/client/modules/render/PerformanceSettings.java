package com.brisarix.client.modules.render;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.Setting;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Settings for the performance optimizations, hosted on the client settings
 * as the {@code performance} section rather than as a module.
 *
 * <p>Every control is hidden.
 *
 * <p>The {@code cull*} and {@code limitFps} entry points each check whether
 * their feature is on before deciding anything.
 */
public final class PerformanceSettings {

    private final BooleanSetting smartFps =
            (BooleanSetting) new BooleanSetting("Smart FPS Limit", true,
                    "Lower the FPS cap when the window is in the background, on the main menu or when you are idle.")
                    .setHidden(true);

    private final DoubleSetting backgroundFps =
            (DoubleSetting) new DoubleSetting("Background FPS", 15, 5, 120, 5,
                    "Cap while the game window is unfocused or minimised.")
                    .setHidden(true);

    private final DoubleSetting menuFps =
            (DoubleSetting) new DoubleSetting("Menu FPS", 60, 15, 240, 5,
                    "Cap on the main menu and other menus outside a world. Screens opened in a world are never capped.")
                    .setHidden(true);

    private final DoubleSetting idleFps =
            (DoubleSetting) new DoubleSetting("Idle FPS", 30, 5, 120, 5,
                    "Cap in-world once you have not touched the mouse or keyboard for a while.")
                    .setHidden(true);

    private final DoubleSetting idleSeconds =
            (DoubleSetting) new DoubleSetting("Idle After", 60, 10, 600, 10,
                    "Seconds without input before the idle cap starts.")
                    .setHidden(true);

    private final BooleanSetting entityCulling =
            (BooleanSetting) new BooleanSetting("Entity Culling", false,
                    "Skip rendering entities beyond the distance below. Never hides you, riders, mounts or glowing entities.")
                    .setHidden(true);

    private final DoubleSetting entityDistance =
            (DoubleSetting) new DoubleSetting("Entity Distance", 128, 16, 512, 8,
                    "Entities further than this many blocks are not drawn.")
                    .setHidden(true);

    private final BooleanSetting particleCulling =
            (BooleanSetting) new BooleanSetting("Particle Culling", false,
                    "Drop new particles beyond the distance below or over the cap.")
                    .setHidden(true);

    private final DoubleSetting particleDistance =
            (DoubleSetting) new DoubleSetting("Particle Distance", 48, 8, 128, 4,
                    "New particles further than this many blocks are dropped.")
                    .setHidden(true);

    /**
     * The value is held as a double and read through intValue(), so any fraction is truncated when
     * used as the particle cap.
     */
    private final DoubleSetting maxParticles =
            (DoubleSetting) new DoubleSetting("Max Particles", 4000, 500, 16000, 500,
                    "New particles are dropped while this many are alive.")
                    .setHidden(true);

    public BooleanSetting smartFps() {
        return smartFps;
    }

    public DoubleSetting backgroundFps() {
        return backgroundFps;
    }

    public DoubleSetting menuFps() {
        return menuFps;
    }

    public DoubleSetting idleFps() {
        return idleFps;
    }

    public DoubleSetting idleSeconds() {
        return idleSeconds;
    }

    public BooleanSetting entityCulling() {
        return entityCulling;
    }

    public DoubleSetting entityDistance() {
        return entityDistance;
    }

    public BooleanSetting particleCulling() {
        return particleCulling;
    }

    public DoubleSetting particleDistance() {
        return particleDistance;
    }

    public DoubleSetting maxParticles() {
        return maxParticles;
    }

    /**
     * Every setting, in display order.
     */
    public List<Setting<?>> getSettings() {
        // The list is fixed and its order is the display order. A new setting must be added here
        // to appear.
        return List.of(smartFps, backgroundFps, menuFps, idleFps, idleSeconds,
                entityCulling, entityDistance, particleCulling, particleDistance,
                maxParticles);
    }

    /**
     * Settings are looked up on every call, so a changed setting takes effect on the next frame or
     * particle.
     */
    private static PerformanceSettings current() {
        return Brisarix.clientSettings().performance();
    }

    /**
     * Whether the entity should be skipped this frame.
     *
     * <p>The player, the camera entity, any entity with passengers or riding
     * a vehicle, and any entity drawn with an outline are never culled; the
     * distance check applies only to the rest.
     *
     * @param entity the entity vanilla wants to draw
     * @param x      its position
     * @param y      its position
     * @param z      its position
     * @return true to skip it
     */
    public static boolean cullEntity(class_1297 entity, double x, double y, double z) {
        PerformanceSettings settings = current();
        // Returns before touching the client, so with culling off nothing else is read.
        if (!settings.entityCulling.getValue()) {
            return false;
        }

        class_310 client = class_310.method_1551();

        // These exemptions are the ones listed in the doc above, and they run before any distance
        // work. An exempt entity is drawn at any range.
        if (entity == client.field_1724 || entity == client.method_1560()) {
            return false;
        }
        if (entity.method_5765() || entity.method_5782()) {
            return false;
        }
        if (client.method_27022(entity)) {
            return false;
        }

        // The camera position is read per call, and the squared distance from it goes to beyond()
        // without a square root.
        class_243 camera = client.field_1773.method_19418().method_71156();
        return PerformanceLimits.beyond(camera.method_1028(x, y, z),
                settings.entityDistance.getValue());
    }

    /**
     * Whether a particle about to be created should be dropped instead.
     *
     * @param x    the particle position
     * @param y    the particle position
     * @param z    the particle position
     * @param live how many particles are currently alive
     * @return true to drop it
     */
    public static boolean cullParticle(double x, double y, double z, int live) {
        PerformanceSettings settings = current();
        if (!settings.particleCulling.getValue()) {
            return false;
        }

        // The budget is checked first. Once it is spent, every new particle is dropped whatever
        // its distance, and the camera lookup is skipped.
        if (PerformanceLimits.overCap(live, settings.maxParticles.getValue().intValue())) {
            return true;
        }

        class_243 camera = class_310.method_1551().field_1773.method_19418().method_71156();
        return PerformanceLimits.beyond(camera.method_1028(x, y, z),
                settings.particleDistance.getValue());
    }

    /**
     * The framerate ceiling the renderer should actually use. Only ever lowers
     * the vanilla limit.
     *
     * @param vanillaFps the limit vanilla supplied this frame
     * @param lastInput  timestamp of the last input, millis
     * @param now        current time, millis
     * @return the limit to apply
     */
    public static int limitFps(int vanillaFps, long lastInput, long now) {
        PerformanceSettings settings = current();
        if (!settings.smartFps.getValue()) {
            return vanillaFps;
        }

        class_310 client = class_310.method_1551();
        // Arguments are positional booleans and ints in fpsCap's order. Swapping two of them still
        // compiles but picks the wrong cap.
        int cap = PerformanceLimits.fpsCap(
                client.method_1569(),
                client.method_22683().method_61946(),
                client.field_1687 == null,
                now - lastInput,
                settings.backgroundFps.getValue().intValue(),
                settings.menuFps.getValue().intValue(),
                settings.idleFps.getValue().intValue(),
                settings.idleSeconds.getValue().intValue());

        // min() only ever lowers vanilla's limit. When fpsCap returns UNCAPPED
        // (Integer.MAX_VALUE), vanilla's value passes through unchanged.
        return Math.min(vanillaFps, cap);
    }
}
