// Stand-in for Minecraft's inactivity fps limiter (class_9919): only the members this mod calls.
package net.minecraft;

public class class_9919 {
    private int maxFps = 120;

    public int method_61937() {
        // Stored value here; Minecraft computes it from window activity.
        return maxFps;
    }

    public void setMaxFps(int maxFps) {
        this.maxFps = maxFps;
    }
}
