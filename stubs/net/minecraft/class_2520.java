// Stand-in for Minecraft's NBT element (class_2520): only the members this mod calls.
package net.minecraft;

import java.util.List;

public interface class_2520 {
    record StringValue(String value) implements class_2520 {
    }

    record IntValue(int value) implements class_2520 {
    }

    record ListValue(List<class_2520> values) implements class_2520 {
    }
}
