// Stand-in for Minecraft's model transform (class_5603): only the members this mod calls.
package net.minecraft;

public final class class_5603 {
    final float pivotX;
    final float pivotY;
    final float pivotZ;

    private class_5603(float pivotX, float pivotY, float pivotZ) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    public static class_5603 method_32090(float pivotX, float pivotY, float pivotZ) {
        return new class_5603(pivotX, pivotY, pivotZ);
    }
}
