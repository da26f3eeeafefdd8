package com.brisarix.client.gui;

import com.brisarix.client.core.ClientSettings;

/** Shared palette for the custom GUI panels. */
public final class Theme {
    private Theme() {}

    // Defaults; `apply` replaces them from the client settings.

    public static int BACKGROUND = 0xF20A0808;
    public static int PANEL = 0xF0141010;
    public static int PANEL_RAISED = 0xF01C1616;
    public static int BORDER = 0xFF2A1E1E;

    public static int TEXT_PRIMARY = 0xFFEDEDED;
    public static int TEXT_SECONDARY = 0xFF9A8C8C;
    public static int TEXT_MUTED = 0xFF6E6262;

    public static int ACCENT = 0xFFB0242C;
    public static int ACCENT_BRIGHT = 0xFFE8323C;

    /** Translucent form of the bright accent. */
    public static int ACCENT_GLOW = 0x40E8323C;
    public static int INACTIVE = 0xFF3A3232;
    /** Translucent wash over any hovered row/button. */
    public static final int HOVER_OVERLAY = 0x1affffff;

    /** Preset swatches offered by colour pickers. */
    public static final int[] COLOR_PALETTE = {
            0xFFE8323C, 0xFFB0242C, 0xFFFFFFFF, 0xFFC7C7C7,
            0xFF6E6262, 0xFF3A3232, 0xFFFF7A3D, 0xFFFFD23D};

    /**
     * Copy every theme colour from the client settings; the accent glow
     * follows the bright accent.
     */
    public static void apply(ClientSettings s) {
        BACKGROUND = s.uiBackground().getValue().intValue();
        PANEL = s.uiPanel().getValue().intValue();
        PANEL_RAISED = s.uiRaisedPanel().getValue().intValue();
        BORDER = s.uiBorder().getValue().intValue();
        ACCENT = s.uiAccent().getValue().intValue();
        ACCENT_BRIGHT = s.uiBrightAccent().getValue().intValue();
        // Must follow the ACCENT_BRIGHT assignment; 64 matches the 0x40 alpha of the default glow.
        ACCENT_GLOW = withAlpha(ACCENT_BRIGHT, 64);
        TEXT_PRIMARY = s.uiPrimaryText().getValue().intValue();
        TEXT_SECONDARY = s.uiSecondaryText().getValue().intValue();
        TEXT_MUTED = s.uiMutedText().getValue().intValue();
        INACTIVE = s.uiInactive().getValue().intValue();
    }

    /** The same RGB with a different alpha (clamped 0–255), for layering derived washes. */
    public static int withAlpha(int argb, int alpha) {
        // withAlpha(0xFFE8323C, 64) gives 0x40E8323C; alpha 300 is clamped to 255 and -5 to 0.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00ffffff);
    }
}
