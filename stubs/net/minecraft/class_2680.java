// Stand-in for Minecraft's block state (class_2680): only the members this mod calls.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class class_2680 extends class_2688<class_2248, class_2680> {
    private final List<class_6862<class_2248>> tags;

    public class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> entries, List<class_6862<class_2248>> tags) {
        super(block, entries);
        this.tags = List.copyOf(tags);
    }

    public class_2248 method_26204() {
        return owner;
    }

    public Stream<class_6862<class_2248>> method_40144() {
        return tags.stream();
    }
}
