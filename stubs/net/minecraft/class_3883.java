// Stand-in for Minecraft's feature renderer context (class_3883): only the members this mod calls.
package net.minecraft;

public interface class_3883<S extends class_10017, M> {
    M method_4038();
}
