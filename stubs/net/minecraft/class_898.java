// Stand-in for Minecraft's entity render dispatcher (class_898): only the members this mod calls.
package net.minecraft;

// Only player-like entities have a renderer here; drawing submits nothing.
public class class_898 {
    private final class_1007<class_11890> playerRenderer = new class_1007<>(
            new class_591(new class_5599().method_32072(class_5602.field_27577), false));

    @SuppressWarnings("unchecked")
    public <E extends class_1297> class_897<? super E, ?> method_3953(E entity) {
        if (entity instanceof class_11890) {
            return (class_897<? super E, ?>) (class_897<?, ?>) playerRenderer;
        }
        throw new IllegalArgumentException("No renderer registered for " + entity);
    }

    public <S extends class_10017> void method_72976(S state, class_12075 camera, double x, double y, double z,
            class_4587 matrices, class_11659 queue) {
    }
}
