// Stand-in for Minecraft's confirm link screen (class_407): only the members this mod calls.
package net.minecraft;

import java.net.URI;
import java.util.function.Consumer;

public class class_407 extends class_410 {
    /**
     * Unlike Minecraft's link screen, no button to copy the link is added here.
     */
    public class_407(Consumer<Boolean> callback, String link, boolean trusted) {
        super(callback, class_2561.method_43471(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"),
                class_2561.method_43470(link), class_2561.method_43471("chat.link.open"), class_2561.method_43471("gui.cancel"));
    }

    public static void method_61033(class_437 parent, URI link) {
        class_310 client = class_310.method_1551();
        client.method_1507(new class_407(confirmed -> {
            if (confirmed) class_156.method_668().method_673(link);
            client.method_1507(parent);
        }, link.toString(), true));
    }
}
