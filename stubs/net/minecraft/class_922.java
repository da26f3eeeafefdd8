// Stand-in for Minecraft's living entity renderer (class_922): only the members this mod calls.
package net.minecraft;

public abstract class class_922<T extends class_1309, S extends class_10042, M> extends class_897<T, S> implements class_3883<S, M> {
    protected M field_4737;

    protected class_922(M model) {
        this.field_4737 = model;
    }

    @Override
    public M method_4038() {
        return field_4737;
    }
}
