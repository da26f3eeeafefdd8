// Stand-in for Minecraft's confirm screen (class_410): only the members this mod calls.
package net.minecraft;

import java.util.function.Consumer;

public class class_410 extends class_437 {
    private final Consumer<Boolean> callback;
    private final class_2561 message;
    private final class_2561 yesText;
    private final class_2561 noText;

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message, class_2561 yesText,
            class_2561 noText) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    @Override
    protected void method_25426() {
        int y = field_22790 / 6 + 96;
        method_37063(new class_4185(field_22789 / 2 - 155, y, 150, 20, yesText, button -> callback.accept(true)));
        method_37063(new class_4185(field_22789 / 2 + 5, y, 150, 20, noText, button -> callback.accept(false)));
    }

    /**
     * The message is drawn here as one unwrapped line, whereas Minecraft's confirm screen wraps
     * it.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, method_25440(), field_22789 / 2, 70, 0xFFFFFFFF);
        context.method_27534(field_22793, message, field_22789 / 2, 90, 0xFFFFFFFF);
    }
}
