// Stand-in for Minecraft's chat screen (class_408): only the members this mod calls.
package net.minecraft;

public class class_408 extends class_437 {
    private final String originalChatText;

    public class_408(String originalChatText, boolean draft) {
        super(class_2561.method_43471("chat_screen.title"));
        this.originalChatText = originalChatText;
    }

    public String originalChatText() {
        return originalChatText;
    }
}
