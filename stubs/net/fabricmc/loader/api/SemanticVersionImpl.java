// Stand-in for Fabric Loader's SemanticVersionImpl (what Version.parse gives for a semantic string): only the members this mod calls.
package net.fabricmc.loader.api;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code 1.2.3}, {@code 1.21}, {@code 1.2.0-beta.1+build}: dotted numbers, an optional
 * pre-release and optional build data. Ordered as SemVer orders them (missing components count as
 * 0, a pre-release sorts before its release, build data is ignored); against a non-semantic
 * version, by text.
 */
final class SemanticVersionImpl implements SemanticVersion {
    private static final Pattern FORM = Pattern.compile(
            "(\\d+(?:\\.\\d+)*)(?:-([0-9A-Za-z.-]+))?(?:\\+([0-9A-Za-z.-]+))?");

    private final String text;
    private final int[] components;
    private final String prerelease; // null when there is none

    private SemanticVersionImpl(String text, int[] components, String prerelease) {
        this.text = text;
        this.components = components;
        this.prerelease = prerelease;
    }

    /** The parsed version, or null when the string is not semantic. */
    static SemanticVersion tryParse(String s) {
        Matcher m = FORM.matcher(s);
        if (!m.matches()) {
            return null;
        }
        String[] parts = m.group(1).split("\\.");
        int[] components = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                components[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null; // a component past the int range
        }
        return new SemanticVersionImpl(s, components, m.group(2));
    }

    @Override
    public int getVersionComponentCount() {
        return components.length;
    }

    @Override
    public int getVersionComponent(int pos) {
        return components[pos];
    }

    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version other) {
        if (!(other instanceof SemanticVersionImpl o)) {
            return text.compareTo(other.getFriendlyString());
        }
        for (int i = 0; i < Math.max(components.length, o.components.length); i++) {
            int a = i < components.length ? components[i] : 0;
            int b = i < o.components.length ? o.components[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        if (prerelease == null || o.prerelease == null) {
            // A release sorts after any of its pre-releases.
            return prerelease == null ? (o.prerelease == null ? 0 : 1) : -1;
        }
        String[] x = prerelease.split("\\."), y = o.prerelease.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            boolean nx = x[i].matches("\\d+"), ny = y[i].matches("\\d+");
            int c = nx && ny ? new BigInteger(x[i]).compareTo(new BigInteger(y[i]))
                    : nx != ny ? (nx ? -1 : 1) : x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    /**
     * There is no equals or hashCode, so two parses of one string are not equal, unlike Fabric
     * Loader, whose semantic versions are equal by value.
     */
    @Override
    public String toString() {
        return text;
    }
}
