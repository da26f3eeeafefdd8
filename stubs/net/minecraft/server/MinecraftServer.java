// Stand-in for Minecraft's server (MinecraftServer): only the members this mod calls.
package net.minecraft.server;

import net.minecraft.class_3324;

// No world simulation.
public abstract class MinecraftServer {
    private final class_3324 playerManager = new class_3324();

    public class_3324 method_3760() {
        return playerManager;
    }
}
