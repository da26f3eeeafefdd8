// Stand-in for Minecraft's GPU sampler (class_12137): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;

public class class_12137 {
    private final AddressMode addressU;
    private final AddressMode addressV;
    private final FilterMode minFilter;
    private final FilterMode magFilter;
    private final boolean mipmaps;

    public class_12137(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter,
            boolean mipmaps) {
        this.addressU = addressU;
        this.addressV = addressV;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.mipmaps = mipmaps;
    }
}
