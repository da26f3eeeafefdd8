// Stand-in for Minecraft's camera render state (class_12075): only the members this mod calls.
package net.minecraft;

import org.joml.Quaternionf;

public class class_12075 {
    public Quaternionf field_63081 = new Quaternionf();
}
