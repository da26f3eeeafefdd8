// Stand-in for Minecraft's special GUI element renderer (class_11239): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.SpecialGuiElementRendererAccessor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * Nothing in this stub creates the two texture views, so they stay null unless set from the same
 * package, and close() has nothing to free, whereas the game's renderer allocates them when it
 * draws an element.
 */
public abstract class class_11239<T extends class_11256> implements AutoCloseable, SpecialGuiElementRendererAccessor {
    protected final class_4597.class_4598 field_60571;
    GpuTextureView field_60572;
    GpuTextureView field_60573;

    protected class_11239(class_4597.class_4598 vertexConsumers) {
        this.field_60571 = vertexConsumers;
    }

    public abstract Class<T> method_70903();

    protected abstract void method_70905(T state, class_4587 matrices);

    protected abstract String method_70906();

    protected void method_72114(T state, class_11246 guiState) {
        guiState.method_71996(new class_11241(class_10799.field_56883,
                class_11231.method_70900(field_60572, RenderSystem.getSamplerCache().method_75297(FilterMode.NEAREST)),
                state.method_72127(), state.comp_4122(), state.comp_4123(), state.comp_4124(), state.comp_4125(),
                0.0F, 1.0F, 1.0F, 0.0F, -1, state.comp_4128(), null));
    }

    @Override
    public void close() {
        if (field_60572 != null) {
            field_60572.close();
            field_60572 = null;
        }
        if (field_60573 != null) {
            field_60573.close();
            field_60573 = null;
        }
    }

    @Override
    public GpuTextureView brisarix$textureView() {
        return field_60572;
    }

    @Override
    public GpuTextureView brisarix$depthTextureView() {
        return field_60573;
    }
}
