/*
 * Starts the test game and checks its resource manager for built-in assets. Every module must have
 * a tile icon. Every sound event the client plays must have an entry in the mod's sounds.json, and
 * each sound file that entry lists must exist as an .ogg file. Event ids are gathered into one set
 * from the sound instances, the custom sound library, the combat slots and, by reflection, the
 * title music's static constants. The set is then checked entry by entry against sounds.json.
 */
package com.brisarix.client.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.audio.CombatSoundSlot;
import com.brisarix.client.audio.CustomSoundLibrary;
import com.brisarix.client.audio.GlintDialTickSound;
import com.brisarix.client.audio.LowTotemSound;
import com.brisarix.client.audio.ModulesBannerSound;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.component.ModuleIconResources;
import com.brisarix.client.gui.title.TitleMusic;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3414;
import org.junit.jupiter.api.Test;

/** The resources the started client looks up by name are built in. */
class BuiltInResourcesTest {

    @Test
    void everyModuleHasItsTileIcon() {
        class_3300 resources = TestGame.start().client.method_1478();
        // Without this guard, an empty module list would make the missing-icon check pass
        // trivially.
        assertFalse(Brisarix.modules().getModules().isEmpty());
        // missing returns the modules that lack an icon; comparing against an empty list puts
        // their names in the failure message.
        assertEquals(java.util.List.of(), ModuleIconResources.missing(Brisarix.modules().getModules(), resources));
    }

    @Test
    void everyNamedSoundEventHasFilesInSoundsJson() throws Exception {
        class_3300 resources = TestGame.start().client.method_1478();
        // A LinkedHashSet drops events that several sources share and keeps them in insertion
        // order, so failures appear in a predictable order.
        Set<class_2960> events = new LinkedHashSet<>();
        events.add(new LowTotemSound().method_4775());
        events.add(new ModulesBannerSound().method_4775());
        events.add(new GlintDialTickSound().method_4775());
        CustomSoundLibrary.builtInSounds().forEach(sound -> events.add(sound.playbackId()));
        for (CombatSoundSlot slot : CombatSoundSlot.values()) events.add(slot.getCustomId());
        // The title music's events are private constants.
        for (Field field : TitleMusic.class.getDeclaredFields()) {
            // Only static fields of type class_3414 are read, because field.get(null) works only
            // on static fields.
            if (field.getType() == class_3414.class && Modifier.isStatic(field.getModifiers())) {
                // setAccessible is needed because the constants are private.
                field.setAccessible(true);
                events.add(((class_3414) field.get(null)).comp_3319());
            }
        }

        JsonObject sounds = JsonParser.parseReader(resources.openAsReader(
                class_2960.method_60655("brisarix-client", "sounds.json"))).getAsJsonObject();
        for (class_2960 event : events) {
            // sounds.json is looked up by path alone, so every event must be in the
            // brisarix-client namespace for the lookup to mean anything.
            assertEquals("brisarix-client", event.method_12836());
            JsonObject entry = sounds.getAsJsonObject(event.method_12832());
            assertNotNull(entry, event + " is not in sounds.json");
            for (JsonElement sound : entry.getAsJsonArray("sounds")) {
                // An entry in the "sounds" array is either a plain name string or an object with a
                // "name" field; both forms are handled.
                class_2960 name = class_2960.method_12829(sound.isJsonObject()
                        ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString());
                // A sound name maps to sounds/<path>.ogg in its own namespace, e.g. ns:ui/tick
                // becomes ns:sounds/ui/tick.ogg.
                assertTrue(resources.method_14486(class_2960.method_60655(name.method_12836(),
                        "sounds/" + name.method_12832() + ".ogg")).isPresent(), event + " plays missing " + name);
            }
        }
    }
}
