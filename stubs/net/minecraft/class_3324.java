// Stand-in for Minecraft's server player list (class_3324): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    public synchronized class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public synchronized void add(class_3222 player) {
        players.add(player);
    }

    public synchronized List<class_3222> players() {
        return List.copyOf(players);
    }
}
