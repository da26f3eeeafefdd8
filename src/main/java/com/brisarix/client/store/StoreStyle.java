package com.brisarix.client.store;

import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Shared colours, title text, price chip and coin sprite for the store UI.
 */
public final class StoreStyle {
    /** The coin gold. */
    public static final int GOLD = 0xFFFFD579;

    /** Colour for owned items. */
    public static final int OWNED = 0xFF88BCFF;

    /** Colour for equipped items. */
    public static final int EQUIPPED = 0xFF83D6A0;

    public static int ownershipColor(HubOwnership.State state) {
        // Every state other than EQUIPPED gets the owned colour.
        return state == HubOwnership.State.EQUIPPED ? EQUIPPED : OWNED;
    }

    /** Pulsing colour on a four-second cycle; {@code end} picks the ending palette. */
    public static int weeklyColor(long now, boolean end) {
        // pulse runs from 0 to 1. At now % 4e9 = 0 it is 0.5, and at 1e9 it peaks at 1.
        double pulse = 0.5 + 0.5 * Math.sin((now % 4_000_000_000L) / 4_000_000_000.0 * Math.PI * 2.0);
        return end ? mix(0xFFC399F2, 0xFFE1BEFF, pulse) : mix(0xFF9267CA, 0xFFBF8AFF, pulse);
    }

    /**
     * Linear blend between two colours, clamping {@code t} to [0, 1]. Channels are truncated and the
     * result is opaque.
     */
    public static int mix(int a, int b, double t) {
        t = Math.clamp(t, 0.0, 1.0);
        // Input alpha is ignored. For example, mix(0xFF000000, 0xFF0000FF, 0.5) gives blue 127.5,
        // truncated to 127.
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /**
     * A rarity's brighter gradient stop.
     */
    public static int rarityEnd(StoreRarity rarity) {
        // Exhaustive switch, so adding a rarity without a case here fails to compile.
        return switch (rarity) {
            case COMMON -> 0xFFE0E2E8;
            case UNCOMMON -> 0xFFACF5BE;
            case RARE -> 0xFF6DE0FF;
            case EPIC -> 0xFFE8AAFF;
            case LEGENDARY -> 0xFFFFE780;
            case MYTHIC -> 0xFFFF6A5C;
        };
    }

    /** The amount text with the currency name. */
    public static String amount(long coins) {
        return ArkCoins.format(coins) + " Arkoins";
    }

    /** Draws a coin chip with the amount, at most {@code max} wide; skipped when too narrow. */
    public static void chip(class_332 graphics, class_327 font, String amount, int x, int y, int max) {
        // 24 px of the chip are reserved for the coin and padding. A max below 24 draws nothing at
        // all.
        int w = Math.min(max, font.method_1727(amount) + 24);
        if (w < 24) {
            return;
        }

        graphics.method_25294(x, y, x + w, y + 18, 0xFF2B2419);
        graphics.method_73198(x, y, w, 18, 0xFF846533);

        // The coin lands at x + 4, y + 4 because coin() shifts it.
        coin(graphics, x + 5, y + 5);
        // Text wider than w - 23 is trimmed to fit.
        graphics.method_25303(font, font.method_27523(amount, w - 23), x + 18, y + 5, GOLD);
    }

    /**
     * The coin sprite texture.
     */
    public static final class_2960 ARKOIN = class_2960.method_60655(
            "brisarix-client",
            "textures/store/arkoin.png"
    );
    public static final int COIN_TEXTURE = 32;
    public static final int COIN_SIZE = 10;

    public static void coin(class_332 graphics, int x, int y) {
        /*
         * Drawn offset one pixel up and left of the given position.
         */
        graphics.method_25302(
                class_10799.field_56883,
                ARKOIN,
                x - 1,
                y - 1,
                0,
                0,
                COIN_SIZE,
                COIN_SIZE,
                COIN_TEXTURE,
                COIN_TEXTURE,
                COIN_TEXTURE,
                COIN_TEXTURE
        );
    }

    private StoreStyle() {
    }

    /**
     * Bold title split into single-letter components so each letter can take its own gradient colour.
     */
    public static final class Title {
        private final class_2561[] glyphs;
        private final int[] widths;
        private int width;

        public Title(class_327 font, String text) {
            glyphs = new class_2561[text.length()];
            widths = new int[text.length()];
            for (int i = 0; i < text.length(); i++) {
                glyphs[i] = class_2561.method_43470(text.substring(i, i + 1))
                        .method_27694(style -> style.method_10982(true));
                widths[i] = font.method_27525(glyphs[i]);
                // The total is the sum of the per-letter widths measured above.
                width += widths[i];
            }
        }

        public int width() {
            return width;
        }

        /**
         * Draws the letters that fit in {@code available}, graded from {@code from} to {@code to}.
         * {@code shine} is the position (0 to 1) of a highlight band; negative means no highlight.
         */
        public void draw(
                class_332 graphics,
                class_327 font,
                int left,
                int y,
                int available,
                int from,
                int to,
                double shine
        ) {
            int x = 0;
            for (int i = 0; i < glyphs.length; i++) {
                // Stops at the first letter that does not fit, and everything after it is dropped.
                if (x + widths[i] > available) {
                    break;
                }
                // Runs from 0 at the first letter to 1 at the last. A single letter takes from.
                double share = glyphs.length < 2 ? 0.0 : (double) i / (glyphs.length - 1);
                int color = mix(from, to, share);
                if (shine >= 0.0) {
                    // The highlight peaks at 0.27 where share equals shine and fades to nothing
                    // 0.2 away. For example, share 0.5 with shine 0.6 gives 0.27 * 0.5 = 0.135.
                    color = mix(color, 0xFFFFF4E0, 0.27 * Math.max(0.0, 1.0 - Math.abs(share - shine) * 5.0));
                }
                graphics.method_27535(font, glyphs[i], left + x, y, color);
                x += widths[i];
            }
        }
    }
}
