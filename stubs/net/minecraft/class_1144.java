// Stand-in for Minecraft's sound manager (class_1144): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// No audio is output: a played sound is only listed as playing until it is stopped.
public class class_1144 {
    private final List<class_1113> playing = new ArrayList<>();

    public void method_4873(class_1113 sound) {
        playing.add(sound);
    }

    public void method_4870(class_1113 sound) {
        playing.remove(sound);
    }

    public boolean method_4877(class_1113 sound) {
        return playing.contains(sound);
    }

    public String method_20305() {
        return "Sounds: " + playing.size();
    }
}
