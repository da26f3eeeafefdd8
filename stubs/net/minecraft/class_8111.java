// Stand-in for Minecraft's damage type keys (class_8111): only the members this mod calls.
package net.minecraft;

public interface class_8111 {
    class_5321<class_8110> field_42320 = class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("damage_type")),
            class_2960.method_60656("player_attack"));
    class_5321<class_8110> field_52431 = class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("damage_type")),
            class_2960.method_60656("mace_smash"));
    class_5321<class_8110> field_63287 = class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("damage_type")),
            class_2960.method_60656("spear"));
}
