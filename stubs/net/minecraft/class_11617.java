// Stand-in for Minecraft's debug entry for the looked-at fluid (class_11617): only the members this mod calls.
package net.minecraft;

public class class_11617 {
}
