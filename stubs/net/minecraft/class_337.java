// Stand-in for Minecraft's boss bar HUD (class_337): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.BossBarHudAccessor;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_337 implements BossBarHudAccessor {
    private final Map<UUID, class_345> field_2060 = new LinkedHashMap<>();

    @Override
    public Map<UUID, class_345> brisarix$getBossBars() {
        return field_2060;
    }
}
