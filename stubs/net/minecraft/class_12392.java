// Stand-in for Minecraft's attack range component (class_12392): only the members this mod calls.
package net.minecraft;

public record class_12392(float minReach, float maxReach, float comp_5262) {
    public float method_76732(class_1309 entity) {
        return minReach;
    }

    public float method_76739(class_1309 entity) {
        return maxReach;
    }
}
