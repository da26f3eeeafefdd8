/*
 * Builds the Fake Coordinates page. The pinned area shows, for three dimensions, a real position
 * beside the shown position. Below it are Randomize and Reset buttons and four offset rows, each
 * with minus and plus steppers around a text field. Every edit writes to the module's setting and
 * saves the config. Button presses also rebuild the page so the fields show the new values. Typing
 * does not rebuild, so the field being edited stays in place. The readout caches its strings and
 * widths, and refreshRows rebuilds them only when the coordinates object, the position or the
 * dimension changes.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.f3.FakeCoords;
import com.brisarix.client.f3.FakeCoordsPreview;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.world.FakeCoordinatesModule;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_5481;
import net.minecraft.class_746;

/** Fake Coordinates' page: a live real->shown readout for each dimension ({@link FakeCoordsPreview}),
 *  stepper fields for the two Overworld and two End offsets, and the Randomize/Reset pair. */
public final class FakeCoordinatesPage implements SettingsPage {

    private static final int PREVIEW_HEIGHT = 92;
    /**
     * Each stepper moves by 1024, which is 8 steps of the 128 the row tooltip says values are
     * rounded to.
     */
    private static final int STEP = 1024;
    private static final int STEPPER = 16;
    /**
     * Vertical distance between the three readout rows.
     */
    private static final int ROW_LINE = 11;
    private static final String NOTE = "Display only - server-sent coordinates (chat, scoreboards, "
            + "maps) can't be changed.";
    /**
     * Accepts an optional minus and up to eight digits, which includes "" and "-"; that is why the
     * responder has to skip those two.
     */
    private static final Pattern TYPED = Pattern.compile("-?\\d{0,8}");

    // Sample position shown while not in a world.
    private static final int SAMPLE_X = 128;
    private static final int SAMPLE_Z = -342;

    private final FakeCoordinatesModule module;
    private final PreviewFrame frame = new PreviewFrame("Real \u2192 Shown");
    /**
     * An empty placeholder until layout copies in the pinned rectangle.
     */
    private Rect previewBounds = new Rect(0, 0, 0, 0);
    private class_327 textRenderer;

    // The live readout, only rebuilt when its inputs change.
    private FakeCoords shownCoords;
    private int shownX, shownZ;
    private FakeCoords.Dimension shownDimension;
    /**
     * Each array holds one entry per readout row, three in all, filled by refreshRows.
     */
    private final String[] names = new String[3];
    private final String[] reals = new String[3];
    private final String[] fakes = new String[3];
    private int nameWidth, realWidth;
    private List<class_5481> noteLines = List.of();
    /**
     * Starts at -1 so the first noteLines call always wraps the note.
     */
    private int noteWidth = -1;

    public FakeCoordinatesPage(FakeCoordinatesModule module) {
        this.module = module;
        frame.setCaption("Display only", true);
    }

    @Override
    public int pinnedHeight(Rect area) {
        return PREVIEW_HEIGHT;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        textRenderer = ctx.textRenderer();
        previewBounds = ctx.pinned();

        int x = area.x() + 10;
        // The two buttons share the width left after 10px margins and a 4px gap; a 200px area
        // gives (200 - 24) / 2 = 88 each.
        int half = (area.width() - 20 - 4) / 2;

        ThemedButton randomize = ctx.addWidget(new ThemedButton(textRenderer, x, rowY, half, 20,
                class_2561.method_43470("Randomize"), () -> {
            // Save comes before rebuild, so the rebuilt fields read the new offsets.
            module.randomize(ThreadLocalRandom.current());
            ctx.saveConfig();
            ctx.rebuild();
        }));
        randomize.setPrimary(true);
        randomize.setTooltipText("New random offsets for the Overworld and, separately, the End");

        ThemedButton reset = ctx.addWidget(new ThemedButton(textRenderer, x + half + 4, rowY, half, 20,
                class_2561.method_43470("Reset"), () -> {
            module.clearOffsets();
            ctx.saveConfig();
            ctx.rebuild();
        }));
        reset.setTooltipText("Every offset back to 0 (real coordinates)");
        rowY += 20 + 6;

        rowY = ctx.addSettingsSection("Overworld (Nether uses / 8)", area, rowY, 6);
        rowY = offsetRow(ctx, area, rowY, "X Offset", module.offsetX());
        rowY = offsetRow(ctx, area, rowY, "Z Offset", module.offsetZ());

        rowY = ctx.addSettingsSection("End", area, rowY, 6);
        rowY = offsetRow(ctx, area, rowY, "End X", module.endOffsetX());
        rowY = offsetRow(ctx, area, rowY, "End Z", module.endOffsetZ());
        return rowY;
    }

    private int offsetRow(SettingsPageContext ctx, Rect area, int y, String label, DoubleSetting setting) {
        // The tooltip is the setting's own description followed by a sentence about rounding.
        ctx.addLabel(label, setting.getDescription() + " Rounded to a multiple of 128.",
                area.x() + 10, y + 4, SettingRows.labelWidth(area));

        int x = SettingRows.controlX(area);
        // Extends the control to 18px past the reset column, but never narrower than 40px.
        int width = Math.max(40, SettingsUi.settingResetX(area) + 18 - x);

        ThemedButton minus = ctx.addWidget(new ThemedButton(textRenderer, x, y, STEPPER, STEPPER,
                class_2561.method_43470("-"), () -> step(ctx, setting, -STEP)));
        minus.setTooltipText("-" + STEP);

        class_342 field = ctx.addWidget(new class_342(textRenderer, x + STEPPER + 4, y + 1,
                width - 2 * STEPPER - 8, 14, class_2561.method_43470(label)));
        // Nine characters fit a sign and eight digits, which matches TYPED.
        field.method_1880(9); // sign plus eight digits
        field.method_1852(Integer.toString(FakeCoords.normalize(setting.getValue())));
        field.method_1890(text -> TYPED.matcher(text).matches());
        field.method_1863(text -> {
            if (text.isEmpty() || text.equals("-")) return; // mid-edit, not a value
            // The normalised value is stored while the field keeps the typed text, and no rebuild
            // happens, so the field is not replaced mid-edit.
            setting.setValue((double) FakeCoords.normalize(Long.parseLong(text)));
            ctx.saveConfig();
        });

        ThemedButton plus = ctx.addWidget(new ThemedButton(textRenderer, x + width - STEPPER, y,
                STEPPER, STEPPER, class_2561.method_43470("+"), () -> step(ctx, setting, STEP)));
        plus.setTooltipText("+" + STEP);
        return y + STEPPER + 6;
    }

    private static void step(SettingsPageContext ctx, DoubleSetting setting, int delta) {
        // Normalises the current value before adding the delta, so each step starts from an
        // already normalised value, then normalises the sum.
        setting.setValue((double) FakeCoords.normalize((double) FakeCoords.normalize(setting.getValue()) + delta));
        ctx.saveConfig();
        // The rebuild recreates the text field so it shows the stepped value.
        ctx.rebuild();
    }

    @Override
    public void renderPinned(class_332 context, Rect pinned, int mouseX, int mouseY, float delta) {
        // draw returns the inner content rectangle, which positions the rows and the clip below.
        Rect content = frame.draw(context, textRenderer, previewBounds);
        refreshRows();

        PreviewFrame.clip(context, content);

        int x = content.x() + 4;
        int y = content.y() + 4;
        for (int i = 0; i < 3; i++) {
            int rowY = y + i * ROW_LINE;
            context.method_51433(textRenderer, names[i], x, rowY, Theme.TEXT_SECONDARY, true);

            // Columns line up across the rows because every offset uses the widest name and the
            // widest real string from refreshRows.
            int realX = x + nameWidth + 10;
            context.method_51433(textRenderer, reals[i], realX, rowY, Theme.TEXT_MUTED, true);

            int arrowX = realX + realWidth + 6;
            context.method_51433(textRenderer, "\u2192", arrowX, rowY, Theme.TEXT_MUTED, true);
            context.method_51433(textRenderer, fakes[i], arrowX + 14, rowY, Theme.ACCENT_BRIGHT, true);
        }

        int noteY = y + 3 * ROW_LINE + 4;
        // Wraps the note to the content width minus 4px padding on each side.
        for (class_5481 line : noteLines(content.width() - 8)) {
            context.method_51430(textRenderer, line, x, noteY, Theme.TEXT_MUTED, false);
            noteY += 10;
        }
        // Ends the clip started by PreviewFrame.clip above.
        context.method_44380();
    }

    private List<class_5481> noteLines(int width) {
        // The note is re-wrapped only when the available width changes.
        if (width != noteWidth) {
            noteWidth = width;
            noteLines = textRenderer.method_1728(class_2561.method_43470(NOTE), Math.max(40, width));
        }
        return noteLines;
    }

    /** Rebuilds the readout only when the position, offsets or dimension actually changed. */
    private void refreshRows() {
        FakeCoords coords = module.coords();
        // No player means no world is loaded, so the sample position and the Overworld are used
        // instead.
        class_746 player = class_310.method_1551().field_1724;

        int x = SAMPLE_X, z = SAMPLE_Z;
        FakeCoords.Dimension dimension = FakeCoords.Dimension.OVERWORLD;
        if (player != null) {
            class_2338 pos = player.method_24515();
            x = pos.method_10263();
            z = pos.method_10260();
            dimension = FakeCoordinatesModule.dimension();
        }
        // The coordinates object is compared by identity, so a different object from
        // module.coords() always forces a rebuild.
        if (coords == shownCoords && x == shownX && z == shownZ && dimension == shownDimension) return;
        shownCoords = coords;
        shownX = x;
        shownZ = z;
        shownDimension = dimension;

        List<FakeCoordsPreview.Row> rows = FakeCoordsPreview.rows(coords, x, z, dimension);
        // The widths are reset before the loop so the column widths can also shrink when strings
        // get shorter.
        nameWidth = realWidth = 0;
        for (int i = 0; i < 3; i++) {
            FakeCoordsPreview.Row row = rows.get(i);
            names[i] = row.dimension();
            reals[i] = row.realX() + " / " + row.realZ();
            fakes[i] = row.shownX() + " / " + row.shownZ();
            nameWidth = Math.max(nameWidth, textRenderer.method_1727(names[i]));
            realWidth = Math.max(realWidth, textRenderer.method_1727(reals[i]));
        }
    }
}
