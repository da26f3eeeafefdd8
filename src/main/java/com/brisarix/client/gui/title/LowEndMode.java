package com.brisarix.client.gui.title;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.notify.ClientToasts;

/**
 * Low-End Mode in force? {@code Auto} lets the settled measurement decide; {@code On}/{@code Off}
 * skip the question entirely.
 */
final class LowEndMode {

    private LowEndMode() {
    }

    static boolean active() {
        return switch (Brisarix.clientSettings().lowEndMode().getValue()) {
            case "On" -> true;
            case "Off" -> false;
            // Any value other than On or Off, Auto included, defers to the stored detection.
            default -> Brisarix.clientSettings().lowEndDetected().getValue();
        };
    }

    /** The measurement still has to run: Auto is set and nothing has been detected yet. */
    static boolean probing() {
        return Brisarix.clientSettings().lowEndMode().getValue().equals("Auto")
                && !Brisarix.clientSettings().lowEndDetected().getValue();
    }

    /** A detection just landed: remember it and tell the player. */
    static void detected() {
        // This acts once: after the flag is saved as true, probing() turns false. A fixed On or
        // Off is never overridden.
        if (!probing()) {
            return;
        }
        Brisarix.clientSettings().lowEndDetected().setValue(true);
        Brisarix.config().saveClientSettings(Brisarix.clientSettings());
        ClientToasts.show(ClientToasts.Kind.INFO, net.minecraft.class_2561.method_43470("Low-End Mode On"),
                net.minecraft.class_2561.method_43470("For a smoother menu. Change it in Client Settings."));
    }

    /** Flips to the opposite of whatever is in force now, as a fixed On or Off. */
    static void toggle() {
        final OptionSetting setting = Brisarix.clientSettings().lowEndMode();
        // Writing a fixed value leaves Auto for good. From Auto with a detection, this writes Off.
        setting.setValue(active() ? "Off" : "On");
        Brisarix.config().saveClientSettings(Brisarix.clientSettings());
    }
}
