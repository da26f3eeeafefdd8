/*
 * Shows the local player's latency as text, or "SP" when method_1496 is true, in a color that
 * PingStyle picks for that same latency. The latency is looked up again on every width and render
 * call, through the network handler's entry for the player's method_5667 value. The element is
 * visible only when the module is enabled and its HUD ping option is on.
 */
package com.brisarix.client.hud;

import com.brisarix.client.modules.hud.PingModule;
import com.brisarix.client.modules.hud.PingStyle;

import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.class_640;

public class PingHudElement extends HudElement {
    private final PingModule module;

    public PingHudElement(PingModule module) {
        super("ping", 0.02, 0.08);
        this.module = module;
    }

    @Override
    public com.brisarix.client.core.module.Module getModule() {
        return module;
    }

    @Override
    public boolean isVisible() {
        return module.isEnabled() && module.isShowHudPing();
    }

    private static int latency(class_310 client) {
        class_634 handler = client.method_1562();
        // A null handler or a null player yields no entry, and a missing entry maps to -1, which
        // is then passed to PingStyle for both text and color.
        class_640 entry = handler == null || client.field_1724 == null
                ? null : handler.method_2871(client.field_1724.method_5667());
        return entry == null ? -1 : entry.method_2959();
    }

    private String text(class_310 client) {
        // The "SP" branch skips the latency lookup; render tests the same condition to pick its
        // fixed grey, so the text and the color stay paired.
        return client.method_1496() ? "SP" : PingStyle.text(latency(client), true);
    }

    @Override
    public int getWidth(class_310 client) {
        return client.field_1772.method_1727(text(client));
    }

    @Override
    public int getHeight(class_310 client) {
        Objects.requireNonNull(client.field_1772);
        return 9;
    }

    @Override
    public void render(class_332 context, class_310 client, int x, int y) {
        context.method_27535(client.field_1772, class_2561.method_43470(text(client)), x, y,
                client.method_1496() ? 0xFFAAAAAA : PingStyle.color(latency(client)));
    }
}
