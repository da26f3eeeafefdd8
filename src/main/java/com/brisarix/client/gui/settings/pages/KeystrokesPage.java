/*
 * Builds the settings page for the keystrokes HUD module. The left side is a scrollable panel
 * where clicking keyboard keys or mouse-model buttons toggles which inputs the module shows. The
 * right side is a fixed column of buttons, color rows, sliders and toggles. Each call to layout
 * recomputes every bound and re-adds all widgets, and renderContent and the mouse handlers read
 * those bounds, so layout must run first. Most edits write to the module, save the config and call
 * ctx.rebuild, which re-runs layout so that scrolling and conditional rows take effect.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.core.keybind.KeybindManager;
import com.brisarix.client.core.keybind.KeyboardLayout;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.ColorPickerWidget;
import com.brisarix.client.gui.component.ColorSwatchRow;
import com.brisarix.client.gui.component.MouseModel;
import com.brisarix.client.gui.component.OptionCycleButton;
import com.brisarix.client.gui.component.SettingSlider;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.Scrollbar;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.hud.KeystrokesModule;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;

/** Keystrokes settings: scrollable keyboard/mouse picker on the left, fixed options column on the right. */
public final class KeystrokesPage implements SettingsPage {
    /**
     * Width kept free at the panel's right edge, so the key grid and the mouse model never run
     * under the scrollbar.
     */
    private static final int KEYBOARD_SCROLLBAR_GUTTER = 8;
    /**
     * Total scrollable height: the six key rows from KeyboardLayout, then room for the mouse
     * model. The model is placed 6 below the rows, and its height never exceeds 82 because its
     * width is capped at 92 with a 92:82 aspect.
     */
    private static final int KEYBOARD_CONTENT_HEIGHT =
            KeyboardLayout.contentHeight(0, 6) + 8 + 82;

    private final KeystrokesModule module;

    private SettingsPageContext ctx;
    private Rect keyboardBounds;
    private Rect mouseModelBounds;
    /**
     * Pixel scroll offset of the key panel. layout never resets it, so it survives rebuilds.
     */
    private double keyboardScroll;
    /**
     * Deferred creation of the expanded color picker, run at the end of layout so the picker is
     * added after every other widget.
     */
    private Runnable pendingPopup;

    /**
     * The suppliers read the current fields, so the scrollbar always sees the bounds and offset
     * from the latest layout.
     */
    private final Scrollbar keyboardScrollbar = new Scrollbar(
            () -> keyboardBounds,
            () -> KEYBOARD_CONTENT_HEIGHT,
            () -> keyboardScroll,
            offset -> {
                // Clamps the offset to [0, content height minus visible height]. When the content
                // is shorter than the panel, the maximum is 0. The rebuild is needed because
                // mouseModelBounds is computed in layout from the offset.
                keyboardScroll = Math.max(0.0, Math.min(
                        Math.max(0, KEYBOARD_CONTENT_HEIGHT - keyboardBounds.height()), offset));
                ctx.rebuild();
            });

    public KeystrokesPage(KeystrokesModule module) {
        this.module = module;
    }

    @Override public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        this.ctx = ctx;
        var tr = ctx.textRenderer();
        // Cleared so a picker queued by an earlier layout is not re-added; addColorRow sets it
        // again only for the row whose picker is expanded.
        pendingPopup = null;

        int pad = 10;
        int inner = Math.max(80, area.width() - pad * 2);
        int rightW;
        int leftW;
        // Wide areas give the right column a third of the inner width, clamped to 140..260: inner
        // 600 gives rightW 200 and leftW 392. Narrow areas give the left side 3/5 of what remains
        // after the 8px gap: inner 300 gives leftW 175 and rightW 117.
        if (inner >= 388) {
            rightW = Math.min(260, Math.max(140, inner / 3));
            leftW = inner - rightW - 8;
        } else {
            leftW = Math.max(1, (inner - 8) * 3 / 5);
            rightW = Math.max(1, inner - leftW - 8);
        }
        int rightX = area.x() + pad + leftW + 8;

        int bodyTop = rowY;
        int bodyBottom = area.y() + area.height() - pad;
        // The panel starts 20 below bodyTop to leave room for the "Keyboard Layout" heading drawn
        // 11 above it. Its height never drops below 150, even when the area is shorter.
        int bodyH = Math.max(150, bodyBottom - bodyTop - 20);

        keyboardBounds = new Rect(area.x() + pad, bodyTop + 20, leftW, bodyH);
        // Model width is the grid width minus 20, clamped to 40..92, and its height keeps the
        // 92:82 proportion.
        int modelW = Math.min(92, Math.max(40, keyboardGridWidth() - 20));
        int modelH = Math.round(modelW * 82f / 92f);
        // The model sits 6px below the six key rows and is shifted up by the rounded scroll, so it
        // scrolls with the keys.
        mouseModelBounds = new Rect(keyboardBounds.x() + 10,
                keyboardBounds.y() - (int) Math.round(keyboardScroll)
                        + KeyboardLayout.contentHeight(0, 6) + 6,
                modelW, modelH);

        int rx = rightX;
        int ry = bodyTop;
        int buttonH = 18;
        // The three action buttons are stacked at 22px steps; each saves and rebuilds so key
        // highlights refresh.
        ctx.addWidget(new ThemedButton(tr, rx, ry, rightW, buttonH, class_2561.method_43470("Select All"), () -> {
            module.selectAll(KeystrokesModule.getKeyChoices().stream()
                    .map(KeystrokesModule.KeyChoice::code).toList());
            ctx.saveConfig();
            ctx.rebuild();
        }));
        ctx.addWidget(new ThemedButton(tr, rx, ry + 22, rightW, buttonH, class_2561.method_43470("Clear All"), () -> {
            module.clearAll();
            ctx.saveConfig();
            ctx.rebuild();
        }));
        ctx.addWidget(new ThemedButton(tr, rx, ry + 44, rightW, buttonH,
                class_2561.method_43470("Reset Layout Defaults"), () -> {
            module.resetLayoutDefaults();
            ctx.saveConfig();
            ctx.rebuild();
        }));

        // py is the running cursor for the right column. Single controls advance it by 26; color
        // rows advance it by 48 for the label, the swatch at +20 and the gaps.
        int py = ry + 72;
        ctx.addWidget(new OptionCycleButton(tr, rx, py, rightW, buttonH,
                "Mouse Display Style",
                module::getMouseDisplayStyle,
                () -> new String[]{"Mouse Model", "Legacy Keys"},
                value -> {
                    module.setMouseDisplayStyle(value);
                    ctx.saveConfig();
                    // Rebuild is required here because the CPS Text Position row below appears
                    // only for the legacy key style.
                    ctx.rebuild();
                }));
        py += 26;
        addColorRow("Active Color", "Color for pressed keys.", module.getActiveColor(), rx, py, rightW);
        py += 48;
        addColorRow("Idle Color", "Color for released keys.", module.getIdleColor(), rx, py, rightW);
        py += 48;
        addColorRow("Mouse Outline Color", "Outline for the complete mouse silhouette and its buttons.",
                module.getOutlineColor(), rx, py, rightW);
        py += 48;
        ctx.addWidget(new SettingSlider(tr, rx, py, rightW, buttonH, "Opacity",
                module.getOpacitySetting(), ctx::saveConfig));
        py += 26;

        ctx.addLabel("Show Left Click CPS", "Display CPS in the LMB key when selected.", rx, py, rightW);
        // The switch is right-aligned 26px from the column edge. The toggles only save, since
        // nothing laid out depends on them.
        ctx.addWidget(new ToggleSwitch(rx + rightW - 26, py + 1, module::isLeftCpsShown, value -> {
            module.setLeftCpsShown(value);
            ctx.saveConfig();
        }));
        py += 24;
        ctx.addLabel("Show Right Click CPS", "Display CPS in the RMB key when selected.", rx, py, rightW);
        ctx.addWidget(new ToggleSwitch(rx + rightW - 26, py + 1, module::isRightCpsShown, value -> {
            module.setRightCpsShown(value);
            ctx.saveConfig();
        }));
        py += 26;

        // Shown only when the module is not using the mouse model, so the row disappears after the
        // display style changes.
        if (!module.usesMouseModel()) {
            ctx.addWidget(new OptionCycleButton(tr, rx, py, rightW, buttonH,
                    "CPS Text Position",
                    module::getCpsTextPosition,
                    () -> new String[]{"Inside", "Below"},
                    value -> { module.setCpsTextPosition(value); ctx.saveConfig(); }));
            py += 26;
        }

        ctx.addWidget(new SettingSlider(tr, rx, py, rightW, buttonH, "CPS Text Scale",
                module.getCpsTextScaleSetting(), ctx::saveConfig));
        if (pendingPopup != null) pendingPopup.run();

        // Reports the content bottom as the lower of the panel bottom and the end of the right
        // column, plus 18 for the last slider.
        return Math.max(bodyBottom, py + 18);
    }

    /**
     * Adds a titled swatch that opens or closes this setting's picker. If this setting is the one
     * currently expanded, it queues the picker in pendingPopup.
     */
    private void addColorRow(String name, String description, ColorSetting cs,
                             int x, int y, int width) {
        ctx.addLabel(name, description, x, y, width);
        ColorSwatchRow swatch = ctx.addWidget(new ColorSwatchRow(ctx.textRenderer(), x, y + 20, width, 18,
                cs::getValue, () -> ctx.toggleColorPicker(cs)));
        Object expanded = ctx.expandedColorKey();
        if (expanded != null && expanded.equals(cs)) {
            // The picker's y comes from the context using the row top and the swatch bottom (y +
            // 38). The popup rect pads the picker by 2px and is 95 tall, and the anchor is the
            // swatch's bounds.
            int py = ctx.colorPopupY(y, y + 20 + 18);
            Rect pop = new Rect(x - 2, py - 2, width + 4, 95);
            Rect anchor = new Rect(swatch.method_46426(), swatch.method_46427(),
                    swatch.method_25368(), swatch.method_25364());
            pendingPopup = () -> ctx.addColorPicker(new ColorPickerWidget(
                    ctx.textRenderer(), x, py, width, cs::getValue, value -> {
                cs.setValue(value);
                ctx.saveConfig();
            }), pop, anchor);
        }
    }

    @Override public void renderContent(class_332 g, int mouseX, int mouseY, float delta) {
        // Nothing is drawn before the first layout has set the bounds.
        if (keyboardBounds == null) return;
        // Moving the pointer to Integer.MIN_VALUE makes every hover test fail while an overlay is
        // open.
        if (ctx.overlayOpen()) { mouseX = Integer.MIN_VALUE; mouseY = Integer.MIN_VALUE; }
        var tr = ctx.textRenderer();
        g.method_27535(tr, class_2561.method_43470("Keyboard Layout"), keyboardBounds.x(), keyboardBounds.y() - 11,
                Theme.TEXT_PRIMARY);
        SettingsUi.drawPanelBox(g, keyboardBounds);

        // Clips drawing to the panel so scrolled keys and the model are cut at its edges. The clip
        // is popped after the mouse model, before the scrollbar.
        g.method_44379(keyboardBounds.x(), keyboardBounds.y(),
                keyboardBounds.x() + keyboardBounds.width(),
                keyboardBounds.y() + keyboardBounds.height());
        for (KeystrokesModule.KeyChoice choice : KeystrokesModule.getKeyChoices()) {
            // Mouse codes are shown through the mouse model, not as grid keys; keyChoiceAt skips
            // them the same way.
            if (KeybindManager.isMouseCode(choice.code())) {
                continue;
            }
            KeyboardLayout.KeyRect kr = keyboardKeyRect(choice);
            int kx = kr.x();
            int ky = kr.y();
            int w = kr.width();
            boolean sel = module.isKeySelected(choice.code());
            boolean hov = mouseX >= kx && mouseX < kx + w
                    && mouseY >= ky && mouseY < ky + kr.height();
            // Selection takes priority over hover for both the fill and the border.
            int fill = sel ? Theme.ACCENT : hov ? Theme.PANEL_RAISED : Theme.PANEL;
            g.method_25294(kx, ky, kx + w, ky + kr.height(), fill);
            int border = sel ? Theme.ACCENT_BRIGHT : (hov ? Theme.TEXT_PRIMARY : Theme.BORDER);
            SettingsUi.drawBorder(g, kx, ky, w, kr.height(), border);

            // The label is trimmed to the key width minus 4 (at least 8) and centered both ways
            // inside the key.
            String label = tr.method_27523(choice.label(), Math.max(8, w - 4));
            // 9 is the font's line height
            g.method_27534(tr, class_2561.method_43470(label),
                    kx + w / 2, ky + (kr.height() - 9) / 2,
                    sel ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY);
        }
        if (mouseModelBounds != null) {
            MouseModel.render(g, tr,
                    mouseModelBounds.x(), mouseModelBounds.y(),
                    mouseModelBounds.width(), mouseModelBounds.height(),
                    mouseX, mouseY, button -> {
                        // A mouse button shows as selected when the module holds its encoded mouse
                        // code, the same code that mouseClicked toggles.
                        boolean selected = module.isKeySelected(
                                KeybindManager.encodeMouseButton(button.glfwButton()));
                        return new MouseModel.State(true, selected, false);
                    }, module.getActiveColor().getValue(), module.getIdleColor().getValue(),
                    module.getOutlineColor().getValue(), 1F, 0, button -> "", 1F);
        }
        g.method_44380();
        Scrollbar.draw(g, keyboardBounds, KEYBOARD_CONTENT_HEIGHT, keyboardScroll);
    }

    /**
     * Hit order: the scrollbar first, then the mouse model, then the grid keys. The model is
     * tested only when the click lies inside the panel, so parts scrolled out of view don't react.
     */
    @Override public boolean mouseClicked(class_11909 click, boolean doubled) {
        int mouseX = (int) click.comp_4798();
        int mouseY = (int) click.comp_4799();
        if (keyboardScrollbar.mouseClicked(mouseX, mouseY)) return true;
        if (mouseModelBounds != null && SettingsUi.inside(keyboardBounds, mouseX, mouseY)) {
            var button = MouseModel.hitTest(mouseModelBounds.x(), mouseModelBounds.y(),
                    mouseModelBounds.width(), mouseModelBounds.height(), mouseX, mouseY);
            if (button != null) {
                module.toggleKey(KeybindManager.encodeMouseButton(button.glfwButton()));
                ctx.saveConfig();
                ctx.rebuild();
                return true;
            }
        }
        KeystrokesModule.KeyChoice key = keyChoiceAt(mouseX, mouseY);
        if (key != null) {
            module.toggleKey(key.code());
            ctx.saveConfig();
            ctx.rebuild();
            return true;
        }
        // Clicks on empty panel space are still consumed.
        return SettingsUi.inside(keyboardBounds, mouseX, mouseY);
    }

    @Override public boolean mouseDragged(class_11909 click, double offsetX, double offsetY) {
        // Only the vertical position matters for dragging the scrollbar.
        return keyboardScrollbar.mouseDragged((int) click.comp_4799());
    }

    @Override public boolean mouseReleased(class_11909 click) {
        return keyboardScrollbar.mouseReleased();
    }

    /**
     * Each wheel unit moves 24px, and positive amounts scroll up: offset 30 with amount 1 becomes
     * 6, clamped to the same range as the scrollbar. Wheel events anywhere in the page area are
     * consumed.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int mx = (int) mouseX;
        int my = (int) mouseY;
        if (SettingsUi.inside(keyboardBounds, mx, my)) {
            int maxScroll = Math.max(0, KEYBOARD_CONTENT_HEIGHT - keyboardBounds.height());
            keyboardScroll = Math.max(0, Math.min(maxScroll, keyboardScroll - verticalAmount * 24));
            ctx.rebuild();
            return true;
        }
        return SettingsUi.inside(ctx.area(), mx, my);
    }

    /**
     * Returns the first non-mouse key whose on-screen rect contains the point. The panel test
     * comes first so keys scrolled outside the visible area can't be hit.
     */
    private KeystrokesModule.KeyChoice keyChoiceAt(int mouseX, int mouseY) {
        if (!SettingsUi.inside(keyboardBounds, mouseX, mouseY)) return null;
        for (KeystrokesModule.KeyChoice choice : KeystrokesModule.getKeyChoices()) {
            if (KeybindManager.isMouseCode(choice.code())) {
                continue;
            }
            var kr = keyboardKeyRect(choice);
            if (mouseX >= kr.x() && mouseX < kr.x() + kr.width()
                    && mouseY >= kr.y() && mouseY < kr.y() + kr.height()) {
                return choice;
            }
        }
        return null;
    }

    private int keyboardGridWidth() {
        return Math.max(1, keyboardBounds.width() - KEYBOARD_SCROLLBAR_GUTTER);
    }

    /**
     * Drawing and hit testing both go through this, so key rects always match for the same scroll
     * offset.
     */
    private KeyboardLayout.KeyRect keyboardKeyRect(KeystrokesModule.KeyChoice choice) {
        KeyboardLayout.Position position = KeyboardLayout.positionOf(choice.code());
        return KeyboardLayout.keyRect(
                keyboardBounds.x(),
                keyboardBounds.y() - (int) Math.round(keyboardScroll),
                keyboardGridWidth(), 0F, 16F, 0, position, choice.width());
    }
}
