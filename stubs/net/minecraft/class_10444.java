// Stand-in for Minecraft's item render state (class_10444): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.ItemLayerRenderStateAccessor;
import com.brisarix.client.mixin.StoreItemRenderStateAccessor;

public class class_10444 implements StoreItemRenderStateAccessor {
    int field_55339;
    class_10446[] field_55340 = {new class_10446()};
    private boolean animated;

    public void method_65605() {
        for (int i = 0; i < field_55339; i++) {
            field_55340[i].clear();
        }
        field_55339 = 0;
        animated = false;
    }

    public boolean method_65606() {
        return field_55339 == 0;
    }

    public void method_70947() {
        animated = true;
    }

    /**
     * Nothing is drawn here; Minecraft's item render state renders each of its active layers into
     * the queue.
     */
    public void method_65604(class_4587 matrices, class_11659 queue, int light, int overlay, int outlineColor) {
    }

    @Override
    public class_10446[] brisarix$previewLayers() {
        return field_55340;
    }

    @Override
    public int brisarix$activeLayerCount() {
        return field_55339;
    }

    @Override
    public void brisarix$setActiveLayerCount(int count) {
        field_55339 = count;
    }

    public static class class_10446 implements ItemLayerRenderStateAccessor {
        class_10515<?> field_55350;
        private Object specialData;
        private class_804 transform;

        public void method_67993(class_804 transform) {
            this.transform = transform;
        }

        public <T> void method_65617(class_10515<T> renderer, T data) {
            this.field_55350 = renderer;
            this.specialData = data;
        }

        @Override
        public class_10515<?> brisarix$specialRenderer() {
            return field_55350;
        }

        void clear() {
            field_55350 = null;
            specialData = null;
            transform = null;
        }
    }
}
