// Stand-in for Minecraft's textured quad GUI element render state (class_11241): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public record class_11241(RenderPipeline comp_4055, class_11231 comp_4056, Matrix3x2f pose, int x1, int y1,
        int x2, int y2, float u1, float u2, float v1, float v2, int color, class_8030 comp_4069,
        class_8030 comp_4274) implements class_11244 {
    @Override
    public void method_70917(class_4588 vertices) {
        corner(vertices, x1, y1, u1, v1);
        corner(vertices, x1, y2, u1, v2);
        corner(vertices, x2, y2, u2, v2);
        corner(vertices, x2, y1, u2, v1);
    }

    private void corner(class_4588 vertices, int x, int y, float u, float v) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        vertices.method_22912(at.x, at.y, 0.0F).method_22913(u, v).method_39415(color);
    }
}
