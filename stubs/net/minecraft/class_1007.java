// Stand-in for Minecraft's player renderer (class_1007): only the members this mod calls.
package net.minecraft;

public class class_1007<T extends class_11890> extends class_922<T, class_10055, class_591> {
    public class_1007(class_591 model) {
        super(model);
    }

    /**
     * Minecraft's renderer has no such constructor; it takes a renderer factory context.
     */
    public class_1007() {
        this(new class_591(new class_5599().method_32072(class_5602.field_27577), false));
    }

    @Override
    public class_10055 method_55269() {
        return new class_10055();
    }
}
