/*
 * Routes every sound the game plays through the two audio modules. The modules sit in static
 * fields that setInstances fills; until it runs they are null and every step leaves sounds alone.
 * The play hook asks shouldMute first, then remap for a Custom Sounds replacement, then
 * applyVolume for the Easy Sounds group volume. playPreview marks one sound as the preview for the
 * length of its play call, so all three steps pass it through unchanged.
 */
package com.brisarix.client.audio;

import com.brisarix.client.modules.audio.CustomSoundsModule;
import com.brisarix.client.modules.audio.EasySoundsModule;

import net.minecraft.class_1113;
import net.minecraft.class_310;

/**
 * Static bridge between the sound manager's play hook and the Easy Sounds and Custom Sounds
 * modules: mute, remap, then volume, in that order, for every sound the game plays.
 */
public final class AudioBridge {
    private static EasySoundsModule easySounds;
    private static CustomSoundsModule customSounds;
    /** The sound {@link #playPreview} is playing right now; the hooks leave it as it is. */
    private static class_1113 previewing;

    private AudioBridge() {
    }

    public static void setInstances(EasySoundsModule easy, CustomSoundsModule custom) {
        easySounds = easy;
        customSounds = custom;
    }

    public static boolean shouldMute(class_1113 sound) {
        // A null module means setInstances has not run, so nothing is muted yet.
        return easySounds != null && sound != previewing
                && easySounds.isMuted(sound.method_4775(), sound.method_4774());
    }

    /**
     * The Custom Sounds replacement for a vanilla combat sound, or null to keep the sound.
     * Unpositioned sounds are menu sounds, such as the vanilla preview in Custom Sounds, and are
     * never replaced.
     */
    public static class_1113 remap(class_1113 sound) {
        if (customSounds == null || sound == previewing || sound.method_4787()) return null;
        for (CombatSoundSlot slot : CombatSoundSlot.values()) {
            // Matching is by sound id only. The three slots have distinct vanilla ids, so at most
            // one slot can match.
            if (slot.getVanillaId().equals(sound.method_4775())) {
                return customSounds.createReplacement(slot, sound);
            }
        }
        return null;
    }

    /** The sound at its Easy Sounds group volume; unchanged at full volume. */
    public static class_1113 applyVolume(class_1113 sound) {
        if (easySounds == null || sound == previewing) return sound;
        float volume = easySounds.getVolume(sound.method_4775(), sound.method_4774());
        // The comparison is exact, so a group at 1.0 returns the same instance with no wrapper,
        // while 0.5 wraps it in VolumeAdjustedSoundInstance.
        return volume == 1.0F ? sound : new VolumeAdjustedSoundInstance(sound, volume);
    }

    /** Plays a sound as it is, even when its group is muted: the caller has set its volume. */
    public static void playPreview(class_1113 sound) {
        previewing = sound;
        try {
            class_310.method_1551().method_1483().method_4873(sound);
        } finally {
            // This runs even when the play call throws, so the exemption lasts for this one call
            // only.
            previewing = null;
        }
    }
}
