/*
 * Shows a player model that can be turned by dragging beside a screen's buttons, with a cosmetics
 * button and an eye toggle below it. attach and attachToTitle scan the screen's children and stop
 * if a preview is already present. Each computes a PausePreviewLayout and, when one fits, hands
 * the preview and its two buttons to the consumer. Whether the model is shown is stored in client
 * settings and saved on every toggle. On the first render the preview checks for overlap and, if
 * anything overlaps, hides itself and both buttons.
 */
package com.brisarix.client.cosmetics.preview;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.CosmeticsScreen;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.settings.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_1144;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_6382;
import net.minecraft.class_8016;
import net.minecraft.class_8023;

import org.jetbrains.annotations.Nullable;

/**
 * Renders the player beside the menu, with a cosmetics button and an eye toggle
 * below the model.
 */
public final class PausePreview extends class_339 {

    /** Half the width of the centred button column. */
    private static final int COLUMN_HALF = 102;
    /**
     * The screen is kept so its children can be scanned again during the first-render overlap
     * check.
     */
    private final class_437 screen;
    private final PausePreviewLayout layout;
    private final CosmeticPlayerRenderer renderer;
    private final ThemedButton cosmetics;
    private final ThemedButton eye;
    /** Whether the overlap check has run. */
    private boolean checked;

    /**
     * Instances come only from add, after a layout has fit.
     */
    private PausePreview(class_437 screen, PausePreviewLayout layout,
            class_310 client) {
        // The widget's bounds cover only the model area; the two buttons are separate widgets in
        // the row below.
        super(layout.x(), layout.y(), layout.width(), layout.modelHeight(),
                class_2561.method_43470("Cosmetics preview"));
        this.screen = screen;
        this.layout = layout;
        renderer = new CosmeticPlayerRenderer();
        cosmetics = new ThemedButton(client.field_1772, layout.x(), layout.buttonsY(),
                layout.cosmeticsWidth(), 20, class_2561.method_43470("Cosmetics"),
                () -> client.method_1507(new CosmeticsScreen(screen)));
        cosmetics.setPrimary(true);
        eye = ThemedButton.icon(client.field_1772, layout.eyeX(), layout.buttonsY(), 20,
                GuiIcons.ui("eye_on"), "Preview", this::toggle);
        // Sets field_22763 and the eye icon from the saved setting, replacing the placeholder
        // eye_on icon.
        showState();
    }

    /**
     * The pause-menu flavor: placed left of the centred button column, when it fits.
     * Idempotent.
     */
    public static void attach(class_437 screen, Consumer<class_339> add) {
        // The button column is taken to be centre ± COLUMN_HALF; with a screen width of 400 that
        // is 98 to 302.
        int centre = screen.field_22789 / 2;
        // These sentinels survive only when no widget falls in the column, which the check below
        // relies on.
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (class_364 child : screen.method_25396()) {
            // An existing preview ends the scan, which is what makes repeated calls harmless.
            if (child instanceof PausePreview) return;
            // With centre 200, a widget counts when method_46426() is below 302 and method_55442()
            // is above 98; its values feed columnLeft, columnTop and columnBottom.
            if (child instanceof class_339 widget // widgets within the centre column
                    && widget.method_46426() < centre + COLUMN_HALF
                    && widget.method_55442() > centre - COLUMN_HALF) {
                left = Math.min(left, widget.method_46426());
                top = Math.min(top, widget.method_46427());
                bottom = Math.max(bottom, widget.method_55443());
            }
        }
        // With no widget in the column there is nothing to sit beside, so nothing is added.
        if (left == Integer.MAX_VALUE) return;
        PausePreviewLayout layout =
                PausePreviewLayout.fit(screen.field_22789, screen.field_22790, left, top, bottom);
        // fit returns null when the width or model height falls below its minimums.
        if (layout != null) add(screen, layout, add);
    }

    /**
     * The title-screen flavor: same model and buttons, placed by {@link TitlePreviewLayout}
     * around the visible widgets, when it fits. Idempotent.
     */
    public static void attachToTitle(class_437 screen, Consumer<class_339> add) {
        // Only children with field_22764 set contribute rectangles for the title layout to avoid.
        List<Rect> widgets = new ArrayList<>();
        for (class_364 child : screen.method_25396()) {
            if (child instanceof PausePreview) return;
            if (child instanceof class_339 widget && widget.field_22764) {
                widgets.add(new Rect(widget.method_46426(), widget.method_46427(),
                        widget.method_25368(), widget.method_25364()));
            }
        }
        PausePreviewLayout layout =
                TitlePreviewLayout.fit(screen.field_22789, screen.field_22790, widgets);
        if (layout != null) add(screen, layout, add);
    }

    private static void add(class_437 screen, PausePreviewLayout layout,
            Consumer<class_339> add) {
        // The preview is added first, then the cosmetics button, then the eye.
        PausePreview preview = new PausePreview(screen, layout, class_310.method_1551());
        add.accept(preview);
        add.accept(preview.cosmetics);
        add.accept(preview.eye);
    }

    private static boolean shown() {
        return Brisarix.clientSettings().pauseMenuPreview().getValue();
    }

    private void toggle() {
        // Flips the stored setting, saves it immediately and refreshes the eye icon and tooltip.
        Brisarix.clientSettings().pauseMenuPreview().setValue(!shown());
        Brisarix.config().saveClientSettings(Brisarix.clientSettings());
        showState();
    }

    private void showState() {
        boolean shown = shown();
        field_22763 = shown;
        eye.setIcon(GuiIcons.ui(shown ? "eye_on" : "eye_off"));
        eye.setTooltipText(shown ? "Hide preview" : "Show preview");
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // The overlap check is deferred to the first render and runs once per instance; once the
        // group is hidden, it stays hidden for that instance.
        if (!checked) {
            checked = true;
            if (overlapsOtherWidgets()) {
                // Hide entirely rather than draw over another widget.
                eye.field_22764 = false;
                cosmetics.field_22764 = false;
                field_22764 = false;
                return;
            }
        }
        // shown() is read on every frame, so a toggle takes effect on the next draw.
        if (shown()) {
            renderer.draw(context, method_46426(), method_46427(), method_25368(), method_25364());
        }
    }

    /**
     * Whether any other visible widget overlaps the preview's area; the preview's own
     * buttons don't count.
     */
    private boolean overlapsOtherWidgets() {
        // Overlap is tested against the whole group, model plus button row, and the preview's own
        // two buttons are skipped.
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 widget
                    && widget != this && widget != cosmetics && widget != eye
                    && widget.field_22764
                    && layout.overlaps(widget.method_46426(), widget.method_46427(),
                            widget.method_25368(), widget.method_25364())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void method_25349(class_11909 click, double offsetX, double offsetY) {
        // Only the horizontal drag turns the model; an offsetX of 10 lowers yaw by 11 degrees.
        renderer.turn(offsetX);
    }

    @Override
    public void method_25354(class_1144 soundManager) {
    }

    @Nullable
    @Override
    public class_8016 method_48205(class_8023 navigation) {
        // Returns null for every navigation request.
        return null;
    }

    @Override
    protected void method_47399(class_6382 builder) {
        // The narration builder is filled only by method_37021.
        method_37021(builder);
    }
}
