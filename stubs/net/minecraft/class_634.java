// Stand-in for Minecraft's client play network handler (class_634): only the members this mod calls.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    private final class_2535 connection;
    private final Map<UUID, class_640> playerList = new LinkedHashMap<>();
    private String brand;

    public class_634(class_2535 connection) {
        this.connection = connection;
    }

    public class_2535 method_48296() {
        return connection;
    }

    /**
     * Nothing sets the brand here, so this is always null, whereas the game stores the brand the
     * server sends.
     */
    public String method_52790() {
        return brand;
    }

    public synchronized class_640 method_2871(UUID uuid) {
        return playerList.get(uuid);
    }

    public synchronized Collection<class_640> method_2880() {
        return List.copyOf(playerList.values());
    }

    public synchronized void addPlayerListEntry(class_640 entry) {
        playerList.put(entry.method_2966().id(), entry);
    }
}
