// Stand-in for Minecraft's game renderer (class_757): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.ContainerScaleGameRendererAccessor;
import com.brisarix.client.mixin.GameRendererAccessor;

public class class_757 implements ContainerScaleGameRendererAccessor, GameRendererAccessor, AutoCloseable {
    private final class_4184 camera = new class_4184();
    private final class_11228 field_59965;
    private final class_758 field_60793 = new class_758();
    private final class_11661 field_61733 = new class_11661();
    private final class_11684 field_61734;
    private final class_4603 field_59967 = new class_4603();
    private final class_308 lighting;
    private class_2960 postEffect;

    public class_757(class_11228 guiRenderer, class_11684 renderDispatcher, class_308 lighting) {
        this.field_59965 = guiRenderer;
        this.field_61734 = renderDispatcher;
        this.lighting = lighting;
    }

    public class_4184 method_19418() {
        return camera;
    }

    public class_11684 method_72911() {
        return field_61734;
    }

    public class_308 method_71114() {
        return lighting;
    }

    public class_2960 method_62906() {
        return postEffect;
    }

    public void setPostEffect(class_2960 postEffect) {
        this.postEffect = postEffect;
    }

    @Override
    public class_11228 brisarix$getGuiRenderer() {
        return field_59965;
    }

    @Override
    public class_758 brisarix$getFogRenderer() {
        return field_60793;
    }

    @Override
    public class_11661 brisarix$getCommandQueue() {
        return field_61733;
    }

    @Override
    public class_11684 brisarix$getRenderDispatcher() {
        return field_61734;
    }

    @Override
    public class_4603 brisarix$getOverlayRenderer() {
        return field_59967;
    }

    /**
     * Nothing is released here, whereas the game's renderer closes its textures and buffers.
     */
    @Override
    public void close() {
    }
}
