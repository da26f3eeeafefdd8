/*
 * Shows each custom text instance of the module as a card with a text field, a delete button, an
 * enable switch and a colour swatch, plus an add button and, for a short time after a delete, an
 * undo button. layout rebuilds the cards from module.getInstances(), so cards follow the module's
 * list order. addText, delete and undoDelete change the module, save the config and ask the
 * context to rebuild. pendingFocus and the undo slot carry state across rebuilds, and tick acts on
 * both. renderContent draws over the card bounds and cached strings that layout stored.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.ColorSwatchButton;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.hud.CustomTextInstance;
import com.brisarix.client.modules.visual.CustomTextModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

import org.lwjgl.glfw.GLFW;

public final class CustomTextPage implements SettingsPage {
    /**
     * Caps the text passed to the field and is the denominator of the counter; the counter turns
     * accent-coloured once the text reaches it.
     */
    private static final int MAX_LENGTH = 64;
    /**
     * Six seconds, measured against System.nanoTime, during which a deleted instance can still be
     * restored.
     */
    private static final long UNDO_WINDOW_NANOS = 6_000_000_000L;

    private static final int ADD_WIDTH = 110;
    private static final int UNDO_WIDTH = 50;
    private static final int BUTTON_HEIGHT = 20;
    private static final int CARD_PAD = 6;
    private static final int FIELD_HEIGHT = 20;
    private static final int CONTROLS_HEIGHT = 18;
    /**
     * Matches the inner layout: the field starts at pad 6 and is 20 high, the controls start at 6
     * + 20 + 5 = 31 and are 18 high (ending at 49), and 6 more padding gives 55.
     */
    private static final int CARD_HEIGHT = 55;
    private static final int CARD_GAP = 6;
    private static final int SWATCH = 14;
    private static final int COUNTER_WIDTH = 34;

    private static final String EMPTY_PREVIEW = "Empty";

    private final CustomTextModule module;
    /**
     * Holds at most one deleted instance together with the list index it had.
     */
    private final UndoSlot<CustomTextInstance> undo = new UndoSlot<>(UNDO_WINDOW_NANOS);
    private final List<Card> cards = new ArrayList<>();

    /**
     * Instance created by addText, kept until tick can find its card and focus it.
     */
    private CustomTextInstance pendingFocus;
    private SettingsPageContext ctx;
    private class_327 textRenderer;
    /**
     * Set only when the module has no instances; renderContent draws the "No texts yet" message
     * when it is non-null.
     */
    private Rect emptyBounds;

    /**
     * Per-instance layout fixed at layout time, plus preview and counter strings that are
     * recomputed only when the instance's text changes.
     */
    private static final class Card {
        private final CustomTextInstance instance;
        private final Rect bounds;
        private final class_342 field;
        private final int previewX;
        private final int previewWidth;
        private final int controlsY;
        private final int counterRight;
        private String previewSource;
        private String previewShown;
        /**
         * Starts at -1 because a text length is never negative, so the first counter() call always
         * builds the string.
         */
        private int counterLength = -1;
        private String counter;

        private Card(
                CustomTextInstance instance,
                Rect bounds,
                class_342 field,
                int previewX,
                int previewWidth,
                int controlsY,
                int counterRight
        ) {
            this.instance = instance;
            this.bounds = bounds;
            this.field = field;
            this.previewX = previewX;
            this.previewWidth = previewWidth;
            this.controlsY = controlsY;
            this.counterRight = counterRight;
        }

        /**
         * method_27523 runs only when the text differs from the last source. previewSource starts
         * null, so the first call always computes the preview.
         */
        private String preview(class_327 textRenderer) {
            String text = instance.getText();
            if (!text.equals(previewSource)) {
                previewSource = text;
                previewShown = textRenderer.method_27523(text, previewWidth);
            }
            return previewShown;
        }

        private String counter() {
            int length = instance.getText().length();
            if (length != counterLength) {
                counterLength = length;
                counter = length + "/" + MAX_LENGTH;
            }
            return counter;
        }
    }

    public CustomTextPage(CustomTextModule module) {
        this.module = module;
    }

    @Override
    public boolean showsKeybindAndReset() {
        return false;
    }

    /**
     * Clears the cards and rebuilds all widgets from the top of the area, then returns the y just
     * below the last card.
     */
    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        this.ctx = ctx;
        textRenderer = ctx.textRenderer();
        cards.clear();

        int x = area.x() + 10;
        int width = area.width() - 20;

        boolean empty = module.getInstances().isEmpty();
        emptyBounds = null;
        int buttonX = x;
        // With no instances, the message sits 10 px below rowY and the add button is centred; for
        // example, width 300 gives buttonX = x + 95. Everything below moves down 26 px.
        if (empty) {
            emptyBounds = new Rect(x, rowY + 10, width, 10);
            buttonX = x + (width - ADD_WIDTH) / 2;
            rowY += 26;
        }

        ThemedButton add = ctx.addWidget(new ThemedButton(textRenderer, buttonX, rowY, ADD_WIDTH, BUTTON_HEIGHT,
                class_2561.method_43470("+ Add Text"), this::addText));
        add.setPrimary(true);
        add.setTooltipText("Add a new text to the screen.");

        // The undo button appears only while the slot is active when layout runs; tick rebuilds
        // when the slot expires, so the button then disappears.
        if (undo.isActive(System.nanoTime())) {
            ThemedButton undoButton = ctx.addWidget(new ThemedButton(textRenderer, buttonX + ADD_WIDTH + CARD_GAP,
                    rowY, UNDO_WIDTH, BUTTON_HEIGHT, class_2561.method_43470("Undo"), this::undoDelete));
            undoButton.setTooltipText("Bring back the text you deleted.");
        }
        rowY += BUTTON_HEIGHT + 8;

        for (CustomTextInstance instance : module.getInstances()) {
            cards.add(addCard(ctx, x, rowY, width, instance));
            rowY += CARD_HEIGHT + CARD_GAP;
        }
        return rowY;
    }

    /**
     * Lays the controls out right to left from the card's inner right edge. For x = 10 and width
     * 300: innerX = 16, trashX = 286, toggleX = 254, swatchX = 234 and counterRight = 226. The
     * preview then gets (226 - 34 - 6) - 16 = 170 px.
     */
    private Card addCard(SettingsPageContext ctx, int x, int y, int width, CustomTextInstance instance) {
        int innerX = x + CARD_PAD;
        int innerWidth = width - CARD_PAD * 2;

        class_342 field = new class_342(textRenderer, innerX, y + CARD_PAD, innerWidth, FIELD_HEIGHT,
                class_2561.method_43470("Text"));
        field.method_1880(MAX_LENGTH);
        field.method_1852(instance.getText());
        field.method_1863(instance::setText);
        field.method_1868(Theme.TEXT_PRIMARY);
        // The mask drops the alpha byte of TEXT_MUTED and keeps only its RGB part for the
        // placeholder style.
        field.method_47404(class_2561.method_43470("Type your text…").method_27694(style -> style.method_36139(Theme.TEXT_MUTED & 0xFFFFFF)));
        ctx.addWidget(field);

        int controlsY = y + CARD_PAD + FIELD_HEIGHT + 5;
        int trashX = innerX + innerWidth - CONTROLS_HEIGHT;
        ThemedButton delete = ctx.addWidget(ThemedButton.icon(textRenderer, trashX, controlsY, CONTROLS_HEIGHT,
                GuiIcons.ui("trash"), "Delete", () -> delete(instance)));
        delete.setTooltipText("Delete this text.");

        int toggleX = trashX - CARD_PAD - 26;
        ctx.addWidget(new ToggleSwitch(toggleX, controlsY + 2, instance::isEnabled, instance::setEnabled));

        int swatchX = toggleX - CARD_PAD - SWATCH;
        int swatchY = controlsY + 2;
        ctx.addWidget(new ColorSwatchButton(swatchX, swatchY, SWATCH, instance::getColor,
                () -> ctx.toggleColorPicker(instance)));
        // Passes the swatch's rect to SettingRows.addPickerIfOpen along with the instance's colour
        // getter and setter.
        SettingRows.addPickerIfOpen(ctx, instance, new Rect(swatchX, swatchY, SWATCH, SWATCH),
                instance::getColor, instance::setColor);

        int counterRight = swatchX - 8;
        // The preview gets at least 20 px, even when a narrow card would leave it less.
        int previewWidth = Math.max(20, (counterRight - COUNTER_WIDTH - 6) - innerX);
        return new Card(instance, new Rect(x, y, width, CARD_HEIGHT), field, innerX, previewWidth, controlsY,
                counterRight);
    }

    /**
     * The new instance's card exists only after the rebuild, so it is stored in pendingFocus and
     * tick focuses it. The view is scrolled to the maximum.
     */
    private void addText() {
        pendingFocus = module.addInstance();
        ctx.saveConfig();
        ctx.rebuild();
        ctx.scrollSettingsTo(ctx.maxSettingsScroll());
    }

    private void delete(CustomTextInstance instance) {
        // The index is read before removal; after removal indexOf would return -1.
        undo.remember(instance, module.getInstances().indexOf(instance), System.nanoTime());
        module.removeInstance(instance);
        ctx.saveConfig();
        ctx.rebuild();
    }

    /**
     * A null result leaves the module unchanged. The rebuild runs in both cases so the undo button
     * matches the slot's current state.
     */
    private void undoDelete() {
        CustomTextInstance back = undo.take(System.nanoTime());
        if (back != null) {
            module.restoreInstance(back, undo.index());
            ctx.saveConfig();
        }
        ctx.rebuild();
    }

    @Override
    public void tick() {
        if (ctx == null) {
            return;
        }
        // When the undo window has passed while the slot still holds an instance, the slot is
        // cleared and the page is rebuilt so the undo button goes away.
        if (undo.isHolding() && !undo.isActive(System.nanoTime())) {
            undo.clear();
            ctx.rebuild();
        }
        // pendingFocus is cleared before the lookup, so the focus attempt happens once even if no
        // card matches.
        if (pendingFocus != null) {
            int index = indexOf(pendingFocus);
            pendingFocus = null;
            if (index >= 0) {
                focus(index);
            }
        }
    }

    private int indexOf(CustomTextInstance instance) {
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).instance == instance) {
                return i;
            }
        }
        return -1;
    }

    // Scrolls the card into view, then gives its text field focus.
    private void focus(int index) {
        Rect card = cards.get(index).bounds;
        Rect view = ctx.viewport();
        // For example, a viewport with y = 40 and height 200 has its bottom at 240. A card at y =
        // 220 with height 55 gives below = 220 + 55 + 6 - 240 = 41, so the view scrolls down 41.
        // above is negative here and is ignored.
        int below = card.y() + card.height() + CARD_PAD - (view.y() + view.height());
        int above = view.y() - (card.y() - CARD_PAD);
        if (below > 0) {
            ctx.scrollSettingsTo(ctx.settingsScroll() + below);
        } else if (above > 0) {
            ctx.scrollSettingsTo(ctx.settingsScroll() - above);
        }
        ctx.screen().method_25395(cards.get(index).field);
    }

    @Override
    public boolean keyPressed(class_11908 input) {
        for (int i = 0; i < cards.size(); i++) {
            if (!cards.get(i).field.method_25370()) {
                continue;
            }
            if (input.comp_4795() == GLFW.GLFW_KEY_ENTER || input.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) {
                ctx.screen().method_25395(null);
                ctx.saveConfig();
                return true;
            }
            if (input.comp_4795() == GLFW.GLFW_KEY_TAB) {
                focus(nextIndex(i, cards.size(), input.method_74239()));
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Adding count - 1 is the same as subtracting 1 modulo count, and keeps the sum non-negative.
     * For example, index 0 of 3 going backwards gives 2, and index 2 going forwards gives 0. count
     * must be above zero; keyPressed calls this only from inside its loop over cards.
     */
    static int nextIndex(int index, int count, boolean backwards) {
        return (index + (backwards ? count - 1 : 1)) % count;
    }

    @Override
    public void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        if (emptyBounds != null) {
            String message = "No texts yet";
            context.method_51433(textRenderer, message,
                    emptyBounds.x() + (emptyBounds.width() - textRenderer.method_1727(message)) / 2,
                    emptyBounds.y(), Theme.TEXT_SECONDARY, true);
        }
        // While an overlay is open, no card shows a hover border.
        boolean hoverable = !ctx.overlayOpen();
        for (int i = 0; i < cards.size(); i++) {
            drawCard(context, cards.get(i), hoverable && SettingsUi.inside(cards.get(i).bounds, mouseX, mouseY));
        }
    }

    /**
     * The border uses ACCENT_BRIGHT when the field is focused, the same colour at alpha 0x90 when
     * hovered, and BORDER otherwise. Empty text shows the muted placeholder; otherwise the cached
     * preview is drawn in the instance's display colour. The counter shows only while focused and
     * is right-aligned to counterRight.
     */
    private void drawCard(class_332 context, Card card, boolean hovered) {
        Rect b = card.bounds;
        boolean focused = card.field.method_25370();
        context.method_25294(b.x(), b.y(), b.x() + b.width(), b.y() + b.height(), Theme.PANEL);
        context.method_73198(b.x(), b.y(), b.width(), b.height(),
                focused ? Theme.ACCENT_BRIGHT : hovered ? Theme.withAlpha(Theme.ACCENT_BRIGHT, 0x90) : Theme.BORDER);

        int textY = card.controlsY + 5;
        if (card.instance.getText().isEmpty()) {
            context.method_51433(textRenderer, EMPTY_PREVIEW, card.previewX, textY, Theme.TEXT_MUTED, true);
        } else {
            context.method_51433(textRenderer, card.preview(textRenderer), card.previewX, textY,
                    card.instance.displayColor(), true);
        }
        if (focused) {
            String counter = card.counter();
            context.method_51433(textRenderer, counter, card.counterRight - textRenderer.method_1727(counter), textY,
                    card.instance.getText().length() >= MAX_LENGTH ? Theme.ACCENT_BRIGHT : Theme.TEXT_MUTED, true);
        }
    }

    @Override
    public void onClose() {
        undo.clear();
        pendingFocus = null;
    }
}
