// Stand-in for Minecraft's tooltip background renderer (class_8002): only the members this mod calls.
package net.minecraft;

public class class_8002 {
    public static void method_47946(class_332 context, int x, int y, int width, int height, class_2960 texture) {
        // Ignores the texture, unlike Minecraft, which draws sprites from it.
        context.method_25294(x - 3, y - 4, x + width + 3, y + height + 4, 0xF0100010);
        context.method_73198(x - 3, y - 4, width + 6, height + 8, 0x505000FF);
    }
}
