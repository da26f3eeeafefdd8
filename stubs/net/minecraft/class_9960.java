// Stand-in for Minecraft's default framebuffer set (class_9960): only the members this mod calls.
package net.minecraft;

import java.util.Set;

public final class class_9960 {
    public static final Set<class_2960> field_53902 = Set.of(class_2960.method_60656("main"));

    private class_9960() {
    }
}
