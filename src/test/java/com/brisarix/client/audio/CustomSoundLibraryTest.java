/*
 * Covers a user sound file from the moment it is dropped into the custom sound folder until it is
 * deleted. The test copies a bundled silent .ogg into the folder under a user's file name and
 * rescans through CustomSoundsModule. It then checks that CustomSoundLibrary, the module's user
 * sound list and its HIT slot choices all show the sound. Finally, removing it through the module
 * deletes the file and drops it from every list. A finally block deletes the file and refreshes
 * the library, so later tests in the same JVM never see this sound.
 */
package com.brisarix.client.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.modules.audio.CustomSoundsModule;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.class_2960;
import com.brisarix.client.TestGame;
import org.junit.jupiter.api.Test;

class CustomSoundLibraryTest {
    static {
        // A fresh game folder for this JVM.
        TestGame.gameDir();
    }

    @Test
    void aUserSoundInTheFolderIsListedFoundAndDeleted() throws Exception {
        // initialize runs before folder() is used, so the folder exists before the file is copied
        // into it.
        CustomSoundLibrary.initialize();
        Path file = CustomSoundLibrary.folder().resolve("My Hit.ogg");
        try (InputStream silent = getClass().getResourceAsStream("/assets/brisarix-client/sounds/silent.ogg")) {
            // Files.copy without options throws FileAlreadyExistsException when the target exists,
            // so a file left from an earlier run would fail the test here.
            Files.copy(silent, file);
        }
        try {
            // The module rescans as the page's Refresh button does.
            CustomSoundsModule module = new CustomSoundsModule();
            module.refreshSounds();
            // As the assertions show, the id comes from the file name: "My Hit.ogg" becomes
            // "user_my_hit", while the display name keeps "My Hit" without the extension.
            CustomSoundDefinition sound = CustomSoundLibrary.find("user_my_hit");
            assertNotNull(sound);
            assertTrue(module.userSounds().contains(sound));
            assertEquals("My Hit", sound.displayName());
            assertEquals("0.1s", sound.durationLabel());
            assertTrue(Arrays.asList(module.getSelectionIds(CombatSoundSlot.HIT)).contains("user_my_hit"));
            // The game loads it from its sound location; every other location is left to the game.
            assertNotNull(CustomSoundLibrary.loadStatic(class_2960.method_60655("brisarix-client", "sounds/user/my_hit.ogg")));
            // loadStatic answers only for locations under sounds/user; for the bundled silent.ogg
            // it returns null, so the game loads that file itself.
            assertNull(CustomSoundLibrary.loadStatic(class_2960.method_60655("brisarix-client", "sounds/silent.ogg")));

            assertTrue(module.removeUserSound("user_my_hit"));
            assertFalse(Files.exists(file));
            assertNull(CustomSoundLibrary.find("user_my_hit"));
            // With the user sound gone, the HIT slot offers only the four fixed choices, in this
            // order.
            assertArrayEquals(new String[]{"vanilla", "builtin_strong", "builtin_classic", "custom"},
                    module.getSelectionIds(CombatSoundSlot.HIT));
        } finally {
            // This cleanup runs even when an assertion fails, and the refresh clears the deleted
            // sound from the library's list.
            Files.deleteIfExists(file);
            CustomSoundLibrary.refresh();
        }
    }
}
