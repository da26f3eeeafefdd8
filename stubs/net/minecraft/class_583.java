// Stand-in for Minecraft's entity model (class_583): only the members this mod calls.
package net.minecraft;

public abstract class class_583<S extends class_10017> {
    private final class_630 root;

    /**
     * The root stays null here, whereas game models always have one.
     */
    protected class_583() {
        this(null);
    }

    protected class_583(class_630 root) {
        this.root = root;
    }

    public class_630 method_63512() {
        return root;
    }
}
