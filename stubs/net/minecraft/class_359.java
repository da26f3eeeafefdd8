// Stand-in for Minecraft's subtitles HUD (class_359): only the members this mod calls.
package net.minecraft;

public class class_359 {
}
