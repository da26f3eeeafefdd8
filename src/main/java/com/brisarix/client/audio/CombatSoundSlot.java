/*
 * Lists the combat sounds Custom Sounds can replace, each with its setting label, the vanilla id
 * it matches and the preset choices it offers. AudioBridge.remap walks values() and compares
 * getVanillaId with each played sound's id.
 */
package com.brisarix.client.audio;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_2960;

/** A combat sound that Custom Sounds can replace. */
public enum CombatSoundSlot {
    HIT("Weak Hit", "entity.player.attack.weak"),
    STRONG_HIT("Strong Hit", "entity.player.attack.strong"),
    CRITICAL_HIT("Critical Hit", "entity.player.attack.crit");

    private final String label;
    private final class_2960 vanillaId;

    CombatSoundSlot(String label, String vanillaPath) {
        this.label = label;
        // Built once per constant, because remap compares it by equals against every positioned
        // sound the game plays.
        this.vanillaId = class_2960.method_60656(vanillaPath);
    }

    /**
     * The setting name and JSON key of the slot's choice. Configs from before the split stored the
     * strong hit under "Hit", so no slot uses that label.
     */
    public String getLabel() {
        return label;
    }

    /** The vanilla sound this slot replaces. */
    public class_2960 getVanillaId() {
        return vanillaId;
    }

    /** The sound a resource pack supplies for the legacy "custom" choice, e.g. custom.strong_hit. */
    public class_2960 getCustomId() {
        // The id comes from the constant name, not the label: STRONG_HIT gives the path
        // custom.strong_hit. Renaming a constant therefore changes which resource-pack sound it
        // plays.
        return class_2960.method_60655("brisarix-client", "custom." + name().toLowerCase(Locale.ROOT));
    }

    /**
     * Vanilla, the built-in sounds, then the resource-pack sound. Every slot offers the same
     * built-in sounds: key "strong" is the library's {@code builtin_strong}.
     */
    public List<SoundPreset> getPresets() {
        // CustomSoundLibrary builds its built-in definitions from these presets, skipping vanilla
        // and custom, and turns each key into a builtin_ id. Changing a key here also changes that
        // id.
        return List.of(
                new SoundPreset("vanilla", "Vanilla", vanillaId),
                new SoundPreset("strong", "Strong", class_2960.method_60655("brisarix-client", "combat.strong")),
                new SoundPreset("classic", "Classic", class_2960.method_60655("brisarix-client", "combat.classic")),
                new SoundPreset("custom", "Custom", getCustomId()));
    }
}
