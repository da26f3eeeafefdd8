// Stand-in for Minecraft's particle renderer (class_11938): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_11938<P extends class_703> {
    private final List<P> particles = new ArrayList<>();

    /**
     * Nothing fills this list, so the count is always 0 here, where Minecraft counts its live
     * particles.
     */
    public int method_74289() {
        return particles.size();
    }
}
