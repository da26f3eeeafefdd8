// Stand-in for Minecraft's chunk manager (class_2802): only the members this mod calls.
package net.minecraft;

public class class_2802 {
    private final class_3568 lightingProvider;

    public class_2802(class_3568 lightingProvider) {
        this.lightingProvider = lightingProvider;
    }

    public class_3568 method_12130() {
        return lightingProvider;
    }
}
