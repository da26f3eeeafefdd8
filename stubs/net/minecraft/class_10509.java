// Stand-in for Minecraft's shield model renderer (class_10509): only the members this mod calls.
package net.minecraft;

import java.util.function.Consumer;
import org.joml.Vector3fc;

public class class_10509 implements class_10515<Object> {
    private final class_600 model;

    public class_10509(class_600 model) {
        this.model = model;
    }

    /**
     * Draws nothing here, while Minecraft's renderer draws the shield model.
     */
    @Override
    public void method_65694(Object data, class_811 displayContext, class_4587 matrices, class_11659 queue, int light,
            int overlay, boolean glint, int outlineColor) {
    }

    @Override
    public void method_72175(Consumer<Vector3fc> vertices) {
        class_4587 matrices = new class_4587();
        matrices.method_22905(1.0F, -1.0F, -1.0F);
        model.method_63512().method_72152(matrices, vertices);
    }

    @Override
    public Object method_65695(class_1799 stack) {
        return null;
    }
}
