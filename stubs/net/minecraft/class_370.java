// Stand-in for Minecraft's system toast (class_370): only the members this mod calls.
package net.minecraft;

public class class_370 implements class_368 {
    private final class_9037 type;
    private class_2561 title;
    private class_2561 description;
    private long startTime = -1L;
    private boolean restart;
    private class_368.class_369 visibility = class_368.class_369.field_2210;

    private class_370(class_9037 type, class_2561 title, class_2561 description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    public static void method_1990(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        for (class_368 toast : manager.toasts()) {
            if (toast instanceof class_370 system && system.type == type) {
                system.title = title;
                system.description = description;
                system.restart = true;
                return;
            }
        }
        manager.method_1999(new class_370(type, title, description));
    }

    @Override
    public class_368.class_369 method_61988() {
        return visibility;
    }

    @Override
    public void method_61989(class_374 manager, long time) {
        if (startTime < 0L || restart) {
            startTime = time;
            restart = false;
        }
        visibility = time - startTime < type.displayDuration * manager.method_48221()
                ? class_368.class_369.field_2210 : class_368.class_369.field_2209;
    }

    @Override
    public void method_1986(class_332 context, class_327 textRenderer, long startTime) {
        // Fills a fixed 160 by 32 box; Minecraft's system toast draws a sprite background and
        // widens to fit its text.
        context.method_25294(0, 0, method_29049(), method_29050(), 0xFF202020);
        context.method_27535(textRenderer, title, 18, 7, 0xFFFFFF00);
        if (description != null) {
            context.method_27535(textRenderer, description, 18, 18, 0xFFFFFFFF);
        }
    }

    public static class class_9037 {
        public static final class_9037 field_47588 = new class_9037(5000L);

        final long displayDuration;

        public class_9037(long displayDuration) {
            this.displayDuration = displayDuration;
        }
    }
}
