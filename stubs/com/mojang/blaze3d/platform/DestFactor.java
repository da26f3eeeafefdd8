// Stand-in for blaze3d's blend destination factor (DestFactor): only the members this mod calls.
package com.mojang.blaze3d.platform;

public enum DestFactor {
    ONE,
    ZERO,
    ONE_MINUS_SRC_ALPHA
}
