/*
 * Lays out the Fog Settings page as a two-column grid of cards, one per fog type. Each card reads
 * its boolean setting live, flips it and saves the config on click. It fades between its two looks
 * through an EasedValue that is kept in its Scene. Because the scenes are built once in the
 * constructor, the eased values persist across relayouts.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.gui.component.EasedValue;
import com.brisarix.client.gui.component.FogSceneCard;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.modules.visual.FogSettingsModule;

import java.util.List;

/** Fog Settings' page: one toggle card per fog. */
public final class FogSettingsPage implements SettingsPage {

    /** How long a card takes to fade between its looks. */
    private static final int FADE_MILLIS = 200;

    /**
     * Bundles each card's sprite, label, fog colour, setting and the eased value that drives its
     * fade.
     */
    private record Scene(String sprite, String name, int fogColor, BooleanSetting setting, EasedValue clear) {
        // Seeded from the setting so a card opens on its current look.
        Scene(String sprite, String name, int fogColor, BooleanSetting setting) {
            // Seeding the eased value from the setting means the card does not fade on first
            // display.
            this(sprite, name, fogColor, setting, new EasedValue(FADE_MILLIS, setting.getValue()));
        }
    }

    private final List<Scene> scenes;

    public FogSettingsPage(FogSettingsModule module) {
        scenes = List.of(
                new Scene("lava", "Lava Fog", 0x991A00, module.removeLavaFog()),
                new Scene("overworld", "Overworld Fog", 0xC0D8FF, module.removeOverworldFog()),
                new Scene("nether", "Nether Fog", 0x5A1010, module.removeNetherFog()),
                new Scene("end", "End Fog", 0x1E1028, module.removeEndFog()));
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        int left = area.x() + 10;
        // Splits the width, less 10px margins and an 8px gap, into two columns with a 40px
        // minimum; a 200px area gives 86.
        int cardWidth = Math.max(40, (area.width() - 20 - 8) / 2);
        int cardHeight = FogSceneCard.heightFor(cardWidth);
        for (int i = 0; i < scenes.size(); i++) {
            Scene scene = scenes.get(i);
            BooleanSetting setting = scene.setting();
            // Index i goes in column i % 2 and row i / 2, so scene 2 lands at the left of the
            // second row.
            ctx.addWidget(new FogSceneCard(ctx.textRenderer(),
                    left + (i % 2) * (cardWidth + 8),
                    rowY + (i / 2) * (cardHeight + 8),
                    cardWidth, GuiIcons.sprite("fog_scenes", scene.sprite()),
                    scene.name(), scene.fogColor(), setting::getValue, scene.clear(),
                    setting.getDescription(), () -> {
                // Flips the setting and saves it; the card reads the new value through
                // setting::getValue.
                setting.setValue(!setting.getValue());
                ctx.saveConfig();
            }));
        }
        // Rounds up, so an odd count still counts its last half-filled row.
        int rows = (scenes.size() + 1) / 2;
        // Removes the gap after the last row and adds it back as the trailing margin, so the
        // result is the last card's bottom plus 8px.
        return rowY + rows * (cardHeight + 8) - 8 + 8;
    }
}
