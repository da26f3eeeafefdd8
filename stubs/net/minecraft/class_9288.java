// Stand-in for Minecraft's container component (class_9288): only the members this mod calls.
package net.minecraft;

import java.util.List;
import java.util.stream.Stream;

public final class class_9288 {
    private final List<class_1799> stacks;

    public class_9288(List<class_1799> stacks) {
        this.stacks = List.copyOf(stacks);
    }

    public Stream<class_1799> method_57489() {
        return stacks.stream().map(class_1799::method_7972);
    }

    public Iterable<class_1799> method_59714() {
        return stacks.stream().filter(stack -> !stack.method_7960()).map(class_1799::method_7972).toList();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof class_9288 other) || other.stacks.size() != stacks.size()) return false;
        for (int i = 0; i < stacks.size(); i++) {
            if (!class_1799.method_7973(stacks.get(i), other.stacks.get(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the list size, unlike Minecraft, which hashes the stacks.
        return stacks.size();
    }
}
