/*
 * Lets the user pick items, including exact potion and arrow variants, from curated category lists
 * or from a search over every registered item. It stores those picks in one encoded string setting
 * and, on handled screens, fills a colored square behind each slot whose stack matches an enabled
 * pick. Selector lists and their lowercase search text are built lazily and then cached. Picks are
 * decoded again only when the stored string changes. Every read or write of picks first runs a
 * one-time migration that rewrites the older comma-separated setting and drops lingering
 * selections. Every write rebuilds the string through entriesById and saveEntries, so the setting
 * stays the only record of picks.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.StringSetting;
import com.brisarix.client.mixin.HandledScreenAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1842;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

public class ItemHighlighterModule extends Module {
    /**
     * Width and height in pixels of the square filled at each matching slot's origin.
     */
    private static final int SLOT_SIZE = 16;
    private static final String PVP_CATEGORY = "PVP Items";
    private static final String POTIONS_CATEGORY = "Potions";
    private static final String FOOD_CATEGORY = "Food";
    private static final String WEAPONS_TOOLS_CATEGORY = "Weapons and Tools";
    private static final String ARMOR_CATEGORY = "Armor";
    private static final String UTILITIES_CATEGORY = "Utilities";
    /**
     * Not returned by getCategories, but getItemsForCategory still answers it with the full
     * registry list.
     */
    private static final String ALL_ITEMS_CATEGORY = "All Items";
    /**
     * Marks a pick of a whole potion or arrow item with no variant; resolveSelector turns it into
     * a plain item-only selector labelled as a legacy selection.
     */
    private static final String LEGACY_BROAD_PREFIX = "legacy-broad:";

    /**
     * Read only by ensureMigration, which empties it afterwards.
     */
    private final StringSetting highlightedItems = addSetting(new StringSetting("Highlighted Items", "",
            "Legacy item ids retained for configuration migration."));
    /**
     * Encoded as comma-joined "id|enabled|color" tokens, e.g. "minecraft:mace|true|-2130716928",
     * where the color is the default 0x80FFD700 read as a signed int.
     */
    private final StringSetting selectedItems = addSetting(new StringSetting("Selected Items", "",
            "Internal selected-item and variant state."));
    /**
     * Color given to newly added picks and returned by getItemColor for ids that are not selected.
     */
    private final ColorSetting highlightColor = addSetting(new ColorSetting("Highlight Color", 0x80FFD700));

    /**
     * Built on first use and never rebuilt, so the list reflects the registry at that moment.
     */
    private List<SelectorItem> registryItemCache;
    private List<SelectorItem> curatedPvpItemCache;
    /**
     * Keyed by selectionId and shared by both lists; because it is filled with putIfAbsent,
     * whichever list is warmed first keeps the text for an id both contain.
     */
    private final Map<String, String> searchableTextCache = new HashMap<>();

    /**
     * Set on the first migration attempt so the migration runs at most once per instance.
     */
    private boolean migrationChecked;
    /**
     * Last encoded string that was decoded; decodedItems and decodedIds hold its result until the
     * setting changes.
     */
    private String decodedFrom;
    private List<SelectedItem> decodedItems = List.of();
    private Set<String> decodedIds = Set.of();
    /**
     * Memoizes resolveSelector per id, null results included; it is never cleared.
     */
    private final Map<String, SelectorItem> selectorsById = new HashMap<>();

    public record SelectedItem(String id, boolean enabled, int color) { }

    /**
     * exactVariant selects whole-stack comparison in matchingTarget instead of comparing only the
     * item.
     */
    public record SelectorItem(String selectionId, class_1799 stack, String name, String duration, boolean exactVariant) {
        public SelectorItem(String selectionId, class_1799 stack, String name, boolean exactVariant) {
            this(selectionId, stack, name, "", exactVariant);
        }

        public class_1792 item() {
            return stack.method_7909();
        }

        public boolean hasDuration() {
            return duration != null && !duration.isBlank();
        }
    }

    /**
     * Per-frame snapshot of an enabled pick: the stack to compare against, its fill color and the
     * comparison mode.
     */
    private record HighlightTarget(class_1799 stack, int color, boolean exactVariant) { }

    /**
     * Transforms one stored entry; updateEntry applies it and saves only when the id exists.
     */
    private interface EntryUpdater {
        SelectedItem update(SelectedItem entry);
    }

    public ItemHighlighterModule() {
        super("Item Highlighter", "Highlights configured items in open inventories.", ModuleCategory.VISUAL);
        setAddedIn("1.0.49");
    }

    public ColorSetting getHighlightColor() { return highlightColor; }

    public String[] getCategories() {
        return new String[] {
                PVP_CATEGORY,
                POTIONS_CATEGORY,
                FOOD_CATEGORY,
                WEAPONS_TOOLS_CATEGORY,
                ARMOR_CATEGORY,
                UTILITIES_CATEGORY
        };
    }

    /**
     * The default branch covers the PVP category and any unknown name.
     */
    public class_1799 getCategoryIcon(String category) {
        return switch (category) {
            case POTIONS_CATEGORY -> new class_1799(class_1802.field_8574);
            case FOOD_CATEGORY -> new class_1799(class_1802.field_8463);
            case WEAPONS_TOOLS_CATEGORY -> new class_1799(class_1802.field_49814);
            case ARMOR_CATEGORY -> new class_1799(class_1802.field_8058);
            case UTILITIES_CATEGORY -> new class_1799(class_1802.field_49098);
            default -> new class_1799(class_1802.field_22022);
        };
    }

    /**
     * An empty query returns a category listing: the curated list as is for PVP, the registry list
     * for All Items, otherwise curated entries filtered by belongsToCategory. A non-empty query
     * ignores the category and matches against cached search text. Curated hits go in first, so
     * when both lists share an id, such as "minecraft:mace", the curated entry and its name win.
     * The results are then sorted case-insensitively by name.
     */
    public List<SelectorItem> getItemsForCategory(String category, String query) {
        // Lowercased with Locale.ROOT to match the lowercased cache text; a null query acts as
        // empty.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<SelectorItem> curated = curatedPvpItems();

        if (needle.isEmpty()) {
            if (PVP_CATEGORY.equals(category)) return curated;
            if (ALL_ITEMS_CATEGORY.equals(category)) return registryItems();
            return curated.stream().filter(entry -> belongsToCategory(entry, category)).toList();
        }

        LinkedHashMap<String, SelectorItem> results = new LinkedHashMap<>();
        if (!needle.isEmpty()) {
            for (SelectorItem choice : curated) {
                if (!isLingeringPotion(choice) && searchableText(choice).contains(needle)) {
                    results.putIfAbsent(choice.selectionId(), choice);
                }
            }
        }
        for (SelectorItem choice : registryItems()) {
            if (searchableText(choice).contains(needle)) {
                results.putIfAbsent(choice.selectionId(), choice);
            }
        }

        List<SelectorItem> sorted = new ArrayList<>(results.values());
        sorted.sort(Comparator.comparing(SelectorItem::name, String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    /**
     * Lists every registered item except the one isLingeringPotion tests for. Each entry is
     * item-only (exactVariant false), its id is the full registry id and its name is the stack's
     * display name.
     */
    private List<SelectorItem> registryItems() {
        if (registryItemCache != null) {
            return registryItemCache;
        }
        List<SelectorItem> items = new ArrayList<>();
        for (class_1792 item : class_7923.field_41178) {
            if (item == class_1802.field_8150) continue;
            class_1799 stack = new class_1799(item);
            String id = itemId(item);
            items.add(new SelectorItem(id, stack, readableName(stack), false));
        }
        // Stored as an immutable copy, so callers share one unmodifiable list.
        registryItemCache = List.copyOf(items);
        warmSearchCache(registryItemCache);
        return registryItemCache;
    }

    /**
     * Items are compared by identity with fixed constants, except Food, which asks whether the
     * item's default components contain class_9334.field_50075. Lingering entries and unknown
     * categories never match.
     */
    private static boolean belongsToCategory(SelectorItem choice, String category) {
        if (choice == null || isLingeringPotion(choice)) return false;
        class_1792 item = choice.item();
        return switch (category) {
            case POTIONS_CATEGORY -> item == class_1802.field_8574 || item == class_1802.field_8436;
            case FOOD_CATEGORY -> item.method_57347().method_57832(class_9334.field_50075);
            case ARMOR_CATEGORY -> item == class_1802.field_8805
                    || item == class_1802.field_8058
                    || item == class_1802.field_8348
                    || item == class_1802.field_8285
                    || item == class_1802.field_22027
                    || item == class_1802.field_22028
                    || item == class_1802.field_22029
                    || item == class_1802.field_22030;
            case WEAPONS_TOOLS_CATEGORY -> item == class_1802.field_49814
                    || item == class_1802.field_8802
                    || item == class_1802.field_22022
                    || item == class_1802.field_8556
                    || item == class_1802.field_22025
                    || isItem(item, "diamond_spear")
                    || isItem(item, "netherite_spear")
                    || item == class_1802.field_49821
                    || item == class_1802.field_8287
                    || item == class_1802.field_8255;
            case UTILITIES_CATEGORY -> item == class_1802.field_49098
                    || item == class_1802.field_8705
                    || item == class_1802.field_8550
                    || item == class_1802.field_8187
                    || item == class_1802.field_8233
                    || item == class_1802.field_8786
                    || item == class_1802.field_8634
                    || item == class_1802.field_8087
                    || item == class_1802.field_8236;
            default -> false;
        };
    }

    /**
     * True only for the "minecraft" namespace with an exactly equal path, e.g. "diamond_spear"; an
     * unregistered item yields a null id and false.
     */
    private static boolean isItem(class_1792 item, String path) {
        class_2960 id = class_7923.field_41178.method_10221(item);
        return id != null && "minecraft".equals(id.method_12836()) && path.equals(id.method_12832());
    }

    /**
     * Insertion order here is the display order of the PVP list. Potion families add exact-variant
     * stacks, while addBasic entries are item-only.
     */
    private List<SelectorItem> curatedPvpItems() {
        if (curatedPvpItemCache != null) {
            return curatedPvpItemCache;
        }

        List<SelectorItem> items = new ArrayList<>();
        // addBasic skips ids absent from the registry, so the list can hold fewer entries than are
        // named here.
        addBasic(items, "minecraft:mace", "Mace");
        addBasic(items, "minecraft:diamond_sword", "Diamond Sword");
        addBasic(items, "minecraft:netherite_sword", "Netherite Sword");
        addBasic(items, "minecraft:golden_apple", "Golden Apple");
        addBasic(items, "minecraft:cooked_beef", "Steak");

        addPotionFamily(items, "strength", "Strength",
                class_1847.field_8978, class_1847.field_8965, class_1847.field_8993);
        addPotionFamily(items, "speed", "Speed",
                class_1847.field_9005, class_1847.field_8983, class_1847.field_8966);
        addPotionFamily(items, "weaving", "Weaving", class_1847.field_50154, null, null);
        addPotionFamily(items, "oozing", "Oozing", class_1847.field_50155, null, null);
        addPotionFamily(items, "fire_resistance", "Fire Resistance",
                class_1847.field_8987, class_1847.field_8969, null);

        // This arrow's selection id is written out by hand rather than built by addPotion, so it
        // has no form segment.
        class_1799 instantDamage = class_1844.method_57400(class_1802.field_8087, class_1847.field_9004);
        items.add(new SelectorItem("minecraft:tipped_arrow#instant_damage", instantDamage,
                "Instant Damage Arrow", true));
        addBasic(items, "minecraft:spectral_arrow", "Spectral Arrow");

        addBasic(items, "minecraft:ender_pearl", "Ender Pearl");
        addBasic(items, "minecraft:wind_charge", "Wind Charge");
        addBasic(items, "minecraft:shield", "Shield");
        addBasic(items, "minecraft:diamond_axe", "Diamond Axe");
        addBasic(items, "minecraft:netherite_axe", "Netherite Axe");
        addBasic(items, "minecraft:diamond_spear", "Diamond Spear");
        addBasic(items, "minecraft:netherite_spear", "Netherite Spear");
        addBasic(items, "minecraft:experience_bottle", "Enchanted Experience Bottle");
        addBasic(items, "minecraft:breeze_rod", "Breeze Rod");

        addBasic(items, "minecraft:water_bucket", "Water Bucket");
        addBasic(items, "minecraft:bucket", "Empty Bucket");
        addBasic(items, "minecraft:lava_bucket", "Lava Bucket");
        addBasic(items, "minecraft:cobweb", "Cobweb");
        addBasic(items, "minecraft:chorus_fruit", "Chorus Fruit");
        addBasic(items, "minecraft:elytra", "Elytra");
        addBasic(items, "minecraft:diamond_helmet", "Diamond Helmet");
        addBasic(items, "minecraft:diamond_chestplate", "Diamond Chestplate");
        addBasic(items, "minecraft:diamond_leggings", "Diamond Leggings");
        addBasic(items, "minecraft:diamond_boots", "Diamond Boots");
        addBasic(items, "minecraft:netherite_helmet", "Netherite Helmet");
        addBasic(items, "minecraft:netherite_chestplate", "Netherite Chestplate");
        addBasic(items, "minecraft:netherite_leggings", "Netherite Leggings");
        addBasic(items, "minecraft:netherite_boots", "Netherite Boots");

        curatedPvpItemCache = List.copyOf(items);
        warmSearchCache(curatedPvpItemCache);
        return curatedPvpItemCache;
    }

    /**
     * Search text is the name, the duration and the stack's display name, joined by spaces and
     * lowercased. For example, "Strength Potion I", "8Mins" and the stack's display name join into
     * one lowercase string, so a query of "8mins" finds it.
     */
    private void warmSearchCache(List<SelectorItem> choices) {
        for (SelectorItem choice : choices) {
            searchableTextCache.putIfAbsent(choice.selectionId(),
                    (choice.name() + " " + choice.duration() + " " + readableName(choice.stack()))
                            .toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Falls back to building the same text for selectors that were not warmed, such as those
     * created in resolveSelector.
     */
    private String searchableText(SelectorItem choice) {
        return searchableTextCache.computeIfAbsent(choice.selectionId(),
                ignored -> (choice.name() + " " + choice.duration() + " " + readableName(choice.stack()))
                        .toLowerCase(Locale.ROOT));
    }

    private static void addBasic(List<SelectorItem> items, String id, String name) {
        class_1792 item = itemForId(id);
        if (item != null) {
            items.add(new SelectorItem(id, new class_1799(item), name, false));
        }
    }

    /**
     * Adds a drinkable entry and a splash entry for each variant given, skipping null extended or
     * strong variants. Strength gives six entries. Weaving gives two, with ids "<item
     * id>#drinkable:weaving" and "<item id>#splash:weaving".
     */
    private static void addPotionFamily(List<SelectorItem> items, String key, String name,
                                        class_6880<class_1842> normal,
                                        class_6880<class_1842> extended,
                                        class_6880<class_1842> strong) {
        // Duration labels are fixed text used for display and search; they are not read from the
        // potion.
        addPotion(items, key, name + " Potion I", "3Mins", "drinkable", class_1802.field_8574, normal);
        if (extended != null) addPotion(items, key + ":long", name + " Potion I", "8Mins", "drinkable", class_1802.field_8574, extended);
        if (strong != null) addPotion(items, key + ":strong", name + " Potion II", "", "drinkable", class_1802.field_8574, strong);

        addPotion(items, key, "Splash " + name + " I", "3Mins", "splash", class_1802.field_8436, normal);
        if (extended != null) addPotion(items, key + ":long", "Splash " + name + " I", "8Mins", "splash", class_1802.field_8436, extended);
        if (strong != null) addPotion(items, key + ":strong", "Splash " + name + " II", "", "splash", class_1802.field_8436, strong);
    }

    /**
     * The id has the form "<item id>#<form>:<key>", which keeps drinkable and splash versions of
     * the same potion distinct.
     */
    private static void addPotion(List<SelectorItem> items, String key, String name, String duration, String form, class_1792 item, class_6880<class_1842> potion) {
        class_1799 stack = class_1844.method_57400(item, potion);
        items.add(new SelectorItem(itemId(item) + "#" + form + ":" + key, stack, name, duration, true));
    }

    public static String readableName(class_1792 item) {
        return readableName(new class_1799(item));
    }

    public static String readableName(class_1799 stack) {
        return stack.method_7964().getString();
    }

    /**
     * Returns an empty string when the registry has no id for the item.
     */
    public static String itemId(class_1792 item) {
        class_2960 id = class_7923.field_41178.method_10221(item);
        return id == null ? "" : id.toString();
    }

    /**
     * Returns null both for unparseable text (the parse exception is swallowed) and for ids that
     * are not registered.
     */
    public static class_1792 itemForId(String id) {
        try {
            class_2960 identifier = class_2960.method_60654(id);
            return class_7923.field_41178.method_10250(identifier) ? class_7923.field_41178.method_63535(identifier) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * containsKey is used instead of a null check from get, so ids that resolved to null are not
     * resolved again.
     */
    public SelectorItem selectorForId(String id) {
        if (selectorsById.containsKey(id)) {
            return selectorsById.get(id);
        }
        SelectorItem choice = resolveSelector(id);
        selectorsById.put(id, choice);
        return choice;
    }

    /**
     * Resolution order: lingering ids are rejected, then an exact curated id match, then a
     * legacy-prefixed raw item id, and finally a plain registry id. The last two give item-only
     * selectors, and both return null for unknown items.
     */
    private SelectorItem resolveSelector(String id) {
        if (isLingeringSelectionId(id)) {
            return null;
        }
        for (SelectorItem choice : curatedPvpItems()) {
            if (isLingeringPotion(choice)) continue;
            if (choice.selectionId().equals(id)) return choice;
        }
        if (id.startsWith(LEGACY_BROAD_PREFIX)) {
            String rawId = id.substring(LEGACY_BROAD_PREFIX.length());
            class_1792 item = itemForId(rawId);
            return item == null || item == class_1802.field_8150 ? null
                    : new SelectorItem(id, new class_1799(item), readableName(item) + " (legacy selection)", false);
        }
        class_1792 item = itemForId(id);
        return item == null || item == class_1802.field_8150 ? null : new SelectorItem(id, new class_1799(item), readableName(item), false);
    }

    public boolean isSelected(SelectorItem choice) {
        return choice != null && isSelected(choice.selectionId());
    }

    /**
     * getSelectedItems is called for its side effect of refreshing decodedIds from the current
     * setting value.
     */
    public boolean isSelected(String selectionId) {
        getSelectedItems();
        return decodedIds.contains(selectionId);
    }

    /**
     * decodedFrom starts as null, so the first call always decodes, even an empty string.
     */
    public List<SelectedItem> getSelectedItems() {
        ensureMigration();
        String encoded = selectedItems.getValue();
        if (!Objects.equals(encoded, decodedFrom)) {
            decodedItems = decode(encoded);
            Set<String> ids = new HashSet<>();
            for (SelectedItem entry : decodedItems) ids.add(entry.id());
            decodedIds = ids;
            decodedFrom = encoded;
        }
        return decodedItems;
    }

    /**
     * Ignores null, blank and already-selected ids; a new pick is appended enabled with the
     * current default color.
     */
    public void addItem(SelectorItem choice) {
        ensureMigration();
        if (choice == null || choice.selectionId().isBlank()) return;
        LinkedHashMap<String, SelectedItem> entries = entriesById();
        if (!entries.containsKey(choice.selectionId())) {
            entries.put(choice.selectionId(), new SelectedItem(choice.selectionId(), true, highlightColor.getValue()));
            saveEntries(entries);
        }
    }

    /**
     * Saves only when the id was present, so removing an unknown id leaves the setting untouched.
     */
    public void removeItem(String id) {
        ensureMigration();
        LinkedHashMap<String, SelectedItem> entries = entriesById();
        if (entries.remove(id) != null) saveEntries(entries);
    }

    public void setItemEnabled(String id, boolean enabled) {
        updateEntry(id, entry -> new SelectedItem(entry.id(), enabled, entry.color()));
    }

    public int getItemColor(String id) {
        for (SelectedItem entry : getSelectedItems()) if (entry.id().equals(id)) return entry.color();
        return highlightColor.getValue();
    }

    public void setItemColor(String id, int color) {
        updateEntry(id, entry -> new SelectedItem(entry.id(), entry.enabled(), color));
    }

    /**
     * Unknown ids are a no-op; a known entry is replaced in place, so its order in the encoded
     * string is kept.
     */
    private void updateEntry(String id, EntryUpdater updater) {
        ensureMigration();
        LinkedHashMap<String, SelectedItem> entries = entriesById();
        SelectedItem entry = entries.get(id);
        if (entry != null) {
            entries.put(id, updater.update(entry));
            saveEntries(entries);
        }
    }

    /**
     * Builds a fresh mutable map each time in stored order, so callers can edit it and save
     * without touching decodedItems.
     */
    private LinkedHashMap<String, SelectedItem> entriesById() {
        LinkedHashMap<String, SelectedItem> entries = new LinkedHashMap<>();
        for (SelectedItem entry : getSelectedItems()) entries.putIfAbsent(entry.id(), entry);
        return entries;
    }

    /**
     * Uses the new setting when it is non-blank, otherwise the legacy list. For example, a legacy
     * value of "minecraft:potion, minecraft:mace" with both ids registered saves
     * "legacy-broad:minecraft:potion|false|C,minecraft:mace|true|C", where C is the default color.
     */
    private void ensureMigration() {
        if (migrationChecked) return;
        // Set before any work, so a failure below is not retried on the next call.
        migrationChecked = true;

        LinkedHashMap<String, SelectedItem> migrated = new LinkedHashMap<>();
        boolean changed = false;
        if (!selectedItems.getValue().isBlank()) {
            for (SelectedItem entry : decode(selectedItems.getValue())) {
                if (isLingeringSelectionId(entry.id())) {
                    changed = true;
                    continue;
                }
                String safeId = normalizeLegacyBroadId(entry.id());
                // Marks a rewrite when an id gained the prefix or when two entries collapsed into
                // one.
                changed |= !safeId.equals(entry.id()) || migrated.containsKey(safeId);
                // Entries whose id was rewritten to the legacy form are stored disabled.
                migrated.putIfAbsent(safeId, new SelectedItem(safeId, safeId.equals(entry.id()) && entry.enabled(), entry.color()));
            }
        } else if (!highlightedItems.getValue().isBlank()) {
            for (String token : highlightedItems.getValue().split(",")) {
                String id = token.trim();
                // Legacy ids that are neither lingering nor registered are dropped without setting
                // changed.
                if (isLingeringSelectionId(id)) changed = true;
                else if (itemForId(id) != null) {
                    String safeId = normalizeLegacyBroadId(id);
                    migrated.putIfAbsent(safeId, new SelectedItem(safeId, !safeId.startsWith(LEGACY_BROAD_PREFIX),
                            highlightColor.getValue()));
                }
            }
            changed |= !migrated.isEmpty();
        }
        if (changed) {
            saveEntries(migrated);
        }
        // The legacy value is cleared even when the new setting was used instead.
        if (!highlightedItems.getValue().isBlank()) {
            highlightedItems.setValue("");
        }
    }

    /**
     * Already-prefixed ids are returned unchanged, so applying this twice gives the same result.
     */
    private static String normalizeLegacyBroadId(String id) {
        if (id.startsWith(LEGACY_BROAD_PREFIX)) {
            return id;
        }
        return isBroadVariantItemId(id) ? LEGACY_BROAD_PREFIX + id : id;
    }

    private static boolean isBroadVariantItemId(String id) {
        return id.equals("minecraft:potion")
                || id.equals("minecraft:splash_potion")
                || id.equals("minecraft:lingering_potion")
                || id.equals("minecraft:tipped_arrow");
    }

    /**
     * The prefix is stripped first; any id containing "lingering" in any case is then treated as
     * lingering.
     */
    private static boolean isLingeringSelectionId(String id) {
        if (id == null || id.isBlank()) {
            return false;
        }
        String candidate = id.startsWith(LEGACY_BROAD_PREFIX) ? id.substring(LEGACY_BROAD_PREFIX.length()) : id;
        return candidate.equals("minecraft:lingering_potion")
                || candidate.startsWith("minecraft:lingering_potion#")
                || candidate.toLowerCase(Locale.ROOT).contains("lingering");
    }

    private static boolean isLingeringPotion(SelectorItem choice) {
        return choice != null && choice.stack().method_31574(class_1802.field_8150);
    }

    /**
     * An empty map writes an empty string; entries are written in map order with no escaping.
     */
    private void saveEntries(Map<String, SelectedItem> entries) {
        StringBuilder encoded = new StringBuilder();
        for (SelectedItem entry : entries.values()) {
            if (!encoded.isEmpty()) encoded.append(',');
            encoded.append(entry.id()).append('|').append(entry.enabled()).append('|').append(entry.color());
        }
        selectedItems.setValue(encoded.toString());
    }

    /**
     * Skips tokens without exactly three parts or with a blank id, and skips tokens whose color
     * does not parse. Any enabled text other than "true" (in any case) reads as false. A repeated
     * id keeps its first entry.
     */
    private static List<SelectedItem> decode(String encoded) {
        LinkedHashMap<String, SelectedItem> entries = new LinkedHashMap<>();
        if (encoded == null || encoded.isBlank()) return List.of();
        for (String token : encoded.split(",")) {
            // The -1 limit keeps trailing empty fields, so "id|true|" counts three parts and then
            // fails the int parse.
            String[] parts = token.split("\\|", -1);
            if (parts.length != 3 || parts[0].isBlank()) continue;
            try {
                entries.putIfAbsent(parts[0], new SelectedItem(parts[0], Boolean.parseBoolean(parts[1]), Integer.parseInt(parts[2])));
            } catch (RuntimeException ignored) {
            }
        }
        return List.copyOf(entries.values());
    }

    /**
     * Draws only while the module is enabled and the screen is a class_465. Slot positions are
     * relative to the screen origin read through the accessor mixin, and the square is drawn after
     * the background.
     */
    public void onAfterBackground(class_437 screen, class_332 context, int mouseX, int mouseY, float tickDelta) {
        if (!isEnabled() || !(screen instanceof class_465<?> handledScreen)) return;
        List<HighlightTarget> targets = configuredTargets();
        if (targets.isEmpty()) return;

        HandledScreenAccessor accessor = (HandledScreenAccessor) handledScreen;
        int originX = accessor.brisarix$getX();
        int originY = accessor.brisarix$getY();
        // Slots whose stack matches no enabled pick are left untouched.
        for (class_1735 slot : handledScreen.method_17577().field_7761) {
            HighlightTarget target = matchingTarget(slot.method_7677(), targets);
            if (target != null) {
                int x = originX + slot.field_7873;
                int y = originY + slot.field_7872;
                context.method_25294(x, y, x + SLOT_SIZE, y + SLOT_SIZE, target.color());
            }
        }
    }

    /**
     * Rebuilt on every call from the stored entries; disabled picks and ids that resolve to null
     * are skipped.
     */
    private List<HighlightTarget> configuredTargets() {
        List<HighlightTarget> targets = new ArrayList<>();
        for (SelectedItem entry : getSelectedItems()) {
            if (!entry.enabled()) continue;
            SelectorItem choice = selectorForId(entry.id());
            if (choice != null) {
                targets.add(new HighlightTarget(choice.stack(), entry.color(), choice.exactVariant()));
            }
        }
        return targets;
    }

    /**
     * Returns the first matching target, so when picks overlap, the color of the pick stored
     * earliest wins.
     */
    private static HighlightTarget matchingTarget(class_1799 stack, List<HighlightTarget> targets) {
        for (HighlightTarget target : targets) {
            boolean matches = target.exactVariant()
                    ? class_1799.method_31577(stack, target.stack())
                    : stack.method_31574(target.stack().method_7909());
            if (matches) return target;
        }
        return null;
    }
}
