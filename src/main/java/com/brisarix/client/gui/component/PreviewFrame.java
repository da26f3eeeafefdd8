package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.settings.Rect;

import java.util.Objects;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The shared frame for a preview: a panel filling the given rect, with an
 * optional header strip carrying a title and a right-hand caption chip.
 *
 * <h2>The insets</h2>
 * The content is inset {@link #INSET} on every edge, or {@link #HEADER_HEIGHT}
 * at the top when a header is shown, and chips use {@link #CHIP_HEIGHT}.
 *
 * <h2>Fitting</h2>
 * Previews fill their content at the largest uniform scale that fits,
 * capped at a caller-given maximum.
 */
public final class PreviewFrame {
    /** Header strip height. */
    public static final int HEADER_HEIGHT = 15;
    /** The uniform inset of the content from the frame's edges. */
    public static final int INSET = 4;
    /** Chip height. */
    public static final int CHIP_HEIGHT = 11;

    private String title;
    private String caption;
    private boolean captionAccent;

    /**
     * bounds and content cache the last layout; content is null whenever it must be recomputed.
     */
    private Rect bounds;
    private Rect content;
    /**
     * The content rect that the title and caption were last measured for. It is compared by
     * identity, so any recomputed rect, even an equal one, triggers a new measurement.
     */
    private Rect measured;
    private String shownTitle;
    private int captionWidth;

    /** A frame without a title. */
    public PreviewFrame() {
        this(null);
    }

    /** A frame with the given title. */
    public PreviewFrame(String title) {
        this.title = title;
    }

    /** Updates the title; it is measured again at the next draw. */
    public void setTitle(String title) {
        if (!Objects.equals(this.title, title)) {
            this.title = title;
            content = null; // The header's height depends on the title's presence
        }
    }

    /** Shows — or with {@code null}, hides — the card's right-hand chip. */
    public void setCaption(String caption, boolean accent) {
        if (!Objects.equals(this.caption, caption)) {
            this.caption = caption;
            content = null; // The header's height and the content below change together
        }
        // The accent is read at each draw, so changing only the accent needs no new layout.
        this.captionAccent = accent;
    }

    /** Draws the card and returns the content rect — where the preview belongs. */
    public Rect draw(class_332 context, class_327 textRenderer, Rect bounds) {
        Rect inner = content(bounds);
        int x = bounds.x();
        int y = bounds.y();
        int w = bounds.width();
        // Re-measured only when the content rect was recomputed
        if (measured != inner) {
            measured = inner;
            captionWidth = caption == null ? 0 : chipWidth(textRenderer, caption);
        // The title may run up to an INSET gap before the chip. Example: a width of 200 with a 40
        // px chip puts titleRight at x + 152, leaving 146 px for the title.
        int titleRight = x + w - INSET - (caption == null ? 0 : captionWidth + INSET);
        shownTitle = title == null
                ? null
                : textRenderer.method_27523(title, Math.max(0, titleRight - x - INSET - 2));
        }
        context.method_25294(x, y, x + w, y + bounds.height(), Theme.PANEL);
        context.method_73198(x, y, w, bounds.height(), Theme.BORDER);
        context.method_25294(x, y, x + w, y + 1, Theme.ACCENT);
        if (caption != null) {
            // Right-aligned against the INSET margin, using the width measured above.
            drawChip(context, textRenderer, caption, x + w - INSET - captionWidth, y + 3, captionWidth, captionAccent);
        }
        if (shownTitle != null) {
            context.method_51433(textRenderer, shownTitle, x + INSET + 2, y + 4, Theme.TEXT_SECONDARY, true);
        }
        return inner;
    }

    /** Where a preview belongs in the rect this frame was (or would be) drawn in. */
    public Rect content(Rect bounds) {
        // Recomputed after setTitle or setCaption, or when bounds differ by value. Otherwise the
        // same Rect instance is returned, and draw relies on that to skip re-measuring.
        if (content == null || !bounds.equals(this.bounds)) {
            this.bounds = bounds;
            // A header strip is used whenever there is a title or a caption.
            content = contentOf(bounds, title != null || caption != null);
        }
        return content;
    }

    /** The content rect inside {@code bounds}, below a header strip or a plain inset. */
    static Rect contentOf(Rect bounds, boolean header) {
        // Example: a 100 x 60 rect with a header gives content at (x + 4, y + 15) sized 92 x 41.
        // Neither size goes below zero.
        int top = header ? HEADER_HEIGHT : INSET;
        return new Rect(bounds.x() + INSET, bounds.y() + top, Math.max(0, bounds.width() - 2 * INSET),
                Math.max(0, bounds.height() - top - INSET));
    }

    /**
     * Clips subsequent drawing to {@code rect}.
     */
    public static void clip(class_332 context, Rect rect) {
        context.method_44379(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height());
    }

    /**
     * The uniform scale that makes a content size fill a box — at most
     * {@code maxScale}, and never negative.
     */
    public static float fitScale(int contentWidth, int contentHeight, Rect box, float maxScale) {
        // The floor of 1 keeps an empty content size from dividing by zero. Example: 200 x 100
        // content in a 100 x 100 box gives min(0.5, 1.0) = 0.5.
        float scale = Math.min((float) box.width() / Math.max(1, contentWidth), (float) box.height() / Math.max(1, contentHeight));
        // A negative box size would give a negative scale, so it is raised to 0.
        return Math.max(0f, Math.min(maxScale, scale));
    }

    /** The origin that centres a scaled content block in a box. */
    public static float centred(int start, int size, float scaledSize) {
        // Example: start 10, size 100 and scaled size 50 give 35.
        return start + (size - scaledSize) / 2f;
    }

    /**
     * Pushes a transform that scales the content to fit {@code box} and
     * centres it there.
     *
     * @return the scale applied; pop the matrix stack once the content is drawn
     */
    public static float pushFit(class_332 context, Rect box, int contentWidth, int contentHeight, float maxScale) {
        float scale = fitScale(contentWidth, contentHeight, box, maxScale);
        context.method_51448().pushMatrix();
        // Translating before scaling keeps the centring offset in screen units. The content is
        // then drawn from (0, 0) in its own units.
        context.method_51448().translate(centred(box.x(), box.width(), contentWidth * scale), centred(box.y(), box.height(), contentHeight * scale));
        context.method_51448().scale(scale, scale);
        return scale;
    }

    /** The width of {@link #drawChip}'s pill around {@code text} — for right-aligning. */
    public static int chipWidth(class_327 textRenderer, String text) {
        // Adds 4 px of padding on each side, matching the text offset in drawChip.
        return textRenderer.method_1727(text) + 8;
    }

    /** A caption chip anchored by its left edge, either accented or muted. */
    public static void drawChip(class_332 context, class_327 textRenderer, String text, int x, int y, boolean accent) {
        drawChip(context, textRenderer, text, x, y, chipWidth(textRenderer, text), accent);
    }

    private static void drawChip(class_332 context, class_327 textRenderer, String text, int x, int y, int width, boolean accent) {
        context.method_25294(x, y, x + width, y + CHIP_HEIGHT, accent ? Theme.ACCENT : Theme.PANEL_RAISED);
        context.method_73198(x, y, width, CHIP_HEIGHT, accent ? Theme.ACCENT_BRIGHT : Theme.BORDER);
        context.method_51433(textRenderer, text, x + 4, y + 2, accent ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY, true);
    }
}
