// Stand-in for Minecraft's server player (class_3222): only the members this mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3222 extends class_1657 {
    /**
     * Takes no server or client options, unlike Minecraft's constructor.
     */
    public class_3222(class_3218 world, GameProfile profile) {
        super(world, profile);
    }
}
