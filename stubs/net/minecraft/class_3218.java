// Stand-in for Minecraft's server world (class_3218): only the members this mod calls.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_3218 extends class_1937 {
    private static final float[] MOON_SIZES = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};

    private final long seed;
    private final Set<Long> forcedChunks = new LinkedHashSet<>();

    public class_3218(class_5321<class_1937> registryKey, long seed) {
        super(registryKey);
        this.seed = seed;
    }

    public long method_8412() {
        return seed;
    }

    /**
     * Starts empty, and only a caller that changes the returned set alters it; in Minecraft,
     * force-loading chunks adds to it.
     */
    public Set<Long> method_17984() {
        return forcedChunks;
    }

    public long method_75003() {
        return method_8532() / 24000L;
    }

    public float method_76332(class_2338 pos) {
        return MOON_SIZES[(int) Math.floorMod(method_75003(), 8L)];
    }
}
