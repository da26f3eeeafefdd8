package com.brisarix.client.gui.title;

import com.brisarix.client.core.Brisarix;

/**
 * Tells the player that turning the cinematic intro on takes a restart, and offers to do it. The
 * intro only plays as the game starts, so switching it on from the menu has nothing to act on
 * until the next start.
 */
public final class IntroRestartPrompt {

    /** The intro's setting from the previous tick; null once before we have ever looked. */
    private static Boolean last;

    private IntroRestartPrompt() {
    }

    /** Records the current setting, so the next tick has no change to ask about. */
    static void handled() {
        last = Brisarix.clientSettings().cinematicIntro().getValue();
    }

    /** Watches for the one transition worth asking about: off -> on. */
    public static void tick(final net.minecraft.class_310 client) {
        final boolean now = Brisarix.clientSettings().cinematicIntro().getValue();
        // last is null on the first tick, so an intro already on at startup never prompts. Only an
        // off-to-on change does.
        if (last != null && now && !last) {
            // The screen open now is kept so that "Restart later" returns to it.
            final net.minecraft.class_437 back = client.field_1755;
            client.method_1507(new net.minecraft.class_410(
                    restart -> {
                        if (restart) {
                            client.method_1592();
                        } else {
                            client.method_1507(back);
                        }
                    },
                    net.minecraft.class_2561.method_43470("Cinematic Intro"),
                    net.minecraft.class_2561.method_43470(
                            "The cinematic intro plays as the game starts. Restart now closes the "
                                    + "game; open it again from your launcher to see it. Or restart "
                                    + "later, and it plays next time."),
                    net.minecraft.class_2561.method_43470("Restart now"),
                    net.minecraft.class_2561.method_43470("Restart later")));
        }
        // This also updates after the prompt opens, so the same change is not asked about again
        // next tick.
        last = now;
    }
}
