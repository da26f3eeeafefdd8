// Stand-in for Minecraft's biped entity model (class_572): only the members this mod calls.
package net.minecraft;

public class class_572<T extends class_10034> extends class_583<T> {
    public final class_630 field_3398;
    public final class_630 field_3391;
    public final class_630 field_3401;
    public final class_630 field_27433;
    public final class_630 field_3392;
    public final class_630 field_3397;

    public class_572(class_630 root) {
        super(root);
        this.field_3398 = root.method_32086("head");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
        this.field_3392 = root.method_32086("right_leg");
        this.field_3397 = root.method_32086("left_leg");
    }

    public void method_72859(T state, class_1306 arm, class_4587 matrices) {
        (arm == class_1306.field_6182 ? field_27433 : field_3401).method_22703(matrices);
    }

    public enum class_573 {
        field_3409, field_3410, field_3406, field_63543;

        public void method_75382(class_10034 state, class_4587 matrices, float useTime, class_1306 arm, class_1799 stack) {
        }
    }
}
