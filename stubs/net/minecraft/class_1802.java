// Stand-in for Minecraft's item table (class_1802): only the members this mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1802 {
    static final class_1792 AIR = item("air", 64, 0);

    public static final class_1792 field_8288 = item("totem_of_undying", 1, 0);
    public static final class_1792 field_8255 = item("shield", 1, 336);
    public static final class_1792 field_8802 = item("diamond_sword", 1, 1561);
    public static final class_1792 field_22022 = item("netherite_sword", 1, 2031);
    public static final class_1792 field_8556 = item("diamond_axe", 1, 1561);
    public static final class_1792 field_22025 = item("netherite_axe", 1, 2031);
    public static final class_1792 field_49814 = item("mace", 1, 500);
    public static final class_1792 field_63389 = spear("netherite_spear", 2031);
    public static final class_1792 field_49821 = item("breeze_rod", 64, 0);
    public static final class_1792 field_49098 = item("wind_charge", 64, 0);
    public static final class_1792 field_8287 = item("experience_bottle", 64, 0);
    public static final class_1792 field_8805 = item("diamond_helmet", 1, 363);
    public static final class_1792 field_8058 = item("diamond_chestplate", 1, 528);
    public static final class_1792 field_8348 = item("diamond_leggings", 1, 495);
    public static final class_1792 field_8285 = item("diamond_boots", 1, 429);
    public static final class_1792 field_22027 = item("netherite_helmet", 1, 407);
    public static final class_1792 field_22028 = item("netherite_chestplate", 1, 592);
    public static final class_1792 field_22029 = item("netherite_leggings", 1, 555);
    public static final class_1792 field_22030 = item("netherite_boots", 1, 481);
    public static final class_1792 field_8574 = item("potion", 1, 0);
    public static final class_1792 field_8436 = item("splash_potion", 1, 0);
    public static final class_1792 field_8150 = item("lingering_potion", 1, 0);
    public static final class_1792 field_8087 = item("tipped_arrow", 64, 0);
    public static final class_1792 field_8236 = item("spectral_arrow", 64, 0);
    public static final class_1792 field_8463 = food("golden_apple", 4, 9.6F, true);
    public static final class_1792 field_8233 = food("chorus_fruit", 4, 2.4F, true);
    public static final class_1792 field_8705 = item("water_bucket", 1, 0);
    public static final class_1792 field_8550 = item("bucket", 16, 0);
    public static final class_1792 field_8187 = item("lava_bucket", 1, 0);
    public static final class_1792 field_8634 = item("ender_pearl", 16, 0);
    public static final class_1792 field_8598 = item("enchanted_book", 1, 0);
    public static final class_1792 field_8301 = item("end_crystal", 64, 0);
    public static final class_1792 field_8639 = item("firework_rocket", 64, 0);
    public static final class_1792 field_8045 = item("minecart", 1, 0);
    public static final class_1792 field_47830 = item("armadillo_scute", 64, 0);
    public static final class_1792 field_38419 = item("allay_spawn_egg", 64, 0);
    public static final class_1792 field_8687 = item("emerald", 64, 0);
    /**
     * Cobweb, respawn anchor, TNT, lightning rod, sculk and anvil are registered here as plain
     * blocks, while the game gives each of them its own block class, so a type check for those
     * classes fails on these.
     */
    public static final class_1792 field_8676 = block("shulker_box", new class_2480(null), 1);
    public static final class_1792 field_8786 = block("cobweb", new class_2248(), 64);
    public static final class_1792 field_8281 = block("obsidian", new class_2248(), 64);
    public static final class_1792 field_23141 = block("respawn_anchor", new class_2248(), 64);
    public static final class_1792 field_8801 = block("glowstone", new class_2248(), 64);
    public static final class_1792 field_8626 = block("tnt", new class_2248(), 64);
    public static final class_1792 field_27051 = block("lightning_rod", new class_2248(), 64);
    public static final class_1792 field_37523 = block("sculk", new class_2248(), 64);
    public static final class_1792 field_8782 = block("anvil", new class_2248(), 64);

    // Items the mod looks up by id only.
    static {
        food("cooked_beef", 8, 12.8F, false);
        spear("diamond_spear", 1561);
        item("goat_horn", 1, 0);
        register("elytra", new class_1792(1, 432, components(Map.of(class_9334.field_54197, true))));
        block("chest", new class_2281(), 64);
        block("barrel", new class_3708(), 64);
        block("dispenser", new class_2315(), 64);
        block("crafter", new class_8886(), 64);
        block("hopper", new class_2377(), 64);
        block("furnace", new class_2363(), 64);
        block("brewing_stand", new class_2260(), 64);
        block("decorated_pot", new class_8168(), 64);
    }

    private class_1802() {
    }

    static void bootstrap() {
    }

    private static class_1792 item(String id, int maxCount, int maxDamage) {
        return register(id, new class_1792(maxCount, maxDamage, class_9323.EMPTY));
    }

    private static class_1792 food(String id, int nutrition, float saturation, boolean alwaysEdible) {
        return register(id, new class_1792(64, 0, components(Map.of(class_9334.field_50075, new class_4174(nutrition, saturation, alwaysEdible)))));
    }

    private static class_1792 spear(String id, int maxDamage) {
        return register(id, new class_1792(1, maxDamage, components(Map.of(class_9334.field_64680, new class_12392(2.0F, 4.5F, 0.125F)))));
    }

    private static class_1792 block(String id, class_2248 block, int maxCount) {
        class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(id), block);
        return register(id, new class_1747(block, maxCount, class_9323.EMPTY));
    }

    private static class_9323 components(Map<class_9331<?>, Object> values) {
        return new class_9323(new HashMap<>(values));
    }

    private static class_1792 register(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(id), item);
    }
}
