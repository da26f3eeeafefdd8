// Stand-in for Minecraft's camera perspective (class_5498): only the members this mod calls.
package net.minecraft;

public enum class_5498 {
    field_26664(true),
    field_26665(false),
    field_26666(false);

    private final boolean firstPerson;

    class_5498(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    public boolean method_31034() {
        return firstPerson;
    }
}
