// Stand-in for Minecraft's shared constants (class_155): only the members this mod calls.
package net.minecraft;

public final class class_155 {
    public static boolean field_29726 = false;

    private static final GameVersion VERSION = new GameVersion("1.21.11");

    private class_155() {
    }

    public static GameVersion method_16673() {
        return VERSION;
    }

    public record GameVersion(String comp_4025) {
    }
}
