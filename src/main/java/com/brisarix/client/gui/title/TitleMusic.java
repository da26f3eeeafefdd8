package com.brisarix.client.gui.title;

import com.brisarix.client.core.Brisarix;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

/**
 * The title screen music: an intro song, then a looping menu track chosen by the theme.
 *
 * <p>In the Crimson theme the song plays once per session before the loop. The Cherry Blossom theme
 * plays its own loop and no song. The loop is re-checked every tick, so a theme change fades out the
 * old loop and the matching one fades in.
 */
public final class TitleMusic {

    private static final class_2960 FILE = class_2960.method_60655("brisarix-client", "sounds/menu/intro.ogg");

    private static final class_3414 THEME = class_3414.method_47908(class_2960.method_60655("brisarix-client", "title.theme"));
    private static final class_3414 AMBIENT = class_3414.method_47908(class_2960.method_60655("brisarix-client", "menu.ambient"));
    private static final class_3414 CHERRY = class_3414.method_47908(class_2960.method_60655("brisarix-client", "menu.cherry"));

    /**
     * 20 ticks is one second at the client's 20 ticks per second.
     */
    private static final int END_TICKS = 20;

    private static Track current;
    private static boolean registered;

    /** Whether the intro song has played this session. */
    private static boolean songPlayed;

    private static int silentTicks;

    private TitleMusic() {
    }

    /** Starts the intro song, or the loop alone when it has been heard already or cannot play. */
    public static void start(boolean song) {
        // A second start while a track is live keeps that track and where it has got to.
        if (current != null) {
            return;
        }
        // The tick handler is registered once and stays for the session. It does nothing while
        // current is null.
        if (!registered) {
            registered = true;
            ClientTickEvents.END_CLIENT_TICK.register(TitleMusic::tick);
        }
        class_310.method_1551().method_1538().method_4859();

        // Only the Crimson theme has an intro song, and it plays once per session.
        boolean theme = song && !songPlayed && available() && TitleTheme.current() == TitleTheme.CRIMSON;
        // The flag is set only when the song is actually chosen. A start(false), a missing file or
        // a non-Crimson theme leaves the intro still available.
        songPlayed |= theme;
        play(theme);
    }

    /** Skips the rest of the intro song. The loop fades in behind it exactly as a natural ending does. */
    public static void skipSong() {
        if (current != null && current.song) {
            current.fading = true;
        }
    }

    /** Stops the music this class owns. */
    public static void stop() {
        if (current != null) {
            class_310.method_1551().method_1483().method_4870(current);
            current = null;
        }
    }

    /** Stops the music and lets the intro song play again. */
    static void restart() {
        stop();
        songPlayed = false;
    }

    public static boolean available() {
        return class_310.method_1551().method_1478().method_14486(FILE).isPresent();
    }

    public static boolean owns() {
        return current != null;
    }

    private static void play(boolean song) {
        silentTicks = 0;
        current = new Track(song);
        class_310.method_1551().method_1483().method_4873(current);
    }

    private static void tick(class_310 client) {
        if (current == null) {
            return;
        }
        // Loading any world stops the music.
        if (client.field_1687 != null) {
            stop();
            return;
        }

        // Fade out a loop that no longer matches the current theme.
        if (!current.song && !current.method_4775().equals(loop().comp_3319())) {
            current.fading = true;
        }

        // A song that has ended naturally, or after skipSong faded it to zero, hands over to the
        // loop. The loop starts at level zero.
        if (current.song && current.method_4793()) {
            play(false);
            return;
        }

        // Restart the loop once it has been silent for END_TICKS ticks.
        if (client.method_1483().method_4877(current)) {
            silentTicks = 0;
        } else if (++silentTicks >= END_TICKS) {
            play(false);
        }
    }

    private static class_3414 loop() {
        return TitleTheme.current() == TitleTheme.CHERRY_BLOSSOM ? CHERRY : AMBIENT;
    }

    /**
     * The played instance. The song starts at full level; the loop starts at zero and fades in.
     */
    private static final class Track extends class_1101 {

        final boolean song;
        boolean fading;
        private float level;

        Track(boolean song) {
            // loop() is read here, so a loop track keeps the theme that was active when it was
            // built.
            super(song ? THEME : loop(), class_3419.field_15250, class_1113.method_43221());
            this.song = song;
            this.field_5446 = !song;
            this.field_18936 = true;
            this.field_5440 = class_1113.class_1114.field_5478;
            this.level = song ? 1.0F : 0.0F;
            // The slider value scales the fade level. A loop therefore starts silent whatever the
            // slider says.
            this.field_5442 = level * setVolume();
        }

        /** Read live, so the volume responds as the slider moves rather than at the next song. */
        private static float setVolume() {
            return Brisarix.clientSettings().menuMusicVolume().getValue().floatValue();
        }

        @Override
        public boolean method_4785() {
            return true;
        }

        public void method_16896() {
            // ~4 s in, ~1.5 s out.
            this.level = fading
                    ? Math.max(0.0F, this.level - 1.0F / 30.0F)
                    : Math.min(1.0F, this.level + 1.0F / 80.0F);
            this.field_5442 = this.level * setVolume();
            // Math.max clamps the level to exactly 0.0F, so this equality check is reached. A
            // fade-out from 0.5 takes 15 ticks.
            if (fading && this.level == 0.0F) {
                this.method_24876();
            }
        }
    }
}
