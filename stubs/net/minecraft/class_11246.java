// Stand-in for Minecraft's GUI render state (class_11246): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Elements go into two flat lists here, whereas the game's render state sorts them into layers.
 */
public class class_11246 {
    private final List<class_11244> simpleElements = new ArrayList<>();
    private final List<class_11256> specialElements = new ArrayList<>();

    public void method_70919(class_11244 element) {
        simpleElements.add(element);
    }

    public void method_71996(class_11241 element) {
        simpleElements.add(element);
    }

    public void method_70922(class_11256 element) {
        specialElements.add(element);
    }

    public void method_70926() {
        simpleElements.clear();
        specialElements.clear();
    }

    public List<class_11244> simpleElements() {
        return simpleElements;
    }

    public List<class_11256> specialElements() {
        return specialElements;
    }
}
