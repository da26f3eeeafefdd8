// Stand-in for Minecraft's debug HUD (class_340): only the members this mod calls.
package net.minecraft;

public class class_340 {
    private boolean showProfilerChart;
    private boolean showTickCharts;
    private boolean showPingChart;

    public boolean method_53537() {
        return showProfilerChart;
    }

    public boolean method_56829() {
        return showTickCharts;
    }

    public boolean method_53538() {
        return showPingChart;
    }
}
