// Stand-in for Minecraft's entity render state (class_10017): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

// getData/setData are Fabric API's injected FabricRenderState methods.
public class class_10017 {
    public class_1299<?> field_58171;
    public double field_53325;
    public double field_53326;
    public double field_53327;
    public float field_53328;
    public float field_53329;
    public float field_53330;
    public double field_53332;
    public boolean field_53333;
    public class_2561 field_53337;
    public int field_61820;
    public int field_61821;
    public final List<Object> field_61823 = new ArrayList<>();
    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key) {
        return (T) data.get(key);
    }

    public <T> void setData(RenderStateDataKey<T> key, T value) {
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
    }
}
