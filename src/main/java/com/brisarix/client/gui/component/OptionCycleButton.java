/*
 * Draws a box reading "label: value" and, on request, a scrollable dropdown of choices placed
 * inside a vertical band that the caller supplies. The owning screen drives the dropdown through
 * the public popup methods: openPopup, renderPopup on every frame, selectPopupOption on a click,
 * and scrollPopup or the begin, drag and release scrollbar calls for scrolling, because this
 * button's own click handler does nothing. Only the visibility, scroll offset and drag state are
 * stored. Position, height and scroll limits are recomputed from optionsGetter and
 * contentTop/contentBottom on every call, so each call should pass the same band. Choosing an
 * option writes it through setter and closes the dropdown.
 */
package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_5250;
import net.minecraft.class_6382;

/**
 * Displays "label: value" for one option and keeps its own popup state
 * for choosing among the available options.
 */
public class OptionCycleButton extends class_339 {
    /**
     * Every row is this many pixels tall, and popupScroll is measured in pixels, so one wheel unit
     * moves exactly one row.
     */
    private static final int OPTION_HEIGHT = 16;
    /**
     * Width of the scrollbar strip at the popup's right edge; while a scrollbar exists, clicks in
     * this strip never select an option.
     */
    private static final int SCROLLBAR_WIDTH = 7;
    /**
     * Keeps the thumb big enough to grab when the list is much longer than the popup.
     */
    private static final int MIN_THUMB_HEIGHT = 12;

    private final class_327 textRenderer;
    private final String label;
    /**
     * Both suppliers are read again on every call, so the value and the list of options can change
     * while the popup is open.
     */
    private final Supplier<String> getter;
    private final Supplier<String[]> optionsGetter;
    private final Consumer<String> setter;
    /**
     * Maps a stored value to the text shown, both in the box and in each row.
     */
    private final Function<String, String> displayValueGetter;

    private boolean popupVisible;
    /**
     * Pixel offset of the first visible row; a scrollbar drag can leave it fractional.
     */
    private double popupScroll;
    private boolean popupScrollbarDragging;
    /**
     * Distance from the thumb's top to the pointer, kept for the whole drag so the thumb does not
     * jump under the cursor.
     */
    private int popupScrollbarGrabOffset;

    public OptionCycleButton(class_327 textRenderer, int x, int y, int width, int height, String label,
                             Supplier<String> getter, Supplier<String[]> optionsGetter, Consumer<String> setter) {
        // With no display mapping, values are shown as stored.
        this(textRenderer, x, y, width, height, label, getter, optionsGetter, setter, value -> value);
    }

    public OptionCycleButton(class_327 textRenderer, int x, int y, int width, int height, String label,
                             Supplier<String> getter, Supplier<String[]> optionsGetter, Consumer<String> setter,
                             Function<String, String> displayValueGetter) {
        super(x, y, width, height, class_2561.method_43473());
        this.textRenderer = textRenderer;
        this.label = label;
        this.getter = getter;
        this.optionsGetter = optionsGetter;
        this.setter = setter;
        this.displayValueGetter = displayValueGetter;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // Popup selection is handled by the parent screen through the popup methods.
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = this.method_46426();
        int y = this.method_46427();
        int w = this.method_25368();
        int h = this.method_25364();

        // One flag picks both the raised fill and the bright border, and the four one-pixel strips
        // form the border.
        context.method_25294(x, y, x + w, y + h, this.method_49606() ? Theme.PANEL_RAISED : Theme.PANEL);
        int borderColor = this.method_49606() ? Theme.ACCENT_BRIGHT : Theme.BORDER;
        context.method_25294(x, y, x + w, y + 1, borderColor);
        context.method_25294(x, y + h - 1, x + w, y + h, borderColor);
        context.method_25294(x, y, x + 1, y + h, borderColor);
        context.method_25294(x + w - 1, y, x + w, y + h, borderColor);

        String text = this.label + ": " + this.displayValueGetter.apply(this.getter.get());
        // Text is centred vertically by half of (h minus the renderer's field_2000); for example,
        // h 20 and 9 give an offset of 5 after integer division.
        context.method_27535(this.textRenderer, class_2561.method_43470(text), x + 4, y + (h - this.textRenderer.field_2000) / 2, Theme.TEXT_PRIMARY);
    }

    /**
     * Opening and closing both reset scroll and drag state, so every opening starts at the top of
     * the list with no drag in progress.
     */
    public void openPopup() {
        this.popupVisible = true;
        this.popupScroll = 0;
        this.popupScrollbarDragging = false;
        this.popupScrollbarGrabOffset = 0;
    }

    public void closePopup() {
        this.popupVisible = false;
        this.popupScroll = 0;
        this.popupScrollbarDragging = false;
        this.popupScrollbarGrabOffset = 0;
    }

    public boolean isPopupVisible() {
        return this.popupVisible;
    }

    public void renderPopup(class_332 context, int mouseX, int mouseY, int contentTop, int contentBottom) {
        if (!this.popupVisible) {
            return;
        }

        String[] options = this.optionsGetter.get();
        int popupX = this.method_46426();
        int popupY = popupY(contentTop, contentBottom);
        int popupHeight = popupHeight(contentTop, contentBottom);
        // Clamped on every frame because the options or the band may have shrunk since the offset
        // was last set.
        clampPopupScroll(contentTop, contentBottom);
        int hoveredIndex = optionIndexAt(mouseX, mouseY, contentTop, contentBottom);

        context.method_25294(popupX, popupY, popupX + this.method_25368(), popupY + popupHeight, Theme.PANEL);
        context.method_25294(popupX, popupY, popupX + this.method_25368(), popupY + 1, Theme.ACCENT);
        context.method_25294(popupX, popupY + popupHeight - 1, popupX + this.method_25368(), popupY + popupHeight, Theme.ACCENT);
        context.method_25294(popupX, popupY, popupX + 1, popupY + popupHeight, Theme.ACCENT);
        context.method_25294(popupX + this.method_25368() - 1, popupY, popupX + this.method_25368(), popupY + popupHeight, Theme.ACCENT);

        // Clips drawing to the inside of the border so that partly scrolled rows do not paint over
        // it.
        context.method_44379(popupX + 1, popupY + 1, popupX + this.method_25368() - 1, popupY + popupHeight - 1);
        // Only visible rows are drawn: first is floor(scroll/16), and the +2 covers partly shown
        // rows at the top and bottom. For example, scroll 20 and height 64 give rows 1 up to 7.
        int firstOption = Math.max(0, (int) Math.floor(this.popupScroll / OPTION_HEIGHT));
        int lastOption = Math.min(options.length, firstOption + popupHeight / OPTION_HEIGHT + 2);
        for (int i = firstOption; i < lastOption; i++) {
            int optionY = popupY + i * OPTION_HEIGHT - (int) Math.round(this.popupScroll);
            boolean hovered = i == hoveredIndex;
            boolean selected = options[i].equals(this.getter.get());
            // Hover takes precedence over the selected highlight.
            if (hovered) {
                context.method_25294(popupX + 1, optionY, popupX + this.method_25368() - 1, optionY + OPTION_HEIGHT, Theme.ACCENT);
            } else if (selected) {
                context.method_25294(popupX + 1, optionY, popupX + this.method_25368() - 1, optionY + OPTION_HEIGHT, Theme.PANEL_RAISED);
            }

            int color = hovered || selected ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY;
            context.method_27535(this.textRenderer, class_2561.method_43470(this.displayValueGetter.apply(options[i])), popupX + 4, optionY + (OPTION_HEIGHT - this.textRenderer.field_2000) / 2, color);
        }
        context.method_44380();
        // The scrollbar is drawn after the clip ends, on top of the rows.
        drawPopupScrollbar(context, popupX, popupY, popupHeight, contentTop, contentBottom);
    }

    public boolean selectPopupOption(int mouseX, int mouseY, int contentTop, int contentBottom) {
        if (!this.popupVisible) {
            return false;
        }

        // Returns -1 outside the popup, over the scrollbar strip, or below the last option.
        int index = optionIndexAt(mouseX, mouseY, contentTop, contentBottom);
        if (index < 0) {
            return false;
        }

        String[] options = this.optionsGetter.get();
        if (index >= options.length) {
            return false;
        }

        // Returning true tells the caller that the click was used.
        this.setter.accept(options[index]);
        closePopup();
        return true;
    }

    public boolean beginPopupScrollbarDrag(int mouseX, int mouseY, int contentTop, int contentBottom) {
        // Starts only on a press inside the visible popup, within its rightmost SCROLLBAR_WIDTH
        // pixels, and only when the list overflows.
        if (!this.popupVisible || !hasPopupScrollbar(contentTop, contentBottom) || !popupContains(mouseX, mouseY, contentTop, contentBottom)
                || mouseX < this.method_46426() + this.method_25368() - SCROLLBAR_WIDTH) {
            return false;
        }

        int popupY = popupY(contentTop, contentBottom);
        int popupHeight = popupHeight(contentTop, contentBottom);
        int thumbHeight = popupScrollbarThumbHeight(popupHeight, contentTop, contentBottom);
        int thumbY = popupScrollbarThumbY(popupY, popupHeight, thumbHeight, contentTop, contentBottom);
        // A press on the thumb keeps its grab point; a press on the track first jumps the thumb so
        // its middle sits under the pointer, then drags from there.
        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
            this.popupScrollbarDragging = true;
            this.popupScrollbarGrabOffset = mouseY - thumbY;
        } else {
            setPopupScrollFromScrollbar(mouseY, popupY, popupHeight, thumbHeight, contentTop, contentBottom, thumbHeight / 2);
            this.popupScrollbarDragging = true;
            this.popupScrollbarGrabOffset = thumbHeight / 2;
        }
        return true;
    }

    public boolean dragPopupScrollbar(int mouseY, int contentTop, int contentBottom) {
        // Does not check popupVisible, but closePopup clears the drag flag, so a closed popup
        // never scrolls.
        if (!this.popupScrollbarDragging) {
            return false;
        }

        int popupY = popupY(contentTop, contentBottom);
        int popupHeight = popupHeight(contentTop, contentBottom);
        int thumbHeight = popupScrollbarThumbHeight(popupHeight, contentTop, contentBottom);
        setPopupScrollFromScrollbar(mouseY, popupY, popupHeight, thumbHeight, contentTop, contentBottom, this.popupScrollbarGrabOffset);
        return true;
    }

    public void releasePopupScrollbar() {
        this.popupScrollbarDragging = false;
        this.popupScrollbarGrabOffset = 0;
    }

    public boolean scrollPopup(int mouseX, int mouseY, double verticalAmount, int contentTop, int contentBottom) {
        if (!this.popupVisible || !popupContains(mouseX, mouseY, contentTop, contentBottom)) {
            return false;
        }

        int maxScroll = popupMaxScroll(contentTop, contentBottom);
        // A positive amount scrolls up, one row per unit, clamped to [0, maxScroll]; for example,
        // scroll 40 with amount 1 becomes 24.
        this.popupScroll = Math.max(0, Math.min(maxScroll, this.popupScroll - verticalAmount * OPTION_HEIGHT));
        return true;
    }

    public boolean popupContains(int mouseX, int mouseY, int contentTop, int contentBottom) {
        if (!this.popupVisible) {
            return false;
        }
        int popupY = popupY(contentTop, contentBottom);
        // The bounds are half-open, so the pixel just past the right or bottom edge is outside.
        return mouseX >= this.method_46426() && mouseX < this.method_46426() + this.method_25368()
                && mouseY >= popupY && mouseY < popupY + popupHeight(contentTop, contentBottom);
    }

    private int optionIndexAt(int mouseX, int mouseY, int contentTop, int contentBottom) {
        if (!this.popupVisible || !popupContains(mouseX, mouseY, contentTop, contentBottom)) {
            return -1;
        }
        String[] options = this.optionsGetter.get();
        int popupX = this.method_46426();
        int popupY = popupY(contentTop, contentBottom);
        int popupHeight = popupHeight(contentTop, contentBottom);
        if (hasPopupScrollbar(contentTop, contentBottom) && mouseX >= popupX + this.method_25368() - SCROLLBAR_WIDTH) {
            return -1;
        }
        if (mouseY < popupY || mouseY >= popupY + popupHeight) {
            return -1;
        }
        // Adds the scroll offset to the pointer's depth in the popup; for example, 30 px down with
        // scroll 20 gives 50/16 = row 3.
        int index = (int) ((mouseY - popupY + this.popupScroll) / OPTION_HEIGHT);
        return index >= 0 && index < options.length ? index : -1;
    }

    private int popupY(int contentTop, int contentBottom) {
        int fullHeight = this.optionsGetter.get().length * OPTION_HEIGHT;
        int popupHeight = popupHeight(contentTop, contentBottom);
        int below = this.method_46427() + this.method_25364();
        // When every row fits in the band, the popup opens below the button if there is room,
        // otherwise it ends at the button's top, clamped to contentTop.
        if (fullHeight <= contentBottom - contentTop) {
            return below + popupHeight <= contentBottom ? below : Math.max(contentTop, this.method_46427() - popupHeight);
        }
        // An overflowing list makes popupHeight equal to the band, so this clamp usually pins the
        // popup to contentTop.
        return Math.max(contentTop, Math.min(contentBottom - popupHeight, below));
    }

    private int popupHeight(int contentTop, int contentBottom) {
        // Height is the rows' total height, at least one row and at most the band height (itself
        // at least one row); for example, 5 options in a 60 px band give min(80, 60) = 60.
        int available = Math.max(OPTION_HEIGHT, contentBottom - contentTop);
        return Math.min(Math.max(OPTION_HEIGHT, this.optionsGetter.get().length * OPTION_HEIGHT), available);
    }

    private int popupMaxScroll(int contentTop, int contentBottom) {
        // The part of the list that cannot be shown, for example 80 - 60 = 20; zero means no
        // scrollbar.
        return Math.max(0, this.optionsGetter.get().length * OPTION_HEIGHT - popupHeight(contentTop, contentBottom));
    }

    private boolean hasPopupScrollbar(int contentTop, int contentBottom) {
        return popupMaxScroll(contentTop, contentBottom) > 0;
    }

    private void clampPopupScroll(int contentTop, int contentBottom) {
        this.popupScroll = Math.max(0, Math.min(popupMaxScroll(contentTop, contentBottom), this.popupScroll));
    }

    private int popupScrollbarThumbHeight(int popupHeight, int contentTop, int contentBottom) {
        int fullHeight = Math.max(1, this.optionsGetter.get().length * OPTION_HEIGHT);
        // The thumb has the visible fraction of the popup's height, kept between MIN_THUMB_HEIGHT
        // and the popup height; for example, 60*60/80 = 45. The max(1) in fullHeight prevents
        // division by zero for an empty list.
        return Math.max(MIN_THUMB_HEIGHT, Math.min(popupHeight, popupHeight * popupHeight / fullHeight));
    }

    private int popupScrollbarThumbY(int popupY, int popupHeight, int thumbHeight, int contentTop, int contentBottom) {
        // Both max(1) guards prevent division by zero; for example, range 15 and scroll 10 of 20
        // place the thumb round(7.5) = 8 px down.
        int range = Math.max(1, popupHeight - thumbHeight);
        int maxScroll = Math.max(1, popupMaxScroll(contentTop, contentBottom));
        return popupY + (int) Math.round(range * this.popupScroll / maxScroll);
    }

    private void setPopupScrollFromScrollbar(int mouseY, int popupY, int popupHeight, int thumbHeight, int contentTop, int contentBottom, int grabOffset) {
        // This inverts the thumb position: the thumb top is the pointer minus the grab offset,
        // clamped to the track, and its share of the range scales maxScroll. For example, 6 of 15
        // gives 0.4 × 20 = 8.
        int range = Math.max(1, popupHeight - thumbHeight);
        int thumbY = Math.max(popupY, Math.min(popupY + range, mouseY - grabOffset));
        double progress = (double) (thumbY - popupY) / range;
        this.popupScroll = progress * popupMaxScroll(contentTop, contentBottom);
    }

    private void drawPopupScrollbar(class_332 context, int popupX, int popupY, int popupHeight, int contentTop, int contentBottom) {
        if (!hasPopupScrollbar(contentTop, contentBottom)) {
            return;
        }

        int trackX = popupX + this.method_25368() - SCROLLBAR_WIDTH;
        int thumbHeight = popupScrollbarThumbHeight(popupHeight, contentTop, contentBottom);
        int thumbY = popupScrollbarThumbY(popupY, popupHeight, thumbHeight, contentTop, contentBottom);
        // The track stays inside the right border, and the thumb is inset one more pixel on its
        // left.
        context.method_25294(trackX, popupY + 1, popupX + this.method_25368() - 1, popupY + popupHeight - 1, Theme.PANEL_RAISED);
        context.method_25294(trackX + 1, thumbY, popupX + this.method_25368() - 1, thumbY + thumbHeight, Theme.ACCENT_BRIGHT);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }
}
