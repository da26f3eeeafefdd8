// Stand-in for Minecraft's debug entry for the looked-at block (class_11615): only the members this mod calls.
package net.minecraft;

public class class_11615 {
}
