// Stand-in for Fabric Loader's SemanticVersion: only the members this mod calls.
package net.fabricmc.loader.api;

/** A version of the form {@code 1.2.3[-pre][+build]}. */
public interface SemanticVersion extends Version {
    /**
     * Fabric Loader's interface also has pre-release, build and wildcard accessors.
     */
    int getVersionComponentCount();

    int getVersionComponent(int pos);
}
