// Stand-in for blaze3d's blend source factor (SourceFactor): only the members this mod calls.
package com.mojang.blaze3d.platform;

public enum SourceFactor {
    ONE,
    ZERO,
    SRC_ALPHA
}
