// Stand-in for Minecraft's entity damage packet (class_8143): only the members this mod calls.
package net.minecraft;

/**
 * Carries exhaustion but no source position, unlike Minecraft's packet.
 */
public record class_8143(int comp_1267, class_5321<class_8110> sourceType, int sourceCauseId, int sourceDirectId,
        float exhaustion) implements class_2596<Object> {
    public class_1282 method_49071(class_1937 world) {
        return new class_1282(sourceType, world.method_8469(sourceDirectId), world.method_8469(sourceCauseId), exhaustion);
    }
}
