// Stand-in for Minecraft's buffer builder storage (class_4599): only the members this mod calls.
package net.minecraft;

public class class_4599 {
    private final class_4597.class_4598 immediate;

    public class_4599(class_4597.class_4598 immediate) {
        this.immediate = immediate;
    }

    public class_4597.class_4598 method_23000() {
        return immediate;
    }
}
