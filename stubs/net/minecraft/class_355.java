// Stand-in for Minecraft's player list HUD (class_355): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.PlayerListHudAccessor;

public class class_355 implements PlayerListHudAccessor {
    private boolean field_2158;

    @Override
    public boolean brisarix$isVisible() {
        return field_2158;
    }
}
