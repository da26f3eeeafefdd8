// Stand-in for Minecraft's item display context (class_811): only the members this mod calls.
package net.minecraft;

/**
 * Only five contexts, fewer than Minecraft's, so ordinals differ.
 */
public enum class_811 {
    field_4315,
    field_4323,
    field_4320,
    field_4321,
    field_4322
}
