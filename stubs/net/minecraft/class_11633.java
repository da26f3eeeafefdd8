// Stand-in for Minecraft's debug HUD profile (class_11633): only the members this mod calls.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_11633 {
    private final Set<class_2960> visible = new HashSet<>();
    private boolean f3Enabled;

    public boolean method_72772(class_2960 entry) {
        return visible.contains(entry);
    }

    public void setEntryVisible(class_2960 entry, boolean shown) {
        if (shown) {
            visible.add(entry);
        } else {
            visible.remove(entry);
        }
    }

    public boolean method_72776() {
        return f3Enabled;
    }

    public void method_72770(boolean enabled) {
        this.f3Enabled = enabled;
    }
}
