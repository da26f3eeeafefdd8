// Stand-in for blaze3d's texture address mode (AddressMode): only the members this mod calls.
package com.mojang.blaze3d.textures;

public enum AddressMode {
    REPEAT,
    CLAMP_TO_EDGE
}
