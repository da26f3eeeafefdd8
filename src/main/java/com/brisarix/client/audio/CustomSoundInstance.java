/*
 * Builds sound instances for Custom Sounds. replacement takes the category, looping, position,
 * attenuation and relative flag from a played sound, but uses the user sound's id and the given
 * volume. preview plays any library sound once, unpositioned, on class_3419.field_15250. A user
 * file has no sound event, so the instance answers method_4783 with its own one-entry set and
 * method_4776 with a fixed entry built in the constructor, whatever manager is passed.
 */
package com.brisarix.client.audio;

import net.minecraft.class_1109;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

/**
 * Plays a sound of the user's folder. Those have no sound event, so the instance carries its own
 * sound entry, whose file location {@link CustomSoundLibrary#loadStatic} decodes.
 */
public final class CustomSoundInstance implements class_1113 {
    private final class_2960 id;
    private final class_1146 soundSet;
    private final class_1111 sound;
    private final class_3419 category;
    private final float volume;
    private final boolean repeat;
    private final int repeatDelay;
    private final class_1113.class_1114 attenuation;
    private final double x;
    private final double y;
    private final double z;
    private final boolean relative;

    private CustomSoundInstance(class_2960 id, class_3419 category, float volume, boolean repeat, int repeatDelay,
                                class_1113.class_1114 attenuation, double x, double y, double z, boolean relative) {
        this.id = id;
        // Built around the id with a null second argument. It is returned from method_4783 on
        // every call, and the manager argument is ignored.
        this.soundSet = new class_1146(id, null);
        // Volume and pitch are the instance's own; the entry's stay at 1. Not streamed, so the
        // game loads it through loadStatic.
        this.sound = new class_1111(id, random -> 1.0F, random -> 1.0F, 1, class_1111.class_1112.field_5474,
                false, false, 16);
        this.category = category;
        this.volume = volume;
        this.repeat = repeat;
        this.repeatDelay = repeatDelay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    /** The user sound in place of {@code source}: same category, position and attenuation, pitch 1. */
    public static class_1113 replacement(CustomSoundDefinition sound, class_1113 source, float volume) {
        // Values are read from source in constructor order: category, repeat, delay, attenuation,
        // x, y, z, relative. Pitch is not copied, because method_4782 always answers 1.
        return new CustomSoundInstance(sound.playbackId(), source.method_4774(), volume, source.method_4786(),
                source.method_4780(), source.method_4777(), source.method_4784(), source.method_4779(),
                source.method_4778(), source.method_4787());
    }

    /** Plays any library sound once, unpositioned, on the master channel. */
    public static class_1113 preview(CustomSoundDefinition sound, float volume) {
        // Built-in sounds take the class_1109 path, so their registered event supplies the entry.
        if (!sound.isUserSound()) {
            // Built-in sounds are sound events of the client.
            return new class_1109(sound.playbackId(), class_3419.field_15250, volume, 1.0F, class_1113.method_43221(),
                    false, 0, class_1113.class_1114.field_5478, 0.0D, 0.0D, 0.0D, true);
        }
        // Same unpositioned setup as the built-in branch: no repeat, zero delay, origin
        // coordinates, relative.
        return new CustomSoundInstance(sound.playbackId(), class_3419.field_15250, volume, false, 0,
                class_1113.class_1114.field_5478, 0.0D, 0.0D, 0.0D, true);
    }

    @Override public class_2960 method_4775() { return id; }
    @Override public class_1146 method_4783(class_1144 manager) { return soundSet; }
    @Override public class_1111 method_4776() { return sound; }
    @Override public class_3419 method_4774() { return category; }
    @Override public boolean method_4786() { return repeat; }
    @Override public boolean method_4787() { return relative; }
    @Override public int method_4780() { return repeatDelay; }
    @Override public float method_4781() { return volume; }
    /**
     * Pitch is fixed at 1 for every instance, replacement or preview.
     */
    @Override public float method_4782() { return 1.0F; }
    @Override public double method_4784() { return x; }
    @Override public double method_4779() { return y; }
    @Override public double method_4778() { return z; }
    @Override public class_1113.class_1114 method_4777() { return attenuation; }
    @Override public boolean method_4785() { return false; }
    @Override public boolean method_26273() { return true; }
}
