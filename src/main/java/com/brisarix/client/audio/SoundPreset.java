package com.brisarix.client.audio;

import net.minecraft.class_2960;

/** A named sound. */
public record SoundPreset(String key, String label, class_2960 soundId) {
}
