// Stand-in for Minecraft's integrated server (class_1132): only the members this mod calls.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    private final class_8921 tickManager = new class_8921();
    private float averageTickTime;

    public class_8921 method_54833() {
        return tickManager;
    }

    /**
     * Gives only what setAverageTickTime last stored, 0 until then, where Minecraft measures it
     * from recent ticks.
     */
    public float method_54832() {
        return averageTickTime;
    }

    public void setAverageTickTime(float millis) {
        this.averageTickTime = millis;
    }
}
