package com.brisarix.client.store;

import com.brisarix.client.gui.Theme;

import java.util.function.ToIntFunction;

import net.minecraft.class_327;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

/**
 * A product's price as a chip: a drawn coin, the number beside it and, for a
 * discounted product, the struck-through original and a percentage pill.
 */
public final class PriceLabel {
    static final int COIN = 18;
    static final int PAD = 6;

    /** Scale of the struck-through original price. */
    static final float SMALL = 0.75F;

    /** Gap between the two figures. */
    static final int GAP = 4;
    static final int PILL_PAD = 6;
    static final int HEIGHT = 18;
    static final int PILL_HEIGHT = 12;

    private final String price;
    private final String amount;
    private final String original;
    private final String pill;
    /**
     * -1 marks the figures as unmeasured; measure fills them once.
     */
    private int priceW = -1;
    private int amountW;
    private int smallW;
    private int pillW;

    // Layout decisions, cached for the max width each chip was last drawn at.
    private int cardMax = Integer.MIN_VALUE;
    private int detailMax = Integer.MIN_VALUE;
    private int detailMode;
    private boolean cardOriginal;

    public PriceLabel(StoreProduct product) {
        price = StoreStyle.amount(product.coins());
        amount = ArkCoins.format(product.coins());
        original = product.discounted() ? ArkCoins.format(product.compareAt()) : "";
        // The pill needs both a discount and a discount tag.
        pill = product.discounted() && product.discountTag() ? percent(product.discountPercent()) : "";
    }

    /** The badge text for a discount percentage, e.g. {@code -18%}. */
    public static String percent(int percent) {
        return "-" + percent + "%";
    }

    /** The price as {@link StoreStyle} formats it. */
    public String price() { return price; }

    /** The price in ArkCoins format. */
    public String amount() { return amount; }

    /** The pre-discount price; empty for an undiscounted product. */
    public String original() { return original; }

    /** The percentage pill text; empty when no pill is shown. */
    public String pill() { return pill; }

    public boolean discounted() { return !original.isEmpty(); }

    /** Whether this product carries a discount percentage pill. */
    public boolean tagged() { return !pill.isEmpty(); }

    /** Measures all figures once; later calls do nothing. */
    void measure(ToIntFunction<String> width) {
        // Widths come from the first measuring function passed and are kept from then on.
        if (priceW >= 0) {
            return;
        }
        priceW = width.applyAsInt(price);
        amountW = width.applyAsInt(amount);
        smallW = small(width.applyAsInt(original));
        pillW = pill.isEmpty() ? 0 : pillWidth(width.applyAsInt(pill));
    }

    /** The pill's width alone. */
    public int pillWidth(class_327 font) {
        measure(font::method_1727);
        return pillW;
    }

    /** A width drawn at {@link #SMALL} of its size. */
    static int small(int full) {
        // Rounds up so the scaled width covers the drawn text: 30 * 0.75 = 22.5 becomes 23.
        return (int) Math.ceil(full * SMALL);
    }

    /** The pill box width from the width of its text. */
    static int pillWidth(int inkWidth) {
        return inkWidth + PILL_PAD;
    }

    /** The card chip's width, with or without the struck original. */
    static int cardChip(int amountW, int smallW, boolean withOriginal) {
        // With amountW 20 and smallW 15: 18 + 20 + 4 + 15 + 6 = 63 with the original, 44 without.
        return COIN + amountW + (withOriginal ? GAP + smallW : 0) + PAD;
    }

    /** Whether the card chip with the struck original still fits within max. */
    static boolean cardShowsOriginal(int max, int amountW, int smallW) {
        return cardChip(amountW, smallW, true) <= max;
    }

    /** The detail chip's width for a given detail mode. */
    static int detailChip(int mode, int priceW, int amountW, int smallW) {
        // Mode 0 shows the full price and the other modes the amount; only mode 2 drops the
        // original and its gap.
        return COIN + (mode == 0 ? priceW : amountW) + (mode == 2 ? 0 : GAP + smallW) + PAD;
    }

    /**
     * Detail chip modes: the full price with the original, the amount with the
     * original, or the amount alone.
     */
    static final int DETAIL_FULL = 0;
    static final int DETAIL_SHORT = 1;
    static final int DETAIL_NO_ORIGINAL = 2;

    /** The widest detail chip mode that still leaves room for the pill. */
    static int detailMode(int max, int priceW, int amountW, int smallW, int pillW) {
        // The pill takes its width plus a gap: a 24-wide pill reserves 28. DETAIL_NO_ORIGINAL is
        // returned even when it also exceeds max.
        int reserve = pillW > 0 ? GAP + pillW : 0;
        if (detailChip(DETAIL_FULL, priceW, amountW, smallW) + reserve <= max) {
            return DETAIL_FULL;
        }
        return detailChip(DETAIL_SHORT, priceW, amountW, smallW) + reserve <= max
                ? DETAIL_SHORT : DETAIL_NO_ORIGINAL;
    }

    /** The x of a badge inset 8 from a card's right edge. */
    public static int cornerPillX(int cardX, int cardW, int pillW) {
        return cardX + cardW - 8 - pillW;
    }

    /**
     * The room left in a card once its insets and any drawn pill and retired
     * badges, each with its gap, take their space.
     */
    public static int rarityMax(int cardW, int pillW, int retiredW) {
        // 16 covers the two 8-pixel insets. With cardW 120, pillW 24 and retiredW 30: 120 - 16 -
        // 28 - 34 = 42, never below 0.
        return Math.max(0, cardW - 16
                - (pillW > 0 ? pillW + 4 : 0)
                - (retiredW > 0 ? retiredW + 4 : 0));
    }

    /**
     * The card chip: the amount, and the struck original where it fits.
     * Undiscounted it is the plain {@link StoreStyle#chip}.
     */
    public void drawCard(class_332 graphics, class_327 font, int x, int y, int max) {
        if (!discounted()) {
            StoreStyle.chip(graphics, font, price, x, y, max);
            return;
        }
        measure(font::method_1727);
        // The layout is recomputed only when max changes; the MIN_VALUE start forces it on the
        // first draw.
        if (max != cardMax) {
            cardMax = max;
            cardOriginal = cardShowsOriginal(max, amountW, smallW);
        }
        chip(graphics, font, x, y, cardChip(amountW, smallW, cardOriginal),
                amount, amountW, cardOriginal);
    }

    /**
     * The detail chip in the widest mode that fits, with the percentage pill
     * beside it. Undiscounted it is the plain {@link StoreStyle#chip}.
     */
    public void drawDetail(class_332 graphics, class_327 font, int x, int y, int max) {
        if (!discounted()) {
            StoreStyle.chip(graphics, font, price, x, y, max);
            return;
        }
        measure(font::method_1727);
        if (max != detailMax) {
            detailMax = max;
            detailMode = detailMode(max, priceW, amountW, smallW, pillW);
        }
        boolean full = detailMode == DETAIL_FULL;
        boolean withOriginal = detailMode != DETAIL_NO_ORIGINAL;
        int w = detailChip(detailMode, priceW, amountW, smallW);
        chip(graphics, font, x, y, w, full ? price : amount, full ? priceW : amountW, withOriginal);
        // Placed 4 past the chip and 3 down, which centres the 12-high pill in the 18-high chip:
        // (18 - 12) / 2 = 3.
        drawPill(graphics, font, x + w + 4, y + 3);
    }

    /** Draws the discount percentage pill, if there is one. */
    public void drawPill(class_332 graphics, class_327 font, int x, int y) {
        if (pill.isEmpty()) {
            return;
        }
        measure(font::method_1727);
        graphics.method_25294(x, y, x + pillW, y + PILL_HEIGHT, Theme.ACCENT);
        graphics.method_73198(x, y, pillW, PILL_HEIGHT, Theme.ACCENT_BRIGHT);
        // Half the padding on each side of the text: 3 pixels.
        graphics.method_25303(font, pill, x + PILL_PAD / 2, y + 2, Theme.TEXT_PRIMARY);
    }

    private void chip(class_332 graphics, class_327 font, int x, int y, int w,
            String now, int nowW, boolean withOriginal) {
        graphics.method_25294(x, y, x + w, y + HEIGHT, 0xFF2B2419);
        graphics.method_73198(x, y, w, HEIGHT, 0xFF846533);
        StoreStyle.coin(graphics, x + 5, y + 5);
        int tx = x + COIN;
        graphics.method_25303(font, now, tx, y + 5, 0xFFFFD579);
        if (!withOriginal) {
            return;
        }
        // The original price at reduced scale, with the strike-through drawn
        // as a line over it.
        int ox = tx + nowW + GAP;
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        // The scaled original sits lower in the chip, and the one-pixel strike line at y + 9 spans
        // its scaled width, smallW.
        pose.translate(ox, y + 7);
        pose.scale(SMALL, SMALL);
        graphics.method_51433(font, original, 0, 0, Theme.TEXT_SECONDARY, false);
        pose.popMatrix();
        graphics.method_25294(ox, y + 9, ox + smallW, y + 10, Theme.TEXT_SECONDARY);
    }
}
