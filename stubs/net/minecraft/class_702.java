// Stand-in for Minecraft's particle manager (class_702): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// No world simulation: it keeps the particles added to it.
public class class_702 {
    private final List<class_703> particles = new ArrayList<>();

    public synchronized void method_3058(class_703 particle) {
        particles.add(particle);
    }

    public synchronized String method_3052() {
        return String.valueOf(particles.size());
    }
}
