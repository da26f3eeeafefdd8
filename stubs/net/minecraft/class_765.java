// Stand-in for Minecraft's lightmap texture manager (class_765): only the members this mod calls.
package net.minecraft;

public class class_765 {
}
