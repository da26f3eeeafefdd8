// Stand-in for Minecraft's string visitable (class_5348): only the members this mod calls.
package net.minecraft;

public interface class_5348 {
    String getString();

    static class_5348 method_29430(String text) {
        return () -> text;
    }
}
