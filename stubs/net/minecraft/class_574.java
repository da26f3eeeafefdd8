// Stand-in for Minecraft's iron golem model (class_574): only the members this mod calls.
package net.minecraft;

public class class_574 {
    private final class_630 rightArm;

    public class_574(class_630 root) {
        this.rightArm = root.method_32086("right_arm");
    }

    public class_630 method_2809() {
        return rightArm;
    }
}
