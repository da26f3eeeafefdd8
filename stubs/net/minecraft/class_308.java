// Stand-in for Minecraft's diffuse lighting (class_308): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.DiffuseLightingInvoker;
import java.util.EnumMap;
import java.util.Map;
import org.joml.Vector3f;

// Keeps the light directions written to each slot and the slot last bound; no GPU buffer.
public class class_308 implements DiffuseLightingInvoker {
    private final Map<class_11274, Vector3f[]> slots = new EnumMap<>(class_11274.class);
    private class_2874.class_12325 levelLighting;
    private class_11274 bound;

    public void method_71034(class_11274 slot) {
        bound = slot;
    }

    public void method_71036(class_2874.class_12325 lighting) {
        levelLighting = lighting;
    }

    @Override
    public void brisarix$updateBuffer(class_11274 slot, Vector3f light0, Vector3f light1) {
        slots.put(slot, new Vector3f[] {new Vector3f(light0), new Vector3f(light1)});
    }

    public enum class_11274 {
        field_60025
    }
}
