package com.brisarix.client.tooltip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5632;
import net.minecraft.class_5684;
import net.minecraft.class_9848;

/**
 * A self-drawn inventory panel of the items a container holds, laid out in the container's
 * own grid. Rows are sized to the contents. An empty container shows a single "Empty" line
 * instead of a panel.
 */
public final class ContainerPreview implements class_5632, class_5684 {

    public static final int COLUMNS = 9;
    public static final int MIN_ROWS = 3;

    public static final int SLOT = 18;
    public static final int PANEL_PAD = 5;
    /**
     * 9 * 18 + 5 * 2 = 172 pixels, the width of a chest-layout panel. Instances with other layouts
     * use panelWidth() instead.
     */
    public static final int WIDTH = COLUMNS * SLOT + PANEL_PAD * 2;

    /** Tooltip height reserved under a stocked panel. */
    static final int BOTTOM_GAP = 2;

    static final class_2561 EMPTY = class_2561.method_43470("Empty").method_27692(class_124.field_1080);
    private static final class_2960 SLOT_SPRITE = class_2960.method_60656("container/slot");

    /** Cell contents in row-major order, empty-padded to a whole number of rows. */
    private final class_1799[] cells;
    /** Abbreviated count drawn on the matching cell, or null. 1:1 with {@link #cells}. */
    private final String[] labels;
    private final int columns;
    private final int rows;
    private final boolean empty;
    private final int panel;
    /**
     * Border shades mixed from the panel colour, so every tint gets a matching rim and bevel.
     */
    private final int edge, light, shadow;

    /** Grid shape of a container: cells per row and the minimum number of rows. */
    public record Layout(int columns, int rows) {
        public static final Layout CHEST = new Layout(9, 3);
        public static final Layout DISPENSER = new Layout(3, 3);
        public static final Layout HOPPER = new Layout(5, 1);
        public static final Layout FURNACE = new Layout(3, 1);
        public static final Layout BREWING_STAND = new Layout(5, 1);
        public static final Layout POT = new Layout(1, 1);

        public int slots() {
            return columns * rows;
        }
    }

    private ContainerPreview(class_1799[] cells, int columns, int rows, boolean empty, int tint) {
        this.cells = cells;
        this.columns = columns;
        this.rows = rows;
        this.empty = empty;
        labels = new String[cells.length];
        // Counts are formatted once here rather than on every drawn frame. Padding cells hold the
        // empty stack, so no cell is null.
        for (int i = 0; i < cells.length; i++) labels[i] = countLabel(cells[i].method_7947());
        panel = class_9848.method_61334(tint);
        edge = class_9848.method_61319(0.8f, panel, 0xFF000000);
        light = class_9848.method_61319(0.7f, panel, 0xFFFFFFFF);
        shadow = class_9848.method_61319(0.55f, panel, 0xFF000000);
    }

    /** A preview in the chest layout. */
    public static ContainerPreview of(List<class_1799> contents, boolean compact, int tint) {
        return of(contents, Layout.CHEST, compact, tint);
    }

    /**
     * A preview in the given layout. With {@code compact}, equal stacks are merged and the
     * grid shrinks to the rows the merged stacks need.
     */
    public static ContainerPreview of(List<class_1799> contents, Layout layout, boolean compact, int tint) {
        // Merging drops empty stacks and slot positions, so a compact grid lists distinct items in
        // first-seen order.
        if (compact) contents = merge(contents);
        // True for an empty list as well, so a container with no stacks is treated as empty.
        boolean empty = contents.stream().allMatch(class_1799::method_7960);
        // Contents can exceed the layout's rows, e.g. 30 merged stacks in a chest need ceilDiv(30,
        // 9) = 4 rows.
        int rows = rowsFor(contents.size(), layout, compact);
        class_1799[] cells = new class_1799[rows * layout.columns()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = i < contents.size() ? contents.get(i) : class_1799.field_8037;
        }
        // An empty preview reports 0 rows, though its cells are still allocated.
        return new ContainerPreview(cells, layout.columns(), empty ? 0 : rows, empty, tint);
    }

    /** Merges stacks of the same item into one, carrying the total past a single slot's cap. */
    static List<class_1799> merge(List<class_1799> contents) {
        List<class_1799> merged = new ArrayList<>();
        for (class_1799 stack : contents) {
            if (stack.method_7960()) continue;
            class_1799 existing = null;
            for (class_1799 seen : merged) {
                if (class_1799.method_31577(seen, stack)) { existing = seen; break; }
            }
            if (existing == null) {
                merged.add(stack.method_7972());
            } else {
                // Equal stacks add their count to the first one kept, which can exceed a single
                // slot's limit.
                existing.method_7933(stack.method_7947());
            }
        }
        return merged;
    }

    /** Rows needed to show {@code slots} cells in the chest layout. */
    static int rowsFor(int slots, boolean compact) {
        return rowsFor(slots, Layout.CHEST, compact);
    }

    /** Rows needed to show {@code slots} cells in the given layout. */
    static int rowsFor(int slots, Layout layout, boolean compact) {
        int needed = Math.ceilDiv(slots, layout.columns());
        // Compact grids keep at least one row even for 0 slots. Otherwise the layout's minimum
        // holds, e.g. 10 slots in a chest give max(3, 2) = 3.
        return compact ? Math.max(1, needed) : Math.max(layout.rows(), needed);
    }

    /**
     * Abbreviated stack count for counts too big to fit a slot: {@code 1000} reads
     * {@code 1k}, {@code 1500} {@code 1.5k}, {@code 10700} {@code 10k}. Null below 1000,
     * where the number fits the cell.
     */
    static String countLabel(int count) {
        if (count < 1000) return null;
        // Truncates rather than rounds: 1599 gives 15 tenths, read "1.5k".
        int tenths = count / 100;
        // From 10000 up the decimal is dropped: 10700 gives 107 tenths, read "10k".
        return tenths % 10 == 0 || tenths >= 100
                ? tenths / 10 + "k"
                : tenths / 10 + "." + tenths % 10 + "k";
    }

    public class_1799 slot(int index) { return cells[index]; }
    /** The count label drawn on {@code index}, or null. */
    public String label(int index) { return labels[index]; }
    public int slotCount() { return cells.length; }
    public int rows() { return rows; }
    public int columns() { return columns; }
    public int panelWidth() { return columns * SLOT + PANEL_PAD * 2; }
    public int panelHeight() { return rows * SLOT + PANEL_PAD * 2; }

    public boolean isEmpty() { return empty; }

    public int panelColor() { return panel; }

    @Override
    public int method_32661(class_327 font) {
        // One text line plus a pixel; stocked panels reserve BOTTOM_GAP below.
        return empty ? font.field_2000 + 1 : panelHeight() + BOTTOM_GAP;
    }

    @Override
    public int method_32664(class_327 font) {
        return empty ? font.method_27525(EMPTY) : panelWidth();
    }

    @Override
    public void method_32665(class_332 graphics, class_327 font, int x, int y) {
        if (empty) {
            graphics.method_27535(font, EMPTY, x, y, 0xFFFFFFFF);
        }
    }

    @Override
    public void method_32666(class_327 font, int x, int y, int width, int height,
                             class_332 graphics) {
        if (empty) return; // method_32665 draws the "Empty" line instead
        int x2 = x + panelWidth(), y2 = y + panelHeight();
        // Double border: a dark rim with an inner highlight and shadow bevel around the face.
        graphics.method_25294(x + 1, y, x2 - 1, y2, edge);
        // Together with the previous fill this draws the rim with its corner pixels left out.
        graphics.method_25294(x, y + 1, x2, y2 - 1, edge);
        graphics.method_25294(x + 1, y + 1, x2 - 1, y2 - 1, light);
        // Starting one pixel further in leaves the light strip on the top and left only. Insetting
        // the face by two then leaves shadow on the bottom and right.
        graphics.method_25294(x + 2, y + 2, x2 - 1, y2 - 1, shadow);
        graphics.method_25294(x + 2, y + 2, x2 - 2, y2 - 2, panel);

        for (int i = 0; i < cells.length; i++) {
            // Row-major placement, e.g. index 10 with 9 columns lands in column 1, row 1, at x + 5
            // + 18.
            int sx = x + PANEL_PAD + (i % columns) * SLOT;
            int sy = y + PANEL_PAD + (i / columns) * SLOT;
            graphics.method_52706(class_10799.field_56883, SLOT_SPRITE, sx, sy, SLOT, SLOT);
            class_1799 stack = cells[i];
            if (!stack.method_7960()) {
                // Offset by one pixel so the item sits inside the slot frame.
                graphics.method_51427(stack, sx + 1, sy + 1);
                graphics.method_51432(font, stack, sx + 1, sy + 1, labels[i]);
            }
        }
    }
}
