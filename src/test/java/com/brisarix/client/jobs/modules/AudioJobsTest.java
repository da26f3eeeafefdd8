/*
 * Checks Easy Sounds muting and volume and Custom Sounds hit replacement by sending sounds through
 * play, a copy of the sound manager's play hook. The hook runs AudioBridge.shouldMute, then remap,
 * then applyVolume, and passes the result to the game's sound manager. The tests also cover the
 * sound loader's decoding, legacy config keys and the user sound folder scan. One game and one
 * instance of each module are set up in @BeforeAll and shared by every test, so each test turns
 * its module off and resets its selections in finally.
 */
package com.brisarix.client.jobs.modules;

import static com.brisarix.client.TestGame.module;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.audio.AudioBridge;
import com.brisarix.client.audio.CombatSoundSlot;
import com.brisarix.client.audio.CustomSoundLibrary;
import com.brisarix.client.audio.SoundGroup;
import com.brisarix.client.core.config.ConfigManager;
import com.brisarix.client.modules.audio.CustomSoundsModule;
import com.brisarix.client.modules.audio.EasySoundsModule;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Launcher;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_3419;
import net.minecraft.class_4231;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
/** Easy Sounds and Custom Sounds, through the sound manager's play hook and the sound loader's hook. */
class AudioJobsTest {
    private static Launcher game;
    private static EasySoundsModule easySounds;
    private static CustomSoundsModule customSounds;

    @BeforeAll
    static void joinAWorld() throws Exception {
        game = TestGame.start();
        game.command("join");
        easySounds = module(EasySoundsModule.class);
        customSounds = module(CustomSoundsModule.class);
    }

    /** A sound the game plays at a spot in the world. */
    private static class_1113 inWorld(String vanillaPath) {
        // Fixed position (4, 65, -2) and volume 0.8 let tests check the scaled volume and that a
        // replacement keeps its position.
        return new class_1109(class_2960.method_60656(vanillaPath), class_3419.field_15250, 0.8F, 1.0F,
                class_1113.method_43221(), false, 0, class_1113.class_1114.field_5476, 4.0D, 65.0D, -2.0D, false);
    }

    /** SoundManager.play as SoundManagerMixin hooks it: muted sounds stop there, the rest are remapped and rescaled. */
    private static class_1113 play(class_1113 sound) {
        // A muted sound returns null before it is remapped or reaches the sound manager, and tests
        // use that null as the sign of muting.
        if (AudioBridge.shouldMute(sound)) return null;
        // remap gives null when nothing replaces the sound, and the original is then used; the
        // assertSame checks rely on an unchanged sound coming back as the very same instance.
        class_1113 replacement = AudioBridge.remap(sound);
        class_1113 played = AudioBridge.applyVolume(replacement != null ? replacement : sound);
        // Passing the sound to method_4873 lets a test check with method_4877 that the rescaled
        // sound was really played.
        game.client.method_1483().method_4873(played);
        return played;
    }

    @Test
    void easySoundsMutesOneGroupAndTurnsAnotherDown() {
        easySounds.setEnabled(true);
        easySounds.muteSetting(SoundGroup.EXPLOSIONS).setValue(true);
        easySounds.volumeSetting(SoundGroup.VILLAGERS).setValue(0.5);
        try {
            // A muted group gives null, while a turned-down group plays at 0.5 × 0.8 = 0.4 and
            // keeps its x of 4.0.
            assertNull(play(inWorld("entity.generic.explode")));
            class_1113 villager = play(inWorld("entity.villager.ambient"));
            assertTrue(game.client.method_1483().method_4877(villager));
            assertEquals(0.4F, villager.method_4781(), 1e-6);
            assertEquals(4.0D, villager.method_4784());
        } finally {
            easySounds.setEnabled(false);
        }
    }

    @Test
    void customSoundsPlaysABuiltInAndAFolderSoundInPlaceOfHits() throws Exception {
        // Copies a bundled .ogg into the user folder as Boom.ogg, which the refresh below lists
        // under the id user_boom.
        Path file = CustomSoundLibrary.folder().resolve("Boom.ogg");
        try (InputStream silent = AudioJobsTest.class.getResourceAsStream("/assets/brisarix-client/sounds/silent.ogg")) {
            Files.copy(silent, file);
        }
        customSounds.setEnabled(true);
        try {
            customSounds.refreshSounds(); // the page's Refresh button
            customSounds.setSelection(CombatSoundSlot.STRONG_HIT, "builtin_strong");
            customSounds.setSelection(CombatSoundSlot.CRITICAL_HIT, "user_boom");
            // A replacement plays at its own volume setting: the critical hit comes out at exactly
            // 0.5, not 0.5 × 0.8.
            customSounds.setSoundVolume("user_boom", 0.5);

            class_1113 strong = play(inWorld("entity.player.attack.strong"));
            // builtin_strong resolves to brisarix-client:combat.strong, and the sound keeps the
            // original z of -2.0.
            assertEquals(class_2960.method_60655("brisarix-client", "combat.strong"), strong.method_4775());
            assertEquals(-2.0D, strong.method_4778());

            class_1113 crit = play(inWorld("entity.player.attack.crit"));
            assertEquals(class_2960.method_60655("brisarix-client", "user/boom"), crit.method_4775());
            assertEquals(0.5F, crit.method_4781());
            assertEquals(class_3419.field_15250, crit.method_4774());
            // The game then loads the sound's file through SoundLoaderMixin: the library decodes it.
            class_2960 location = class_2960.method_60655("brisarix-client", "sounds/" + crit.method_4775().method_12832() + ".ogg");
            assertNotNull(CustomSoundLibrary.loadStatic(location).get(10, TimeUnit.SECONDS));

            // The weak hit keeps its vanilla sound.
            class_1113 weak = inWorld("entity.player.attack.weak");
            assertSame(weak, play(weak));
        } finally {
            customSounds.setEnabled(false);
            Files.deleteIfExists(file);
            // Refreshing after the delete drops user_boom from the library, so later scans do not
            // see it.
            customSounds.refreshSounds();
        }
    }
    @Test
    void aSilencedGroupCountsAsMutedAndAnOffModuleChangesNothing() {
        easySounds.setEnabled(true);
        // A volume of 0.0 counts as muted: play returns null instead of a silent sound.
        easySounds.volumeSetting(SoundGroup.ANVIL).setValue(0.0);
        easySounds.muteSetting(SoundGroup.EXPLOSIONS).setValue(true);
        try {
            assertNull(play(inWorld("block.anvil.land")));
            // Sounds of no group, and other mods' sounds with a grouped path, pass as they are.
            class_1113 step = inWorld("block.stone.step");
            assertSame(step, play(step));
            class_1113 modded = new class_1109(class_2960.method_60655("othermod", "entity.generic.explode"),
                    class_3419.field_15250, 1.0F, 1.0F, class_1113.method_43221(), false, 0,
                    class_1113.class_1114.field_5476, 0.0D, 0.0D, 0.0D, false);
            assertSame(modded, play(modded));

            // With the module off, its still-set mute and zero volume have no effect.
            easySounds.setEnabled(false);
            class_1113 anvil = inWorld("block.anvil.land");
            assertSame(anvil, play(anvil));
            assertNotNull(play(inWorld("entity.generic.explode")));
        } finally {
            easySounds.setEnabled(false);
            easySounds.volumeSetting(SoundGroup.ANVIL).reset();
            easySounds.muteSetting(SoundGroup.EXPLOSIONS).reset();
        }
    }

    @Test
    void aDisabledReplacementOrAMenuSoundKeepsTheVanillaHit() {
        customSounds.setEnabled(true);
        customSounds.setSelection(CombatSoundSlot.STRONG_HIT, "builtin_classic");
        try {
            // Unpositioned sounds are menu sounds, such as the page's own vanilla preview.
            class_1113 menu = new class_1109(CombatSoundSlot.STRONG_HIT.getVanillaId(), class_3419.field_15250, 0.35F, 1.0F,
                    class_1113.method_43221(), false, 0, class_1113.class_1114.field_5478, 0.0D, 0.0D, 0.0D, true);
            assertSame(menu, play(menu));

            // Disabling the selected replacement makes the hit fall back to vanilla without
            // changing the selection.
            customSounds.setSoundEnabled("builtin_classic", false);
            class_1113 hit = inWorld("entity.player.attack.strong");
            assertSame(hit, play(hit));

            // An id the slot does not offer selects vanilla.
            customSounds.setSoundEnabled("builtin_classic", true);
            // An id the slot does not offer stores "vanilla" rather than the unknown id.
            customSounds.setSelection(CombatSoundSlot.STRONG_HIT, "user_nothing_here");
            assertEquals("vanilla", customSounds.getSelectionId(CombatSoundSlot.STRONG_HIT));
        } finally {
            customSounds.setEnabled(false);
            customSounds.setSoundEnabled("builtin_classic", true);
            customSounds.setSelection(CombatSoundSlot.STRONG_HIT, "vanilla");
        }
    }

    @Test
    void aLegacyConfigMovesTheOldHitChoiceToTheStrongHit() {
        // Old display values map onto builtin ids: "Strong" under "Hit" goes to the strong hit,
        // "Classic" to builtin_classic, and the plain hit stays vanilla.
        JsonObject legacy = JsonParser.parseString("{\"Hit\": \"Strong\", \"Critical Hit\": \"Classic\"}").getAsJsonObject();
        ConfigManager.applyModuleSettings(customSounds, legacy);
        assertEquals("vanilla", customSounds.getSelectionId(CombatSoundSlot.HIT));
        assertEquals("builtin_strong", customSounds.getSelectionId(CombatSoundSlot.STRONG_HIT));
        assertEquals("builtin_classic", customSounds.getSelectionId(CombatSoundSlot.CRITICAL_HIT));

        // Once "Strong Hit" is saved, "Hit" is the weak hit's old name no more: it is ignored.
        JsonObject current = JsonParser.parseString(
                "{\"Hit\": \"builtin_classic\", \"Weak Hit\": \"builtin_classic\", \"Strong Hit\": \"vanilla\", \"Critical Hit\": \"bogus\"}")
                .getAsJsonObject();
        // An unknown id such as "bogus" becomes vanilla, and a config that names "Strong Hit" does
        // not treat "Hit" as the legacy key.
        ConfigManager.applyModuleSettings(customSounds, current);
        assertEquals("builtin_classic", customSounds.getSelectionId(CombatSoundSlot.HIT));
        assertEquals("vanilla", customSounds.getSelectionId(CombatSoundSlot.STRONG_HIT));
        assertEquals("vanilla", customSounds.getSelectionId(CombatSoundSlot.CRITICAL_HIT));
        // applyModuleSettings changed the shared module, so the plain hit is put back to vanilla
        // for later tests.
        customSounds.setSelection(CombatSoundSlot.HIT, "vanilla");
    }

    @Test
    void badFolderFilesAreReportedAndOnlyTheirOwnLoadFails() throws Exception {
        // Broken.ogg and broken.mp3 differ only in case and extension, so both map to the one id
        // user_broken.
        Path broken = CustomSoundLibrary.folder().resolve("Broken.ogg");
        Path twin = CustomSoundLibrary.folder().resolve("broken.mp3");
        Files.writeString(broken, "not a sound");
        Files.writeString(twin, "not a sound either");
        try {
            customSounds.refreshSounds();
            // Only one of the two is kept as a user sound, and the other is reported in scanErrors
            // by name. The kept file fails to decode, so its duration label is empty.
            assertEquals(1, customSounds.userSounds().size());
            assertEquals("", CustomSoundLibrary.find("user_broken").durationLabel());
            assertTrue(customSounds.scanErrors().stream().anyMatch(e -> e.contains("broken.mp3")));

            CompletableFuture<class_4231> load = CustomSoundLibrary.loadStatic(
                    class_2960.method_60655("brisarix-client", "sounds/user/broken.ogg"));
            // Loading the kept file fails with an ExecutionException whose cause names Broken.ogg,
            // so other sounds still load.
            ExecutionException failed = assertThrows(ExecutionException.class, () -> load.get(10, TimeUnit.SECONDS));
            assertTrue(failed.getCause().getMessage().contains("Broken.ogg"));

            // removeUserSound refuses a builtin id and returns false, and the builtin stays in the
            // library.
            assertFalse(customSounds.removeUserSound("builtin_strong"));
            assertNotNull(CustomSoundLibrary.find("builtin_strong"));
        } finally {
            Files.deleteIfExists(broken);
            Files.deleteIfExists(twin);
            customSounds.refreshSounds();
        }
    }
}
