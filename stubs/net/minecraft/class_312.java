// Stand-in for Minecraft's mouse (class_312): only the members this mod calls.
package net.minecraft;

public class class_312 {
    private double x;
    private double y;

    public double method_1603() {
        return x;
    }

    public double method_1604() {
        return y;
    }

    /**
     * The window handle is ignored and only the position is stored; Minecraft's handler acts only
     * for its own window and also tracks movement deltas.
     */
    public void method_1601(long window, double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double method_68879(class_1041 window) {
        return x * window.method_4486() / window.method_4480();
    }

    public double method_68883(class_1041 window) {
        return y * window.method_4502() / window.method_4507();
    }
}
