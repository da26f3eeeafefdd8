package com.brisarix.client.f3;

/**
 * One rendered line: text split into parts, each with its own colour.
 */
public final class F3Row {
    /** The shared empty row, used as a spacing line. */
    public static final F3Row BLANK = new F3Row(new String[0], new int[0]);

    private final String[] parts;
    private final int[] colors;

    /**
     * The arrays are kept as given, not copied; the factories always pass fresh ones.
     */
    private F3Row(String[] parts, int[] colors) {
        this.parts = parts;
        this.colors = colors;
    }

    /** A two-part row: the name followed by ": ", then the value, each in its own colour. */
    public static F3Row of(String name, int nameColor, String value, int valueColor) {
        return new F3Row(new String[] {name + ": ", value}, new int[] {nameColor, valueColor});
    }

    /** A single-coloured row, for a detail line. */
    public static F3Row value(String value, int color) {
        return new F3Row(new String[] {value}, new int[] {color});
    }

    /** A row built from alternating text and colour arguments. */
    public static F3Row parts(Object... textAndColor) {
        // A trailing odd argument is ignored. Even positions must be Strings and odd ones
        // Integers, or the casts throw.
        String[] texts = new String[textAndColor.length / 2];
        int[] colors = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = (String) textAndColor[i * 2];
            colors[i] = (int) textAndColor[i * 2 + 1];
        }
        return new F3Row(texts, colors);
    }

    public boolean isBlank() {
        // Only a row with no parts is blank; a row holding one empty string is not.
        return parts.length == 0;
    }

    public int size() {
        return parts.length;
    }

    public String part(int index) {
        return parts[index];
    }

    public int color(int index) {
        return colors[index];
    }

    /** The whole row's text. */
    public String text() {
        return String.join("", parts);
    }
}
