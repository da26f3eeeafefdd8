// Stand-in for Minecraft's music tracker (class_1142): only the members this mod calls.
package net.minecraft;

// No sound output.
public class class_1142 {
    public void method_4859() {
    }
}
