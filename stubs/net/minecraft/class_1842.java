// Stand-in for Minecraft's potion (class_1842): only the members this mod calls.
package net.minecraft;

/**
 * Holds only a base name and no status effects, unlike the game's potion.
 */
public class class_1842 {
    private final String baseName;

    public class_1842(String baseName) {
        this.baseName = baseName;
    }

    public String baseName() {
        return baseName;
    }

    @Override
    public String toString() {
        return "Potion{" + baseName + "}";
    }
}
