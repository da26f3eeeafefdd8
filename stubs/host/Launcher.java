// Stand-in for the game's start (Fabric Loader's launch): creates the mod's entry points and drives the client.
package host;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import java.util.ArrayList;
import java.util.List;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    /** Reads fabric.mod.json and calls the preLaunch entry points, then the client ones, as Fabric Loader does. */
    public static boolean start() throws Exception {
        for (Object entry : entrypoints("preLaunch")) {
            ((PreLaunchEntrypoint) entry).onPreLaunch();
        }
        List<Object> clients;
        try {
            clients = entrypoints("client");
        } catch (ClassNotFoundException e) {
            System.out.println("The client entry point is not in this build yet: " + e.getMessage());
            return false;
        }
        for (Object entry : clients) {
            ((ClientModInitializer) entry).onInitializeClient();
        }
        return true;
    }

    static List<Object> entrypoints(String key) throws Exception {
        List<Object> created = new ArrayList<>();
        for (String name : FabricLoader.getInstance().entrypointClasses(key)) {
            created.add(Class.forName(name).getDeclaredConstructor().newInstance());
        }
        return created;
    }
}
