// Stand-in for Fabric Loader's Version: only the members this mod calls.
package net.fabricmc.loader.api;

/**
 * A mod's version. As in Fabric Loader, {@link #parse} gives a {@link SemanticVersion} when the
 * string is one, and otherwise a plain version that compares by its text.
 */
public interface Version extends Comparable<Version> {
    String getFriendlyString();

    /** Throws only for an empty string; anything else parses, semantically if it can. */
    static Version parse(String string) throws VersionParsingException {
        if (string == null || string.isEmpty()) {
            throw new VersionParsingException("Version must be a non-empty string!");
        }
        SemanticVersion semantic = SemanticVersionImpl.tryParse(string);
        return semantic != null ? semantic : new StringVersion(string);
    }
}
