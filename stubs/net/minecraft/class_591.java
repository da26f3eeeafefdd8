// Stand-in for Minecraft's player entity model (class_591): only the members this mod calls.
package net.minecraft;

public class class_591 extends class_572<class_10055> {
    private final boolean thinArms;

    public class_591(class_630 root, boolean thinArms) {
        super(root);
        this.thinArms = thinArms;
    }
}
