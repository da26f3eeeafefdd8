/*
 * Builds the Armor HUD settings page, which sits beside a pinned live preview. Each layout call
 * records the client, takes the current tab id from the preview's tab strip and hands one
 * LabelledRows helper to the matching tab method. Each row call returns the next y, so the page
 * height grows row by row. Rows tied to another setting appear only while the module reports that
 * setting on. renderPinned uses the client and tab from the latest layout call to draw the
 * module's element inside a cached, fitted composition.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.IconTabStrip;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.hud.ArmorHudElement;
import com.brisarix.client.hud.ArmorPreviewLayout;
import com.brisarix.client.modules.hud.ArmorHudModule;

import java.util.List;
import java.util.Map;

import net.minecraft.class_10799;
import net.minecraft.class_1306;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** The Armor HUD editor: tabbed settings beside a pinned live preview. */
public final class ArmorHudPage implements SettingsPage {

    /** Shorter labels shown in place of the setting names. */
    static final Map<String, String> LABELS = Map.ofEntries(
            Map.entry("Layout Mode", "Mode"),
            Map.entry("Hotbar Anchor", "Side"),
            Map.entry("Reverse Order", "Reverse"),
            Map.entry("Slot Spacing", "Spacing"),
            Map.entry("Icon Scale", "Size"),
            Map.entry("Show Hands", "Hands"),
            Map.entry("Offhand Behavior", "Offhand"),
            Map.entry("Show Slots", "Show"),
            Map.entry("Show Empty Slot Icons", "Empty icons"),
            Map.entry("Background Style", "Background"),
            Map.entry("Background Color", "Color"),
            Map.entry("Show Durability Number", "Numbers"),
            Map.entry("Durability Display", "Show"),
            Map.entry("Number Position", "Position"),
            Map.entry("Color By Durability", "Color coded"),
            Map.entry("Show Low Durability Warning", "Warning"),
            Map.entry("Warning Bob Intensity", "Bob"),
            Map.entry("Warning Below Durability", "Below"),
            Map.entry("Warning Below Percentage", "Below %"),
            Map.entry("Push Boss Bars", "Boss bars"),
            Map.entry("Push Status Effects", "Effects"),
            Map.entry("Push Subtitles", "Subtitles"));

    // Each setting's choices, mapped from option name to the label shown on the button.
    static final Map<String, Map<String, String>> CHIPS = Map.of(
            "Layout Mode", Map.of(
                    "Horizontal Hotbar", "Hotbar", "Vertical Side Panel", "Side",
                    "Free HUD Layout", "Free"),
            "Hotbar Anchor", Map.of("Left of Vanilla Hotbar", "Left",
                    "Right of Vanilla Hotbar", "Right"),
            "Offhand Behavior", Map.of("Hide Offhand", "Hide",
                    "Show Offhand", "Show", "Show Offhand Only When Occupied", "If held"),
            "Show Slots", Map.of("Not Empty", "Worn", "Always", "Always",
                    "If Any Present", "If any", "Damaged Pieces", "Damaged"),
            "Background Style", Map.of("Flat", "Flat", "Hotbar", "Hotbar", "None", "None"),
            "Durability Display", Map.of("Number", "Number", "Percentage", "%",
                    "Number + Percentage", "Both"),
            "Number Position", Map.of("Automatic", "Auto", "Left", "Left",
                    "Right", "Right", "Top", "Top", "Bottom", "Bottom"));

    /**
     * Hover tips keyed by setting and then by option name; options without an entry get no tip.
     * Settings missing from this map are given Map.of() at their call sites, because TIPS.get
     * would return null for them.
     */
    private static final Map<String, Map<String, String>> TIPS = Map.of(
            "Layout Mode", Map.of("Horizontal Hotbar", "A row beside the vanilla hotbar",
                    "Vertical Side Panel", "A column you place yourself",
                    "Free HUD Layout", "A row you place yourself"),
            "Offhand Behavior", Map.of("Show Offhand Only When Occupied",
                    "Only when the offhand holds something"),
            "Show Slots", Map.of("Not Empty", "Only the pieces you wear",
                    "If Any Present", "Every slot once you wear any piece",
                    "Damaged Pieces", "Only almost-broken pieces"),
            "Durability Display", Map.of("Percentage", "Percentage",
                    "Number + Percentage", "Number and percentage"),
            "Number Position", Map.of("Automatic", "Above a row, left of a column"));

    /**
     * The ids here are the strings that layout switches on; an unmatched id falls through to the
     * Layout tab.
     */
    private static final List<IconTabStrip.Tab> TABS = List.of(
            new IconTabStrip.Tab("layout", "Layout", GuiIcons.ui("tab_layout")),
            new IconTabStrip.Tab("slots", "Slots", GuiIcons.ui("tab_slots")),
            new IconTabStrip.Tab("style", "Style", GuiIcons.ui("tab_style")),
            new IconTabStrip.Tab("durability", "Durability", GuiIcons.ui("tab_durability")),
            new IconTabStrip.Tab("warning", "Warning", GuiIcons.ui("tab_warning")),
            new IconTabStrip.Tab("push", "Push", GuiIcons.ui("tab_push")));

    /**
     * The settings source and target: each tab method reads its flags to decide which dependent
     * rows to show.
     */
    private final ArmorHudModule module;
    /**
     * Holds the tab strip, so it is the source of the selected tab id and of the pinned area
     * height.
     */
    private final PinnedPreview preview = new PinnedPreview("Live Preview", "armor_hud", TABS);
    /**
     * Overwritten on every layout call and read by lowPreview while rendering.
     */
    private String tab = "layout";
    /**
     * Set only in layout, so renderPinned dereferences null if it runs before the first layout.
     */
    private class_310 client;

    public ArmorHudPage(ArmorHudModule module) {
        this.module = module;
    }

    @Override
    public int pinnedHeight(Rect area) {
        // The area is ignored; the height depends only on the preview frame.
        return preview.pinnedHeight();
    }

    @Override
    public int layout(SettingsPageContext context, Rect area, int y) {
        client = context.client();
        // Asking the preview first lets a tab click change which rows are built in this same pass.
        tab = preview.layout(context);
        // A fresh helper per pass, shared by all tab methods, maps setting names to the short
        // labels in LABELS.
        LabelledRows rows = new LabelledRows(context, area, module, LABELS);
        return switch (tab) {
            case "slots" -> slotsTab(rows, y);
            case "style" -> styleTab(context, area, rows, y);
            case "durability" -> durabilityTab(rows, y);
            case "warning" -> warningTab(rows, y);
            case "push" -> pushTab(rows, y);
            default -> layoutTab(rows, y);
        };
    }

    private int layoutTab(LabelledRows rows, int y) {
        // The mode, then the settings that depend on it.
        y = rows.chips(y, "Layout Mode", CHIPS.get("Layout Mode"),
                TIPS.get("Layout Mode"), true);
        // The side choice only matters when the mode is anchored to the hotbar, so it is hidden
        // otherwise.
        if (module.isHotbarAnchored()) {
            y = rows.chips(y, "Hotbar Anchor", CHIPS.get("Hotbar Anchor"),
                    Map.of(), false);
        }
        y = rows.toggle(y, "Reverse Order", false);
        if (module.isCustomBackground()) {
            // The slider value is truncated, not rounded: 3.7 shows as "3px".
            y = rows.slider(y, "Slot Spacing", value -> (int) value + "px");
            y = rows.slider(y, "Icon Scale", LabelledRows::times);
        }
        return y;
    }

    private int slotsTab(LabelledRows rows, int y) {
        y = rows.toggle(y, "Show Hands", true);
        // The offhand choice is shown only while hands are shown, since it has no effect
        // otherwise.
        if (module.isShowHands()) {
            y = rows.chips(y, "Offhand Behavior", CHIPS.get("Offhand Behavior"),
                    TIPS.get("Offhand Behavior"), false);
        }
        y = rows.chips(y, "Show Slots", CHIPS.get("Show Slots"),
                TIPS.get("Show Slots"), false);
        return rows.toggle(y, "Show Empty Slot Icons", false);
    }

    private int styleTab(SettingsPageContext context, Rect area, LabelledRows rows, int y) {
        // The hotbar-anchored layout has no background choices, so the tab shows a note instead
        // and returns y plus 16 for it.
        if (module.isHotbarAnchored()) {
            context.addLabel("The hotbar layout uses the vanilla hotbar look.",
                    null, area.x() + 10, y, SettingsUi.settingContentWidth(area));
            return y + 10 + 6;
        }
        y = rows.chips(y, "Background Style", CHIPS.get("Background Style"),
                Map.of(), true);
        // The colour swatch needs a custom background whose style is not "None"; otherwise y is
        // returned unchanged and no row is added.
        return module.isCustomBackground() && !"None".equals(module.getBackgroundStyle())
                ? rows.swatch(y, "Background Color") : y;
    }

    private int durabilityTab(LabelledRows rows, int y) {
        y = rows.toggle(y, "Show Durability Number", true);
        // Once numbers are off, the display, position and colour rows are skipped and the tab ends
        // after the toggle.
        if (!module.isShowDurabilityNumber()) {
            return y;
        }
        y = rows.chips(y, "Durability Display", CHIPS.get("Durability Display"),
                TIPS.get("Durability Display"), false);
        y = rows.chips(y, "Number Position", CHIPS.get("Number Position"),
                TIPS.get("Number Position"), false);
        return rows.toggle(y, "Color By Durability", false);
    }

    private int warningTab(LabelledRows rows, int y) {
        y = rows.toggle(y, "Show Low Durability Warning", true);
        // The three threshold sliders appear only while the warning is enabled.
        if (!module.isWarningShown()) {
            return y;
        }
        y = rows.slider(y, "Warning Bob Intensity", value -> (int) value + "px");
        y = rows.slider(y, "Warning Below Durability", value -> (int) value + " uses");
        // The value is a fraction, so 0.25 rounds to "25%" and 0.125 to "13%".
        return rows.slider(y, "Warning Below Percentage", value -> Math.round(value * 100.0) + "%");
    }

    private int pushTab(LabelledRows rows, int y) {
        y = rows.toggle(y, "Push Boss Bars", false);
        y = rows.toggle(y, "Push Status Effects", false);
        return rows.toggle(y, "Push Subtitles", false);
    }

    /**
     * The live composition, cached and only rebuilt when one of its inputs changes.
     */
    private ArmorPreviewLayout.Composition composition;
    /**
     * These fields are the cache key; composition compares each one with the current input before
     * reusing the stored result.
     */
    private String compositionMode;
    private boolean compositionAnchorRight;
    private boolean compositionOffhandLeft;
    private int compositionArmorWidth;
    private int compositionArmorHeight;
    private int compositionWidth;
    private int compositionHeight;

    /** Whether the preview shows low-durability pieces. */
    private boolean lowPreview() {
        // True on the Warning tab, or when Show Slots is set to "Damaged Pieces". The result is
        // passed to the element's size and render calls, so switching tabs can change the armor
        // size and force a new composition.
        return "warning".equals(tab) || "Damaged Pieces".equals(module.getWidgetShown());
    }

    @Override
    public void renderPinned(class_332 g, Rect pinned, int mx, int my, float delta) {
        Rect content = preview.draw(g);
        // A null content area means there is nothing to draw into, so the method leaves the matrix
        // and clip untouched.
        if (content == null) {
            return;
        }
        boolean low = lowPreview();
        // Without a player, the offhand is assumed to be on the left.
        boolean offhandLeft = client.field_1724 == null
                || client.field_1724.method_6068().method_5928() == class_1306.field_6182;
        ArmorHudElement element = module.getElement();
        // The element's preview size is measured with the same low flag used for drawing, so the
        // fitted layout matches what renderPreview draws.
        ArmorPreviewLayout.Composition comp = composition(offhandLeft,
                element.getPreviewWidth(client, low), element.getPreviewHeight(client, low), content);
        // Keep the preview inside the content area.
        PreviewFrame.clip(g, content);
        // Position and scale the composition within the content area.
        g.method_51448().pushMatrix();
        // Translation comes before scale, so the composition's own coordinates are scaled about
        // the content corner. For example, scale 2 puts a point at local (5, 0) at content.x() +
        // translateX + 10.
        g.method_51448().translate(content.x() + comp.translateX(), content.y() + comp.translateY());
        g.method_51448().scale(comp.scale(), comp.scale());
        // The hotbar and offhand backdrops are drawn only when the composition includes a hotbar
        // rectangle; otherwise only the armor is drawn.
        if (comp.hotbar() != null) {
            ArmorPreviewLayout.Rect bar = comp.hotbar();
            g.method_52706(class_10799.field_56883, HOTBAR,
                    bar.x(), bar.y(), bar.width(), bar.height());
            // The offhand rectangle is read only inside this branch; the sprite drawn follows the
            // same offhandLeft flag that was used to lay it out.
            ArmorPreviewLayout.Rect off = comp.offhand();
            g.method_52706(class_10799.field_56883,
                    offhandLeft ? OFFHAND_LEFT : OFFHAND_RIGHT,
                    off.x(), off.y(), off.width(), off.height());
        }
        // The armor is drawn after the backdrops so it sits on top of them, at the composition's
        // armor origin.
        element.renderPreview(g, client, comp.armor().x(), comp.armor().y(), low);
        // The pop matches the push above, restoring the transform before the final call.
        g.method_51448().popMatrix();
        g.method_44380();
    }

    private ArmorPreviewLayout.Composition composition(boolean offhandLeft, int armorWidth,
                                                      int armorHeight, Rect content) {
        String mode = module.getLayoutMode();
        boolean anchorRight = module.isHotbarAnchorRight();
        // Any change in mode, anchor side, offhand side, armor size or content size recalculates
        // the composition. For example, resizing the content from 200 to 180 wide rebuilds it,
        // while an unchanged frame reuses the stored result.
        if (composition == null || !mode.equals(compositionMode)
                || anchorRight != compositionAnchorRight || offhandLeft != compositionOffhandLeft
                || armorWidth != compositionArmorWidth || armorHeight != compositionArmorHeight
                || content.width() != compositionWidth || content.height() != compositionHeight) {
            compositionMode = mode;
            compositionAnchorRight = anchorRight;
            compositionOffhandLeft = offhandLeft;
            compositionArmorWidth = armorWidth;
            compositionArmorHeight = armorHeight;
            compositionWidth = content.width();
            compositionHeight = content.height();
            // All seven key fields are stored before calculating, so the next call compares
            // against exactly these inputs.
            composition = ArmorPreviewLayout.calculate(mode, anchorRight, offhandLeft,
                    armorWidth, armorHeight, content.width(), content.height());
        }
        return composition;
    }

    /**
     * Static identifiers used by renderPinned for the hotbar backdrop and for the left and right
     * offhand slot.
     */
    private static final class_2960 HOTBAR = class_2960.method_60656("hud/hotbar");
    private static final class_2960 OFFHAND_LEFT = class_2960.method_60656("hud/hotbar_offhand_left");
    private static final class_2960 OFFHAND_RIGHT = class_2960.method_60656("hud/hotbar_offhand_right");
}
