// Stand-in for Minecraft's static sound (class_4231): only the members this mod calls.
package net.minecraft;

import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class class_4231 {
    private final ByteBuffer samples;
    private final AudioFormat format;

    public class_4231(ByteBuffer samples, AudioFormat format) {
        this.samples = samples;
        this.format = format;
    }
}
