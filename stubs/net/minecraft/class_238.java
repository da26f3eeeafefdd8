// Stand-in for Minecraft's axis-aligned box (class_238): only the members this mod calls.
package net.minecraft;

public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public class_238 method_997(class_243 offset) {
        return new class_238(field_1323 + offset.field_1352, field_1322 + offset.field_1351, field_1321 + offset.field_1350,
                field_1320 + offset.field_1352, field_1325 + offset.field_1351, field_1324 + offset.field_1350);
    }

    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) / 2.0, (field_1322 + field_1325) / 2.0, (field_1321 + field_1324) / 2.0);
    }

    public double method_49271(class_243 point) {
        double dx = Math.max(Math.max(field_1323 - point.field_1352, point.field_1352 - field_1320), 0.0);
        double dy = Math.max(Math.max(field_1322 - point.field_1351, point.field_1351 - field_1325), 0.0);
        double dz = Math.max(Math.max(field_1321 - point.field_1350, point.field_1350 - field_1324), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }
}
