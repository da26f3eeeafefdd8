/*
 * Builds the root client settings list and routes to three sub-pages it owns. subPage holds the
 * open sub-page, or null while the root list shows. layout either adds a back button and hands the
 * body to that sub-page, or lays out the menu key binder, three navigation tiles, the Menu Scale
 * slider and the remaining client settings. A tile calls open, which sets subPage, calls its
 * onOpen and rebuilds; the back button, onOpen and onClose all go through leaveSubPage. Render,
 * tick, visibility and input calls are forwarded while a sub-page is open, and otherwise do
 * nothing or return false or 0.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.KeybindButton;
import com.brisarix.client.gui.component.ScaleLevelSlider;
import com.brisarix.client.gui.component.SettingsNavTile;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.scale.GuiScaleLevels;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;

import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Client-wide settings: the menu key, {@link SettingsNavTile}s into the
 * cosmetic, theme and performance sub-pages, the menu scale slider and
 * the remaining client settings. While a sub-page is open, everything is
 * delegated to it.
 */
public final class ClientSettingsPage implements SettingsPage {
    /**
     * The minimum menu size passed to GuiScaleLevels.maxUsableLevel when capping the Menu Scale
     * slider.
     */
    private static final int MENU_MIN_WIDTH = 480;
    private static final int MENU_MIN_HEIGHT = 320;
    /**
     * Narrowest tile allowed in the three-across row; below it, layout falls back to a pair of
     * tiles plus a full-width Performance tile.
     */
    private static final int MIN_TILE_WIDTH = 120;

    /**
     * Each sub-page is created once with this page and reused on every open, and title compares
     * subPage against these fields by identity.
     */
    private final ThemeSettingsPage theme = new ThemeSettingsPage();
    private final CosmeticSettingsPage cosmetics = new CosmeticSettingsPage();
    private final PerformanceSettingsPage performance = new PerformanceSettingsPage();
    /**
     * Set only by open and cleared only by leaveSubPage.
     */
    private SettingsPage subPage;

    public String title() {
        // Chosen by reference against the three fields, so null, or any page that is none of them,
        // gives the root title.
        return subPage == theme ? "Colors / Theme"
                : subPage == cosmetics ? "Cosmetics"
                : subPage == performance ? "Performance" : "Client Settings";
    }

    /** A full-width section button opening a sub-page. */
    static int addClientSection(final SettingsPageContext ctx, final Rect area, final int y,
            final String label, final Runnable action) {
        // Spans the area minus a 10-pixel margin on each side; the returned y adds the 20-pixel
        // height plus an 8-pixel gap, so chained calls stack sections.
        ctx.addWidget(new ThemedButton(ctx.textRenderer(), area.x() + 10, y,
                area.width() - 20, 20, class_2561.method_43470(label), action));
        return y + 28;
    }

    @Override
    public int layout(final SettingsPageContext ctx, final Rect area, int rowY) {
        // With a sub-page open, only the back button is added here and the whole body comes from
        // the sub-page's layout, whose returned y is returned as this page's.
        if (this.subPage != null) {
            ctx.addHeaderWidget(new ThemedButton(ctx.textRenderer(), area.x() + 10, area.y() + 10 - 2,
                    78, 14, class_2561.method_43470("< Settings"), () -> {
                // leaveSubPage runs before the rebuild, so the sub-page gets onClose and the
                // rebuilt layout takes the root branch.
                leaveSubPage();
                ctx.rebuildFromTop();
            }));
            return this.subPage.layout(ctx, area, rowY);
        }

        // A bind, not a setting, so it sits above the settings.
        ctx.addLabel("Menu Key", "Key used to open the Brisarix HUD Editor.", area.x() + 10, rowY);
        // Right-aligned: 70 pixels wide, ending 10 pixels inside the area's right edge.
        ctx.addWidget(new KeybindButton(ctx.textRenderer(), area.x() + area.width() - 10 - 70,
                rowY + 6, 70, 16, () -> Brisarix.keybinds().getMenuKey(),
                ctx.keys()::listenForMenuKey, ctx.keys()::isListeningForMenuKey));
        rowY += 34;

        // Three tiles in a row when they fit, otherwise a pair with Performance below at full width.
        int size = area.width() - 20;
        // Space for three tiles after two 6-pixel gaps. An area 400 wide gives size 380 and wide
        // (380 - 12) / 3 = 122, so three tiles fit; at 390 wide, size 370 gives 119 and the pair
        // layout is used instead.
        int wide = (size - 2 * 6) / 3;
        final boolean threeAcross = wide >= MIN_TILE_WIDTH;
        int tileWidth = threeAcross ? wide : SettingsNavTile.pairWidth(size);
        final int left = area.x() + 10;

        ctx.addWidget(new SettingsNavTile(ctx.textRenderer(), left, rowY, tileWidth,
                GuiIcons.module("capes"), "Cosmetics", () -> open(ctx, this.cosmetics)))
                .setTooltipText("Cape visibility and physics.");
        // Across three, the second tile follows the first after a 6-pixel gap; in the pair layout
        // it is right-aligned against the row's end.
        int cx = threeAcross ? left + tileWidth + 6 : left + size - tileWidth;
        ctx.addWidget(new SettingsNavTile(ctx.textRenderer(), cx, rowY, tileWidth,
                GuiIcons.module("theme_colors"), "Colors / Theme", () -> open(ctx, this.theme)))
                .setTooltipText("The menu colours, with presets.");
        // In the pair layout Performance drops one tile row; across three it stays on the same
        // row.
        if (!threeAcross) {
            rowY += 64;
        }

        // Across three, Performance is right-aligned, so with size 380 and tiles 122 wide the gaps
        // are 6 and 8; otherwise it starts at left and takes the full width.
        ctx.addWidget(new SettingsNavTile(ctx.textRenderer(), threeAcross ? left + size - tileWidth : left, rowY,
                threeAcross ? tileWidth : size, GuiIcons.module("performance"), "Performance",
                () -> open(ctx, this.performance))).setTooltipText("FPS caps and render culling.");
        rowY += 66;

        DoubleSetting menuScale = Brisarix.clientSettings().menuScaleLevel();
        // The maximum is passed as a supplier, so every read of it asks maxMenuLevel about the
        // current window; changes are written through ctx.saveConfig.
        ctx.addWidget(ScaleLevelSlider.forSetting(ctx.textRenderer(), area.x() + 10, rowY,
                SettingsUi.settingContentWidth(area), 26, "Menu Scale", menuScale,
                () -> maxMenuLevel(ctx.client()), ctx::saveConfig));
        ctx.addSettingResetButton(menuScale, area, rowY);
        rowY += 34;

        // Colour settings and the menu scale are left out of the generic list.
        List<Setting<?>> settings = Brisarix.clientSettings().getSettings().stream()
                .filter(setting -> !(setting instanceof ColorSetting) && setting != menuScale).toList();
        return ctx.layoutSettings(settings, area, rowY, 8);
    }

    /** The highest menu-scale level the window can display. */
    private static int maxMenuLevel(final class_310 client) {
        // Passes the window's method_4489 and method_4506 values, together with the 480 by 320
        // minimum, to GuiScaleLevels.maxUsableLevel.
        class_1041 window = client.method_22683();
        return GuiScaleLevels.maxUsableLevel(window.method_4489(), window.method_4506(),
                MENU_MIN_WIDTH, MENU_MIN_HEIGHT);
    }

    private void open(final SettingsPageContext ctx, final SettingsPage page) {
        // subPage is set before onOpen and the rebuild, so the rebuilt layout already delegates to
        // the new page.
        this.subPage = page;
        page.onOpen();
        ctx.rebuildFromTop();
    }

    private void leaveSubPage() {
        // With nothing open this does nothing, so onOpen, onClose and the back button can all call
        // it unconditionally; the sub-page gets onClose before the field is cleared.
        if (this.subPage != null) {
            this.subPage.onClose();
            this.subPage = null;
        }
    }

    @Override
    public void onOpen() {
        // Reopening this page therefore starts on the root list, closing any sub-page still open.
        leaveSubPage();
    }

    @Override
    public void onClose() {
        leaveSubPage();
    }

    @Override
    public void tick() {
        if (this.subPage != null) {
            this.subPage.tick();
        }
    }

    @Override
    public int pinnedHeight(final Rect area) {
        // The root list has no pinned area, so the height stays 0 until a sub-page is open.
        return this.subPage != null ? this.subPage.pinnedHeight(area) : 0;
    }

    @Override
    public void renderPinned(final class_332 context, final Rect pinned, final int mouseX,
            final int mouseY, final float delta) {
        if (this.subPage != null) {
            this.subPage.renderPinned(context, pinned, mouseX, mouseY, delta);
        }
    }

    @Override
    public void renderContent(final class_332 context, final int mouseX, final int mouseY, final float delta) {
        if (this.subPage != null) {
            this.subPage.renderContent(context, mouseX, mouseY, delta);
        }
    }

    @Override
    public void renderOverlay(final class_332 context, final int mouseX, final int mouseY, final float delta) {
        if (this.subPage != null) {
            this.subPage.renderOverlay(context, mouseX, mouseY, delta);
        }
    }

    @Override
    public boolean renderTooltip(final class_332 context, final int mouseX, final int mouseY) {
        // This method and the input methods below return false without a sub-page, reporting the
        // event as unhandled.
        return this.subPage != null && this.subPage.renderTooltip(context, mouseX, mouseY);
    }

    @Override
    public void updateWidgetVisibility(final int contentTop, final int contentBottom) {
        if (this.subPage != null) {
            this.subPage.updateWidgetVisibility(contentTop, contentBottom);
        }
    }

    @Override
    public boolean isModalOpen() {
        return this.subPage != null && this.subPage.isModalOpen();
    }

    @Override
    public boolean mouseClicked(final class_11909 click, final boolean doubled) {
        return this.subPage != null && this.subPage.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(final class_11909 click, final double deltaX, final double deltaY) {
        return this.subPage != null && this.subPage.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(final class_11909 click) {
        return this.subPage != null && this.subPage.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double horizontalAmount,
            final double verticalAmount) {
        return this.subPage != null && this.subPage.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(final class_11908 input) {
        return this.subPage != null && this.subPage.keyPressed(input);
    }

    @Override
    public boolean charTyped(final class_11905 input) {
        return this.subPage != null && this.subPage.charTyped(input);
    }
}
