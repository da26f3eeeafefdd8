// Stand-in for Fabric Loader's StringVersion (what Version.parse gives for a non-semantic string): only the members this mod calls.
package net.fabricmc.loader.api;

/** A version that is not semantic: it compares by its text, as in Fabric Loader. */
record StringVersion(String text) implements Version {
    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version other) {
        return text.compareTo(other.getFriendlyString());
    }

    @Override
    public String toString() {
        return text;
    }
}
