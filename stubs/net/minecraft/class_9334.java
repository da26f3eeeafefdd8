// Stand-in for Minecraft's data component types (class_9334): only the members this mod calls.
package net.minecraft;

import java.util.Map;

public final class class_9334 {
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name");
    public static final class_9331<Boolean> field_49641 = new class_9331<>("minecraft:enchantment_glint_override");
    public static final class_9331<class_4174> field_50075 = new class_9331<>("minecraft:food");
    public static final class_9331<class_9288> field_49622 = new class_9331<>("minecraft:container");
    public static final class_9331<class_11580<class_2591<?>>> field_49611 = new class_9331<>("minecraft:block_entity_data");
    public static final class_9331<class_2960> field_54199 = new class_9331<>("minecraft:item_model");
    public static final class_9331<class_10192> field_54196 = new class_9331<>("minecraft:equippable");
    /**
     * Boolean here, unlike Minecraft, whose glider component carries Unit.
     */
    public static final class_9331<Boolean> field_54197 = new class_9331<>("minecraft:glider");
    public static final class_9331<class_12392> field_64680 = new class_9331<>("minecraft:attack_range");
    public static final class_9331<class_1844> field_49651 = new class_9331<>("minecraft:potion_contents");
    /**
     * A plain map here, unlike Minecraft's own enchantments component class.
     */
    public static final class_9331<Map<class_6880<class_1887>, Integer>> field_49633 = new class_9331<>("minecraft:enchantments");

    private class_9334() {
    }
}
