// Stand-in for Minecraft's model transformation (class_804): only the members this mod calls.
package net.minecraft;

import org.joml.Vector3fc;

public record class_804(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
}
