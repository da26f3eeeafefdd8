/*
 * Hosts the animated tweak preview for the shield, totem and fire tweak modules: a framed strip
 * over a row of Auto, Vanilla and Tweak chips, the demo's setting rows, and a button that opens
 * the in-world preview screen. The chips set the hold mode and restart the clock. Each pinned
 * render turns elapsed time into a phase time and a vanilla-or-tweak choice and hands both to the
 * demo. Any other module gets no demo, so no pinned strip or chips, only the button.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.TweakPreviewScreen;
import com.brisarix.client.gui.component.ChipOptions;
import com.brisarix.client.gui.component.ChipRow;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.preview.TweakDemoTimeline;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.modules.visual.FireTweakModule;
import com.brisarix.client.modules.visual.ShieldTweaksModule;
import com.brisarix.client.modules.visual.TotemTweaksModule;

import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The tweak preview tab: a row of chips - Auto | Vanilla | Tweak - chooses whether the
 * preview alternates between the vanilla look and the tweak or holds one of them. The
 * module's {@link TweakDemo} does the drawing.
 */
public final class TweakPreviewPage implements SettingsPage {
    /**
     * The same strings serve as chip labels and as the values that label and hold convert between.
     */
    static final String AUTO = "Auto";
    static final String VANILLA = "Vanilla";
    static final String TWEAK = "Tweak";

    private static final int PREVIEW_HEIGHT = 100;
    private static final int BUTTON_HEIGHT = 18;

    static final ChipOptions SIDES = ChipOptions.of(AUTO, VANILLA, TWEAK)
            .withTooltips(Map.of(
                    AUTO, "Switch between vanilla and your tweak",
                    VANILLA, "Hold the vanilla look",
                    TWEAK, "Hold your tweak"));

    private final com.brisarix.client.core.module.Module module;
    private final TweakDemo demo;
    private final PreviewFrame frame = new PreviewFrame();
    private TweakDemoTimeline.Hold hold = TweakDemoTimeline.Hold.AUTO;
    /** When the preview animation (re)started, in nanos. */
    private long openedAt;
    private Rect previewBounds;
    private class_327 textRenderer;

    public TweakPreviewPage(com.brisarix.client.core.module.Module module) {
        this.module = module;
        // Picks the demo by the module's runtime type; any other module leaves demo null, which
        // pinnedHeight, layout and renderPinned each check.
        demo = switch (module) {
            case ShieldTweaksModule shield -> new ShieldTweakDemo(shield);
            case TotemTweaksModule totem -> new TotemTweakDemo(totem);
            case FireTweakModule fire -> new FireTweakDemo(fire);
            default -> null;
        };
    }

    @Override
    public void onOpen() {
        // A fresh open never inherits the last open's chip: it starts back on Auto.
        hold = TweakDemoTimeline.Hold.AUTO;
        // The clock restarts on every open, so the demo begins at phase time zero.
        openedAt = System.nanoTime();
    }

    @Override
    public int pinnedHeight(Rect area) {
        return demo == null ? 0 : PREVIEW_HEIGHT + BUTTON_HEIGHT;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        textRenderer = ctx.textRenderer();
        if (demo != null) {
            final Rect pinned = ctx.pinned();
            // Chips take the bottom 14 pixels of the pinned area, with a 4-pixel gap above them.
            // Example: a pinned area at y 40 and 118 high puts the chips at 144 and gives a
            // preview 100 high.
            final int chipsY = pinned.y() + pinned.height() - 14;
            previewBounds = new Rect(pinned.x(), pinned.y(), pinned.width(),
                    Math.max(0, chipsY - 4 - pinned.y()));
            ctx.addPinnedWidget(new ChipRow(textRenderer, pinned.x(), chipsY,
                    Math.min(pinned.width(), 180), SIDES,
                    () -> label(hold), value -> {
                        // Choosing a chip also restarts the clock, so the held or alternating view
                        // starts from the beginning of a phase.
                        hold = hold(value);
                        openedAt = System.nanoTime();
                    }));
            rowY = demo.layout(ctx, area, rowY);
        }
        // Added whether or not a demo exists, so every module gets the in-world preview button.
        ctx.addWidget(new ThemedButton(textRenderer, area.x() + 10, rowY, area.width() - 20,
                BUTTON_HEIGHT, class_2561.method_43470("Preview in world"),
                () -> ctx.client().method_1507(new TweakPreviewScreen(ctx.screen(), module))));
        return rowY + BUTTON_HEIGHT + 8;
    }

    @Override
    public void renderPinned(class_332 context, Rect pinned, int mouseX, int mouseY, float delta) {
        // Skips drawing until layout has set the bounds, and whenever the strip is under 30 pixels
        // tall.
        if (demo == null || previewBounds == null || previewBounds.height() < 30) {
            return;
        }
        final long elapsed = (System.nanoTime() - openedAt) / 1_000_000L;
        final long phase = demo.phaseMillis();
        // The side shown and the phase time both come from the same elapsed millis, so the caption
        // and the animation switch together.
        final boolean tweak = TweakDemoTimeline.showsTweak(elapsed, phase, hold);
        frame.setCaption(tweak ? "Your tweak" : "Vanilla", tweak);
        final Rect content = frame.draw(context, textRenderer, previewBounds);
        PreviewFrame.clip(context, content);
        demo.draw(context, content, tweak, TweakDemoTimeline.phaseTime(elapsed, phase));
        // Disarm the scissor - everything after this renders unclipped.
        context.method_44380();
    }

    /** Keep the world behind the settings undimmed. */
    @Override
    public boolean showsWorldUndimmed() {
        return true;
    }

    static String label(TweakDemoTimeline.Hold hold) {
        return switch (hold) {
            case AUTO -> AUTO;
            case VANILLA -> VANILLA;
            case TWEAK -> TWEAK;
        };
    }

    /**
     * Any label other than Vanilla or Tweak, Auto included, maps back to AUTO, so label and hold
     * round-trip for every Hold.
     */
    static TweakDemoTimeline.Hold hold(String label) {
        return switch (label) {
            case VANILLA -> TweakDemoTimeline.Hold.VANILLA;
            case TWEAK -> TweakDemoTimeline.Hold.TWEAK;
            default -> TweakDemoTimeline.Hold.AUTO;
        };
    }

}
