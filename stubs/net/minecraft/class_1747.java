// Stand-in for Minecraft's block item (class_1747): only the members this mod calls.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, int maxCount, class_9323 components) {
        super(maxCount, 0, components);
        this.block = block;
    }

    public class_2248 method_7711() {
        return block;
    }
}
