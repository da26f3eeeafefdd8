package com.brisarix.client.gui.title;

import com.brisarix.client.gui.Theme;

/**
 * A title menu button: a tapered plate with accent edges and spaced, scaled lettering that
 * brightens while hovered or focused. It may wrap a vanilla button and hand presses to it.
 */
final class MenuTextButton extends com.brisarix.client.gui.component.ThemedButton {

    /** Scale of the spaced label lettering. */
    private static final float LABEL_SCALE = 1.25f;

    private final net.minecraft.class_327 text;
    private final net.minecraft.class_4185 original;
    private final String label;
    private final TitleTheme theme;
    private float charge;
    private boolean wasLit;
    private long flashAt;

    MenuTextButton(final net.minecraft.class_327 text, final int centerX, final int y, final int height,
            final net.minecraft.class_2561 message, final net.minecraft.class_4185 original,
            final TitleTheme theme, final Runnable action) {
        // The button starts 170 wide at x 0; its width and position are set below once the label
        // is known.
        super(text, 0, y, 170, height, net.minecraft.class_2561.method_43470(message.getString()), action);
        this.text = text;
        this.original = original;
        this.theme = theme;
        label = message.getString().toUpperCase(java.util.Locale.ROOT);
        // The width fits the scaled, spaced label plus 64 px of padding, and is never under 170.
        // It is centred only after the width is final.
        method_25358(java.lang.Math.max(170, (int) (spacedWidth() * LABEL_SCALE) + 64));
        method_46421(centerX - method_25368() / 2);
        if (original != null) {
            // The wrapped button's enabled state is copied, so a disabled vanilla action stays
            // disabled.
            field_22763 = original.field_22763;
        }
    }

    /** Starts the press flash, then hands the click to the wrapped button when there is one. */
    @Override
    public void method_25348(final net.minecraft.class_11909 click, final boolean doubled) {
        // The flash starts before the press is passed on.
        flashAt = System.nanoTime();
        if (original != null) {
            original.method_25348(click, doubled);
        } else {
            super.method_25348(click, doubled);
        }
    }

    /** Keyboard presses flash too and go to the wrapped button when there is one. */
    @Override
    protected void activate(final net.minecraft.class_11907 input) {
        flashAt = System.nanoTime();
        if (original != null) {
            original.method_25306(input);
        } else {
            super.activate(input);
        }
    }

    @Override
    public void method_25354(final net.minecraft.class_1144 sounds) {
        // Two layered sounds replace the default click.
        sounds.method_4873(net.minecraft.class_1109.method_4757(
                net.minecraft.class_3417.field_23117.comp_349(),
                1.3f, 0.1625f));
        sounds.method_4873(net.minecraft.class_1109.method_4757(net.minecraft.class_3417.field_19197,
                0.6f, 0.22749999f));
    }

    @Override
    protected void method_48579(final net.minecraft.class_332 context, final int mouseX, final int mouseY, final float delta) {
        final boolean lit = field_22763 && (method_49606() || method_25370());
        // The hover sound plays only on the change from unlit to lit, not on every lit frame.
        if (lit && !wasLit) {
            net.minecraft.class_310.method_1551().method_1483().method_4873(
                    net.minecraft.class_1109.method_4757(net.minecraft.class_3417.field_26980, 0.5f, 0.2925f));
        }
        wasLit = lit;
        // Charge closes 25% of the remaining gap each frame, so its speed follows the frame rate.
        charge += ((lit ? 1 : 0) - charge) * 0.25f;
        final float alpha = field_22765;
        // The flash falls from 1 to 0 over 250 ms after a press.
        final float flash = java.lang.Math.max(0.0f, 1.0f - (System.nanoTime() - flashAt) / 250_000_000.0f);
        final float time = System.nanoTime() / 1000_000_000.0f;

        // The plate slides up to 6 px right when fully charged.
        final int slide = java.lang.Math.round(charge * 6.0f);
        final int x = method_46426() + slide;
        final int y = method_46427();
        final int w = method_25368();
        final int h = method_25364();

        // The plate: one solid body, an accent edge that settles in, and the press flash.
        final int plate = net.minecraft.class_9848.method_61319(charge, theme.buttonPlate,
                theme.buttonPlateLit);
        final int solid = net.minecraft.class_9848.method_61319(flash, plate, theme.buttonPlateFlash);
        for (int row = 0; row < h; row++) {
            // The inset grows 0.7 px per row away from the middle, which tapers the ends; with h =
            // 20 the top row is inset 6 px.
            final int inset = (int) (java.lang.Math.abs(row + 0.5f - h / 2.0f) * 0.7f);
            context.method_25294(x + inset, y + row, x + w - inset, y + row + 1, fade(solid, alpha));
        }
        final int edge = fade(net.minecraft.class_9848.method_61319(charge, theme.buttonEdge,
                theme.buttonGlow), alpha);
        // The edge lines stop 8 px short of each end, inside the taper.
        context.method_25294(x + 8, y, x + w - 8, y + 1, edge);
        context.method_25294(x + 8, y + h - 1, x + w - 8, y + h, edge);

        // A slow pulse for the accent bar.
        final float pulse = 0.6f + 0.4f * (float) java.lang.Math.sin(time * 4.0f + method_46427() * 0.1f);
        // The accent bar near the left end, brighter as the button charges.
        final int core = fade(Theme.withAlpha(theme.buttonCore,
                (int) (255.0f * (0.35f + 0.65f * charge) * pulse)), alpha);
        context.method_25294(x + 10, y + 5, x + 13, y + h - 5, core);

        // A shimmer band sweeping across the plate while it is lit.
        if (charge > 0.02f) {
            final int span = w + 40;
            // The band enters 20 px left of the plate and moves 160 px per second, restarting
            // every (w + 40) / 160 seconds.
            final int band = x - 20 + (int) (time * 160.0f % span);
            for (int i = 0; i < 14; i++) {
                final int column = band + i;
                // Shade peaks at the band's middle column, at 46 when fully charged, and falls to
                // zero at both ends.
                final int shade = (int) (46.0f * charge * (1.0f - java.lang.Math.abs(i - 7) / 7.0f));
                // Only across the plate itself.
                if (column > x + 12 && column < x + w - 12) {
                    context.method_25294(column, y + 2, column + 1, y + h - 2,
                            fade(Theme.withAlpha(theme.buttonShimmer,
                                    shade), alpha));
                }
            }
            // Short glow marks off both ends of the plate.
            final int glow = fade(Theme.withAlpha(theme.buttonGlow,
                    (int) (70.0f * charge)), alpha);
            context.method_25294(x - 4, y + h / 2 - 1, x + 2, y + h / 2 + 1, glow);
            context.method_25294(x + w - 2, y + h / 2 - 1, x + w + 10, y + h / 2 + 1, glow);
        }

        // Disabled buttons use a fixed grey and ignore charge.
        final int color = !field_22763 ? 0xFF5A4E50
                : net.minecraft.class_9848.method_61319(charge, 0xFFC9BDBF, 0xFFFFFFFF);
        final org.joml.Matrix3x2fStack matrices = context.method_51448();
        matrices.pushMatrix();
        // The extra 4 px shifts the label right of centre, and the vertical centring uses the
        // scaled font height.
        matrices.translate(x + w / 2.0f + 4.0f,
                y + (h - text.field_2000 * MenuTextButton.LABEL_SCALE) / 2.0f + 1.0f);
        matrices.scale(LABEL_SCALE, LABEL_SCALE);
        // Drawn one glyph at a time with one extra pixel between letters.
        int lx = -spacedWidth() / 2;
        // Starting at minus half the spaced width centres the label on the translated origin.
        for (int i = 0; i < label.length(); i++) {
            final String letter = label.substring(i, i + 1);
            // A soft glow on either side of each letter while lit.
            if (charge > 0.05f) {
                final int halo = fade(Theme.withAlpha(theme.buttonGlow,
                        (int) (110.0f * charge)), alpha);
                // The halo copies go down before the letter so the letter stays on top.
                context.method_51433(text, letter, lx - 1, 0, halo, false);
                context.method_51433(text, letter, lx + 1, 0, halo, false);
            }
            context.method_51433(text, letter, lx, 0, fade(color, alpha), true);
            lx += text.method_1727(letter) + 1;
        }
        matrices.popMatrix();
    }

    private int spacedWidth() {
        // Spacing adds one pixel for each gap between letters, so n letters add n - 1.
        return text.method_1727(label) + label.length() - 1;
    }

    private static int fade(final int argb, final float alpha) {
        // This scales the colour's own alpha by the widget's alpha, with a floor of 4.
        return Theme.withAlpha(argb,
                java.lang.Math.max(4, (int) ((argb >>> 24) * alpha)));
    }
}
