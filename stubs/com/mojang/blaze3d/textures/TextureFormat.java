// Stand-in for blaze3d's texture format (TextureFormat): only the members this mod calls.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8
}
