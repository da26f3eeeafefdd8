// Stand-in for blaze3d's vertex format (VertexFormat): only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public enum class_5596 {
        field_27382
    }

    public enum class_5595 {
        field_27372,
        field_27373
    }
}
