/*
 * Runs in a fixed order because each test builds on the files the one before left. The first
 * writes all three config files before the game starts and checks they were read. The second drags
 * the FPS element in the HUD editor and reads the saved layout back. The third changes state,
 * quits and inspects what was written. All tests share one game folder and the global Brisarix
 * state.
 */
package com.brisarix.client.jobs.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.hud.HudElement;
import com.brisarix.client.hud.HudLayout;
import com.brisarix.client.modules.visual.CustomTextModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

/** Jobs 2 and 3: the three config files are read at start and written at exit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigStartAndExitTest {
    /**
     * Resolved once when the class loads, and all three tests read and write here.
     */
    private static final Path CONFIG = TestGame.gameDir().resolve("config");

    private static Module module(String name) {
        return Brisarix.modules().getModule(name).orElseThrow();
    }

    private static HudElement element(String id) {
        return Brisarix.hud().getElement(id).orElseThrow();
    }

    private static JsonObject read(String file) throws Exception {
        return JsonParser.parseString(Files.readString(CONFIG.resolve(file))).getAsJsonObject();
    }

    @Test
    @Order(1)
    void theSavedStateIsLoadedAtStart() throws Exception {
        // In a fresh game directory the folder may not exist yet.
        Files.createDirectories(CONFIG);
        Files.writeString(CONFIG.resolve("brisarix-client.json"), """
                {"configVersion": 2, "menuKey": 77, "crosshairMinecraftShape": true,
                 "modules": {
                   "FPS Display": {"enabled": true, "keybind": 70, "settings": {"Show Background": false}},
                   "Custom Text": {"enabled": true},
                   "Zoom": {"keybind": -1}},
                 "hud": {"fps": {"x": 0.5, "y": 0.25, "scale": 2.0}}}
                """);
        Files.writeString(CONFIG.resolve("brisarix-client-settings.json"), """
                {"Branding": false, "Menu FPS": 30}
                """);
        Files.writeString(CONFIG.resolve("brisarix-client-customtext.json"), """
                [{"id": "custom_text_3", "text": "Hello there", "x": 0.1, "y": 0.9}]
                """);

        // Starting the game is what reads the three files written above.
        Launcher game = TestGame.start();

        Module fps = module("FPS Display");
        assertTrue(fps.isEnabled());
        assertEquals(70, Brisarix.keybinds().getBinding(fps));
        assertEquals(-1, Brisarix.keybinds().getBinding(module("Zoom")));
        // The 77 in the file equals GLFW's M key code.
        assertEquals(GLFW.GLFW_KEY_M, Brisarix.keybinds().getMenuKey());
        assertEquals(0.5, element("fps").getNormalizedX());
        assertEquals(2.0, element("fps").getScale());
        assertFalse(Brisarix.clientSettings().branding().getValue());
        // The file's integer 30 is read as the Double 30.0.
        assertEquals(30.0, Brisarix.clientSettings().performance().menuFps().getValue());
        CustomTextModule customText = (CustomTextModule) module("Custom Text");
        assertEquals("Hello there", customText.getInstances().getFirst().getText());

        game.command("join");
        assertTrue(game.frame().drawnText().contains("Hello there"));
        // The rebound menu key opens the editor.
        game.command("key M");
        // The editor is still open when this test ends.
        assertEquals("com.brisarix.client.gui.HudEditorScreen", game.screenName());
    }

    @Test
    @Order(2)
    void aDragInTheHudEditorSavesTheLayout() throws Exception {
        // Runs after the first test, which ended with the HUD editor open.
        Launcher game = TestGame.start();
        HudElement fps = element("fps");
        // Starts 4 pixels inside the element's top left corner, so the drag begins on the element.
        int x = HudLayout.pixelX(fps, game.client) + 4;
        int y = HudLayout.pixelY(fps, game.client) + 4;
        // Drags 60 pixels right and 40 pixels down.
        game.command("drag " + x + " " + y + " " + (x + 60) + " " + (y + 40));
        game.command("key ESCAPE");
        assertEquals("none", game.screenName());
        // The file is read right after the editor closes, so the layout had been written by then.
        JsonObject saved = read("brisarix-client.json").getAsJsonObject("hud").getAsJsonObject("fps");
        // The first test loaded an x of 0.5, so a drag to the right leaves a larger value.
        assertTrue(saved.get("x").getAsDouble() > 0.5, saved.toString());
        assertEquals(fps.getNormalizedX(), saved.get("x").getAsDouble());
    }

    @Test
    @Order(3)
    void theStateIsSavedAtExit() throws Exception {
        // The changes land in different files: the module flag and HUD position in the main file,
        // Branding in the settings file and the text in the custom text file.
        Launcher game = TestGame.start();
        module("Heart Overlay").setEnabled(true);
        element("fps").setNormalizedPosition(0.75, 0.5);
        Brisarix.clientSettings().branding().setValue(true);
        ((CustomTextModule) module("Custom Text")).getInstances().getFirst().setText("Bye");

        // Quitting is what writes the files, and nothing is saved explicitly before it.
        game.command("quit");

        JsonObject root = read("brisarix-client.json");
        // The 77 from the first test's file, never changed since, is written back as it was.
        assertEquals(77, root.get("menuKey").getAsInt());
        JsonObject modules = root.getAsJsonObject("modules");
        assertTrue(modules.getAsJsonObject("Heart Overlay").get("enabled").getAsBoolean());
        assertEquals(70, modules.getAsJsonObject("FPS Display").get("keybind").getAsInt());
        // Values that were not touched in this run keep their loaded values when saved.
        assertFalse(modules.getAsJsonObject("FPS Display").getAsJsonObject("settings").get("Show Background").getAsBoolean());
        assertEquals(0.75, root.getAsJsonObject("hud").getAsJsonObject("fps").get("x").getAsDouble());
        JsonObject settings = read("brisarix-client-settings.json");
        assertTrue(settings.get("Branding").getAsBoolean());
        assertEquals(30.0, settings.get("Menu FPS").getAsDouble());
        JsonArray texts = JsonParser.parseString(Files.readString(CONFIG.resolve("brisarix-client-customtext.json"))).getAsJsonArray();
        assertEquals("Bye", texts.get(0).getAsJsonObject().get("text").getAsString());
        // The instance keeps the id it was loaded with.
        assertEquals("custom_text_3", texts.get(0).getAsJsonObject().get("id").getAsString());
    }
}
