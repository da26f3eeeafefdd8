/*
 * Switches the camera to a chosen third-person view while active, in Hold or Toggle mode, and puts
 * back the perspective it replaced. All state changes go through setActive, which saves the
 * current perspective before switching, passes the player's two rotation values to
 * PerspectiveBridge, and on deactivation turns the bridge off and restores the saved view.
 */
package com.brisarix.client.modules.utility;

import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.OptionSetting;

import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.class_746;

/** Switches to a third-person camera while active (held or toggled), then restores the previous perspective. */
public class PerspectiveModule extends com.brisarix.client.core.module.Module {

    private final OptionSetting activationMode = addSetting(new OptionSetting(
            "Activation", new String[]{"Hold", "Toggle"}, "Hold", "Hold the keybind, or press once to toggle."));
    private final OptionSetting forcedPerspective = addSetting(new OptionSetting(
            "Third-Person View", new String[]{"Behind", "In Front"}, "Behind", "Which third-person view to switch to if you're currently in first-person."));

    private boolean active;
    private class_5498 previousPerspective;

    public PerspectiveModule() {
        super("Perspective", "Camera-only free-look. Never touches your real rotation.", ModuleCategory.UTILITY);
    }

    @Override
    public void onKeyPress() {
        // In Hold mode a repeated press is harmless, since setActive returns early when the state
        // is unchanged.
        if (!isEnabled()) return;
        if ("Toggle".equals(activationMode.getValue())) {
            setActive(!active);
        } else {
            setActive(true);
        }
    }

    @Override
    public void onKeyRelease() {
        // Release is not gated on isEnabled, so a Hold release after disabling still calls
        // setActive(false), which does nothing once inactive.
        if (!"Toggle".equals(activationMode.getValue())) {
            setActive(false);
        }
    }

    @Override
    protected void onDisable() {
        setActive(false);
    }

    private void setActive(boolean value) {
        if (active == value) return;
        if (value) {
            class_310 mc = class_310.method_1551();
            class_746 player = mc.field_1724;
            // Without a player nothing changes and active stays false, so the next press tries
            // again.
            if (player == null) return;

            previousPerspective = mc.field_1690.method_31044();
            // The configured view replaces the saved one only when that saved perspective passes
            // this check.
            if (previousPerspective.method_31034()) {
                mc.field_1690.method_31043("In Front".equals(forcedPerspective.getValue())
                        ? class_5498.field_26666
                        : class_5498.field_26665);
            }

            PerspectiveBridge.setCameraRotation(player.method_36454(), player.method_36455());
            PerspectiveBridge.setActive(true);
            active = true;
        } else {
            active = false;
            PerspectiveBridge.setActive(false);
            // Cleared after restoring, so a later deactivation never reapplies an old perspective.
            if (previousPerspective != null) {
                class_310.method_1551().field_1690.method_31043(previousPerspective);
                previousPerspective = null;
            }
        }
    }
}
