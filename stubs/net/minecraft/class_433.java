// Stand-in for Minecraft's pause menu screen (class_433): only the members this mod calls.
package net.minecraft;

public class class_433 extends class_437 {
    /**
     * No menu buttons are laid out here, unlike Minecraft's pause screen.
     */
    public class_433(boolean showMenu) {
        super(class_2561.method_43471(showMenu ? "menu.game" : "menu.paused"));
    }
}
