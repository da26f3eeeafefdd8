// Stand-in for Minecraft's block outline render state (class_12074): only the members this mod calls.
package net.minecraft;

public record class_12074(class_2338 comp_4932, boolean comp_4933, boolean comp_4934, class_265 comp_4935) {
}
