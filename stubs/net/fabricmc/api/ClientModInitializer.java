// Stand-in for Fabric Loader's ClientModInitializer: only the members this mod calls.
package net.fabricmc.api;

/** The {@code client} entry point: called once the game's client is set up. */
public interface ClientModInitializer {
    void onInitializeClient();
}
