// Stand-in for Minecraft's equippable component (class_10192): only the members this mod calls.
package net.minecraft;

import java.util.Optional;

public record class_10192(Optional<class_5321<?>> comp_3176) {
}
