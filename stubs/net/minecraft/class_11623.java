// Stand-in for Minecraft's debug entry for the section position (class_11623): only the members this mod calls.
package net.minecraft;

public class class_11623 {
}
