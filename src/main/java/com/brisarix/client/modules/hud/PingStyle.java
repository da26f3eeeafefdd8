/*
 * Turns a latency into a display colour and a caption shared by the ping surfaces. Any negative
 * latency counts as unknown, giving UNKNOWN and "?". Colour bands split at 100, 300 and 600, so
 * 250 falls in the second band and 600 in the last.
 */
package com.brisarix.client.modules.hud;

/** Shared latency colour and caption rules for all overlay surfaces. */
public final class PingStyle {
    public static final int UNKNOWN = 0xFFAAAAAA;

    private PingStyle() {
    }

    public static int color(int latency) {
        return latency < 0 ? UNKNOWN : latency < 100 ? 0xFF55FF55
                : latency < 300 ? 0xFFFFFF55 : latency < 600 ? 0xFFFFAA55 : 0xFFFF5555;
    }

    public static String text(int latency, boolean suffix) {
        return (latency < 0 ? "?" : Integer.toString(latency)) + (suffix ? " ms" : "");
    }
}
