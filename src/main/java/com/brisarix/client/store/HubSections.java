package com.brisarix.client.store;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * The hub's per-category shelf lanes, as pure functions. The all-kinds tab leads with the pinned
 * weekly lane when any products are pinned; owned views show one flat lane.
 */
public final class HubSections {
    /** One lane on the shelf. */
    public record Section(String title, List<StoreProduct> items) {
        /**
         * The lane list is copied, so later changes to the caller's list never reach a built lane.
         * A null list or null element throws.
         */
        public Section { items = List.copyOf(items); }
    }

    /** Title of the weekly rotation lane. */
    public static final String WEEKLY = "This Week’s Cosmetics";

    /**
     * Builds as the "This Week’s" naming with no pinned products.
     */
    public static List<Section> build(StoreCatalog.Category category, boolean owned, List<StoreProduct> catalog, Predicate<String> owns) {
        return build(category, owned, catalog, owns, false);
    }

    /**
     * The lanes for a category: all items of the kind, then its kingdom and creator lanes. With
     * {@code live} the first lane is titled "Available" instead of "This Week’s".
     */
    public static List<Section> build(StoreCatalog.Category category, boolean owned,
                                      List<StoreProduct> catalog, Predicate<String> owns, boolean live) {
        return build(category, owned, catalog, owns, live, List.of());
    }

    /**
     * Pinned products, in the order given, replace the first lane of the all-kinds tab. Owned and
     * kind-filtered views ignore the pin.
     */
    public static List<Section> build(StoreCatalog.Category category, boolean owned,
                                      List<StoreProduct> catalog, Predicate<String> owns,
                                      boolean live, List<String> weekly) {
        List<Section> lanes = lanes(category, owned, catalog, owns, live);
        // Owned views, kind tabs and an empty pin list return the plain lanes unchanged.
        if (owned || category.kind != null || weekly.isEmpty()) return lanes;
        // Each pinned id takes its first catalog match, in pin order. Ids missing from the catalog
        // drop out, and a repeated id yields the product twice.
        List<StoreProduct> items = weekly.stream()
                .flatMap(id -> catalog.stream().filter(p -> p.id().equals(id)).limit(1))
                .toList();
        // When no pinned id resolves, the regular first lane stays.
        if (items.isEmpty()) return lanes;
        ArrayList<Section> out = new ArrayList<>(lanes.size());
        out.add(new Section(WEEKLY, items));
        // Safe because only the not-owned path reaches here, and it always builds three lanes.
        // Only the first one is replaced.
        out.addAll(lanes.subList(1, lanes.size()));
        return List.copyOf(out);
    }

    private static List<Section> lanes(StoreCatalog.Category category, boolean owned,
                                       List<StoreProduct> catalog, Predicate<String> owns, boolean live) {
        // The all-kinds tab without the owned flag fills its lanes from capes alone.
        StoreProduct.Kind kind = category.kind == null ? StoreProduct.Kind.CAPE : category.kind;
        // A switch expression over the enum must be exhaustive, so a new kind fails to compile
        // until it gets a title here.
        String plural = switch (kind) {
            case CAPE -> "Capes";
            case SHIELD -> "Shields";
            case HAT -> "Hats";
            case BACK -> "Back Cosmetics";
            case FACE -> "Face Cosmetics";
            case HANDS -> "Hand Cosmetics";
        };
        // Owned views give one untitled lane with no kingdom or creator split.
        if (owned) {
            // Owned items, narrowed to the tab's kind when it has one.
            return List.of(new Section("", catalog.stream()
                    .filter(p -> owns.test(p.id()))
                    .filter(p -> category.kind == null || p.kind() == category.kind)
                    .toList()));
        }
        // The kingdom and creator lanes are subsets of this lane, matched on exact collection
        // names.
        List<StoreProduct> items = catalog.stream().filter(p -> p.kind() == kind).toList();
        return List.of(
                new Section((live ? "Available " : "This Week’s ") + plural, items),
                new Section("Kingdom " + plural, items.stream().filter(p -> p.collection().equals("KingdomSMP")).toList()),
                new Section("Creator " + plural, items.stream().filter(p -> p.collection().equals("Creators")).toList()));
    }

    /** The products that are listed and whose offer window is open at {@code now}. */
    public static List<StoreProduct> forSale(List<StoreProduct> products, Predicate<String> listed, long now) {
        return products.stream().filter(p -> listed.test(p.id()) && OfferWindow.active(p, now)).toList();
    }

    /**
     * The reset line, derived from the deadline alone: the reset date in the given zone
     * ("Mon 13 Jul") followed by the time remaining, or empty once the deadline has passed.
     */
    private static final DateTimeFormatter RESET_DAY =
            DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH);

    public static String resetLabel(long now, long endsAt, ZoneId zone) {
        // Integer division truncates, so under one second left gives 0 and an empty label. For
        // example, 90,061,000 ms gives 90,061 s: 1d 1h 1m 1s, shown as "1d 1h".
        long left = (endsAt - now) / 1000;
        if (left <= 0) return "";
        long d = left / 86_400, h = left % 86_400 / 3_600, m = left % 3_600 / 60, sec = left % 60;
        // Only the two largest non-zero units are shown. The seconds-only form is used in the last
        // minute.
        String remaining = d > 0 ? d + "d " + h + "h" : h > 0 ? h + "h " + m + "m" : m > 0 ? m + "m " + sec + "s" : sec + "s";
        String day = RESET_DAY.format(Instant.ofEpochMilli(endsAt).atZone(zone));
        return "Resets " + day + " · " + remaining;
    }

    /**
     * Memoised label for per-frame drawing: the text is rebuilt only when the epoch second or the
     * deadline changes.
     */
    public static final class Countdown {
        /**
         * Long.MIN_VALUE cannot equal a real floored second, so the first call always builds the
         * text.
         */
        private long endsAt = Long.MIN_VALUE, second = Long.MIN_VALUE;
        private String text = "";

        public String text(long now, long endsAt) {
            // floorDiv keeps second boundaries consistent for negative times, where plain division
            // would round toward zero.
            long s = Math.floorDiv(now, 1_000);
            if (s != second || endsAt != this.endsAt) {
                second = s;
                this.endsAt = endsAt;
                // The zone is read at each rebuild, so a zone change shows on the next second
                // tick.
                text = resetLabel(now, endsAt, ZoneId.systemDefault());
            }
            return text;
        }
    }

    private HubSections() {}
}
