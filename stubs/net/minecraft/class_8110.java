// Stand-in for Minecraft's damage type (class_8110): only the members this mod calls.
package net.minecraft;

/**
 * No fields, unlike Minecraft's damage type record.
 */
public class class_8110 {
}
