// Stand-in for Minecraft's vertex formats (class_290): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public class class_290 {
    public static final VertexFormat field_1592 = new VertexFormat(12);
    public static final VertexFormat field_1575 = new VertexFormat(24);
    public static final VertexFormat field_1580 = new VertexFormat(36);
}
