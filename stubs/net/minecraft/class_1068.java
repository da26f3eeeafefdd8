// Stand-in for Minecraft's default skin helper (class_1068): only the members this mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1068 {
    private static final class_8685 STEVE = skin("entity/player/wide/steve", class_7920.field_41123);
    private static final class_8685 ALEX = skin("entity/player/slim/alex", class_7920.field_41122);

    private static class_8685 skin(String path, class_7920 model) {
        return class_8685.method_74884(new class_12079.class_10726(class_2960.method_60656(path)), null, null, model);
    }

    public static class_8685 method_62620() {
        return STEVE;
    }

    public static class_8685 method_52854(GameProfile profile) {
        if (profile == null || profile.id() == null) return STEVE;
        // Only these two skins here; Minecraft picks among all its default skins by this hash.
        return Math.floorMod(profile.id().hashCode(), 2) == 0 ? STEVE : ALEX;
    }
}
