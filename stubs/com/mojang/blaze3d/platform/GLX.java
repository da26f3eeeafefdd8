// Stand-in for blaze3d's platform helper (GLX): only the members this mod calls.
package com.mojang.blaze3d.platform;

public final class GLX {
    private GLX() {
    }

    public static String _getCpuInfo() {
        // Gives the processor count and os.arch; the game gives the logical processor count with
        // the CPU's name instead.
        return Runtime.getRuntime().availableProcessors() + "x " + System.getProperty("os.arch", "unknown");
    }
}
