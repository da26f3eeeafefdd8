// Stand-in for Minecraft's chicken variant (class_10756): only the members this mod calls.
package net.minecraft;

public final class class_10756 {
    private final class_10693<class_10757> modelAndTexture;
    private final class_10702 spawnConditions;

    public class_10756(class_10693<class_10757> modelAndTexture, class_10702 spawnConditions) {
        this.modelAndTexture = modelAndTexture;
        this.spawnConditions = spawnConditions;
    }

    public enum class_10757 {
        field_56542
    }
}
