/*
 * Draws one module as a fixed-height card and routes clicks on it by region: the star, the On/Off
 * button, or anything else, which opens the settings. Favourite state and settings navigation
 * belong to the hosting menu through the Actions callbacks. Enabling is done on the module
 * directly and saved at once. Rendering and the hit tests both work out each part's rectangle from
 * the tile's current x, y and width with the same constants, so they stay in step after moveTo.
 */
package com.brisarix.client.gui.component;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.gui.Theme;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * A module's card in the menu grid: name, icon, favourite star, a settings button and an On/Off
 * button. A click on the body opens the settings too.
 */
public class ModuleTile extends class_339 {

    /** What the tile asks of the menu it sits in. */
    public interface Actions {
        void openSettings(Module module);

        boolean isFavourite(Module module);

        void toggleFavourite(Module module);
    }

    /** The grid lays tiles out at this height. */
    private static final int HEIGHT = 92;

    private static final int PAD = 6;
    private static final int STAR = 12;
    private static final int ICON = 36;
    /** Height of the bottom row's buttons, and the settings button's width. */
    private static final int BUTTON = 16;
    private static final class_2960 GEAR = GuiIcons.ui("gear");

    private final class_327 textRenderer;
    private final Module module;
    private final Actions actions;
    /**
     * Fixed at construction; the NEW chip is drawn only when this is true.
     */
    private final boolean isNew;

    public ModuleTile(class_327 textRenderer, int x, int y, int width, Module module, Actions actions,
                      boolean isNew) {
        // The height is always HEIGHT; only the width comes from the caller.
        super(x, y, width, HEIGHT, class_2561.method_43470(module.getName()));
        this.textRenderer = textRenderer;
        this.module = module;
        this.actions = actions;
        this.isNew = isNew;
    }

    /** The parts' positions follow from the tile's, so moving the tile moves them all. */
    public void moveTo(int x, int y) {
        method_48229(x, y);
    }

    /** What the part under the pointer does, or the module's description over the body. */
    public String tooltipAt(int mouseX, int mouseY) {
        // Regions are tested in the same order as clicks, star first. The gear gets its own
        // tooltip here, although a click on it falls to the settings branch like the body.
        if (onStar(mouseX, mouseY)) {
            return actions.isFavourite(module) ? "Remove from favourites" : "Add to favourites";
        }
        if (onGear(mouseX, mouseY)) return "Open settings";
        if (onToggle(mouseX, mouseY)) return module.isEnabled() ? "Turn off" : "Turn on";
        return module.getDescription();
    }

    @Override
    public void method_25348(class_11909 click, boolean doubleClick) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        // Only the star and the toggle are tested; everything else, the gear included, reaches
        // openSettings, so no gear branch is needed.
        if (onStar(mouseX, mouseY)) {
            actions.toggleFavourite(module);
        } else if (onToggle(mouseX, mouseY)) {
            module.setEnabled(!module.isEnabled());
            // Saved at once, like every other enable switch.
            Brisarix.config().save(Brisarix.modules(), Brisarix.keybinds(), Brisarix.hud());
        } else {
            actions.openSettings(module);
        }
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        boolean on = module.isEnabled();
        boolean hovered = method_49606() && field_22763;

        context.method_25294(x, y, x + w, y + HEIGHT, Theme.PANEL_RAISED);
        context.method_73198(x, y, w, HEIGHT, hovered ? Theme.ACCENT_BRIGHT : Theme.BORDER);

        // Name at the top left, leaving room for the star.
        String name = textRenderer.method_27523(module.getName(), Math.max(1, w - PAD * 2 - STAR - 4));
        context.method_51433(textRenderer, name, x + PAD, y + PAD + 1, on ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED, true);
        GuiIcons.draw(context, GuiIcons.ui(actions.isFavourite(module) ? "fav_on" : "fav_off"),
                x + w - PAD - STAR, y + PAD, STAR, STAR);
        if (isNew) {
            // The chip sits 12 pixels below the name's top padding.
            PreviewFrame.drawChip(context, textRenderer, "NEW", x + PAD, y + PAD + 12, true);
        }

        // The icon is dimmed while the module is off.
        GuiIcons.draw(context, ModuleIconResources.sprite(module.getName()), x + (w - ICON) / 2, y + 26,
                ICON, ICON, on ? GuiIcons.UNTINTED : 0x70FFFFFF);

        // The bottom row sits PAD above the tile's bottom: with HEIGHT 92 it runs from y+70 to
        // y+86.
        int buttonY = y + HEIGHT - PAD - BUTTON;
        int gearX = x + PAD;
        context.method_25294(gearX, buttonY, gearX + BUTTON, buttonY + BUTTON, Theme.PANEL);
        context.method_73198(gearX, buttonY, BUTTON, BUTTON,
                hovered && onGear(mouseX, mouseY) ? Theme.ACCENT_BRIGHT : Theme.BORDER);
        GuiIcons.draw(context, GEAR, gearX + 2, buttonY + 2, BUTTON - 4, BUTTON - 4, Theme.TEXT_SECONDARY);

        int toggleX = toggleX();
        // The toggle fills the rest of the row, from after the gear and a 4-pixel gap to PAD
        // before the right edge. At w=120 that is 120-6-16-4-6 = 88 pixels.
        int toggleWidth = x + w - PAD - toggleX;
        context.method_25294(toggleX, buttonY, toggleX + toggleWidth, buttonY + BUTTON, on ? Theme.ACCENT : Theme.INACTIVE);
        context.method_73198(toggleX, buttonY, toggleWidth, BUTTON,
                on || hovered && onToggle(mouseX, mouseY) ? Theme.ACCENT_BRIGHT : Theme.BORDER);
        String state = on ? "On" : "Off";
        // The label is centred in the button; (BUTTON - 8) / 2 = 4 treats the text as 8 pixels
        // tall inside the 16-pixel button.
        context.method_51433(textRenderer, state, toggleX + (toggleWidth - textRenderer.method_1727(state)) / 2,
                buttonY + (BUTTON - 8) / 2, on ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED, true);
    }

    /**
     * Shared by drawing and onToggle, so the button's left edge is worked out in one place.
     */
    private int toggleX() {
        return method_46426() + PAD + BUTTON + 4;
    }

    private boolean onStar(double mouseX, double mouseY) {
        int starX = method_46426() + method_25368() - PAD - STAR;
        int starY = method_46427() + PAD;
        // Two pixels of slack around the small star.
        return mouseX >= starX - 2 && mouseX < starX + STAR + 2 && mouseY >= starY - 2 && mouseY < starY + STAR + 2;
    }

    private boolean onGear(double mouseX, double mouseY) {
        int gearX = method_46426() + PAD;
        int buttonY = method_46427() + HEIGHT - PAD - BUTTON;
        // The same rectangle that is drawn for the gear, with the right and bottom edges
        // exclusive.
        return mouseX >= gearX && mouseX < gearX + BUTTON && mouseY >= buttonY && mouseY < buttonY + BUTTON;
    }

    private boolean onToggle(double mouseX, double mouseY) {
        int buttonY = method_46427() + HEIGHT - PAD - BUTTON;
        return mouseX >= toggleX() && mouseX < method_46426() + method_25368() - PAD
                && mouseY >= buttonY && mouseY < buttonY + BUTTON;
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
