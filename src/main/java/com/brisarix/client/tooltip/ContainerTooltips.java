package com.brisarix.client.tooltip;

import com.brisarix.client.modules.utility.ContainerTooltipsModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.rendering.v1.TooltipComponentCallback;
import net.minecraft.class_11343;
import net.minecraft.class_11580;
import net.minecraft.class_124;
import net.minecraft.class_1747;
import net.minecraft.class_1767;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2260;
import net.minecraft.class_2281;
import net.minecraft.class_2315;
import net.minecraft.class_2363;
import net.minecraft.class_2377;
import net.minecraft.class_2480;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_310;
import net.minecraft.class_3708;
import net.minecraft.class_5632;
import net.minecraft.class_6903;
import net.minecraft.class_7225;
import net.minecraft.class_8168;
import net.minecraft.class_8886;
import net.minecraft.class_9288;
import net.minecraft.class_9334;

/**
 * Swaps a container item's tooltip item list for an inline {@link ContainerPreview} while
 * the module's preview key is held. Contents come from the item's container component or,
 * failing that, from its block entity NBT, parsed on the spot.
 */
public final class ContainerTooltips {

    /** Panel tint for an undyed shulker box. */
    public static final int UNDYED_TINT = 0xff976997;

    /** Panel tint for containers that are not shulker boxes, or when shulker colouring is off. */
    public static final int PLAIN_TINT = 0xffc6c6c6;

    /** Cap on the slot indices read back from block entity data. */
    static final int MAX_SLOTS = 256;

    private static final class_2561 SHIFT_HINT = class_2561.method_43470("Hold Shift to preview")
            .method_27692(class_124.field_1080);
    private static final class_2561 ALT_HINT = class_2561.method_43470("Hold Alt to preview")
            .method_27692(class_124.field_1080);

    /**
     * Null until register runs. Every entry point checks it before use.
     */
    private static ContainerTooltipsModule module;

    // Last built preview, keyed by the item, its container and block entity data components
    // and the module settings, so a hovered stack is not re-parsed every frame.
    private static class_1792 cachedItem;
    private static class_9288 cachedContainer;
    private static class_11580<class_2591<?>> cachedEntityData;
    private static boolean cachedCompact, cachedColor, cached;
    private static Optional<class_5632> cachedPreview;

    private ContainerTooltips() {}

    public static void register(ContainerTooltipsModule instance) {
        module = instance;

        // Draw previews handed back as tooltip data.
        TooltipComponentCallback.EVENT.register(data ->
                data instanceof ContainerPreview preview ? preview : null);

        // Append the hold-key hint to stock tooltips.
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            class_2561 hint = hint(stack);
            if (hint != null) lines.add(hint);
        });
    }

    /** The preview to show for {@code stack}, or null when it is not being previewed. */
    public static Optional<class_5632> tooltipData(class_1799 stack) {
        // Null, not an empty Optional, means "no preview". This happens when the key is up or the
        // container is empty, and hidesItemList depends on it.
        return previewing(stack) ? cachedPreview(stack) : null;
    }

    /** Whether the stack's tooltip shows a preview in place of its item list. */
    public static boolean hidesItemList(class_1799 stack) {
        return tooltipData(stack) != null;
    }

    private static Optional<class_5632> cachedPreview(class_1799 stack) {
        class_1792 item = stack.method_7909();
        class_9288 container = stack.method_58694(class_9334.field_49622);
        class_11580<class_2591<?>> entityData = stack.method_58694(class_9334.field_49611);
        boolean compact = module.compact().getValue(), color = module.shulkerColor().getValue();
        // Components are compared by identity, so equal but distinct component objects rebuild the
        // preview. The cache holds one entry, so alternating between two stacks rebuilds on every
        // switch.
        if (!cached || item != cachedItem || container != cachedContainer || entityData != cachedEntityData
                || compact != cachedCompact || color != cachedColor) {
            ContainerPreview preview = preview(contents(stack, registries()), item, compact, color);
            // Empty containers cache null, which suppresses both the panel and the hint.
            cachedPreview = preview.isEmpty() ? null : Optional.of(preview);
            cachedItem = item; cachedContainer = container; cachedEntityData = entityData;
            cachedCompact = compact; cachedColor = color; cached = true;
        }
        return cachedPreview;
    }

    /** Preview for a container component. */
    public static ContainerPreview preview(class_9288 container, class_1792 item,
                                           boolean compact, boolean color) {
        return preview(container.method_57489().toList(), item, compact, color);
    }

    /**
     * Preview laid out for the item's container block, tinted by its shulker dye when
     * {@code color} is set.
     */
    public static ContainerPreview preview(List<class_1799> slots, class_1792 item,
                                           boolean compact, boolean color) {
        ContainerPreview.Layout layout = layoutFor(item);
        // Items that are not container blocks still get a preview, laid out as a chest.
        return ContainerPreview.of(slots, layout == null ? ContainerPreview.Layout.CHEST : layout,
                compact, color ? tint(item) : PLAIN_TINT);
    }

    /**
     * The stacks an item holds: its container component when that has items, otherwise the
     * contents stored in its block entity data.
     */
    public static List<class_1799> contents(class_1799 stack, class_7225.class_7874 registries) {
        class_9288 container = stack.method_58694(class_9334.field_49622);
        // A component whose items yield nothing falls through to the block entity data.
        if (container != null && container.method_59714().iterator().hasNext()) {
            return container.method_57489().toList();
        }
        class_11580<class_2591<?>> entityData = stack.method_58694(class_9334.field_49611);
        return entityData == null ? List.of() : parseItems(entityData.method_72540(), registries);
    }

    /**
     * Reads the slot-indexed "Items" list of block entity NBT, or a pot's single "item" tag.
     * Entries that fail to parse are skipped; anything that throws yields no contents.
     */
    static List<class_1799> parseItems(class_2487 entityData,
                                       class_7225.class_7874 registries) {
        // Outside a world there are no registries, so nothing is parsed.
        if (entityData == null || registries == null) return List.of();
        try {
            class_6903<class_2520> ops = registries.method_57093(class_2509.field_11560);
            List<class_1799> stacks = new ArrayList<>();
            for (class_2520 element : entityData.method_68569("Items")) {
                class_11343 entry = class_11343.field_60354.parse(ops, element).result().orElse(null);
                // Meter the slot index itself, not the running count: Items[0] plus
                // Items[999999] leaves size()==2, and filling in between allocates a million.
                if (entry == null || entry.comp_4212().method_7960() || !entry.method_71368(MAX_SLOTS)) continue;
                int slot = entry.comp_4211();
                while (stacks.size() <= slot) stacks.add(class_1799.field_8037);
                stacks.set(slot, entry.comp_4212());
            }
            class_2520 potItem = entityData.method_10580("item");
            // The pot tag is read only when "Items" produced nothing.
            if (stacks.isEmpty() && potItem != null) {
                class_1799 stored = class_1799.field_24671.parse(ops, potItem).result().orElse(class_1799.field_8037);
                if (!stored.method_7960()) stacks.add(stored);
            }
            return stacks;
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /** The grid layout for an item's container block, or null if it is not one. */
    public static ContainerPreview.Layout layoutFor(class_1792 item) {
        if (!(item instanceof class_1747 blockItem)) return null;
        class_2248 block = blockItem.method_7711();
        // Checks run in order and the first match wins.
        if (block instanceof class_2480 || block instanceof class_2281 || block instanceof class_3708) {
            return ContainerPreview.Layout.CHEST;
        }
        if (block instanceof class_2315 || block instanceof class_8886) return ContainerPreview.Layout.DISPENSER;
        if (block instanceof class_2377) return ContainerPreview.Layout.HOPPER;
        if (block instanceof class_2363) return ContainerPreview.Layout.FURNACE;
        if (block instanceof class_2260) return ContainerPreview.Layout.BREWING_STAND;
        return block instanceof class_8168 ? ContainerPreview.Layout.POT : null;
    }

    public static boolean isContainer(class_1799 stack) {
        return layoutFor(stack.method_7909()) != null;
    }

    public static boolean isShulkerBox(class_1799 stack) {
        return stack.method_7909() instanceof class_1747 item && item.method_7711() instanceof class_2480;
    }

    /** A shulker box's dye colour, {@link #UNDYED_TINT} when undyed; {@link #PLAIN_TINT} for anything else. */
    public static int tint(class_1792 item) {
        if (item instanceof class_1747 blockItem && blockItem.method_7711() instanceof class_2480 box) {
            class_1767 color = box.method_10528();
            // An undyed shulker box has no colour and gets its own tint.
            return color == null ? UNDYED_TINT : color.method_7787();
        }
        return PLAIN_TINT;
    }

    /** Registries of the loaded world, or null outside a world. */
    private static class_7225.class_7874 registries() {
        class_310 client = class_310.method_1551();
        return client != null && client.field_1687 != null ? client.field_1687.method_30349() : null;
    }

    private static boolean previewing(class_1799 stack) {
        if (module == null || !module.isEnabled() || !isContainer(stack)) return false;
        class_310 client = class_310.method_1551();
        return client != null && module.previews(client.method_74187(), client.method_74189());
    }

    /** The "hold ... to preview" line, on non-empty containers not currently showing their preview. */
    private static class_2561 hint(class_1799 stack) {
        // Calling cachedPreview here builds and caches the preview even while the key is up. That
        // keeps containers whose preview would be empty from getting a hint.
        if (module == null || !module.isEnabled() || !module.hint().getValue() || !isContainer(stack)
                || previewing(stack) || cachedPreview(stack) == null) {
            return null;
        }
        String key = ContainerTooltipsModule.hintKey(module.mode().getValue());
        // With no key configured there is no hint. Any key other than "Alt" shows the Shift text.
        return key == null ? null : "Alt".equals(key) ? ALT_HINT : SHIFT_HINT;
    }
}
