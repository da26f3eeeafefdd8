/*
 * Builds the page for a module that blocks item clicks by mouse button. It shows a label and a
 * mouse model, and clicking LMB or RMB toggles protection for that GLFW button. Every other mouse
 * button is drawn disabled and ignores clicks. layout computes the model bounds that renderContent
 * and mouseClicked both read, and each toggle saves the config and rebuilds.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.MouseModel;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.utility.NoItemClicksModule;

import net.minecraft.class_11909;
import net.minecraft.class_332;

public final class NoItemClicksPage implements SettingsPage {
    private final NoItemClicksModule module;
    private SettingsPageContext ctx;
    private Rect mouseModelBounds;

    public NoItemClicksPage(NoItemClicksModule module) {
        this.module = module;
    }

    @Override public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        this.ctx = ctx;
        ctx.addLabel("Protected Inventory Buttons",
                "Select LMB or RMB. Dragging remains available; unsupported mouse buttons stay disabled.",
                area.x() + 10, rowY, SettingsUi.settingsTextWidth(area));
        // Width is up to 150 and 20 less than the area; height keeps the 92:82 ratio, so 150 gives
        // 134.
        int width = Math.min(150, area.width() - 20);
        int height = Math.round(width * 82f / 92f);
        // The model is centered horizontally 18px below the label, and the returned y sits 10px
        // under it.
        mouseModelBounds = new Rect(area.x() + (area.width() - width) / 2, rowY + 18, width, height);
        return mouseModelBounds.y() + mouseModelBounds.height() + 10;
    }

    @Override public void renderContent(class_332 g, int mouseX, int mouseY, float delta) {
        if (mouseModelBounds == null) return;
        // With an overlay open, the pointer is moved to Integer.MIN_VALUE so no button shows
        // hover.
        boolean overlay = ctx.overlayOpen();
        MouseModel.render(g, ctx.textRenderer(),
                mouseModelBounds.x(), mouseModelBounds.y(),
                mouseModelBounds.width(), mouseModelBounds.height(),
                overlay ? Integer.MIN_VALUE : mouseX, overlay ? Integer.MIN_VALUE : mouseY,
                button -> {
                    boolean selectable = button == MouseModel.Button.LMB || button == MouseModel.Button.RMB;
                    boolean active = selectable && module.isProtected(button.glfwButton());
                    return selectable ? new MouseModel.State(true, active, false) : MouseModel.State.disabled();
                }, Theme.ACCENT_BRIGHT, Theme.INACTIVE);
    }

    @Override public boolean mouseClicked(class_11909 click, boolean doubled) {
        // Clicks before the first layout are not consumed.
        if (mouseModelBounds == null) return false;
        int mouseX = (int) click.comp_4798();
        int mouseY = (int) click.comp_4799();
        MouseModel.Button button = MouseModel.hitTest(mouseModelBounds.x(), mouseModelBounds.y(),
                mouseModelBounds.width(), mouseModelBounds.height(), mouseX, mouseY);
        // This also covers a null hit. Such clicks are consumed only when they land inside the
        // model's bounds.
        if (button != MouseModel.Button.LMB && button != MouseModel.Button.RMB) {
            return SettingsUi.inside(mouseModelBounds, mouseX, mouseY);
        }
        int glfwButton = button.glfwButton();
        module.setProtected(glfwButton, !module.isProtected(glfwButton));
        ctx.saveConfig();
        ctx.rebuild();
        return true;
    }
}
