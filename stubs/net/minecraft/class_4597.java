// Stand-in for Minecraft's vertex consumer provider (class_4597): only the members this mod calls.
package net.minecraft;

public interface class_4597 {
    class class_4598 implements class_4597 {
        public class_4598() {
        }
    }
}
