// Stand-in for Minecraft's fluid state (class_3610): only the members this mod calls.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class class_3610 extends class_2688<class_3611, class_3610> {
    private final List<class_6862<class_3611>> tags;

    public class_3610(class_3611 fluid) {
        this(fluid, Map.of(), List.of());
    }

    public class_3610(class_3611 fluid, Map<class_2769<?>, Comparable<?>> entries, List<class_6862<class_3611>> tags) {
        super(fluid, entries);
        this.tags = List.copyOf(tags);
    }

    public class_3611 method_15772() {
        return owner;
    }

    public boolean method_15769() {
        return owner == class_3611.EMPTY;
    }

    public Stream<class_6862<class_3611>> method_40181() {
        return tags.stream();
    }
}
