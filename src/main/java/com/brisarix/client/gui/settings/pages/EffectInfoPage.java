/*
 * Builds the Effect Info settings page, with a pinned, animated preview of the HUD status icons
 * and an inventory effect card, above tab-dependent setting rows. layout must run before
 * renderPinned, because it stores the text renderer, the content rectangle, the card name and the
 * card width that rendering reads. Each frame, renderPinned turns elapsed time into a preview
 * tick. refreshSamples rebuilds the sample effect instances for that tick, and the icons and card
 * then draw from those cached instances through the module's preview renderer. The selected tab
 * decides which toggle, chip, swatch or slider rows layout adds.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.IconTabStrip;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.modules.hud.EffectInfoModule;
import com.brisarix.client.modules.hud.EffectInfoPreview;

import java.util.List;
import java.util.Map;

import net.minecraft.class_10799;
import net.minecraft.class_1293;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_329;
import net.minecraft.class_332;

/** Effect Info's page: a pinned live preview of the HUD icons beside an inventory effect card,
 *  and one settings tab each for the timer, the duration bar, the potency and the low-time warning.
 *  Tab contents follow the settings they toggle. */
public final class EffectInfoPage implements SettingsPage {

    /** Short row labels: each row sits under a tab that already names its subject. */
    static final Map<String, String> LABELS = Map.ofEntries(
            Map.entry("Show Timer", "Timer"),
            Map.entry("Timer Position", "Place"),
            Map.entry("Timer Color", "Color"),
            Map.entry("Show Duration Bar", "Bar"),
            Map.entry("Bar Position", "Place"),
            Map.entry("Bar Background", "Back color"),
            Map.entry("Show Potency", "Level"),
            Map.entry("Potency Position", "Corner"),
            Map.entry("Flash When Low", "Flash"),
            Map.entry("Warn Below Seconds", "Warn at"),
            Map.entry("Warn Color", "Warn color"));

    /** Chip labels for the position settings. */
    static final Map<String, Map<String, String>> CHIPS = Map.of(
            "Timer Position", Map.of("Top", "Top", "Bottom", "Bottom"),
            "Bar Position", Map.of("Left", "Left", "Right", "Right", "Top", "Top", "Bottom", "Bottom"),
            "Potency Position", Map.of("Top Left", "Top-left", "Top Right", "Top-right"));

    /**
     * The tab ids here must match the cases in layout's switch; an id that matches no case falls
     * through to the timer tab.
     */
    private static final List<IconTabStrip.Tab> TABS = List.of(
            new IconTabStrip.Tab("timer", "Timer", GuiIcons.ui("tab_timer")),
            new IconTabStrip.Tab("bar", "Bar", GuiIcons.ui("tab_bar")),
            new IconTabStrip.Tab("level", "Level", GuiIcons.ui("tab_level")),
            new IconTabStrip.Tab("low", "Low", GuiIcons.ui("tab_low")));

    /**
     * Drawn as the backing tile behind every HUD icon in the preview strip.
     */
    private static final class_2960 HUD_BACKGROUND = class_2960.method_60656("hud/effect_background");

    /** Vanilla's inventory effect-card background. */
    private static final class_2960 CARD_BACKGROUND = class_2960.method_60656("container/inventory/effect_background");

    /** Vanilla status-icon tiles: 18px of art in a 24px tile at a 25px pitch. */
    private static final int HUD_ICON = 24;
    /**
     * Each icon's left edge is i * 25, so neighbouring 24px tiles leave a 1px gap.
     */
    private static final int HUD_STEP = 25;
    /**
     * Sets the card's height, and it is also the left column that cardWidth reserves for the
     * effect icon.
     */
    private static final int CARD_HEIGHT = 32;
    /**
     * The last icon starts at 25 * (n - 1) and is 24 wide; with four samples that is 25 * 3 + 24 =
     * 99.
     */
    private static final int ICONS_WIDTH = HUD_STEP * (EffectInfoPreview.samples().size() - 1) + HUD_ICON;
    /**
     * Horizontal gap between the last HUD icon and the inventory card.
     */
    private static final int ICONS_TO_CARD = 12;
    /** The sample shown on the inventory card. */
    private static final int CARD_SAMPLE = 2;

    private final EffectInfoModule module;
    private final PinnedPreview preview = new PinnedPreview("Live Preview", "effect_info", TABS);
    /**
     * Holds one instance per sample, at the same index as EffectInfoPreview.samples(), and
     * refreshSamples refills it.
     */
    private final class_1293[] instances = new class_1293[EffectInfoPreview.samples().size()];
    /**
     * A millisecond clock taken from nanoTime; the animation starts when the page is constructed.
     */
    private final long startMillis = System.nanoTime() / 1_000_000L;
    /**
     * Starts at -1 so that the first refreshSamples call always rebuilds the instances and the
     * card time.
     */
    private long shownTick = -1;
    private int shownSeconds = -1;
    private String cardTime = "";

    /**
     * Filled in by layout and only read during rendering.
     */
    private class_327 textRenderer;
    private Rect content;
    private class_2561 cardName;
    private int cardWidth;

    public EffectInfoPage(EffectInfoModule module) {
        this.module = module;
    }

    @Override
    public int pinnedHeight(Rect area) {
        return preview.pinnedHeight();
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        textRenderer = ctx.textRenderer();

        // Lays out the preview and returns the id of the selected tab, which picks the rows below.
        String tab = preview.layout(ctx);
        content = preview.frame().content(preview.bounds());

        // Card name: effect name plus its level, as the inventory card shows it.
        EffectInfoPreview.Sample sample = EffectInfoPreview.samples().get(CARD_SAMPLE);
        // Builds the same text the inventory card shows: the effect name, a space, then the
        // translated level; amplifier 0 uses key "enchantment.level.1".
        cardName = class_2561.method_43473()
                .method_10852(sample.effect().comp_349().method_5560())
                .method_10852(class_2561.method_43470(" "))
                .method_10852(class_2561.method_43471("enchantment.level." + (sample.amplifier() + 1)));
        // Adds the icon column, the wider of the name and a "0:00" time, and 7px of padding; a
        // 60px name gives 32 + 60 + 7 = 99.
        cardWidth = CARD_HEIGHT + Math.max(textRenderer.method_27525(cardName), textRenderer.method_1727("0:00")) + 7;

        LabelledRows rows = new LabelledRows(ctx, area, module, LABELS);
        // Each tab method takes the next free row y and returns the y after its own rows.
        return switch (tab) {
            case "bar" -> barTab(rows, rowY);
            case "level" -> levelTab(rows, rowY);
            case "low" -> lowTab(rows, rowY);
            default -> timerTab(rows, rowY);
        };
    }

    private int timerTab(LabelledRows rows, int rowY) {
        rowY = rows.toggle(rowY, "Show Timer", true);
        // When the feature is off, only its toggle is shown; the dependent rows are hidden until
        // it is turned on again.
        if (!module.isShowTimer()) return rowY;
        rowY = rows.chips(rowY, "Timer Position", CHIPS.get("Timer Position"), Map.of(), false);
        return rows.swatch(rowY, "Timer Color");
    }

    private int barTab(LabelledRows rows, int rowY) {
        rowY = rows.toggle(rowY, "Show Duration Bar", true);
        if (!module.isShowBar()) return rowY;
        rowY = rows.chips(rowY, "Bar Position", CHIPS.get("Bar Position"), Map.of(), false);
        return rows.swatch(rowY, "Bar Background");
    }

    private int levelTab(LabelledRows rows, int rowY) {
        rowY = rows.toggle(rowY, "Show Potency", true);
        if (!module.isShowPotency()) return rowY;
        return rows.chips(rowY, "Potency Position", CHIPS.get("Potency Position"), Map.of(), false);
    }

    private int lowTab(LabelledRows rows, int rowY) {
        rowY = rows.toggle(rowY, "Flash When Low", true);
        if (!module.isWarnFlash()) return rowY;
        // The label cuts the value down to whole seconds, so 4.7 shows as "4s".
        rowY = rows.slider(rowY, "Warn Below Seconds", value -> (int) value + "s");
        return rows.swatch(rowY, "Warn Color");
    }

    @Override
    public void renderPinned(class_332 context, Rect pinned, int mouseX, int mouseY, float delta) {
        // A null result from draw means there is no preview area to fill this frame, so nothing
        // else is drawn.
        if (preview.draw(context) == null) return;

        // The preview tick comes from the milliseconds elapsed since construction, so the
        // animation runs on wall-clock time, not frame count.
        refreshSamples(EffectInfoPreview.tickAt(System.nanoTime() / 1_000_000L - startMillis));

        PreviewFrame.clip(context, content);
        // Clips to the content area and pushes a transform that fits the icons strip, the gap and
        // the card into it; the popMatrix and method_44380 calls at the end undo both.
        PreviewFrame.pushFit(context, content, ICONS_WIDTH + ICONS_TO_CARD + cardWidth, CARD_HEIGHT, 2.0F);

        List<EffectInfoPreview.Sample> samples = EffectInfoPreview.samples();
        // Icons are centred vertically against the card.
        int iconsY = (CARD_HEIGHT - HUD_ICON) / 2;
        for (int i = 0; i < instances.length; i++) {
            int x = i * HUD_STEP;
            // Draws the background tile first, then the 18px effect art inset 3px so it sits
            // centred in the 24px tile, then the module's overlay on top.
            context.method_52706(class_10799.field_56883, HUD_BACKGROUND, x, iconsY, HUD_ICON, HUD_ICON);
            context.method_52706(class_10799.field_56883, class_329.method_71644(samples.get(i).effect()),
                    x + 3, iconsY + 3, 18, 18);
            module.renderPreviewEffect(context, instances[i], x, iconsY, HUD_ICON, HUD_ICON,
                    EffectInfoModule.RenderContext.HUD_ICON, samples.get(i).ticks());
        }
        // The card starts right after the icons strip plus the gap.
        drawCard(context, ICONS_WIDTH + ICONS_TO_CARD, samples.get(CARD_SAMPLE));

        context.method_51448().popMatrix();
        context.method_44380();
    }

    /** Rebuilds the sample instances once per preview tick, and the card's time text once per second. */
    private void refreshSamples(long tick) {
        // Frames inside the same tick reuse the cached instances.
        if (tick == shownTick) return;
        shownTick = tick;
        List<EffectInfoPreview.Sample> samples = EffectInfoPreview.samples();
        for (int i = 0; i < instances.length; i++)
            instances[i] = EffectInfoPreview.instance(samples.get(i), tick);

        // The card sample's duration is treated as game ticks at 20 per second.
        int seconds = instances[CARD_SAMPLE].method_5584() / 20;
        if (seconds != shownSeconds) {
            shownSeconds = seconds;
            // Formats the time as minutes:seconds with a padded second field; 125 gives "2:05" and
            // 600 gives "10:00".
            cardTime = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        }
    }

    private void drawCard(class_332 context, int x, EffectInfoPreview.Sample sample) {
        context.method_52706(class_10799.field_56883, CARD_BACKGROUND, x, 0, cardWidth, CARD_HEIGHT);
        // The module draws its overlay after the card background but before the name, time and
        // icon are drawn over it.
        module.renderPreviewEffect(context, instances[CARD_SAMPLE], x, 0, cardWidth, CARD_HEIGHT,
                EffectInfoModule.RenderContext.INVENTORY_CARD, sample.ticks());
        // The text starts at x + 32, past the icon column that cardWidth reserves; the name goes
        // on the upper line and the grey time on the lower one.
        context.method_27535(textRenderer, cardName, x + 32, 7, -1);
        context.method_25303(textRenderer, cardTime, x + 32, 16, 0xFF808080);
        context.method_52706(class_10799.field_56883, class_329.method_71644(sample.effect()), x + 7, 7, 18, 18);
    }
}
