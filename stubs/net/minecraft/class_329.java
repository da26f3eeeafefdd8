// Stand-in for Minecraft's in-game HUD (class_329): only the members this mod calls.
package net.minecraft;

public class class_329 {
    private final class_337 bossBarHud = new class_337();
    private final class_355 playerListHud = new class_355();
    private int ticks;

    public class_337 method_1740() {
        return bossBarHud;
    }

    public class_355 method_1750() {
        return playerListHud;
    }

    public int method_1738() {
        return ticks;
    }

    public void tick() {
        ticks++;
    }

    public static class_2960 method_71644(class_6880<class_1291> effect) {
        // The effect's namespace is dropped and its path goes under the default namespace;
        // Minecraft keeps the effect's own namespace.
        String path = effect.method_40229().left().map(key -> key.method_29177().method_12832()).orElse("missing");
        return class_2960.method_60656("mob_effect/" + path);
    }
}
