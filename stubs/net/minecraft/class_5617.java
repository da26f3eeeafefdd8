// Stand-in for Minecraft's entity renderer factory (class_5617): only the members this mod calls.
package net.minecraft;

public interface class_5617 {
    class class_5618 {
        private final class_10201 equipmentRenderer;

        public class_5618(class_10201 equipmentRenderer) {
            this.equipmentRenderer = equipmentRenderer;
        }

        public class_10201 method_64071() {
            return equipmentRenderer;
        }
    }
}
