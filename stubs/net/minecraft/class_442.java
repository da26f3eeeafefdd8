// Stand-in for Minecraft's title screen (class_442): only the members this mod calls.
package net.minecraft;

// The vanilla rows keep their translation keys; screens the stand-in lacks open nothing.
public class class_442 extends class_437 {
    private final boolean doBackgroundFade;

    public class_442() {
        this(false);
    }

    public class_442(boolean doBackgroundFade) {
        super(class_2561.method_43471("narrator.screen.title"));
        this.doBackgroundFade = doBackgroundFade;
    }

    /**
     * Only the buttons are laid out here; no logo or splash text is drawn, unlike Minecraft's
     * title screen.
     */
    @Override
    protected void method_25426() {
        int top = field_22790 / 4 + 48;
        int left = field_22789 / 2 - 100;
        method_37063(new class_4185(left, top, 200, 20, class_2561.method_43471("menu.singleplayer"), button -> { }));
        method_37063(new class_4185(left, top + 24, 200, 20, class_2561.method_43471("menu.multiplayer"), button -> { }));
        method_37063(new class_4185(left, top + 48, 200, 20, class_2561.method_43471("menu.online"), button -> { }));
        method_37063(new class_4185(left - 24, top + 84, 20, 20, class_2561.method_43471("narrator.button.language"),
                button -> { }));
        method_37063(new class_4185(left, top + 84, 98, 20, class_2561.method_43471("menu.options"), button -> { }));
        method_37063(new class_4185(left + 102, top + 84, 98, 20, class_2561.method_43471("menu.quit"),
                button -> field_22787.method_1592()));
        method_37063(new class_4185(left + 204, top + 84, 20, 20, class_2561.method_43471("narrator.button.accessibility"),
                button -> { }));
        class_2561 copyright = class_2561.method_43470("Copyright Mojang AB. Do not distribute!");
        int width = field_22793.method_1727(copyright.getString());
        method_37063(new class_7077(field_22789 - width - 2, field_22790 - 10, width, 10, copyright, button -> { }));
    }
}
