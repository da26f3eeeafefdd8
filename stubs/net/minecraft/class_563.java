// Stand-in for Minecraft's elytra model (class_563): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.ElytraEntityModelAccessor;

public class class_563 implements ElytraEntityModelAccessor {
    private final class_630 root;
    private final class_630 field_27412;
    private final class_630 field_3365;

    public class_563(class_630 root) {
        this.root = root;
        this.field_27412 = root.method_32086("right_wing");
        this.field_3365 = root.method_32086("left_wing");
    }

    public class_630 method_63512() {
        return root;
    }

    // No animation is simulated: the wings keep their pose.
    public void method_17079(class_10034 state) {
    }

    @Override
    public class_630 brisarix$leftWing() {
        return field_3365;
    }

    @Override
    public class_630 brisarix$rightWing() {
        return field_27412;
    }
}
