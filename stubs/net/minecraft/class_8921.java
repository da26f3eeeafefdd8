// Stand-in for Minecraft's tick manager (class_8921): only the members this mod calls.
package net.minecraft;

public class class_8921 {
    private float tickRate = 20.0F;
    private boolean frozen;
    private boolean stepping;
    private boolean sprinting;

    public void setTickRate(float tickRate) {
        this.tickRate = Math.max(tickRate, 1.0F);
    }

    public float method_54749() {
        return 1000.0F / tickRate;
    }

    public boolean method_54754() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean method_54752() {
        return frozen && stepping;
    }

    public void setStepping(boolean stepping) {
        this.stepping = stepping;
    }

    // The server's sprint state (ServerTickManager in the game), kept here for the integrated server.
    public boolean method_54670() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }
}
