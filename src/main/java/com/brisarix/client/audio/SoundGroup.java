package com.brisarix.client.audio;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

/** A category a sound can be placed in. */
public enum SoundGroup {
    EXPLOSIONS("Explosions"),
    MINECARTS("Minecarts"),
    PORTALS("Portals"),
    TOTEM_POP("Totem Pop"),
    MACE("Mace"),
    WEATHER("Weather"),
    AMBIENT_CAVE("Ambient Cave Sounds"),
    ANVIL("Anvil"),
    ARMADILLOS("Armadillos"),
    ALLAYS("Allays"),
    VILLAGERS("Villagers");

    /** The display label. */
    public final String label;

    SoundGroup(String label) {
        this.label = label;
    }

    /** A vanilla sound that represents the group. */
    public class_2960 representativeId() {
        // The switch covers every constant, so adding a group without a case here or in icon()
        // fails to compile.
        return class_2960.method_60656(switch (this) {
            case EXPLOSIONS -> "entity.generic.explode";
            case MINECARTS -> "entity.minecart.riding";
            case PORTALS -> "block.portal.ambient";
            case TOTEM_POP -> "item.totem.use";
            case MACE -> "item.mace.smash_ground";
            case WEATHER -> "entity.lightning_bolt.thunder";
            case AMBIENT_CAVE -> "ambient.cave";
            case ANVIL -> "block.anvil.land";
            case ARMADILLOS -> "entity.armadillo.ambient";
            case ALLAYS -> "entity.allay.ambient_without_item";
            case VILLAGERS -> "entity.villager.ambient";
        });
    }

    /** The item shown as the group's icon. */
    public class_1799 icon() {
        return new class_1799(switch (this) {
            case EXPLOSIONS -> class_1802.field_8626;
            case MINECARTS -> class_1802.field_8045;
            case PORTALS -> class_1802.field_8281;
            case TOTEM_POP -> class_1802.field_8288;
            case MACE -> class_1802.field_49814;
            case WEATHER -> class_1802.field_27051;
            case AMBIENT_CAVE -> class_1802.field_37523;
            case ANVIL -> class_1802.field_8782;
            case ARMADILLOS -> class_1802.field_47830;
            case ALLAYS -> class_1802.field_38419;
            case VILLAGERS -> class_1802.field_8687;
        });
    }

    /**
     * Classifies a sound id into a group, or null when it belongs to none. Only sounds in the minecraft namespace
     * are classified.
     */
    public static SoundGroup classify(class_2960 id, class_3419 category) {
        // Sounds outside the minecraft namespace return null before any path test, so a modded
        // sound with a matching path is never grouped.
        if (!"minecraft".equals(id.method_12836())) return null;
        String path = id.method_12832();

        // Weather: the weather category, weather sounds and the lightning bolt.
        if (category == class_3419.field_15252 || path.startsWith("weather.") || path.startsWith("entity.lightning_bolt")) {
            return WEATHER;
        }
        // A substring test anywhere in the path, so it catches both "explode" and "explosion"
        // paths from any source.
        if (path.contains("explod")) return EXPLOSIONS;
        if (path.startsWith("entity.minecart")) return MINECARTS;
        // Nether portal and end portal sounds.
        if (path.startsWith("block.portal") || path.startsWith("block.end_portal")) return PORTALS;
        if (path.startsWith("item.totem")) return TOTEM_POP;
        if (path.startsWith("item.mace.")) return MACE;
        if (path.startsWith("ambient.cave")) return AMBIENT_CAVE;
        if (path.startsWith("block.anvil")) return ANVIL;
        // Armadillo mob sounds only.
        if (path.startsWith("entity.armadillo.")) return ARMADILLOS;
        // Allay mob sounds only.
        if (path.startsWith("entity.allay.")) return ALLAYS;
        // Villagers and wandering traders.
        if (path.startsWith("entity.villager.") || path.startsWith("entity.wandering_trader.")) return VILLAGERS;
        // Container sounds and the button and lever clicks belong to no group.
        if (path.startsWith("block.chest") || path.startsWith("block.ender_chest")
                || path.startsWith("block.shulker_box")) {
            return null;
        }
        if (path.contains("button") || path.contains("lever")) {
            return null;
        }
        return null;
    }

}
