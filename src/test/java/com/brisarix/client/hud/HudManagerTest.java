/*
 * Checks that HudManager draws a registered FPS element where a saved layout puts it, and draws
 * nothing while its module is off. The layout goes through ConfigManager.applyHud, the same path a
 * loaded config takes. Each render goes into its own off-screen context, and its image is read
 * pixel by pixel, with the alpha byte telling painted pixels from empty ones.
 */
package com.brisarix.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.brisarix.client.core.config.ConfigManager;
import com.brisarix.client.modules.hud.FpsModule;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;
import com.brisarix.client.TestGame;
import org.junit.jupiter.api.Test;

class HudManagerTest {
    static {
        // A fresh game folder for this JVM.
        TestGame.gameDir();
    }

    @Test
    void elementsAreDrawnAtTheirSavedPositions() {
        // Reuses the client already running in this JVM if there is one, and otherwise makes one
        // with a 320 by 240 window.
        class_310 client = class_310.method_1551() != null ? class_310.method_1551()
                : new class_310(new class_1041(1, 320, 240, 1), "Player");
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();
        FpsModule module = new FpsModule();
        FpsHudElement fps = new FpsHudElement(module);
        HudManager hud = new HudManager();
        hud.register(fps);
        // Centred horizontally, at the bottom, as a saved layout puts it.
        ConfigManager.applyHud(JsonParser.parseString("{\"fps\": {\"x\": 0.5, \"y\": 1.0}}").getAsJsonObject(),
                hud.getElements());

        // A fresh context for each render, so the enabled render below cannot see pixels from this
        // one.
        class_332 off = new class_332(client, width, height);
        hud.renderVisible(off, client);
        assertEquals(0, alphaSum(off.image()), "a disabled module draws nothing");

        module.setEnabled(true);
        class_332 on = new class_332(client, width, height);
        hud.renderVisible(on, client);
        // A normalized x of 0.5 centres the element. With a 320 wide window and a 60 wide element,
        // x is round(0.5 * 260), which is 130. A y of 1.0 puts the element's bottom on the last
        // row.
        int x = (int) Math.round(0.5 * (width - fps.getWidth(client)));
        int y = height - fps.getHeight(client);
        BufferedImage image = on.image();
        // The background box starts exactly there: its corner is painted, the pixels before it are not.
        assertNotEquals(0, image.getRGB(x, y) >>> 24);
        // The bottom right corner is painted too, so the box ends exactly on the screen's last
        // row.
        assertNotEquals(0, image.getRGB(x + fps.getWidth(client) - 1, height - 1) >>> 24);
        assertEquals(0, image.getRGB(x - 1, y) >>> 24);
        assertEquals(0, image.getRGB(x, y - 1) >>> 24);
    }

    /**
     * Adds up the alpha byte of every pixel, and >>> 24 keeps it unsigned, so any painted pixel
     * makes the sum positive.
     */
    private static long alphaSum(BufferedImage image) {
        long sum = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                sum += image.getRGB(x, y) >>> 24;
            }
        }
        return sum;
    }
}
