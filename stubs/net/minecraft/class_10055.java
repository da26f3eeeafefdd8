// Stand-in for Minecraft's player render state (class_10055): only the members this mod calls.
package net.minecraft;

public class class_10055 extends class_10034 {
    public float field_53403;
    public float field_53407;
    public class_1306 field_53408 = class_1306.field_6183;
    public class_1268 field_53409 = class_1268.field_5808;
    public boolean field_53410;
    public boolean field_53411;
    public boolean field_53412;
    public boolean field_53413;
    public boolean field_53414;
    public class_1799 field_53419 = class_1799.field_8037;
    public class_1799 field_53420 = class_1799.field_8037;
    public class_1799 field_55309 = class_1799.field_8037;
    public class_1306 field_55303 = class_1306.field_6183;
    public class_572.class_573 field_55304 = class_572.class_573.field_3409;
    public final class_10444 field_55305 = new class_10444();
    public class_572.class_573 field_55306 = class_572.class_573.field_3409;
    public final class_10444 field_55307 = new class_10444();
    public Object field_55315;
    public Object field_55316;
    public class_8685 field_53520;
    public class_2561 field_53525;
    public boolean field_53530;
    public boolean field_53531;
    public boolean field_53532;
    public boolean field_53543;
    public boolean field_53544;
    public boolean field_53545;
    public boolean field_53546;
    public float field_53536;
    public float field_53537;
    public float field_53538;
    public boolean field_53542;
    public class_1799 field_63601 = class_1799.field_8037;
    public class_1799 field_63602 = class_1799.field_8037;
    public class_12122 field_63603 = class_12122.field_63400;
    public float field_63604;

    public float method_75468(class_1306 arm) {
        class_1306 usingArm = field_53409 == class_1268.field_5808 ? field_55303 : field_55303.method_5928();
        return field_53414 && usingArm == arm ? field_53407 : 0.0F;
    }
}
