// Stand-in for Minecraft's entity renderer (class_897): only the members this mod calls.
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
    public abstract S method_55269();

    public S method_62425(T entity, float tickProgress) {
        S state = method_55269();
        updateRenderState(entity, state, tickProgress);
        return state;
    }

    /**
     * Fills only two fields, unlike Minecraft, which also copies position and size.
     */
    protected void updateRenderState(T entity, S state, float tickProgress) {
        state.field_58171 = entity.method_5864();
        state.field_53337 = entity.method_5476();
    }
}
