// Stand-in for Minecraft's interact-with-entity packet (class_2824): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.PlayerInteractEntityPacketAccessor;
import java.util.function.Consumer;

public class class_2824 implements class_2596<Object>, PlayerInteractEntityPacketAccessor {
    private final int field_12870;
    private final Consumer<class_5908> action;

    private class_2824(int entityId, Consumer<class_5908> action) {
        this.field_12870 = entityId;
        this.action = action;
    }

    /**
     * The sneaking flag is dropped by both factories here, whereas Minecraft's packet keeps it and
     * reports it to the server.
     */
    public static class_2824 method_34206(class_1297 entity, boolean sneaking) {
        return new class_2824(entity.method_5628(), class_5908::method_34218);
    }

    public static class_2824 method_34207(class_1297 entity, boolean sneaking, class_1268 hand) {
        return new class_2824(entity.method_5628(), handler -> handler.method_34219(hand));
    }

    public void method_34209(class_5908 handler) {
        action.accept(handler);
    }

    @Override
    public int brisarix$getEntityId() {
        return field_12870;
    }

    public interface class_5908 {
        void method_34219(class_1268 hand);

        void method_34220(class_1268 hand, class_243 pos);

        void method_34218();
    }
}
