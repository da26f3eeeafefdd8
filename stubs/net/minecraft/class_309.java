// Stand-in for Minecraft's keyboard handler (class_309): only the members this mod calls.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    /**
     * The clipboard here is a plain field, whereas Minecraft reads and writes the system clipboard
     * through the window.
     */
    public String method_1460() {
        return clipboard;
    }

    public void method_1455(String text) {
        this.clipboard = text == null ? "" : text;
    }
}
