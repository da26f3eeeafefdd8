// Stand-in for Minecraft's client connection (class_2535): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2535 {
    private final List<class_2596<?>> sent = new ArrayList<>();
    private float averagePacketsSent;
    private float averagePacketsReceived;

    public synchronized void method_10743(class_2596<?> packet) {
        sent.add(packet);
    }

    public synchronized List<class_2596<?>> sentPackets() {
        return List.copyOf(sent);
    }

    /**
     * Nothing updates either average here, so both read 0, unlike the game's connection, which
     * keeps them current.
     */
    public float method_10745() {
        return averagePacketsReceived;
    }

    public float method_10762() {
        return averagePacketsSent;
    }
}
