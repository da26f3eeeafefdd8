/*
 * Drives the settings menu through Menu's static helpers to check the Easy Sounds and Custom
 * Sounds pages end to end. Each test opens a page, clicks or slides widgets, then compares the
 * module's live setting with the value saved under that page's name. The Easy Sounds test uses the
 * first SoundGroup card, and reads a list it reaches through Menu.get to see that a preview
 * started. The Custom Sounds tests follow the picker: Change Sound opens it, a list click stages a
 * choice and closes it, and only Save or Cancel decides what the module keeps.
 */
package com.brisarix.client.screens.settings;

import static com.brisarix.client.screens.settings.Menu.all;
import static com.brisarix.client.screens.settings.Menu.button;
import static com.brisarix.client.screens.settings.Menu.click;
import static com.brisarix.client.screens.settings.Menu.clickAt;
import static com.brisarix.client.screens.settings.Menu.game;
import static com.brisarix.client.screens.settings.Menu.openPage;
import static com.brisarix.client.screens.settings.Menu.page;
import static com.brisarix.client.screens.settings.Menu.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.audio.CombatSoundSlot;
import com.brisarix.client.audio.SoundGroup;
import com.brisarix.client.gui.ClientScreen;
import com.brisarix.client.gui.component.SettingSlider;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.modules.audio.CustomSoundsModule;
import com.brisarix.client.modules.audio.EasySoundsModule;

import java.util.List;

import net.minecraft.class_1113;
import org.junit.jupiter.api.Test;

/** Easy Sounds' cards and Custom Sounds' browser and picker. */
class SoundPagesTest {

    @Test
    void anEasySoundsCardMutesSetsTheVolumeAndPreviews() throws Exception {
        EasySoundsModule sounds = (EasySoundsModule) openPage("Easy Sounds");
        SoundGroup first = SoundGroup.values()[0];
        // The first card's switch is the one right after the page's Enabled switch.
        ToggleSwitch mute = all(ToggleSwitch.class).get(1);
        // The starting mute value is read rather than assumed, so the test holds whichever way the
        // card begins.
        boolean muted = sounds.muteSetting(first).getValue();
        click(mute);
        assertEquals(!muted, sounds.muteSetting(first).getValue());
        // The saved entry is looked up by the setting's own name, so the check follows whatever
        // key the module uses.
        assertEquals(!muted, saved("Easy Sounds", sounds.muteSetting(first).getName()).getAsBoolean());
        // A second click puts the mute back to the value read at the start before the volume and
        // preview steps.
        click(mute);
        SettingSlider volume = (SettingSlider) Menu.find(w -> Menu.label(w).startsWith("Volume"));
        Menu.slideTo(volume, 0.0);
        // Sliding to 0.0, the far left, must store the setting's minimum in the saved file.
        assertEquals(sounds.volumeSetting(first).getMin(), saved("Easy Sounds", sounds.volumeSetting(first).getName()).getAsDouble());
        @SuppressWarnings("unchecked")
        List<class_1113> playing = (List<class_1113>) Menu.get(game.client.method_1483(), "playing");
        // Emptied first, so the check below only sees sounds started by the Preview click.
        playing.clear();
        click(button("Preview"));
        // The preview counts as played when any entry's id equals the group's representative id;
        // the list is printed on failure.
        assertTrue(playing.stream().anyMatch(s -> s.method_4775().equals(first.representativeId())), playing.toString());
        // Leaves the first card's volume slider at the far right rather than at its minimum.
        Menu.slideTo((SettingSlider) Menu.find(w -> Menu.label(w).startsWith("Volume")), 1.0);
    }

    @Test
    void aCustomSoundIsStagedInThePickerAndKeptOnlyBySave() throws Exception {
        CustomSoundsModule sounds = (CustomSoundsModule) openPage("Custom Sounds");
        CombatSoundSlot slot = CombatSoundSlot.CRITICAL_HIT;
        // The slot starts on vanilla, and the last steps of this test return it there.
        assertEquals("vanilla", sounds.getSelectionId(slot));
        click(button("Change Sound"));
        assertTrue((boolean) Menu.get(page(), "soundPickerOpen"));
        List<?> entries = (List<?>) Menu.get(page(), "soundBrowserEntries");
        // The second browser entry is picked, not the first, and its id is kept to compare after
        // saving.
        Object choice = entries.get(1);
        String id = (String) Menu.get(choice, "id");
        Rect list = (Rect) Menu.get(page(), "soundPickerListBounds");
        // Clicks 6 pixels into the picker list and 6 pixels below the entry's contentY offset from
        // the list's top, which lands on that entry.
        clickAt(list.x() + 6, list.y() + (int) Menu.get(choice, "contentY") + 6);
        assertFalse((boolean) Menu.get(page(), "soundPickerOpen"));
        // Staged only: nothing is kept until Save.
        assertEquals("vanilla", sounds.getSelectionId(slot));
        click(button("Save"));
        assertEquals(id, sounds.getSelectionId(slot));
        assertEquals(id, saved("Custom Sounds", slot.getLabel()).getAsString());
        // Clear then Cancel: the cleared selection is only staged, so cancelling keeps the saved
        // id.
        click(button("Clear / Vanilla"));
        click(button("Cancel"));
        assertEquals(id, sounds.getSelectionId(slot));
        // Reopening the page before the final Clear and Save returns the slot to vanilla, the
        // state the test began in.
        openPage("Custom Sounds");
        click(button("Clear / Vanilla"));
        click(button("Save"));
        assertEquals("vanilla", sounds.getSelectionId(slot));
    }

    @Test
    void escapeClosesOnlyTheSoundPicker() throws Exception {
        openPage("Custom Sounds");
        click(button("Change Sound"));
        game.command("key ESCAPE");
        assertFalse((boolean) Menu.get(page(), "soundPickerOpen"));
        // The menu itself stays open: after that one Escape the client's field_1755 is still a
        // ClientScreen.
        assertTrue(game.client.field_1755 instanceof ClientScreen);
    }
}
