// Stand-in for Minecraft's creative inventory screen (class_481): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.CreativeInventoryScreenAccessor;
import java.util.Collection;
import java.util.Set;

public class class_481 extends class_465<class_1703> implements CreativeInventoryScreenAccessor {
    private final Set<class_1735> catalogSlots;

    public class_481(class_1703 handler, Collection<class_1735> catalogSlots) {
        super(handler, class_2561.method_43473());
        this.catalogSlots = Set.copyOf(catalogSlots);
    }

    /**
     * This tests the given set, whereas Minecraft tests whether the slot's inventory is the
     * creative one.
     */
    private boolean method_2470(class_1735 slot) {
        return slot != null && catalogSlots.contains(slot);
    }

    @Override
    public boolean brisarix$isCreativeInventorySlot(class_1735 slot) {
        return method_2470(slot);
    }
}
