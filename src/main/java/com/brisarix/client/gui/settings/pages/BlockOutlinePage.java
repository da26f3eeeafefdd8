/*
 * Builds the Block Outline settings page: colour, thickness, opacity and fill controls in the
 * scrolling area, and a pinned isometric cube drawn with the module's current settings. layout
 * stores the text renderer and pinned bounds that renderPinned needs, so the preview stays blank
 * until layout has run. Each frame projects the cube's corners into a shared array and picks the
 * block from the clock. It then draws textured faces, the optional translucent fill and the
 * visible edges in that order, so the outline sits on top.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.IconToggle;
import com.brisarix.client.gui.component.PreviewFrame;
import com.brisarix.client.gui.preview.IsoCubeGeometry;
import com.brisarix.client.gui.preview.PreviewLines;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.visual.BlockOutlineModule;

import net.minecraft.class_1058;
import net.minecraft.class_11701;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4722;
import net.minecraft.class_4730;

/**
 * The Block Outline tab: an isometric block preview drawn with the module's outline colour,
 * thickness, opacity and optional fill.
 *
 * <p>The block cycles stone, grass and planks, one every {@value #BLOCK_MILLIS} milliseconds.
 */
public final class BlockOutlinePage implements SettingsPage {
    /**
     * Fixed height asked for the pinned preview, whatever the area.
     */
    private static final int PREVIEW_HEIGHT = 110;
    /**
     * Height of the Fill row.
     */
    private static final int CONTROL_HEIGHT = 20;
    /** Upper bound for the fill swatch's width. */
    private static final int SWATCH_WIDTH = 120;

    /**
     * Each block shows for 2500 ms; the index is the count of elapsed periods modulo the number of
     * blocks.
     */
    private static final long BLOCK_MILLIS = 2500L;

    /** Shade per visible face: the top, then the two sides. */
    private static final int[] SHADES = {0xFFFFFFFF, 0xFFCCCCCC, 0xFF999999};

    /** Tint for the grass block's top, as the biome colour gives it in-world. */
    private static final int GRASS_TINT = 0xFF91BD59;

    /**
     * Each entry names its top and side sprites; only grass tints its top.
     */
    private static final Block[] BLOCKS = {
            new Block("stone", "stone", false),
            new Block("grass_block_top", "grass_block_side", true),
            new Block("oak_planks", "oak_planks", false)
    };

    private final BlockOutlineModule module;
    private final PreviewFrame frame = new PreviewFrame();
    /**
     * Screen x/y pairs for the cube's eight corners, refilled each frame by
     * IsoCubeGeometry.corners and indexed by corner number times 2.
     */
    private final float[] corners = new float[16];

    /**
     * Null until the first layout; renderPinned draws nothing until then.
     */
    private Rect previewBounds;
    private class_327 textRenderer;

    public BlockOutlinePage(BlockOutlineModule module) {
        this.module = module;
    }

    @Override
    public int pinnedHeight(Rect area) {
        return PREVIEW_HEIGHT;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        textRenderer = ctx.textRenderer();
        previewBounds = ctx.pinned();

        rowY = SettingRows.swatch(ctx, area, rowY, "Line", module.outlineColor());
        // Thickness shows one decimal; opacity shows a percentage, e.g. 0.35 shows as 35%.
        rowY = SettingRows.slider(ctx, area, rowY, "Thickness", module.thickness(),
                value -> String.format("%.1f", value), () -> { });
        rowY = SettingRows.slider(ctx, area, rowY, "Opacity", module.opacity(),
                value -> Math.round(value * 100) + "%", () -> { });

        int x = area.x() + 10;
        // The toggle's own width also fixes where the fill swatch starts.
        int toggleWidth = IconToggle.preferredWidth(textRenderer, "Fill");
        ctx.addWidget(IconToggle.forSetting(textRenderer, x, rowY, toggleWidth,
                GuiIcons.ui("outline_fill"), "Fill", module.filled(), () -> {
                    // Saving and rebuilding makes the fill swatch appear or vanish at once.
                    ctx.saveConfig();
                    ctx.rebuild();
                }));

        // The panel's revert sits at the far right, so the swatch has to stop short of it rather
        // than being offered the whole remainder of the row and painted under the button.
        if (module.filled().getValue()) {
            int swatchX = x + toggleWidth + 6;
            int swatchY = rowY + 2;
            // Example: with the reset at x 300 and swatchX 80, 300 - 6 - 80 = 214 is capped to
            // 120; in tighter space the width never drops below 40.
            int swatchWidth = Math.max(40, Math.min(SWATCH_WIDTH,
                    SettingsUi.settingResetX(area) - 6 - swatchX));
            SettingRows.addSwatch(ctx, swatchX, swatchY, swatchWidth, null,
                    module.fillColor(), module.fillColor()::getValue, module.fillColor()::setValue);
            ctx.addSettingResetButton(module.fillColor(), area, swatchY);
        }
        // The row advances by the control height plus a 6-pixel gap whether or not the swatch is
        // shown.
        return rowY + CONTROL_HEIGHT + 6;
    }

    @Override
    public void renderPinned(class_332 context, Rect pinned, int mouseX, int mouseY, float delta) {
        // Draws nothing before layout or when the pinned area is under 30 pixels tall.
        if (previewBounds == null || pinned.height() < 30) {
            return;
        }
        Rect content = frame.draw(context, textRenderer, pinned);
        PreviewFrame.clip(context, content);

        // Side length makes the projected cube fill the content height less 8 pixels, dividing by
        // the projected height of a unit cube.
        float side = (content.height() - 8) / IsoCubeGeometry.projectedHeight(1f);
        IsoCubeGeometry.corners(content.x() + content.width() / 2f,
                content.y() + content.height() / 2f, side, corners);

        // Example: at 6000 ms, 6000 / 2500 = 2 picks the planks; at 7500 ms the index wraps to 3 %
        // 3 = 0, stone.
        Block block = BLOCKS[(int) ((System.currentTimeMillis() / BLOCK_MILLIS) % BLOCKS.length)];
        class_11701 atlas = class_310.method_1551().method_72703();
        double opacity = module.opacity().getValue();

        // Faces first, then the optional fill, then the edges over the top.
        int[] faces = IsoCubeGeometry.VISIBLE_FACES;
        for (int face = 0; face < 3; face++) {
            boolean top = face == 0;
            class_1058 sprite = atlas.method_73030(top ? block.top() : block.side());
            // Only the top face of a tinted block is multiplied by the grass tint; SHADES darkens
            // the two side faces.
            int shade = top && block.tintTop() ? multiply(SHADES[face], GRASS_TINT) : SHADES[face];
            face(context, faces, face, sprite, shade, false);
        }

        if (module.filled().getValue()) {
            // The fill uses the same opacity setting as the outline.
            int fill = BlockOutlineModule.withOpacity(module.fillColor().getValue(), opacity);
            for (int face = 0; face < 3; face++) {
                face(context, faces, face, null, fill, true);
            }
        }

        float width = PreviewLines.strokeWidth(module.thickness().getValue());
        int line = BlockOutlineModule.withOpacity(module.outlineColor().getValue(), opacity);
        int[] edges = IsoCubeGeometry.VISIBLE_EDGES;
        // Edges come as pairs of corner indices; each index times 2 locates its x in corners, and
        // the next slot its y.
        for (int i = 0; i < edges.length; i += 2) {
            int from = edges[i] * 2;
            int to = edges[i + 1] * 2;
            PreviewLines.segment(context, corners[from], corners[from + 1],
                    corners[to], corners[to + 1], width, line);
        }
        context.method_44380();
    }

    /** Draws one cube face from its three corners, either textured or as a flat fill. */
    private void face(class_332 context, int[] faces, int face, class_1058 sprite, int color, boolean fill) {
        // Each face is three corner indices, an origin and two neighbours; the offsets to those
        // neighbours are the parallelogram's two edge vectors.
        int origin = faces[face * 3] * 2;
        int u = faces[face * 3 + 1] * 2;
        int v = faces[face * 3 + 2] * 2;
        float x = corners[origin];
        float y = corners[origin + 1];
        float ax = corners[u] - x;
        float ay = corners[u + 1] - y;
        float bx = corners[v] - x;
        float by = corners[v + 1] - y;
        if (fill) {
            PreviewLines.parallelogram(context, x, y, ax, ay, bx, by, color);
        } else {
            PreviewLines.sprite(context, sprite, x, y, ax, ay, bx, by, color);
        }
    }

    /** Multiplies two ARGB colours, which is what the biome tint does in-world. */
    private static int multiply(int colour, int tint) {
        // Per channel (c * t) / 255: white 255 against the tint's red 0x91 gives 0x91, so
        // SHADES[0] times GRASS_TINT is the tint itself; alpha is always set opaque.
        int red = ((colour >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int green = ((colour >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
        int blue = (colour & 0xFF) * (tint & 0xFF) / 255;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private record Block(class_4730 top, class_4730 side, boolean tintTop) {
        /**
         * Resolves both names through class_4722.field_56356.method_67274 before the canonical
         * constructor.
         */
        Block(String top, String side, boolean tintTop) {
            this(class_4722.field_56356.method_67274(top), class_4722.field_56356.method_67274(side), tintTop);
        }
    }
}
