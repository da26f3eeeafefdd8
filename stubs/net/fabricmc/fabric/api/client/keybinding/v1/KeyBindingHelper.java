// Stand-in for Fabric API's key binding helper (KeyBindingHelper): only the members this mod calls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import com.brisarix.client.mixin.KeyBindingAccessor;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {
    }

    public static synchronized class_304 registerKeyBinding(class_304 keyBinding) {
        // A binding registered twice is silently ignored here, unlike Fabric API, which throws
        // IllegalArgumentException.
        if (!REGISTERED.contains(keyBinding)) {
            REGISTERED.add(keyBinding);
        }
        return keyBinding;
    }

    public static class_3675.class_306 getBoundKeyOf(class_304 keyBinding) {
        return ((KeyBindingAccessor) keyBinding).brisarix$getBoundKey();
    }

    // For the launcher: the key bindings the mod registered, in registration order.
    public static synchronized List<class_304> registeredKeyBindings() {
        return List.copyOf(REGISTERED);
    }
}
