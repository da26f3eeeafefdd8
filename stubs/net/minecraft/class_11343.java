// Stand-in for Minecraft's stack with slot (class_11343): only the members this mod calls.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public record class_11343(int comp_4211, class_1799 comp_4212) {
    // Reads {Slot: n, id: "...", count: n} compounds.
    public static final Codec<class_11343> field_60354 = new Codec<>() {
        @Override
        public <T> DataResult<class_11343> parse(DynamicOps<T> ops, T input) {
            // Only an NBT compound object is read here, whatever the ops, where Minecraft's codec
            // reads any format through the ops.
            if (!(input instanceof class_2487 compound)) return DataResult.error("Not a compound: " + input);
            Integer slot = compound.getInt("Slot");
            if (slot == null) return DataResult.error("Missing Slot");
            return class_1799.fromNbt(compound).result()
                    .map(stack -> DataResult.success(new class_11343(slot, stack)))
                    .orElseGet(() -> DataResult.error("Bad stack"));
        }
    };

    public boolean method_71368(int slotCount) {
        return comp_4211 >= 0 && comp_4211 < slotCount;
    }
}
