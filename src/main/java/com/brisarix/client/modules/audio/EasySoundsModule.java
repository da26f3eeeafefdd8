/*
 * Registers a mute toggle and a volume slider for every sound group (range 0 to 1, step 0.05,
 * default 1.0). isMuted and getVolume sort an incoming sound id and category into a group and
 * answer from that group's settings. When the module is off, or a sound fits no group, it stays
 * unmuted at full volume. preview plays the group's representative sound at the slider volume
 * through AudioBridge.
 */
package com.brisarix.client.modules.audio;

import com.brisarix.client.audio.AudioBridge;
import com.brisarix.client.audio.SoundGroup;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

public class EasySoundsModule extends com.brisarix.client.core.module.Module {
    private final Map<SoundGroup, BooleanSetting> muteSettings = new EnumMap<>(SoundGroup.class);
    private final Map<SoundGroup, DoubleSetting> volumeSettings = new EnumMap<>(SoundGroup.class);

    public EasySoundsModule() {
        super("Easy Sounds", "Mute common sound groups without digging through vanilla options.", ModuleCategory.AUDIO);
        for (SoundGroup group : SoundGroup.values()) {
            muteSettings.put(group, addSetting(new BooleanSetting("Mute " + group.label, false)));
            volumeSettings.put(group, addSetting(new DoubleSetting(group.label + " Volume", 1.0, 0.0, 1.0, 0.05)));
        }
    }

    public BooleanSetting muteSetting(SoundGroup group) { return muteSettings.get(group); }

    public DoubleSetting volumeSetting(SoundGroup group) { return volumeSettings.get(group); }

    public void preview(SoundGroup group) {
        DoubleSetting volume = volumeSettings.get(group);
        // A group without a slider previews at full volume.
        float previewVolume = volume == null ? 1.0F : volume.getValue().floatValue();
        class_1113 preview = new class_1109(group.representativeId(), class_3419.field_61058,
                previewVolume, 1.0F, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5478, 0.0D, 0.0D, 0.0D, true);
        AudioBridge.playPreview(preview);
    }

    /**
     * Static check that compares labels exactly, with case counting.
     */
    public static boolean supportsGroupName(String label) {
        for (SoundGroup group : SoundGroup.values()) if (group.label.equals(label)) return true;
        return false;
    }

    public boolean isMuted(class_2960 id, class_3419 category) {
        if (!isEnabled()) return false;
        SoundGroup group = SoundGroup.classify(id, category);
        if (group == null) return false;
        BooleanSetting setting = muteSettings.get(group);
        DoubleSetting volume = volumeSettings.get(group);
        // A group counts as muted when its toggle is on or its slider is at 0, so a 0.0 slider
        // with the toggle off still mutes; a group without a mute setting is never muted.
        return setting != null && (setting.getValue() || volume != null && volume.getValue() <= 0.0);
    }

    public float getVolume(class_2960 id, class_3419 category) {
        if (!isEnabled()) return 1.0F;
        SoundGroup group = SoundGroup.classify(id, category);
        if (group == null) return 1.0F;
        DoubleSetting setting = volumeSettings.get(group);
        // Returns the raw slider value; at 0 isMuted already reports the group as muted.
        return setting == null ? 1.0F : setting.getValue().floatValue();
    }
}
