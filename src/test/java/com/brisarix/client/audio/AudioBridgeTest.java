/*
 * Runs sounds through AudioBridge in the same order as the sound manager's play hook and checks
 * the result. played first asks whether the sound is muted, then asks for a replacement, then
 * applies volume to the replacement or to the original sound. One test sets up an EasySoundsModule
 * and a CustomSoundsModule, registers both with AudioBridge, and checks a muted group, a scaled
 * group, a remapped combat sound, and a sound that passes through unchanged.
 */
package com.brisarix.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.brisarix.client.modules.audio.CustomSoundsModule;
import com.brisarix.client.modules.audio.EasySoundsModule;


import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_3419;
import com.brisarix.client.TestGame;
import org.junit.jupiter.api.Test;

class AudioBridgeTest {
    static {
        // A fresh game folder for this JVM.
        TestGame.gameDir();
    }

    /** A sound played at a spot in the world, as the game plays an explosion or a hit. */
    private static class_1113 inWorld(String vanillaPath) {
        // Every test sound has volume 0.8, category field_15250 and 10.0D as the value method_4784
        // returns, so the assertions below can tell whether a remap keeps these values.
        return new class_1109(class_2960.method_60656(vanillaPath), class_3419.field_15250, 0.8F, 1.0F,
                class_1113.method_43221(), false, 0, class_1113.class_1114.field_5478, 10.0D, 64.0D, -3.0D, false);
    }

    /** What the sound manager's play hook makes of a sound: null when muted. */
    private static class_1113 played(class_1113 sound) {
        // Muting is checked first, so a muted sound is never remapped or scaled.
        if (AudioBridge.shouldMute(sound)) return null;
        class_1113 replacement = AudioBridge.remap(sound);
        return AudioBridge.applyVolume(replacement != null ? replacement : sound);
    }

    @Test
    void aMuteAVolumeAndARemapReachAPlayedSound() {
        EasySoundsModule easySounds = new EasySoundsModule();
        CustomSoundsModule customSounds = new CustomSoundsModule();
        // The modules are registered with AudioBridge before their settings change, so the bridge
        // reads these same instances.
        AudioBridge.setInstances(easySounds, customSounds);
        easySounds.setEnabled(true);
        easySounds.muteSetting(SoundGroup.EXPLOSIONS).setValue(true);
        easySounds.volumeSetting(SoundGroup.VILLAGERS).setValue(0.5);
        customSounds.setEnabled(true);
        customSounds.setSelection(CombatSoundSlot.STRONG_HIT, "builtin_strong");

        assertNull(played(inWorld("entity.generic.explode")));

        class_1113 villager = played(inWorld("entity.villager.ambient"));
        // The sound's volume of 0.8 times the villager group volume of 0.5 gives 0.4.
        assertEquals(0.4F, villager.method_4781(), 1e-6);

        class_1113 hit = played(inWorld("entity.player.attack.strong"));
        // The STRONG_HIT selection "builtin_strong" swaps the sound's id for the mod's own
        // combat.strong id, while the value and category checked below stay the same.
        assertEquals(class_2960.method_60655("brisarix-client", "combat.strong"), hit.method_4775());
        assertEquals(10.0D, hit.method_4784());
        assertEquals(class_3419.field_15250, hit.method_4774());

        // A sound in no group and of no slot passes as it is.
        class_1113 step = inWorld("block.stone.step");
        // assertSame shows the bridge returns the very same object when nothing applies, not a
        // copy.
        assertSame(step, played(step));
    }
}
