// Stand-in for Minecraft's sound events (class_3417): only the members this mod calls.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_14572 = of("item.elytra.flying");
    public static final class_3414 field_14573 = of("block.grass.step");
    public static final class_3414 field_14706 = of("entity.player.attack.sweep");
    public static final class_3414 field_14798 = of("block.gravel.step");
    public static final class_3414 field_14871 = of("entity.chicken.ambient");
    public static final class_3414 field_15074 = of("entity.experience_orb.pickup");
    public static final class_3414 field_15104 = of("item.trident.hit_ground");
    public static final class_3414 field_15211 = of("block.gravel.hit");
    public static final class_3414 field_16865 = of("item.book.page_turn");
    public static final class_3414 field_19197 = of("ui.loom.select_pattern");
    public static final class_3414 field_26980 = of("block.amethyst_block.chime");
    public static final class_3414 field_42583 = of("item.brush.brushing.sand");
    public static final class_6880.class_6883<class_3414> field_14622 = reference("block.note_block.pling");
    public static final class_6880.class_6883<class_3414> field_15001 = reference("item.trident.throw");
    public static final class_6880.class_6883<class_3414> field_15015 = reference("ui.button.click");
    public static final class_6880.class_6883<class_3414> field_21866 = reference("item.armor.equip_iron");
    public static final class_6880.class_6883<class_3414> field_23060 = reference("block.soul_sand.step");
    public static final class_6880.class_6883<class_3414> field_23117 = reference("block.note_block.hat");
    public static final class_6880.class_6883<class_3414> field_49049 = reference("item.mace.smash_ground");
    public static final class_6880.class_6883<class_3414> field_63216 = reference("item.spear.use");

    private class_3417() {
    }

    private static class_3414 of(String path) {
        return class_3414.method_47908(class_2960.method_60656(path));
    }

    /**
     * Nothing is registered here: the reference is built directly around a fresh event, while
     * Minecraft registers each of these events in the sound event registry when the class loads.
     */
    private static class_6880.class_6883<class_3414> reference(String path) {
        class_5321<class_3414> key = class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("sound_event")),
                class_2960.method_60656(path));
        return new class_6880.class_6883<>(key, of(path));
    }
}
