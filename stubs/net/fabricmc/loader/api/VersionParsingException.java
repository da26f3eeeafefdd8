// Stand-in for Fabric Loader's VersionParsingException: only the members this mod calls.
package net.fabricmc.loader.api;

/** A version string that does not parse. */
public class VersionParsingException extends Exception {
    /**
     * Fabric Loader's class also has constructors taking a cause.
     */
    public VersionParsingException(String message) {
        super(message);
    }
}
