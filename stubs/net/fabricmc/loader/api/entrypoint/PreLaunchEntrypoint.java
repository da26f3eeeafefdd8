// Stand-in for Fabric Loader's PreLaunchEntrypoint: only the members this mod calls.
package net.fabricmc.loader.api.entrypoint;

/** The {@code preLaunch} entry point: called before any game class is touched. */
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
