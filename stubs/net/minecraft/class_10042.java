// Stand-in for Minecraft's living entity render state (class_10042): only the members this mod calls.
package net.minecraft;

public class class_10042 extends class_10017 {
    public float field_53446;
    public float field_53447;
    public float field_53448;
    public float field_53449;
    public float field_53450;
    public float field_53451;
    public float field_53453 = 1.0F;
    public boolean field_53456;
    public boolean field_53459;
    public boolean field_53460;
    public boolean field_53461;
    public Object field_53463;
    public class_4050 field_53465 = class_4050.field_18076;
    public final class_10444 field_53467 = new class_10444();
}
