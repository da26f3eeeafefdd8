package com.brisarix.client.store;

/**
 * The store's shared layout geometry: the hub shell and the detail drawer, both driven from the one
 * {@code progress} value a screen owns, so the hub narrows and the drawer slides in together.
 */
public final class HubViewport {
    /** Retained outer margin against the screen edges. */
    public static final int MARGIN = 12;

    /** Gap between the two shells. */
    public static final int GAP = 12;

    private int x, width, panelX, panelWidth;

    /** The shells' live viewport: the hub edge slides from the centre to its opened frame. */
    public void update(int screenWidth, int closedWidth, double progress) {
        // Clamping keeps an overshooting animation value between the closed and opened frames.
        double t = Math.clamp(progress, 0, 1);
        panelWidth = DetailDrawer.width(screenWidth);

        // The opened hub never grows past its closed width and keeps at least 1 pixel when the
        // screen is too narrow for the drawer.
        int openWidth = Math.max(1, Math.min(closedWidth, screenWidth - 2 * MARGIN - GAP - panelWidth));
        int closedX = (screenWidth - closedWidth) / 2;
        // The opened hub, the gap and the drawer are centred together as one block.
        int openX = (screenWidth - openWidth - GAP - panelWidth) / 2;
        x = (int) Math.round(closedX + (openX - closedX) * t);
        width = (int) Math.round(closedWidth + (openWidth - closedWidth) * t);

        // The drawer follows the same progress rather than animating independently: it starts just
        // off the right screen edge and ends one gap to the right of the opened hub.
        int destination = openX + openWidth + GAP;
        // At t = 0 the drawer sits at screenWidth + GAP, fully off screen. At t = 1 it reaches the
        // destination.
        panelX = (int) Math.round(screenWidth + GAP + (destination - screenWidth - GAP) * t);
    }

    public int x() { return x; }
    public int width() { return width; }
    public int panelX() { return panelX; }
    public int panelWidth() { return panelWidth; }
    public int panelRight() { return panelX + panelWidth; }
}
