// Stand-in for Minecraft's camera (class_4184): only the members this mod calls.
package net.minecraft;

public class class_4184 {
    private class_243 pos = new class_243(0.0, 0.0, 0.0);
    private class_5636 submersionType = class_5636.field_27888;

    public class_243 method_71156() {
        return pos;
    }

    public void setPos(double x, double y, double z) {
        this.pos = new class_243(x, y, z);
    }

    public class_5636 method_19334() {
        return submersionType;
    }

    public void setSubmersionType(class_5636 submersionType) {
        this.submersionType = submersionType;
    }
}
