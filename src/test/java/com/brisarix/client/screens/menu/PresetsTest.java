package com.brisarix.client.screens.menu;

import static com.brisarix.client.screens.menu.Player.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.badge.BadgeManager;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.modules.hud.FpsModule;
import com.brisarix.client.preset.Preset;
import com.brisarix.client.preset.PresetShareCode;
import com.brisarix.client.preset.UserPresetStore;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.class_339;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresetsTest {
    private static Path presetsFolder() {
        return config("brisarix").resolve("presets");
    }

    private static Path backupFile() {
        return config("brisarix").resolve("preset-backup.json");
    }

    /** Every shown widget with this label, in the order the page added them (a dialog's last). */
    private static List<class_339> all(String label) {
        return screen().method_25396().stream()
                .filter(c -> c instanceof class_339 w && w.field_22764 && w.method_25369().getString().equals(label))
                .map(c -> (class_339) c).toList();
    }

    private static class_339 last(String label) {
        List<class_339> found = all(label);
        return found.get(found.size() - 1);
    }

    private static void presetsPage() {
        menu();
        click("PRESETS");
    }

    private static void typeName(String name) {
        for (int i = 0; i < 40; i++) run("key BACKSPACE");
        run("type " + name);
    }

    /** Scrolls the page to its end, where the player's own presets are. */
    private static void toTheEnd() {
        run("scroll 300 150 -20");
    }

    private static boolean statusStartsLike(String message) {
        // The status line is cut to the room beside the buttons.
        return drawn().stream().anyMatch(text -> text.length() > 3 && message.startsWith(text));
    }

    @Test
    void aBundledPresetAppliesOverABackupThatRestoreMySetupPutsBack() {
        FpsModule fps = (FpsModule) module("FPS Display");
        Module ping = module("Ping Display");
        Module sprint = module("Toggle Sprint");
        fps.setEnabled(false);
        ping.setEnabled(false);
        sprint.setEnabled(false);
        boolean background = fps.isBackgroundShown();
        presetsPage();
        assertFalse(shows("Restore my setup"));

        // Minimal is the second card; its Apply asks first.
        click(all("Apply").get(1));
        assertTrue(drawn().contains("Apply Minimal?"));
        assertFalse(ping.isEnabled(), "nothing changes before the answer");
        click(last("Apply"));
        assertTrue(fps.isEnabled());
        assertTrue(ping.isEnabled());
        assertFalse(fps.isBackgroundShown());
        assertTrue(savedModule("Ping Display").get("enabled").getAsBoolean(), "the config is saved");
        assertTrue(Files.exists(backupFile()));

        // A second preset goes over the first; the backup still holds the setup from before both.
        click(all("Apply").get(0));
        run("key ENTER");
        assertTrue(sprint.isEnabled());
        click("Restore my setup");
        assertFalse(fps.isEnabled());
        assertFalse(ping.isEnabled());
        assertFalse(sprint.isEnabled());
        assertEquals(background, fps.isBackgroundShown());
        assertFalse(Files.exists(backupFile()), "the backup is used up");
        assertFalse(shows("Restore my setup"));
        assertFalse(savedModule("Ping Display").get("enabled").getAsBoolean());
    }

    @Test
    void yourOwnPresetsAreCreatedRenamedAndDeleted() throws Exception {
        presetsPage();
        click("Create Preset");
        assertTrue(drawn().contains("Name your preset"));
        typeName("Bridge");
        run("key ENTER");
        Path file = presetsFolder().resolve("bridge.json");
        assertEquals("Bridge", json(file).get("title").getAsString());
        // A second one of the same name is numbered.
        click("Create Preset");
        typeName("bridge");
        click("Save");
        assertEquals("bridge (2)", json(presetsFolder().resolve("bridge-2.json")).get("title").getAsString());

        toTheEnd();
        // Sorted by title, "Bridge" comes first among your own.
        click(all("Rename").get(0));
        assertTrue(drawn().contains("Rename Bridge"));
        typeName("Tower");
        click("Save");
        assertEquals("Tower", json(file).get("title").getAsString(), "renamed in place");

        toTheEnd();
        // Now "bridge (2)" sorts before "Tower".
        click(all("Delete").get(1));
        assertTrue(drawn().contains("Delete Tower?"));
        run("key ENTER");
        assertFalse(Files.exists(file));
        assertTrue(Files.exists(presetsFolder().resolve("bridge-2.json")));
        Files.delete(presetsFolder().resolve("bridge-2.json"));
    }

    @Test
    void atThirtyPresetsCreateSaysSoAndOpensNoDialog() throws Exception {
        UserPresetStore store = UserPresetStore.inConfigDir(config("."));
        while (!store.isFull()) assertNotNull(store.create("Filler", new JsonObject()));
        presetsPage();
        click("Create Preset");
        assertFalse(shows("Save"));
        assertTrue(statusStartsLike("You have 30 presets, the most there can be. Delete one to make room."));
        assertEquals(30, store.list().size());
        for (Preset preset : store.list()) store.delete(preset);
    }

    @Test
    void aSharedLongCodeImportsAfterAPreviewOfWhatChanges() throws Exception {
        Module fps = module("FPS Display");
        fps.setEnabled(true);
        // The preset service comes later: with no server configured (the core API's origin,
        // read once, is empty) sharing falls back to the long code whatever listens locally.
        Field origin = BadgeManager.class.getDeclaredField("apiBaseUrl");
        origin.setAccessible(true);
        origin.set(null, "");
        presetsPage();
        click("Share");
        assertTrue(drawn().contains("Share your setup"));
        click("Copy");
        // The fallback comes back from the upload thread onto the game thread.
        for (int i = 0; i < 100 && !game().client.field_1774.method_1460().startsWith("MP1."); i++) {
            sleep(50);
            run("tick");
        }
        String code = game().client.field_1774.method_1460();
        assertTrue(code.startsWith("MP1."), code);
        PresetShareCode.Decoded shared = PresetShareCode.decode(code);
        assertTrue(shared.preset().modules().getAsJsonObject("FPS Display").get("enabled").getAsBoolean());
        assertEquals(Map.of(), shared.keybinds(), "keybinds stay out unless asked for");

        fps.setEnabled(false);
        click("Import");
        assertTrue(drawn().contains("Turns on: FPS Display"), "the dialog says what applying does");
        assertFalse(fps.isEnabled());
        click(last("Apply"));
        assertTrue(fps.isEnabled());
        click("Restore my setup");
        assertFalse(fps.isEnabled());

        game().client.field_1774.method_1455("not a code");
        click("Import");
        assertFalse(shows("Cancel"), "no dialog opens");
        assertTrue(statusStartsLike("That is not a Brisarix preset code."));
        origin.set(null, null);
    }

    @Test
    void theStoreCapsNamesAndFilesAndCountsEveryFile(@TempDir Path folder) throws Exception {
        UserPresetStore store = new UserPresetStore(folder);
        Preset con = store.create("  con  ", new JsonObject());
        assertEquals("preset-con", con.id(), "a device name is no file name");
        assertEquals("preset", store.create("!!!", new JsonObject()).id());
        Preset longName = store.create("x".repeat(40), new JsonObject());
        assertEquals(32, longName.title().length());
        assertEquals("X".repeat(28) + " (2)", store.create("X".repeat(40), new JsonObject()).title());
        assertEquals("My Preset", store.create("\u0007 ", new JsonObject()).title());
        assertEquals("con", store.rename(con, "con").title(), "its own name is no clash");

        // A file that does not parse is not listed, but it takes a place.
        Files.writeString(folder.resolve("broken.json"), "{");
        assertEquals(5, store.list().size());
        for (int i = store.list().size() + 1; i < UserPresetStore.MAX_PRESETS; i++) store.create("Filler", new JsonObject());
        assertTrue(store.isFull());
        assertNull(store.create("One more", new JsonObject()));
        assertTrue(store.delete(store.list().get(0)));
        assertFalse(store.isFull());
    }

    @Test
    void aLongCodeCarriesItsKeybindsAndRejectsDamage() {
        Preset preset = Preset.of("mine", new JsonObject());
        String code = PresetShareCode.encode(preset, Map.of("Zoom", 67));
        assertEquals(Map.of("Zoom", 67), PresetShareCode.decode("  " + code + "\n").keybinds());
        assertEquals("mine", PresetShareCode.decode(code).preset().title());

        assertEquals("That is not a Brisarix preset code.",
                assertThrows(IllegalArgumentException.class, () -> PresetShareCode.decode("hello")).getMessage());
        assertEquals("That preset code is damaged.",
                assertThrows(IllegalArgumentException.class, () -> PresetShareCode.decode("MP1.@@@")).getMessage());
        assertEquals("That preset code is damaged.", assertThrows(IllegalArgumentException.class,
                () -> PresetShareCode.decode(code.substring(0, code.length() - 6))).getMessage());
        assertEquals("That preset code is too long.", assertThrows(IllegalArgumentException.class,
                () -> PresetShareCode.decode("MP1." + "A".repeat(PresetShareCode.MAX_CODE_LENGTH))).getMessage());
        // A short code is recognised however it is typed; a long code is not one.
        assertEquals("ABC234XYZ", PresetShareCode.shortCode("abc-234 xyz"));
        assertNull(PresetShareCode.shortCode("ABC234XYO"));
        assertNull(PresetShareCode.shortCode(code));
    }
}
