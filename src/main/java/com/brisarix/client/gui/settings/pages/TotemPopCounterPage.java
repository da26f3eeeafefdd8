/*
 * Builds the totem-counter settings tab as four sub-tabs, chosen from a pinned preview strip that
 * also animates a live sample of the counter. Each layout reads the selected tab from the preview
 * and splits the pinned stage into a totem box, an enemy sample box and a replay button. It then
 * lays out that tab's rows through a shared labelled-row helper. The boxes and text widths are
 * kept in fields that renderPinned reads back, so layout has to run before the first pinned
 * render. Replay and render share one start time and timeline step.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.IconTabStrip;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.hud.TotemPopHudElement;
import com.brisarix.client.hud.TotemPreviewTimeline;
import com.brisarix.client.modules.hud.TotemPopCounterModule;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1068;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7532;

/**
 * The totem-counter tab: counter display, pop indicator, low warning and enemy counts.
 */
public final class TotemPopCounterPage implements SettingsPage {
    /** Short pane/row labels keyed by the full setting name. */
    static final Map<String, String> LABELS = Map.ofEntries(
            Map.entry("Show Remaining Totems", "Count"),
            Map.entry("Counter Position", "Position"),
            Map.entry("Normal Totem Color", "Color"),
            Map.entry("Show Totem Pop Indicator", "Pop effect"),
            Map.entry("Show Pop Burst", "Burst"),
            Map.entry("Animation Intensity", "Strength"),
            Map.entry("Animation Duration (ms)", "Length"),
            Map.entry("Low Totem Threshold", "Warn at"),
            Map.entry("Low Totem Warning Color", "Warn color"),
            Map.entry("Low Totem Sound", "Sound"),
            Map.entry("Enemy Counter Color", "Color"));

    /** Chip labels for the counter-position setting. */
    static final Map<String, Map<String, String>> CHIPS = Map.of(
            "Counter Position", Map.of("On Totem", "On totem", "Left", "Left",
                    "Right", "Right", "Above", "Above", "Below", "Below"));

    /**
     * These ids are the strings the layout switch matches on; any id that matches none of its
     * cases, counter included, falls through to the counter tab.
     */
    private static final List<IconTabStrip.Tab> TABS = List.of(
            new IconTabStrip.Tab("counter", "Counter", GuiIcons.ui("tab_counter")),
            new IconTabStrip.Tab("pop", "Pop", GuiIcons.ui("tab_pop")),
            new IconTabStrip.Tab("low", "Low", GuiIcons.ui("tab_low")),
            new IconTabStrip.Tab("enemy", "Enemy", GuiIcons.ui("tab_enemy")));

    /** Edge length of the replay button. */
    private static final int REPLAY_SIZE = 20;
    /** Gap between the animated totem box and the enemy sample scene. */
    private static final int SCENE_GAP = 8;
    /** Head size in pixels for the enemy sample scene. */
    private static final int HEAD_SIZE = 8;

    /** Pixel gap between the sample head and the name. */
    private static final int HEAD_GAP = 3;
    /** Name of the sample enemy player. */
    private static final String SAMPLE_NAME = "Player";
    /** The pop-count tag drawn after the name in the enemy counter color. */
    private static final String SAMPLE_TAG = " [2]";

    private final TotemPopCounterModule module;
    /**
     * Owns the tab strip and the framed stage; its layout returns the selected tab id, and its
     * draw returning null makes renderPinned skip the frame.
     */
    private final PinnedPreview preview = new PinnedPreview("Live Preview", "totem_pop", TABS);
    /** Start time of the preview animation, in millis; replay resets it to now. */
    private long startMillis = System.nanoTime() / 1_000_000L;
    /** Timeline step reached at the last replay. */
    private long startStep;
    /**
     * Cached by layout for renderPinned, which gets no context to fetch it from.
     */
    private class_327 textRenderer;
    private Rect content;
    private Rect totemBox;
    private Rect enemyBox;
    /**
     * Width of the sample name, and of the whole head, gap, name and tag line; the latter is what
     * the enemy sample is fitted to.
     */
    private int nameWidth;
    private int sampleWidth;

    public TotemPopCounterPage(TotemPopCounterModule module) {
        this.module = module;
    }

    @Override
    public int pinnedHeight(Rect area) {
        return preview.pinnedHeight();
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        textRenderer = ctx.textRenderer();
        String tab = preview.layout(ctx);
        layoutPreview(ctx);
        // One row helper per layout, shared by whichever tab method runs, so each tab's rows get
        // their short labels from LABELS.
        LabelledRows rows = new LabelledRows(ctx, area, module, LABELS);
        return switch (tab) {
            case "pop" -> popTab(rows, rowY);
            case "low" -> lowTab(rows, rowY);
            case "enemy" -> enemyTab(ctx, area, rows, rowY);
            default -> counterTab(rows, rowY);
        };
    }

    /** Split the pinned stage into the animated totem box and the sample enemy. */
    private void layoutPreview(SettingsPageContext ctx) {
        content = preview.frame().content(preview.bounds());
        // The replay button and a gap come off the right; the clamp at zero keeps a stage narrower
        // than 28 pixels from giving negative widths. Example: 300-wide content gives 272 here,
        // then a 108-wide totem box and a 164-wide enemy box starting 116 in.
        final int sceneWidth = Math.max(0, content.width() - REPLAY_SIZE - SCENE_GAP);
        final int totemWidth = sceneWidth * 2 / 5;
        totemBox = new Rect(content.x(), content.y(), totemWidth, content.height());
        enemyBox = new Rect(content.x() + totemWidth + SCENE_GAP, content.y(),
                sceneWidth - totemWidth, content.height());
        nameWidth = textRenderer.method_1727(SAMPLE_NAME);
        sampleWidth = HEAD_SIZE + HEAD_GAP + nameWidth + textRenderer.method_1727(SAMPLE_TAG);
        // The replay affordance only means something while the indicator can show at all.
        if (module.isShowIndicator()) {
            // Right-aligned in the content and centred vertically, in the 20 pixels the scene
            // width leaves free.
            final ThemedButton replay = ThemedButton.icon(textRenderer,
                    content.x() + content.width() - REPLAY_SIZE,
                    content.y() + (content.height() - REPLAY_SIZE) / 2, REPLAY_SIZE,
                    GuiIcons.ui("play"), "Replay", this::replay);
            replay.setTooltipText("Replay the pop");
            ctx.addPinnedWidget(replay);
        }
    }

    private void replay() {
        final long now = System.nanoTime() / 1_000_000L;
        // The step reached so far is folded into startStep before the clock resets, so the pop
        // restarts from zero elapsed time while the timeline continues from the step already
        // reached.
        startStep = TotemPreviewTimeline.step(now - startMillis, startStep);
        startMillis = now;
    }

    private int counterTab(LabelledRows rows, int rowY) {
        rowY = rows.toggle(rowY, "Show Remaining Totems", true);
        // With the self counter off, the position and color rows are left out and the tab ends
        // right after the toggle.
        if (!module.isShowSelfCounter()) {
            return rowY;
        }
        rowY = rows.chips(rowY, "Counter Position", CHIPS.get("Counter Position"), Map.of(),
                false);
        return rows.swatch(rowY, "Normal Totem Color");
    }

    private int popTab(LabelledRows rows, int rowY) {
        rowY = rows.toggle(rowY, "Show Totem Pop Indicator", true);
        if (!module.isShowIndicator()) {
            return rowY;
        }
        rowY = rows.toggle(rowY, "Show Pop Burst", false);
        rowY = rows.slider(rowY, "Animation Intensity", LabelledRows::times);
        // Duration is shown truncated to whole milliseconds, e.g. 350.7 becomes 350ms.
        return rows.slider(rowY, "Animation Duration (ms)", value -> (int) value + "ms");
    }

    private int lowTab(LabelledRows rows, int rowY) {
        rowY = rows.slider(rowY, "Low Totem Threshold", value -> "≤" + (int) value);
        rowY = rows.swatch(rowY, "Low Totem Warning Color");
        return rows.toggle(rowY, "Low Totem Sound", false);
    }

    private int enemyTab(SettingsPageContext ctx, Rect area, LabelledRows rows, int rowY) {
        rowY = rows.swatch(rowY, "Enemy Counter Color");
        final ThemedButton reset = ctx.addWidget(new ThemedButton(textRenderer,
                area.x() + 10, rowY, SettingsUi.settingContentWidth(area), 20,
                class_2561.method_43470("Reset enemy counts"), module::resetCounter));
        reset.setTooltipText("Clear the pop counts shown next to other players");
        return rowY + 20 + 6;
    }

    @Override
    public void renderPinned(class_332 context, Rect pinned, int mouseX, int mouseY,
            float delta) {
        // When the preview reports no stage, nothing below runs, so no clip or matrix push is left
        // without its matching reset or pop.
        if (preview.draw(context) == null) {
            return;
        }
        final long elapsed = System.nanoTime() / 1_000_000L - startMillis;
        // Time since the last replay plus the carried step gives the timeline step, which maps to
        // the count shown; progress is measured against the module's animation duration.
        final int count = TotemPreviewTimeline.count(TotemPreviewTimeline.step(elapsed, startStep));
        final float progress = TotemPreviewTimeline.progress(elapsed,
                module.getAnimationDurationMillis());
        // Everything from here to the scissor reset at the end is clipped to the stage content.
        PreviewFrame.clip(context, content);
        final TotemPopHudElement element = module.getElement();
        // The whole counter - totem glyph plus its count - pops live in the box.
        final TotemPopHudElement.CounterLayout layout = element.previewLayout(textRenderer);
        // Fits the counter's own layout size into the totem box with a push that the popMatrix
        // after drawing undoes; the element draws at origin 0,0 inside it.
        PreviewFrame.pushFit(context, totemBox, layout.width(), layout.height(), 3.0F);
        element.renderPreview(context, textRenderer, 0, 0, progress, count,
                TotemPopCounterModule.isFlashOn(System.nanoTime()));
        context.method_51448().popMatrix();
        // A divider, then a sample enemy head and name with the pop tag in the enemy counter color.
        final int dividerX = enemyBox.x() - 4;
        context.method_25294(dividerX, content.y() + 4, dividerX + 1, content.y() + content.height() - 4,
                Theme.BORDER);
        // The head, name and tag line is fitted by its measured width and the head height, and
        // drawn from 0,0 like the counter.
        PreviewFrame.pushFit(context, enemyBox, sampleWidth, HEAD_SIZE, 2.5F);
        class_7532.method_52722(context, class_1068.method_62620(), 0, 0, HEAD_SIZE);
        context.method_25303(textRenderer, SAMPLE_NAME, HEAD_SIZE + HEAD_GAP, 0,
                Theme.TEXT_PRIMARY);
        context.method_25303(textRenderer, SAMPLE_TAG, HEAD_SIZE + HEAD_GAP + nameWidth, 0,
                module.getEnemyCounterColor());
        context.method_51448().popMatrix();
        // Disable the scissor so later drawing is unclipped.
        context.method_44380();
    }
}
