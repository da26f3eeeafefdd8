// Stand-in for Minecraft's chunk random (class_2919): only the members this mod calls.
package net.minecraft;

import java.util.Random;

public class class_2919 implements class_5819 {
    private final Random random;

    private class_2919(long seed) {
        this.random = new Random(seed);
    }

    // The slime-chunk seed mix: world seed, chunk coordinates and the caller's scrambler.
    public static class_5819 method_12662(int chunkX, int chunkZ, long worldSeed, long scrambler) {
        return new class_2919(worldSeed + (long) (chunkX * chunkX * 4987142) + (long) (chunkX * 5947611)
                + (long) (chunkZ * chunkZ) * 4392871L + (long) (chunkZ * 389711) ^ scrambler);
    }

    @Override
    public float method_43057() {
        return random.nextFloat();
    }

    @Override
    public int method_43048(int bound) {
        return random.nextInt(bound);
    }
}
