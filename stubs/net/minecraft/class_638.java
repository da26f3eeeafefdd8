// Stand-in for Minecraft's client world (class_638): only the members this mod calls.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638() {
        this(class_1937.field_25179);
    }

    public class_638(class_5321<class_1937> registryKey) {
        super(registryKey);
    }

    /**
     * W is fixed at 0 here, whereas the game inserts its chunk manager's debug text.
     */
    @Override
    public String method_31419() {
        return "Chunks[C] W: 0 E: " + entities().size();
    }
}
