// Stand-in for Minecraft's sprite (class_1058): only the members this mod calls.
package net.minecraft;

public class class_1058 {
    private final class_2960 atlasId;
    private final class_7764 contents;
    private final float minU;
    private final float maxU;
    private final float minV;
    private final float maxV;

    /**
     * UV bounds are taken as given here; Minecraft's sprite works them out from its position in
     * the atlas and the atlas size.
     */
    public class_1058(class_2960 atlasId, class_7764 contents, float minU, float minV, float maxU, float maxV) {
        this.atlasId = atlasId;
        this.contents = contents;
        this.minU = minU;
        this.minV = minV;
        this.maxU = maxU;
        this.maxV = maxV;
    }

    public class_2960 atlasId() {
        return atlasId;
    }

    public class_7764 method_45851() {
        return contents;
    }

    public float method_4594() {
        return minU;
    }

    public float method_4577() {
        return maxU;
    }

    public float method_4593() {
        return minV;
    }

    public float method_4575() {
        return maxV;
    }
}
