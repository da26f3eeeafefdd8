// Stand-in for Minecraft's shield entity model (class_600): only the members this mod calls.
package net.minecraft;

public class class_600 {
    private final class_630 root;
    private final class_630 plate;
    private final class_630 handle;

    public class_600(class_630 root) {
        this.root = root;
        this.plate = root.method_32086("plate");
        this.handle = root.method_32086("handle");
    }

    public static class_5607 method_32039() {
        class_5609 data = new class_5609();
        class_5610 parts = data.method_32111();
        parts.method_32117("plate", class_5606.method_32108().method_32101(0, 0)
                .method_32097(-6.0F, -11.0F, -2.0F, 12.0F, 22.0F, 1.0F), class_5603.method_32090(0.0F, 0.0F, 0.0F));
        parts.method_32117("handle", class_5606.method_32108().method_32101(26, 0)
                .method_32097(-1.0F, -3.0F, -1.0F, 2.0F, 6.0F, 6.0F), class_5603.method_32090(0.0F, 0.0F, 0.0F));
        return class_5607.method_32110(data, 64, 64);
    }

    public class_630 method_63512() {
        return root;
    }

    public class_630 method_23774() {
        return plate;
    }

    public class_630 method_23775() {
        return handle;
    }

    // Render layers are GPU state, which is not rebuilt here.
    public class_1921 method_23500(class_2960 texture) {
        return null;
    }
}
