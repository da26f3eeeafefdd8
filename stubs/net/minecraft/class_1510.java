// Stand-in for Minecraft's ender dragon (class_1510): only the members this mod calls.
package net.minecraft;

public class class_1510 extends class_1308 implements class_1569 {
    private final class_1508[] parts = {new class_1508(), new class_1508(), new class_1508(), new class_1508(),
        new class_1508(), new class_1508(), new class_1508(), new class_1508()};

    public class_1508[] method_5690() {
        return parts;
    }
}
