/*
 * Draws a row of square icon tabs with the selected tab's uppercased label beside them. A tab is
 * selected by clicking it, or by one of two keys while focused: one moves back a tab and the other
 * forward. The selection lives in a static map from memory key to tab id, not in the widget.
 * Strips sharing a key share a selection, and a rebuilt strip starts on the remembered tab. An
 * unknown or absent id falls back to the first tab.
 */
package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * Row of icon tabs with the selected tab's heading beside it; the selection is remembered per key.
 */
public class IconTabStrip extends class_339 {

    /**
     * Edge length of each square tab, and also the strip's height.
     */
    public static final int SIZE = 22;

    /**
     * Space between tabs; each tab takes a pitch of SIZE + GAP = 25 pixels.
     */
    public static final int GAP = 3;

    private static final int ICON = 16;

    /** Last selected tab id per memory key, held in memory only. */
    private static final Map<String, String> REMEMBERED = new HashMap<>();

    private final class_327 textRenderer;
    private final String memoryKey;
    private final List<Tab> tabs;
    private final Consumer<String> onSelect;
    private final String[] headings;

    public record Tab(String id, String label, class_2960 icon) { }

    public IconTabStrip(class_327 textRenderer, int x, int y, int maxWidth, String memoryKey,
                        List<Tab> tabs, Consumer<String> onSelect) {
        // The width never falls below the tabs themselves. The empty-list check comes after super
        // because super must run first, and stripWidth(0) simply returns 0.
        super(x, y, Math.max(maxWidth, stripWidth(tabs.size())), SIZE, class_2561.method_43473());
        if (tabs.isEmpty()) throw new IllegalArgumentException("A tab strip needs at least one tab");
        this.textRenderer = textRenderer;
        this.memoryKey = memoryKey;
        this.tabs = List.copyOf(tabs);
        this.onSelect = onSelect;
        // Space right of the tabs, minus an 8-pixel margin, for the heading; width 200 with four
        // tabs (97) leaves 95. Under 12 pixels, headings stay blank.
        int trailing = field_22758 - stripWidth(tabs.size()) - 8;
        this.headings = new String[tabs.size()];
        // Headings are trimmed once here, so rendering only picks the stored string.
        for (int i = 0; i < headings.length; i++) {
            headings[i] = trailing < 12 ? "" : textRenderer.method_27523(
                    tabs.get(i).label().toUpperCase(Locale.ROOT), trailing);
        }
    }

    public static int stripWidth(int tabCount) {
        // Three tabs take 3 * 22 + 2 * 3 = 72 pixels.
        return tabCount * SIZE + Math.max(0, tabCount - 1) * GAP;
    }

    public String selectedId() {
        return tabs.get(selectedIndex()).id();
    }

    private int selectedIndex() {
        // Read on every call, so a change made by another strip with the same key shows on the
        // next frame.
        String wanted = REMEMBERED.get(memoryKey);
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).id().equals(wanted)) return i;
        }
        return 0;
    }

    int tabAt(double mouseX, double mouseY) {
        // Returns -1 above, below or left of the strip. Columns repeat every 25 pixels, and the
        // last 3 pixels of each column are gap.
        if (mouseY < method_46427() || mouseY >= method_46427() + SIZE || mouseX < method_46426()) return -1;
        int offset = (int) mouseX - method_46426();
        int index = offset / (SIZE + GAP);
        // Offset 47 gives index 1 and 47 - 25 = 22, which is not below 22, so that gap pixel hits
        // nothing; offsets past the last tab also give -1.
        return index < tabs.size() && offset - index * (SIZE + GAP) < SIZE ? index : -1;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubleClick) {
        choose(tabAt(click.comp_4798(), click.comp_4799()));
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Only a focused strip reacts, and only to the two direction keys; any other key returns
        // false.
        if (!method_37303() || (!input.method_74232() && !input.method_74233())) return false;
        int next = selectedIndex() + (input.method_74232() ? -1 : 1);
        // Clamped, so stepping past either end stays on the end tab, and choose then does nothing.
        choose(Math.max(0, Math.min(tabs.size() - 1, next)));
        return true;
    }

    private void choose(int index) {
        // A miss (-1) and the current tab are both ignored, so the memory and onSelect change only
        // on a real switch.
        if (index < 0 || index == selectedIndex()) return;
        String id = tabs.get(index).id();
        REMEMBERED.put(memoryKey, id);
        onSelect.accept(id);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int selected = selectedIndex();
        // Hover is tracked only while active; it drives the plate, the icon tint and the tooltip.
        int hovered = method_49606() && field_22763 ? tabAt(mouseX, mouseY) : -1;
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            int left = method_46426() + i * (SIZE + GAP);
            boolean current = i == selected;
            KitPaint.plate(context, left, method_46427(), SIZE, SIZE, current, i == hovered);
            GuiIcons.drawOrLabel(context, textRenderer, tab.icon(), tab.label(),
                    left + (SIZE - ICON) / 2, method_46427() + (SIZE - ICON) / 2, ICON, ICON,
                    KitPaint.content(current, i == hovered, field_22763));
            if (current) {
                // The focus ring is drawn only around the selected tab.
                KitPaint.focusRing(context, this, left, method_46427(), SIZE, SIZE);
            }
        }
        // The heading sits 8 pixels right of the tabs, matching the margin subtracted in the
        // constructor.
        if (!headings[selected].isEmpty()) {
            context.method_51433(textRenderer, headings[selected], method_46426() + stripWidth(tabs.size()) + 8,
                    method_46427() + 7, Theme.TEXT_SECONDARY, true);
        }
        if (hovered >= 0) {
            GuiTooltips.draw(context, textRenderer, tabs.get(hovered).label(), mouseX, mouseY);
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
