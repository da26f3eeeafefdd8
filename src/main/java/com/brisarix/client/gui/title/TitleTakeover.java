package com.brisarix.client.gui.title;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Redirects the vanilla title screen to {@link BrisarixTitleScreen} while it is enabled, unless the
 * menu has yielded for this session. A null screen counts as the title screen when no world is
 * loaded.
 */
public final class TitleTakeover {

    /** Set once the menu has given way to the client; it stays off for the rest of the session. */
    private static boolean yielded;

    private TitleTakeover() {
    }

    public static class_437 swap(class_310 client, class_437 screen) {
        // A screen that was already swapped passes through, so no second BrisarixTitleScreen is
        // created.
        if (yielded || !BrisarixTitleScreen.enabled() || screen instanceof BrisarixTitleScreen) {
            return screen;
        }
        // This is an exact class match: a subclass of the vanilla title screen is left alone.
        boolean title = screen == null ? client.field_1687 == null : screen.getClass() == class_442.class;
        return title ? new BrisarixTitleScreen() : screen;
    }

    /** Disables the menu for the rest of the session and silences its music at once. */
    static void yieldToClient() {
        // Nothing in this class clears the flag again.
        yielded = true;
        TitleMusic.stop();
    }
}
