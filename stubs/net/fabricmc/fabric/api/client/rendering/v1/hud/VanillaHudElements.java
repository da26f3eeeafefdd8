// Stand-in for Fabric API's vanilla HUD element ids (VanillaHudElements): only the members this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.class_2960;

public final class VanillaHudElements {
    public static final class_2960 HEALTH_BAR = class_2960.method_60656("health_bar");
    public static final class_2960 CHAT = class_2960.method_60656("chat");

    private VanillaHudElements() {
    }
}
