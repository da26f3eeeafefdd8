/*
 * Parses and orders release version strings, accepting only one canonical spelling. valid and
 * parse run the same length check and regular expression, so a string passes one exactly when it
 * passes the other. parse splits the match into three core numbers and a list of pre-release
 * identifiers. compareTo orders first by the core numbers, then ranks a release above its
 * pre-releases, then compares identifiers one by one through compareIdentifiers. Equality and
 * hashing use only the original text, which agrees with compareTo because each version has a
 * single accepted spelling.
 */
package com.brisarix.client.updater;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A release version: {@code MAJOR.MINOR.PATCH}, optionally with a SemVer pre-release such as
 * {@code 1.3.0-beta.2}, ordered by SemVer precedence. Only the one canonical spelling is accepted
 * (no leading {@code v}, no spaces, no leading zeros), so {@code parse(s).toString()} is {@code s}
 * and two versions compare equal exactly when their strings are equal: the string is what the
 * download URL, the staged file name and the pending, installed and memory files hold. Build
 * metadata ({@code +...}) is refused, because SemVer ignores it in ordering and a different
 * release would count as "up to date". JDK only: the helper uses it with nothing but the mod jar.
 */
public final class Version implements Comparable<Version> {
    /** Also keeps file names and URLs built from a version short. */
    private static final int MAX_LENGTH = 64;

    /** A number without leading zeros that fits an int. */
    private static final String NUMBER = "(0|[1-9][0-9]{0,8})";

    /** A pre-release identifier: a number without leading zeros, or letters, digits and '-'. */
    private static final String IDENTIFIER = "(?:0|[1-9][0-9]*|[0-9]*[A-Za-z-][0-9A-Za-z-]*)";

    /**
     * Groups 1 to 3 capture the core numbers and group 4 the whole pre-release part; the
     * identifier groups do not capture, so this numbering holds however many identifiers follow.
     * Each core number has at most nine digits (at most 999999999), so Integer.parseInt in parse
     * never overflows.
     */
    private static final Pattern FORM = Pattern.compile(NUMBER + "\\." + NUMBER + "\\." + NUMBER
            + "(?:-(" + IDENTIFIER + "(?:\\." + IDENTIFIER + ")*))?");

    private final String text;
    /**
     * The three parsed core numbers, in major, minor, patch order, as compareTo reads them.
     */
    private final int[] core;
    /** Pre-release identifiers; empty for a release. */
    private final String[] pre;

    private Version(String text, int[] core, String[] pre) {
        this.text = text;
        this.core = core;
        this.pre = pre;
    }

    /** Whether {@code s} is a version in its canonical form; false for null and "". */
    public static boolean valid(String s) {
        return s != null && s.length() <= MAX_LENGTH && FORM.matcher(s).matches();
    }

    /** @throws IllegalArgumentException when {@code s} is not {@link #valid}. */
    public static Version parse(String s) {
        // The length limit is checked before any matching, so long input never reaches the regular
        // expression. A null input leaves the matcher null, so null and a failed match both reach
        // the same exception.
        Matcher m = s == null || s.length() > MAX_LENGTH ? null : FORM.matcher(s);
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("not a release version: " + s);
        }
        int[] core = {
            Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
        // The pattern allows no empty identifier and no trailing dot, so splitting on "." yields
        // exactly the identifiers, for example ["beta", "2"] for 1.3.0-beta.2.
        return new Version(s, core, m.group(4) == null ? new String[0] : m.group(4).split("\\."));
    }

    @Override
    public int compareTo(Version o) {
        // The first core number that differs decides: for 1.10.0 against 1.9.5 the minors 10 and 9
        // give a positive result.
        for (int i = 0; i < 3; i++) {
            if (core[i] != o.core[i]) {
                return Integer.compare(core[i], o.core[i]);
            }
        }
        // A release comes after every pre-release of the same core: 1.3.0-rc.1 < 1.3.0.
        if (pre.length == 0 || o.pre.length == 0) {
            // Boolean.compare ranks true above false, so the side with no pre-release is the
            // greater one; when both are releases it returns 0.
            return Boolean.compare(pre.length == 0, o.pre.length == 0);
        }
        for (int i = 0; i < Math.min(pre.length, o.pre.length); i++) {
            int c = compareIdentifiers(pre[i], o.pre[i]);
            if (c != 0) {
                return c;
            }
        }
        // With an equal start, more identifiers rank higher: 1.3.0-beta < 1.3.0-beta.1.
        return Integer.compare(pre.length, o.pre.length);
    }

    /** Numbers by value and before words; words by ASCII order. */
    private static int compareIdentifiers(String a, String b) {
        boolean na = isNumber(a), nb = isNumber(b);
        if (na && nb) {
            // Without leading zeros, a longer number is the larger one.
            return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
        }
        if (na != nb) {
            // In a mixed pair the number ranks lower: 1.3.0-1 < 1.3.0-alpha.
            return na ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static boolean isNumber(String s) {
        for (int i = 0; i < s.length(); i++) {
            // A word identifier may begin with digits, such as "1a", so every character must be
            // checked before an identifier counts as a number.
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing the text alone matches compareTo, since two versions with the same value
        // always have the same canonical string.
        return o instanceof Version v && text.equals(v.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    /** The canonical form, as parsed. */
    @Override
    public String toString() {
        return text;
    }
}
