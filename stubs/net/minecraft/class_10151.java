// Stand-in for Minecraft's shader loader (class_10151): only the members this mod calls.
package net.minecraft;

import java.util.Set;

// No GPU: no post effect ever loads.
public class class_10151 {
    public class_279 method_62941(class_2960 id, Set<class_2960> availableTargets) {
        return null;
    }

    public static class class_10153 {
    }
}
