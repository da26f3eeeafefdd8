// Stand-in for Minecraft's GPU timer query state (class_7168): only the members this mod calls.
package net.minecraft;

public final class class_7168 {
    private static final class_7168 INSTANCE = new class_7168();
    private boolean running;

    private class_7168() {
    }

    public static class_7168 method_41719() {
        return INSTANCE;
    }

    public boolean method_74961() {
        return running;
    }
}
