// Stand-in for Minecraft's plain text content (class_8828): only the members this mod calls.
package net.minecraft;

public record class_8828(String text) implements class_7417 {
}
