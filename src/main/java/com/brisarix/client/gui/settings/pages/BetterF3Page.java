/*
 * Builds the Better F3 settings page: a pinned live preview with a three-tab strip above scrolling
 * rows that show either the general options or one card per F3 module on the left or right side.
 * Each layout pass records the text renderer and preview bounds that renderPinned later reads. It
 * also clears and refills the card rectangles that renderContent boxes. Card headers toggle ids in
 * the expanded set, which outlives rebuilds, so open cards stay open when the page is laid out
 * again. Module and line switches write through module.layout() and are saved. The cached preview
 * rows are recomputed only when the layout JSON, the spacing flag or the fake coordinates differ
 * from the last build.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.f3.F3Catalog;
import com.brisarix.client.f3.F3Layout;
import com.brisarix.client.f3.F3Lines;
import com.brisarix.client.f3.F3Painter;
import com.brisarix.client.f3.F3Row;
import com.brisarix.client.f3.F3Slide;
import com.brisarix.client.f3.FakeCoords;
import com.brisarix.client.f3.SampleF3Source;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.FlowLayout;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.GuiTooltips;
import com.brisarix.client.gui.component.IconTabStrip;
import com.brisarix.client.gui.component.IconToggle;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.component.SwatchRow;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.world.BetterF3Module;
import com.brisarix.client.modules.world.FakeCoordinatesModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * The Better F3 editor: General / Left / Right tabs below a live preview of the F3 screen. Each
 * F3 module is a card with its line chips and colour swatches, wrapped to the panel width through
 * {@link FlowLayout}.
 */
public final class BetterF3Page implements SettingsPage {
    /**
     * Height of the preview itself; pinnedHeight adds 22 for the tab strip and a 4-pixel gap,
     * giving 122 in all.
     */
    private static final int PREVIEW_HEIGHT = 96;
    /**
     * Height of each card header, used both for the header widget and for how far card() advances
     * rowY before the chips.
     */
    private static final int HEADER_HEIGHT = 18;
    /**
     * Inset on both sides of an expanded card's chips and swatches, so they get the card width
     * minus 12.
     */
    private static final int CARD_PAD = 6;
    /**
     * Largest width a colour swatch gets; a narrower card shrinks every swatch to the width
     * available.
     */
    private static final int SWATCH_WIDTH = 86;
    /**
     * Tab ids match the switch in layout; any id other than left or right falls through to the
     * General tab.
     */
    private static final List<IconTabStrip.Tab> TABS = List.of(
            new IconTabStrip.Tab("general", "General", GuiIcons.ui("tab_general")),
            new IconTabStrip.Tab("left", "Left", GuiIcons.ui("tab_left")),
            new IconTabStrip.Tab("right", "Right", GuiIcons.ui("tab_right"))
    );
    /** Hover notes for lines whose names are not self-explanatory. */
    private static final Map<String, String> LINE_TIPS = Map.of(
            "gpu_utilization", "Needs GPU Utilization on in Debug Options (F3+F6).",
            "misc_left", "Lines other mods add to F3.",
            "misc_right", "Lines other mods add to F3.",
            "nothing", "An empty line.",
            "nothing2", "An empty line.",
            "light_server", "Singleplayer only.",
            "highest_block_server", "Singleplayer only.",
            "local_difficulty", "Singleplayer only.",
            "slime_chunk", "Singleplayer only: needs the world seed."
    );

    private final BetterF3Module module;
    private final PreviewFrame frame = new PreviewFrame("Live Preview");
    /**
     * Ids of the cards currently open; kept as a field so the open state survives the
     * ctx.rebuild() calls that lay the page out again.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Bounds of each card from the last layout pass, cleared at the start of layout and boxed in
     * renderContent.
     */
    private final List<Rect> cards = new ArrayList<>();
    private final F3Painter painter = new F3Painter();
    /**
     * Slide-in progress for the preview; it is reset on open and when the animation settings
     * change, so the animation replays.
     */
    private final F3Slide previewSlide = new F3Slide();

    /**
     * Cached preview rows for each side, handed to F3Lines.build in refreshPreviewRows.
     */
    private final List<F3Row> previewLeft = new ArrayList<>();
    private final List<F3Row> previewRight = new ArrayList<>();
    /** What the cached rows were built from, so they rebuild only when one of these changes. */
    private String previewJson;
    private boolean previewSpaced;
    /**
     * Compared by reference, so a new FakeCoords instance forces a rebuild even if it holds the
     * same values.
     */
    private FakeCoords previewCoords;
    /** Screen area of the preview frame, above the tab strip. */
    private Rect previewBounds = new Rect(0, 0, 0, 0);

    /**
     * Set in layout and read by the chip sizing and both render paths, so those rely on layout
     * having run first.
     */
    private class_327 textRenderer;

    public BetterF3Page(BetterF3Module module) {
        this.module = module;
    }

    @Override
    public void onOpen() {
        // Restarts the slide-in each time the page is opened.
        previewSlide.reset();
    }

    @Override
    public int pinnedHeight(Rect area) {
        // Preview height plus 22 for the tab strip and a 4-pixel gap; layout places the tabs 22
        // above the pinned area's bottom to match.
        return PREVIEW_HEIGHT + 22 + 4;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        textRenderer = ctx.textRenderer();

        Rect pinned = ctx.pinned();
        // Example: a pinned area at y 40 with height 122 puts the tabs at y 140, and the preview
        // gets 140 - 4 - 40 = 96 pixels; Math.max keeps that from going negative in a shorter
        // area.
        int tabsY = pinned.y() + pinned.height() - 22;
        previewBounds = new Rect(pinned.x(), pinned.y(), pinned.width(), Math.max(0, tabsY - 4 - pinned.y()));

        // Picking a tab calls ctx.rebuildFromTop(), so layout runs again and takes the new branch
        // of the switch below.
        IconTabStrip tabs = ctx.addPinnedWidget(new IconTabStrip(textRenderer, pinned.x(), tabsY,
                pinned.width(), "better_f3", TABS, id -> ctx.rebuildFromTop()));

        // Cleared before the tab builds its rows so only this pass's cards are boxed; the General
        // tab adds none.
        cards.clear();
        rowY = switch (tabs.selectedId()) {
            case "left" -> modulesTab(ctx, area, rowY, false);
            case "right" -> modulesTab(ctx, area, rowY, true);
            default -> generalTab(ctx, area, rowY);
        };
        return rowY;
    }

    /**
     * Lays out the Look, While Open and On Join sections and returns the y below the last row.
     */
    private int generalTab(SettingsPageContext ctx, Rect area, int rowY) {
        rowY = ctx.addSettingsSection("Look", area, rowY, 6);
        rowY = SettingRows.toggle(ctx, area, rowY, "Shadow", module.textShadow(), () -> { });
        rowY = SettingRows.swatch(ctx, area, rowY, "Background", module.background());
        rowY = SettingRows.slider(ctx, area, rowY, "Text Size", module.fontScale(),
                BetterF3Page::times, () -> {
                });
        rowY = SettingRows.toggle(ctx, area, rowY, "Spacing", module.spaceModules(), () -> { });
        // Toggling Slide In rebuilds so the Speed slider below appears or disappears, and resets
        // the preview so the change shows at once.
        rowY = SettingRows.toggle(ctx, area, rowY, "Slide In", module.animations(), () -> {
            previewSlide.reset();
            ctx.rebuild();
        });
        // Speed is offered only while animations are on; moving it restarts the slide.
        if (module.animations().getValue()) {
            rowY = SettingRows.slider(ctx, area, rowY, "Speed", module.animationSpeed(),
                    BetterF3Page::times, previewSlide::reset);
        }

        rowY = ctx.addSettingsSection("While Open", area, rowY, 6);
        rowY = SettingRows.toggle(ctx, area, rowY, "Hide Boss Bar", module.hideBossBar(), () -> { });
        rowY = SettingRows.toggle(ctx, area, rowY, "Hide Sidebar", module.hideSidebar(), () -> { });
        rowY = SettingRows.toggle(ctx, area, rowY, "Hide 3D Axes", module.hideDebugCrosshair(), () -> { });
        rowY = SettingRows.toggle(ctx, area, rowY, "Show Profiler", module.alwaysShowProfiler(), () -> { });
        rowY = SettingRows.toggle(ctx, area, rowY, "Show TPS", module.alwaysShowTps(), () -> { });
        rowY = SettingRows.toggle(ctx, area, rowY, "Show Ping", module.alwaysShowPing(), () -> { });

        rowY = ctx.addSettingsSection("On Join", area, rowY, 6);
        return SettingRows.toggle(ctx, area, rowY, "Auto Start", module.autoStart(), () -> { });
    }

    /**
     * Two decimals in the root locale, so 1.5 always becomes "1.50x" with a dot whatever the
     * user's locale.
     */
    private static String times(double value) {
        return String.format(Locale.ROOT, "%.2fx", value);
    }

    /**
     * One card per catalog module on the chosen side, in catalog order, inset 10 pixels from each
     * panel edge, with 6 pixels between cards.
     */
    private int modulesTab(SettingsPageContext ctx, Rect area, int rowY, boolean right) {
        int x = area.x() + 10;
        int width = area.width() - 20;

        for (F3Catalog.Spec spec : F3Catalog.MODULES) {
            if (spec.right() == right) {
                rowY = card(ctx, spec, x, width, rowY) + 6;
            }
        }
        return rowY;
    }

    /**
     * Adds a header and an enable switch for one module, plus its chips and swatches when
     * expanded, records the card's bounds and returns the y below it.
     */
    private int card(SettingsPageContext ctx, F3Catalog.Spec spec, int x, int width, int rowY) {
        String id = spec.id();
        int top = rowY;
        // Reserves 26 pixels and a 6-pixel margin at the right for the switch; the header stops 4
        // pixels short of it so the two don't overlap.
        int switchX = x + width - 26 - 6;

        ctx.addWidget(new CardHeader(textRenderer, x, rowY, switchX - 4 - x, spec.title(),
                () -> expanded.contains(id), () -> {
            // Set.remove returns false when the id was absent, so this one call closes an open
            // card and otherwise opens it.
            if (!expanded.remove(id)) {
                expanded.add(id);
            }
            // Rebuild so the card grows or shrinks and the cards below it move.
            ctx.rebuild();
        }));
        ctx.addWidget(new ToggleSwitch(switchX, rowY + 2, () -> module.layout().isEnabled(id), on -> {
            module.layout().setEnabled(id, on);
            commit(ctx);
        }));
        rowY += HEADER_HEIGHT;

        if (expanded.contains(id)) {
            // Chips start 2 pixels below the header, and swatches follow on the y the chips
            // return.
            rowY = lineChips(ctx, spec, x + CARD_PAD, width - CARD_PAD * 2, rowY + 2);
            rowY = colorSwatches(ctx, spec, x + CARD_PAD, width - CARD_PAD * 2, rowY);
            rowY += 2;
        }
        // The bounds cover the header and any expanded content, e.g. just 18 pixels tall when
        // collapsed.
        cards.add(new Rect(x, top, width, rowY - top));
        return rowY;
    }

    /** The toggleable lines of one module, as wrapped icon-pill chips. */
    private int lineChips(SettingsPageContext ctx, F3Catalog.Spec spec, int x, int width, int y) {
        List<F3Catalog.Line> lines = spec.lines();
        int[] widths = new int[lines.size()];
        for (int i = 0; i < widths.length; i++) {
            // Each chip is its label's measured width plus 12 pixels.
            widths[i] = textRenderer.method_1727(lines.get(i).label()) + 12;
        }
        // FlowLayout.wrap gives each chip an x, a wrapped line index and a width within the given
        // width, with 4 as the spacing; each line here is 24 pixels tall.
        FlowLayout.Placement placement = FlowLayout.wrap(widths, width, 4);
        for (int i = 0; i < widths.length; i++) {
            F3Catalog.Line line = lines.get(i);
            // Copied to an effectively final local so the lambda keeps this chip's position.
            int index = i;
            // The chip reads its state by the line's position within the module but writes it by
            // the line's id.
            IconToggle chip = ctx.addWidget(new IconToggle(textRenderer, x + placement.x()[i],
                    y + placement.line()[i] * 24, placement.width()[i], null,
                    line.label(), () -> module.layout().line(spec.id(), index), on -> {
                module.layout().setLine(spec.id(), line.id(), on);
                commit(ctx);
            }));
            // LINE_TIPS.get returns null for lines that have no note.
            chip.setTooltipText(LINE_TIPS.get(line.id()));
        }
        // The rows used are the wrapped line count times 24, e.g. three lines end 72 below y.
        return y + placement.lines() * 24;
    }

    /** The live colour swatches a module declares, as a wrapping row. */
    private int colorSwatches(SettingsPageContext ctx, F3Catalog.Spec spec, int x, int width, int y) {
        // Collects the module's colour slots in the catalog's fixed COLOR_ORDER rather than map
        // order, so swatches always appear in the same sequence.
        List<String> slots = new ArrayList<>();
        for (String slot : F3Catalog.COLOR_ORDER) {
            if (spec.colors().containsKey(slot)) {
                slots.add(slot);
            }
        }
        // A module with no colours adds no row and leaves y unchanged.
        if (slots.isEmpty()) {
            return y;
        }
        int[] widths = new int[slots.size()];
        // Every swatch gets the same width, capped at the width available so one swatch can't
        // overflow a narrow card.
        Arrays.fill(widths, Math.min(SWATCH_WIDTH, width));
        FlowLayout.Placement placement = FlowLayout.wrap(widths, width, 4);
        for (int i = 0; i < widths.length; i++) {
            String slot = slots.get(i);
            String id = spec.id();
            // The getter forces full alpha onto the stored colour; the setter saves only the
            // module layout, while commit also saves the config.
            SwatchRow swatch = SettingRows.addSwatch(ctx, x + placement.x()[i],
                    y + placement.line()[i] * 20, placement.width()[i],
                    F3Catalog.colorLabel(slot), id + ":" + slot,
                    () -> 0xFF000000 | module.layout().color(id, slot),
                    argb -> {
                        module.layout().setColor(id, slot, argb);
                        module.saveLayout();
                    });
            swatch.setTooltipText(spec.title() + " " + F3Catalog.colorLabel(slot).toLowerCase(Locale.ROOT)
                    + " colour");
        }
        return y + placement.lines() * 20;
    }

    /**
     * Saves both the module layout and the settings config; called after a module or line switch
     * changes.
     */
    private void commit(SettingsPageContext ctx) {
        module.saveLayout();
        ctx.saveConfig();
    }

    @Override
    public void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws a panel box behind each card recorded by the last layout.
        for (Rect card : cards) {
            SettingsUi.drawPanelBox(context, card);
        }
    }

    @Override
    public void renderPinned(class_332 context, Rect pinned, int mouseX, int mouseY, float delta) {
        // Captions the preview while the module itself is switched off.
        frame.setCaption(module.isEnabled() ? null : "Module off", false);
        // frame.draw returns the inner rectangle the preview is painted into.
        Rect content = frame.draw(context, textRenderer, previewBounds);

        // Refreshes the cached rows before painting, doing work only if their inputs changed.
        refreshPreviewRows();
        float scale = module.fontScale().getValue().floatValue();
        // Progress comes from the animation toggle, its speed and a current timestamp.
        float slide = previewSlide.progress(module.animations().getValue(),
                module.animationSpeed().getValue(), class_156.method_648());

        // Clip to the content, then translate and scale so the painter draws in local coordinates
        // from the content corner; the push and pop keep the transform from reaching later
        // drawing.
        PreviewFrame.clip(context, content);
        context.method_51448().pushMatrix();
        context.method_51448().translate(content.x(), content.y());
        context.method_51448().scale(scale, scale);
        // Drawn inside the scaled space, so the width passed is in scaled units.
        painter.draw(context, textRenderer, previewLeft, previewRight, (int) (content.width() / scale),
                module.background().getValue(), module.textShadow().getValue(), slide);
        context.method_51448().popMatrix();
        context.method_44380();
    }

    /** Rebuilds the two sides only when the layout, spacing or world values actually changed. */
    private void refreshPreviewRows() {
        String json = module.layoutJson().getValue();
        boolean spaced = module.spaceModules().getValue();
        FakeCoords coords = FakeCoordinatesModule.current();
        // The first call always builds, because previewJson starts null and String.equals(null) is
        // false.
        if (json.equals(previewJson) && spaced == previewSpaced && coords == previewCoords) {
            return;
        }
        previewJson = json;
        previewSpaced = spaced;
        previewCoords = coords;

        F3Layout layout = module.layout();
        F3Lines.build(layout, SampleF3Source.INSTANCE, coords, spaced, previewLeft, previewRight);
    }

    /** A module card's header: expand chevron, title, and the whole row as the toggle target. */
    private static final class CardHeader extends class_339 {
        private final class_327 textRenderer;
        private final String title;
        private final BooleanSupplier open;
        private final Runnable onToggle;

        private CardHeader(class_327 textRenderer, int x, int y, int width, String title,
                           BooleanSupplier open, Runnable onToggle) {
            super(x, y, width, HEADER_HEIGHT, class_2561.method_43470(title));
            this.textRenderer = textRenderer;
            this.title = title;
            this.open = open;
            this.onToggle = onToggle;
        }

        @Override
        public void method_25348(class_11909 click, boolean doubled) {
            // Any click on the header toggles the card, so the whole row acts as the expander.
            onToggle.run();
        }

        @Override
        public boolean method_25404(class_11908 input) {
            // Keyboard activation toggles only while method_37303() holds; otherwise the input is
            // left unhandled by returning false.
            if (method_37303() && input.method_74229()) {
                onToggle.run();
                return true;
            }
            return false;
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            int x = method_46426();
            int y = method_46427();
            // The highlight, accent colour and tooltip need both hover and field_22763.
            boolean hovered = method_49606() && field_22763;
            if (hovered) {
                context.method_25294(x + 1, y + 1, x + method_25368(), y + HEADER_HEIGHT - 1, Theme.PANEL_RAISED);
            }

            // A small chevron, drawn from fills: pointing down when open, right when closed.
            int color = hovered ? Theme.ACCENT_BRIGHT : Theme.TEXT_SECONDARY;
            // The chevron sits in a 7-pixel box starting 7 pixels right of and 5 below the
            // header's corner.
            int cx = x + 7;
            int cy = y + 5;
            // Each pass draws a 1-pixel strip two shorter than the last, 7, 5, 3 then 1 long: rows
            // stacked downward make a down arrow when open, columns stepping right make a right
            // arrow when closed.
            for (int i = 0; i < 4; i++) {
                if (open.getAsBoolean()) {
                    context.method_25294(cx + i, cy + 1 + i, cx + 7 - i, cy + 2 + i, color);
                } else {
                    context.method_25294(cx + 1 + i, cy + i, cx + 2 + i, cy + 7 - i, color);
                }
            }

            // The title is indented 20 pixels to clear the chevron.
            context.method_51433(textRenderer, title, x + 20, y + 5, Theme.TEXT_PRIMARY, true);

            // Outline the header when it is focused through keyboard navigation.
            if (method_25370() && class_310.method_1551().method_48186().method_48183()) {
                context.method_73198(x, y, method_25368(), HEADER_HEIGHT, Theme.TEXT_PRIMARY);
            }
            if (hovered) {
                // The tooltip wording follows the current open state.
                GuiTooltips.draw(context, textRenderer, open.getAsBoolean() ? "Hide options" : "Show options",
                        mouseX, mouseY);
            }
        }

        @Override
        protected void method_47399(class_6382 builder) {
            method_37021(builder);
        }
    }
}
