// Stand-in for Minecraft's model part (class_630): only the members this mod calls.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public float field_37938 = 1.0F;
    public float field_37939 = 1.0F;
    public float field_37940 = 1.0F;
    final List<class_5606.Cuboid> cuboids;
    private final Map<String, class_630> children;

    class_630(List<class_5606.Cuboid> cuboids, Map<String, class_630> children) {
        this.cuboids = List.copyOf(cuboids);
        this.children = Map.copyOf(children);
    }

    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
        if (field_37938 != 1.0F || field_37939 != 1.0F || field_37940 != 1.0F) {
            matrices.method_22905(field_37938, field_37939, field_37940);
        }
    }

    /**
     * Each cuboid gives its eight corners once, while the game walks every vertex of every face,
     * so there each corner comes several times.
     */
    public void method_72152(class_4587 matrices, Consumer<Vector3fc> vertices) {
        matrices.method_22903();
        method_22703(matrices);
        for (class_5606.Cuboid cuboid : cuboids) {
            for (int corner = 0; corner < 8; corner++) {
                float x = cuboid.x() + ((corner & 1) != 0 ? cuboid.sizeX() : 0.0F);
                float y = cuboid.y() + ((corner & 2) != 0 ? cuboid.sizeY() : 0.0F);
                float z = cuboid.z() + ((corner & 4) != 0 ? cuboid.sizeZ() : 0.0F);
                vertices.accept(matrices.method_23760().method_23761()
                        .transformPosition(x / 16.0F, y / 16.0F, z / 16.0F, new Vector3f()));
            }
        }
        for (class_630 child : children.values()) {
            child.method_72152(matrices, vertices);
        }
        matrices.method_22909();
    }
}
