// Stand-in for Minecraft's direction (class_2350): only the members this mod calls.
package net.minecraft;

/**
 * Only the four horizontal directions exist here, while the game also has up and down.
 */
public enum class_2350 {
    field_11043("north"),
    field_11035("south"),
    field_11039("west"),
    field_11034("east");

    private final String name;

    class_2350(String name) {
        this.name = name;
    }

    public String method_15434() {
        return name;
    }
}
