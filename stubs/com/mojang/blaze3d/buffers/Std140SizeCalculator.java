// Stand-in for blaze3d's std140 size calculator (Std140SizeCalculator): only the members this mod calls.
package com.mojang.blaze3d.buffers;

public class Std140SizeCalculator {
    private int size;

    private Std140SizeCalculator align(int alignment, int bytes) {
        size = (size + alignment - 1) / alignment * alignment + bytes;
        return this;
    }

    public Std140SizeCalculator putFloat() {
        return align(4, 4);
    }


    public Std140SizeCalculator putVec2() {
        return align(8, 8);
    }

    public Std140SizeCalculator putVec3() {
        return align(16, 12);
    }

    public Std140SizeCalculator putVec4() {
        return align(16, 16);
    }


    public int get() {
        return size;
    }
}
