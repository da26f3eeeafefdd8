/*
 * Shows a draggable, scrollable settings panel for one module, with sliders, toggles and a pop
 * button chosen by whether the module is a TotemTweaksModule, ShieldTweaksModule or
 * FireTweakModule, and every change saves the whole config at once. The static activePreview holds
 * the most recently constructed instance, so isPreviewing and isFirePreviewActive can report
 * whether that preview is the screen now shown. method_25426 sizes and places the panel, then
 * buildControls creates widgets with offsets relative to the panel's top-left corner. moveControls
 * and updateControlVisibility turn those offsets into absolute positions after every drag, scroll
 * and frame. Leaving through Back, Escape or method_25432 stops the pop preview and clears
 * activePreview.
 */
package com.brisarix.client.gui;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.gui.component.SettingSlider;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.mixin.GameRendererAccessor;
import com.brisarix.client.modules.visual.FireTweakModule;
import com.brisarix.client.modules.visual.ShieldTweaksModule;
import com.brisarix.client.modules.visual.TotemTweaksModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_4603;
import net.minecraft.class_5819;
import org.lwjgl.glfw.GLFW;

public final class TweakPreviewScreen extends class_437 {

    /**
     * Upper bound only; controlWidth shrinks it to the screen width minus 16 and never goes below
     * 1.
     */
    private static final int CONTROL_WIDTH = 270;
    private static final int PANEL_PADDING = 10;
    private static final int HEADER_HEIGHT = 24;
    /**
     * Preferred height for the totem panel, which has the most rows; other modules prefer 128, and
     * both are capped by the screen in method_25426.
     */
    private static final int TOTEM_CONTROL_HEIGHT = 390;
    /**
     * Strip at the panel bottom kept for the fixed action buttons and subtracted from the viewport
     * height.
     */
    private static final int ACTION_HEIGHT = 28;
    private static final int MIN_CONTROL_HEIGHT = 120;
    private static final int SCROLLBAR_WIDTH = 7;

    /**
     * Cleared only when it still points at the closing instance, so an older preview closing never
     * clears a newer one.
     */
    private static TweakPreviewScreen activePreview;

    private final class_437 parent;
    private final Module module;
    /**
     * Holds every widget with its panel-relative offset; rebuildControls also uses it to remove
     * the old widgets.
     */
    private final List<PlacedWidget> controls = new ArrayList<>();
    /**
     * Toggle captions, drawn by hand in method_25394 and shifted by the same scroll as the
     * widgets.
     */
    private final List<PreviewLabel> labels = new ArrayList<>();

    private int controlX;
    private int controlY;
    private int controlHeight;
    /**
     * Panel-relative y just past the last content row plus 4 px; it includes the 48 px start
     * offset, not only the rows.
     */
    private int contentHeight;
    /**
     * Kept between 0 and maxContentScroll, and rounded to whole pixels wherever it is applied.
     */
    private double contentScroll;
    private boolean draggingControl;
    private boolean draggingScrollbar;
    /**
     * Cursor minus panel origin at press time, so the panel keeps its grip point instead of
     * jumping to the cursor.
     */
    private double dragOffsetX;
    private double dragOffsetY;
    /**
     * Distance from the thumb top to the cursor at press time, reused on each drag step.
     */
    private int scrollbarGrabOffset;
    /**
     * Set once so a second Back or Escape does not switch screens again.
     */
    private boolean returning;

    public TweakPreviewScreen(class_437 parent, Module module) {
        super(class_2561.method_43470(module.getName() + " Preview"));
        this.parent = parent;
        this.module = module;
        // Registered before method_25426 runs, but the static checks stay false until this
        // instance is the displayed screen.
        activePreview = this;
    }

    /**
     * Compares the module by identity and also requires this preview to be the current screen, so
     * a stale activePreview reads false.
     */
    public static boolean isPreviewing(Module module) {
        return activePreview != null
                && activePreview.module == module
                && class_310.method_1551().field_1755 == activePreview;
    }

    /**
     * Same test as isPreviewing, but it matches any FireTweakModule instead of one given instance.
     */
    public static boolean isFirePreviewActive() {
        return activePreview != null
                && activePreview.module instanceof FireTweakModule
                && class_310.method_1551().field_1755 == activePreview;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int fullPanelHeight = module instanceof TotemTweaksModule
                ? TOTEM_CONTROL_HEIGHT
                : 128;
        // Example: screen height 300 with the totem module gives min(390, 284) = 284; height 100
        // gives max(120, 84) = 120, taller than the screen, and clampPanelY then pins y at 8.
        controlHeight = Math.max(MIN_CONTROL_HEIGHT, Math.min(fullPanelHeight, Math.max(MIN_CONTROL_HEIGHT, this.field_22790 - 16)));
        // Starts the panel 16 px from the right edge, kept at least 8 px inside the screen.
        controlX = clampPanelX(this.field_22789 - controlWidth() - 16);
        controlY = clampPanelY(Math.max(8, (this.field_22790 - controlHeight) / 2));
        // Must run after controlHeight is set, because addActionButtons derives the button row
        // from it.
        buildControls();
    }

    /**
     * Clears both lists and resets the scroll so a rebuild starts from the top, then lays rows out
     * downward from a panel-relative y.
     */
    private void buildControls() {
        controls.clear();
        labels.clear();
        contentScroll = 0;

        // Rows begin 24 px under the 24 px header, leaving room for up to two instruction lines
        // drawn at 10 px spacing.
        int row = 48;
        if (module instanceof TotemTweaksModule tweaks) {
            row = addSlider(tweaks.getTotemSizeSetting(), row);
            row = addSlider(tweaks.getTotemHeightSetting(), row);
            row = addSlider(tweaks.getTotemPopSizeSetting(), row);
            row = addSlider(tweaks.getAnimationSpeedSetting(), row);
            row = addSlider(tweaks.getParticleSizeSetting(), row);
            row = addToggle("Totem Pop Animation", tweaks.getPopAnimationSetting(), row);
            row = addToggle("Disable Totem Rotations", tweaks.getDisableTotemRotationsSetting(), row);
            row = addToggle("Lock Pop Rotation Position", tweaks.getLockPopRotationPositionSetting(), row);
            row = addToggle("Disable Totem Equip Animation", tweaks.getDisableTotemEquipAnimationSetting(), row);
            row = addToggle("Enable Totem Size Pulse", tweaks.getEnableTotemSizePulseSetting(), row);
            row = addSlider(tweaks.getMinimumTotemSizeSetting(), row);
            row = addSlider(tweaks.getMaximumTotemSizeSetting(), row);
            row = addSlider(tweaks.getTotemSizePulseSpeedSetting(), row);
            row = addToggle("Show Local Totem Particles", tweaks.getShowLocalTotemParticlesSetting(), row);

            // Spans the content width; it sits 2 px below the row and the row advances 24 px
            // instead of 19.
            ThemedButton popButton = new ThemedButton(
                    this.field_22793,
                    0,
                    0,
                    contentWidth(),
                    18,
                    class_2561.method_43470("Preview Pop Animation"),
                    this::startPopPreview
            );
            addControl(popButton, PANEL_PADDING, row + 2);
            row += 24;
        } else if (module instanceof ShieldTweaksModule shieldTweaks) {
            row = addSlider(shieldTweaks.getShieldSizeSetting(), row);
            row = addSlider(shieldTweaks.getShieldHeightSetting(), row);
        } else if (module instanceof FireTweakModule fireTweaks) {
            row = addSlider(fireTweaks.getOpacitySetting(), row);
            row = addSlider(fireTweaks.getFireHeightSetting(), row);
        }

        // Totem example: 8 sliders and 6 toggles at 19 px give 266, so 48 + 266 + 24 + 4 = 342
        // against a viewport of 390 - 24 - 28 = 338, which leaves 4 px to scroll.
        contentHeight = row + 4;

        // Visibility is updated only after moveControls, because it tests the widgets' absolute
        // bounds.
        addActionButtons();
        moveControls();
        updateControlVisibility();
    }

    /**
     * The slider spans the content width at the left padding and calls saveConfig on change; the
     * next row starts 19 px lower.
     */
    private int addSlider(DoubleSetting setting, int row) {
        SettingSlider slider = new SettingSlider(
                this.field_22793,
                0,
                0,
                contentWidth(),
                16,
                setting.getName(),
                setting,
                this::saveConfig
        );
        addControl(slider, PANEL_PADDING, row);
        return row + 19;
    }

    /**
     * The switch reads the value through a supplier and writes it back before saving; it is placed
     * 26 px left of the right padding, with its caption 2 px lower on the left.
     */
    private int addToggle(String label, BooleanSetting setting, int row) {
        ToggleSwitch toggle = new ToggleSwitch(
                0,
                0,
                setting::getValue,
                value -> {
                    setting.setValue(value);
                    saveConfig();
                }
        );
        labels.add(new PreviewLabel(label, row + 2));
        addControl(toggle, controlWidth() - PANEL_PADDING - 26, row, false);
        return row + 19;
    }

    private void addActionButtons() {
        // Puts the 18 px buttons 10 px above the panel bottom, inside the 28 px action strip.
        int buttonY = controlHeight - PANEL_PADDING - 18;
        // Splits the content width in two around an 8 px gap; at width 270 that is (270 - 20 - 8)
        // / 2 = 121 each.
        int buttonWidth = Math.max(1, (controlWidth() - PANEL_PADDING * 2 - 8) / 2);
        ThemedButton reset = new ThemedButton(
                this.field_22793,
                0,
                0,
                buttonWidth,
                18,
                class_2561.method_43470("Reset to Default"),
                this::resetToDefaults
        );
        ThemedButton back = new ThemedButton(
                this.field_22793,
                0,
                0,
                buttonWidth,
                18,
                class_2561.method_43470("Back"),
                this::returnToParent
        );
        // Marked fixed so they ignore scrolling and updateControlVisibility always leaves them
        // shown.
        addControl(reset, PANEL_PADDING, buttonY, true);
        addControl(back, PANEL_PADDING + buttonWidth + 8, buttonY, true);
    }

    private void addControl(class_339 widget, int relativeX, int relativeY) {
        addControl(widget, relativeX, relativeY, false);
    }

    private void addControl(class_339 widget, int relativeX, int relativeY, boolean fixed) {
        controls.add(new PlacedWidget(widget, relativeX, relativeY, fixed));
        // Registered through the inherited method so rebuildControls can later remove the same
        // instance with method_37066.
        method_37063(widget);
    }

    private void moveControls() {
        for (PlacedWidget placed : controls) {
            // Example: controlY 100, relativeY 67 and contentScroll 4 put a scrolling widget at y
            // 163, while a fixed one stays at 167.
            int scroll = placed.fixed() ? 0 : (int) Math.round(contentScroll);
            placed.widget().method_48229(controlX + placed.relativeX(), controlY + placed.relativeY() - scroll);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        Rect control = controlBounds();
        // Repositions every frame so panel drags and scroll changes show even when no handler
        // moved the widgets.
        moveControls();
        updateControlVisibility();
        context.method_25294(control.x, control.y, control.x + control.width, control.y + control.height, Theme.PANEL_RAISED);
        drawBorder(context, control, Theme.ACCENT);
        context.method_25294(control.x, control.y, control.x + control.width, control.y + HEADER_HEIGHT, Theme.PANEL);
        context.method_27535(this.field_22793, class_2561.method_43470(module.getName()), control.x + PANEL_PADDING, control.y + 7, Theme.TEXT_PRIMARY);
        // Uses the same check as the instruction lines, so "Waiting" and the instructions always
        // appear together.
        String status = hasRequiredItem() ? "Live" : "Waiting";
        int statusWidth = this.field_22793.method_1727(status);
        context.method_27535(this.field_22793, class_2561.method_43470(status), control.x + control.width - PANEL_PADDING - statusWidth, control.y + 8, hasRequiredItem() ? Theme.ACCENT_BRIGHT : Theme.TEXT_SECONDARY);
        if (!hasRequiredItem()) {
            String[] instructions = instructionLines();
            for (int index = 0; index < instructions.length; index++) {
                context.method_27535(this.field_22793, class_2561.method_43470(instructions[index]), control.x + PANEL_PADDING, control.y + HEADER_HEIGHT + 4 + index * 10, Theme.TEXT_SECONDARY);
            }
        }
        Rect viewport = contentViewport();
        // Scrollable content is clipped to the viewport; fixed action buttons are drawn afterwards
        context.method_44379(viewport.x, viewport.y, viewport.x + viewport.width, viewport.y + viewport.height);
        // Labels are not hidden when they leave the viewport, so the scissor can cut them partly,
        // unlike widgets.
        for (PreviewLabel label : labels) {
            context.method_27535(this.field_22793, class_2561.method_43470(label.text()), control.x + PANEL_PADDING, control.y + label.relativeY() - (int) Math.round(contentScroll), Theme.TEXT_PRIMARY);
        }
        for (PlacedWidget placed : controls) {
            // A scrolling widget even partly outside the viewport has field_22764 cleared by
            // updateControlVisibility, so it is skipped, not clipped.
            if (!placed.fixed() && placed.widget().field_22764) {
                placed.widget().method_25394(context, mouseX, mouseY, delta);
            }
        }
        context.method_44380();
        for (PlacedWidget placed : controls) {
            if (placed.fixed() && placed.widget().field_22764) {
                placed.widget().method_25394(context, mouseX, mouseY, delta);
            }
        }
        drawScrollbar(context);
    }

    /**
     * Empty body, so this method draws nothing behind the panel.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /**
     * Works only for the totem module and only when field_22787 and its field_1773 exist; it
     * reaches the overlay renderer through the mixin accessor.
     */
    private void startPopPreview() {
        if (!(module instanceof TotemTweaksModule) || this.field_22787 == null || this.field_22787.field_1773 == null) {
            return;
        }
        class_4603 overlayRenderer = ((GameRendererAccessor) this.field_22787.field_1773).brisarix$getOverlayRenderer();
        overlayRenderer.method_70938(new class_1799(class_1802.field_8288), class_5819.method_43047());
    }

    /**
     * Without field_1724 this is false; the fire module needs no item, the totem module checks
     * both hands for field_8288, and every other module checks both hands for field_8255.
     */
    private boolean hasRequiredItem() {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) {
            return false;
        }
        if (module instanceof FireTweakModule) {
            return true;
        }
        class_1799 mainHand = this.field_22787.field_1724.method_6047();
        class_1799 offHand = this.field_22787.field_1724.method_6079();
        if (module instanceof TotemTweaksModule) {
            return mainHand.method_31574(class_1802.field_8288) || offHand.method_31574(class_1802.field_8288);
        }
        return mainHand.method_31574(class_1802.field_8255) || offHand.method_31574(class_1802.field_8255);
    }

    private String[] instructionLines() {
        if (module instanceof FireTweakModule) {
            // Empty, because hasRequiredItem is always true for this module when a player exists.
            return new String[0];
        }
        if (module instanceof TotemTweaksModule) {
            return new String[] {
                "Hold a Totem of Undying",
                "to preview changes"
            };
        }
        return new String[] {
            "Hold a shield to preview changes"
        };
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void resetToDefaults() {
        for (Setting setting : module.getSettings()) {
            setting.reset();
        }
        saveConfig();
        rebuildControls();
    }

    private void rebuildControls() {
        // Removal must happen before buildControls clears the list, or the old widgets would stay
        // registered with nothing referencing them here.
        for (PlacedWidget placed : controls) {
            method_37066(placed.widget());
        }
        buildControls();
    }

    private void saveConfig() {
        // Writes modules, keybinds and HUD together, and runs on every single slider or toggle
        // change.
        Brisarix.config().save(Brisarix.modules(), Brisarix.keybinds(), Brisarix.hud());
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Order matters: the header drag wins over the scrollbar, and both win over the inherited
        // widget dispatch.
        if (isControlHeader(click.comp_4798(), click.comp_4799())) {
            draggingControl = true;
            dragOffsetX = click.comp_4798() - controlX;
            dragOffsetY = click.comp_4799() - controlY;
            return true;
        }
        ScrollbarGeometry scrollbar = scrollbarGeometry();
        if (scrollbar != null && scrollbar.track().contains(click.comp_4798(), click.comp_4799())) {
            if (scrollbar.thumb().contains(click.comp_4798(), click.comp_4799())) {
                draggingScrollbar = true;
                scrollbarGrabOffset = (int) Math.round(click.comp_4799()) - scrollbar.thumb().y();
            } else {
                // A click on the track outside the thumb centres the thumb on the cursor by using
                // half its height as the grab offset.
                setScrollFromScrollbar(click.comp_4799(), scrollbar.thumb().height() / 2);
            }
            return true;
        }
        if (super.method_25402(click, doubled)) {
            return true;
        }
        // Clicks elsewhere inside the panel are consumed so they do not fall through.
        return controlBounds().contains(click.comp_4798(), click.comp_4799());
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (draggingControl) {
            // Each drag step places the panel at cursor minus the stored offset, then clamps it to
            // the screen margins.
            controlX = clampPanelX((int) Math.round(click.comp_4798() - dragOffsetX));
            controlY = clampPanelY((int) Math.round(click.comp_4799() - dragOffsetY));
            moveControls();
            updateControlVisibility();
            return true;
        }
        if (draggingScrollbar) {
            setScrollFromScrollbar(click.comp_4799(), scrollbarGrabOffset);
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Release ends whichever drag is active; only one of the two can be set, because the press
        // handler returns after setting either.
        if (draggingControl) {
            draggingControl = false;
            return true;
        }
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (contentViewport().contains(mouseX, mouseY)) {
            // Each wheel unit moves 18 px, and a positive amount scrolls toward the top; from
            // scroll 4, an amount of -1 gives 22, clamped to the 4 px maximum.
            contentScroll = clamp(contentScroll - verticalAmount * 18.0, 0.0, maxContentScroll());
            moveControls();
            updateControlVisibility();
            return true;
        }
        // Wheel events over the header or action strip are consumed without scrolling.
        return controlBounds().contains(mouseX, mouseY);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Escape goes through returnToParent so the pop preview stops and activePreview is
        // cleared.
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            returnToParent();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private boolean isControlHeader(double x, double y) {
        // Half-open ranges, like Rect.contains, covering the full panel width and the 24 px
        // header.
        return x >= controlX && x < controlX + controlWidth()
                && y >= controlY && y < controlY + HEADER_HEIGHT;
    }

    private Rect controlBounds() {
        return new Rect(controlX, controlY, controlWidth(), controlHeight);
    }

    private int controlWidth() {
        return Math.max(1, Math.min(CONTROL_WIDTH, this.field_22789 - 16));
    }

    private int contentWidth() {
        return Math.max(1, controlWidth() - PANEL_PADDING * 2);
    }

    private Rect contentViewport() {
        // Lies between the header and the action strip; a 128 px panel gives 128 - 24 - 28 = 76.
        return new Rect(controlX, controlY + HEADER_HEIGHT, controlWidth(), Math.max(1, controlHeight - HEADER_HEIGHT - ACTION_HEIGHT));
    }

    private int maxContentScroll() {
        // Zero when the content fits, which also makes scrollbarGeometry return null.
        return Math.max(0, contentHeight - contentViewport().height());
    }

    private ScrollbarGeometry scrollbarGeometry() {
        Rect viewport = contentViewport();
        // No scrollbar when the content fits or the viewport is narrower than the bar itself.
        if (contentHeight <= viewport.height() || viewport.width() < SCROLLBAR_WIDTH) {
            return null;
        }
        Rect track = new Rect(viewport.x() + viewport.width() - SCROLLBAR_WIDTH, viewport.y(), SCROLLBAR_WIDTH, viewport.height());
        // Thumb height is viewport squared over content height, at least 18 and at most the
        // viewport; in the totem case 338 * 338 / 342 = 334, so range is 4 and thumbY offset
        // equals the scroll.
        int thumbHeight = Math.max(18, viewport.height() * viewport.height() / Math.max(1, contentHeight));
        thumbHeight = Math.min(viewport.height(), thumbHeight);
        int range = Math.max(1, track.height() - thumbHeight);
        int thumbY = track.y() + (int) Math.round(range * contentScroll / Math.max(1, maxContentScroll()));
        return new ScrollbarGeometry(track, new Rect(track.x(), thumbY, track.width(), thumbHeight), maxContentScroll());
    }

    private void drawScrollbar(class_332 context) {
        ScrollbarGeometry scrollbar = scrollbarGeometry();
        if (scrollbar == null) {
            return;
        }
        context.method_25294(scrollbar.track().x(), scrollbar.track().y(),
                scrollbar.track().x() + scrollbar.track().width(),
                scrollbar.track().y() + scrollbar.track().height(), Theme.PANEL);
        context.method_25294(scrollbar.thumb().x(), scrollbar.thumb().y(),
                scrollbar.thumb().x() + scrollbar.thumb().width(),
                scrollbar.thumb().y() + scrollbar.thumb().height(), Theme.ACCENT);
    }

    private void setScrollFromScrollbar(double mouseY, int grabOffset) {
        ScrollbarGeometry scrollbar = scrollbarGeometry();
        if (scrollbar == null) {
            return;
        }
        // Inverse of scrollbarGeometry: the clamped thumb top becomes a fraction of the range
        // times maxScroll, so with range 4 and maxScroll 4 an offset of 2 gives scroll 2.
        int range = Math.max(1, scrollbar.track().height() - scrollbar.thumb().height());
        int thumbY = clamp((int) Math.round(mouseY) - grabOffset, scrollbar.track().y(), scrollbar.track().y() + range);
        contentScroll = (double) (thumbY - scrollbar.track().y()) / range * scrollbar.maxScroll();
        moveControls();
        updateControlVisibility();
    }

    private void updateControlVisibility() {
        Rect viewport = contentViewport();
        for (PlacedWidget placed : controls) {
            class_339 widget = placed.widget();
            // Fixed widgets stay shown; others only when entirely inside the viewport, and both
            // flags are set to the same value.
            boolean visible = placed.fixed() || isWidgetInside(widget, viewport);
            widget.field_22764 = visible;
            widget.field_22763 = visible;
        }
    }

    private boolean isWidgetInside(class_339 widget, Rect viewport) {
        return widget.method_46426() >= viewport.x()
                && widget.method_46427() >= viewport.y()
                && widget.method_46426() + widget.method_25368() <= viewport.x() + viewport.width()
                && widget.method_46427() + widget.method_25364() <= viewport.y() + viewport.height();
    }

    private int clampPanelX(int x) {
        // Keeps an 8 px margin; if the screen is narrower than the panel plus 16, the inner max
        // forces the bound to 8, so x is pinned to 8.
        return Math.max(8, Math.min(Math.max(8, this.field_22789 - controlWidth() - 8), x));
    }

    private int clampPanelY(int y) {
        return Math.max(8, Math.min(Math.max(8, this.field_22790 - controlHeight - 8), y));
    }

    /**
     * If minimum exceeds maximum, the minimum wins because it is applied last.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * The guard stops a repeated call before it switches screens twice.
     */
    private void returnToParent() {
        if (returning) {
            return;
        }
        returning = true;
        stopPopPreview();
        if (activePreview == this) {
            activePreview = null;
        }
        this.field_22787.method_1507(parent);
    }

    @Override
    public void method_25432() {
        // Repeats the cleanup from returnToParent so it also happens when this method runs without
        // returnToParent.
        stopPopPreview();
        if (activePreview == this) {
            activePreview = null;
        }
        super.method_25432();
    }

    private record Rect(int x, int y, int width, int height) {

        /**
         * Half-open bounds, so the right and bottom edge pixels are outside.
         */
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    private void drawBorder(class_332 context, Rect rect, int color) {
        // Four 1 px lines drawn inside the rectangle's edges, top and bottom first, then left and
        // right.
        context.method_25294(rect.x, rect.y, rect.x + rect.width, rect.y + 1, color);
        context.method_25294(rect.x, rect.y + rect.height - 1, rect.x + rect.width, rect.y + rect.height, color);
        context.method_25294(rect.x, rect.y, rect.x + 1, rect.y + rect.height, color);
        context.method_25294(rect.x + rect.width - 1, rect.y, rect.x + rect.width, rect.y + rect.height, color);
    }

    private void stopPopPreview() {
        // Same guards as startPopPreview, so closing a non-totem preview never touches the overlay
        // renderer.
        if (!(module instanceof TotemTweaksModule) || this.field_22787 == null || this.field_22787.field_1773 == null) {
            return;
        }
        class_4603 overlayRenderer = ((GameRendererAccessor) this.field_22787.field_1773).brisarix$getOverlayRenderer();
        overlayRenderer.method_70940();
    }

    // Fixed widgets stay in place while the content area scrolls
    private record PlacedWidget(class_339 widget, int relativeX, int relativeY, boolean fixed) {
    }

    /**
     * Carries maxScroll so setScrollFromScrollbar maps back with the same value the thumb was
     * placed from.
     */
    private record ScrollbarGeometry(Rect track, Rect thumb, int maxScroll) {
    }

    /**
     * relativeY is measured from the panel top, like the widget offsets, before the scroll is
     * subtracted.
     */
    private record PreviewLabel(String text, int relativeY) {
    }
}
