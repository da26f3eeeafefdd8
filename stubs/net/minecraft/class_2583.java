// Stand-in for Minecraft's text style (class_2583): only the members this mod calls.
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final class_11719 font;

    private class_2583(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
            Boolean obfuscated, class_11719 font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.font = font;
    }

    public Integer color() {
        return color;
    }

    public boolean bold() {
        return Boolean.TRUE.equals(bold);
    }

    public boolean italic() {
        return Boolean.TRUE.equals(italic);
    }

    public boolean underlined() {
        return Boolean.TRUE.equals(underlined);
    }

    public boolean strikethrough() {
        return Boolean.TRUE.equals(strikethrough);
    }

    public boolean obfuscated() {
        return Boolean.TRUE.equals(obfuscated);
    }

    public class_11719 method_27708() {
        return font;
    }

    public class_2583 method_36139(int rgb) {
        return new class_2583(rgb & 0xFFFFFF, bold, italic, underlined, strikethrough, obfuscated, font);
    }

    /**
     * Each builder here always makes a new instance, while Minecraft's returns the same style when
     * the value is unchanged and returns the empty constant when a change leaves nothing set, so
     * identity checks against field_24360, as in withParent, can turn out differently here.
     */
    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, font);
    }

    public class_2583 method_27704(class_11719 font) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, font);
    }

    public class_2583 withFormatting(class_124 formatting) {
        return switch (formatting) {
            case field_1067 -> method_10982(true);
            case field_1056 -> new class_2583(color, bold, true, underlined, strikethrough, obfuscated, font);
            case field_1073 -> new class_2583(color, bold, italic, true, strikethrough, obfuscated, font);
            case field_1055 -> new class_2583(color, bold, italic, underlined, true, obfuscated, font);
            case field_1051 -> new class_2583(color, bold, italic, underlined, strikethrough, true, font);
            case field_1070 -> field_24360;
            default -> method_36139(formatting.colorValue());
        };
    }

    public class_2583 withParent(class_2583 parent) {
        if (this == field_24360) return parent;
        if (parent == field_24360) return this;
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", font=" + font + "}";
    }
}
