// Stand-in for blaze3d's texture filter mode (FilterMode): only the members this mod calls.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
