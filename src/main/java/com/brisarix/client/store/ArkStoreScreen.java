/*
 * Builds and runs the cosmetics storefront. method_25426 rebuilds the layout, the lanes of product
 * cards, the header buttons and the badge state from the current CommerceView snapshot, and
 * method_25393 calls it again when the snapshot revision, the cape registry, hat ownership or an
 * offer-window boundary changes. Each method_25394 pass advances scroll and drawer motion by the
 * elapsed time, positions the cards and hands the preview holders the assets in view, then draws
 * the grid, header, detail drawer, purchase celebration and wallet panel in that order. Input
 * handlers check the toast first, then the open wallet, the drawer, the lane arrows and grid
 * gestures. Purchase and top-up callbacks run through field_22787.execute and drop their results
 * once screenEpoch has moved on.
 */
package com.brisarix.client.store;

import com.brisarix.client.cosmetics.BrisarixCosmetics;
import com.brisarix.client.cosmetics.cape.CapeDefinition;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.cape.remote.CapeService;
import com.brisarix.client.cosmetics.cape.ui.CapesModule;
import com.brisarix.client.cosmetics.headwear.HatService;
import com.brisarix.client.cosmetics.headwear.HatVariant;
import com.brisarix.client.cosmetics.headwear.Headwear;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.notify.AnnouncementService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public class ArkStoreScreen extends class_437 {
    /**
     * Outer margin in pixels. The status line is inset by it on both sides, the drawer's right
     * edge stops M short of the screen edge, and drawer text is indented by it from panelX.
     */
    private static final int M = 12;
    /**
     * Opaque accent for coin amounts, scrollbar thumbs, the selected swatch border and the
     * purchase toast. Its low 24 bits match the colour the spinner ORs its dot alpha onto.
     */
    private static final int GOLD = 0xffffd579;
    private static final int GREEN = 0xff83d6a0;
    private static final StoreCatalog.Category[] CATEGORIES = StoreCatalog.Category.values();
    private static final class_2960 ARROW_LEFT = GuiIcons.ui("arrow_left");
    private static final class_2960 ARROW_RIGHT = GuiIcons.ui("arrow_right");
    /**
     * ARROW is the radius of a lane paging button, 9 px. ARROW_INSET, 11 px, puts a button's
     * centre that far in from the grid edge, so the 9 px disc stays 2 px inside the clip.
     */
    private static final int ARROW = 18 / 2;
    private static final int ARROW_INSET = ARROW + 2;
    private static final int FADE = 40 / 4;
    /** Section titles render at this factor. */
    private static final float TITLE_SCALE = 0.85F;
    /**
     * RING is disc(9), which gives 18 rows of half-widths for the outline. DISC is disc(8), 16
     * rows drawn one row lower, so the fill sits inside the outline and leaves about a one-pixel
     * rim.
     */
    private static final int[] RING = disc(ARROW);
    private static final int[] DISC = disc(ARROW - 1);

    private final class_437 parent;
    private final CommerceView commerce;
    private final LiveCosmetics live = new LiveCosmetics();
    private final Set<String> ownershipAsked = new HashSet<>();
    /**
     * content is the vertical scroll of the whole grid. detailScroll scrolls the drawer body, and
     * its limit detailMax is measured during each drawer draw.
     */
    private final StoreMotion content = new StoreMotion();
    private final StoreMotion detailScroll = new StoreMotion();
    // Turns wheel input over a lane into page steps.
    private final LaneWheel laneWheel = new LaneWheel();
    /**
     * Classifies a press-and-move inside the grid as a tap or as a horizontal or vertical drag, so
     * one press never scrolls both axes.
     */
    private final HubGesture drag = new HubGesture();
    /**
     * Animates the detail panel in and out. Its fraction feeds updateViewport on every frame, so
     * the grid narrows while the panel slides, and touch is called on each interaction with the
     * panel.
     */
    private final DetailDrawer drawer = new DetailDrawer();
    private final HubViewport viewport = new HubViewport();
    private final StoreFeedback success = new StoreFeedback();
    /**
     * lanes match the sections built in method_25426 one to one. cards is a flat list whose row
     * and item fields index back into lanes and into each section's items.
     */
    private final java.util.List<Lane> lanes = new ArrayList<>();
    private final java.util.List<Card> cards = new ArrayList<>();
    /**
     * Maps product id to the product from the latest snapshot. It is used to reopen banner
     * products, to refresh the selection after a rebuild and as the test for offer metadata.
     */
    private final Map<String, StoreProduct> offers = new HashMap<>();
    /**
     * visibleNow holds development launch capes on screen this frame. fallbackWanted holds cape
     * ids already requested after their uploaded preview failed, so each is asked for at most once
     * per screen.
     */
    private final Set<String> visibleNow = new HashSet<>();
    private final Set<String> fallbackWanted = new HashSet<>();
    /**
     * The last set passed to previews.retain. It is compared with visibleNow so that retain only
     * runs when the visible set changes.
     */
    private Set<String> visibleTextures = Set.of();
    /**
     * Ids the snapshot still carries but commerce no longer lists. It is replaced on each rebuild
     * and read by Card to decide on the Retired chip.
     */
    private Set<String> retired = Set.of();
    private CapePreviewTextures previews;
    private CommercePreviewTextures uploadedPreviews;
    private PreviewBackdrop backdrop;
    /**
     * Replaced with a fresh preview on each product open and once the drawer has fully closed, so
     * rotation and zoom never carry over between products.
     */
    private StorePlayerPreview model = new StorePlayerPreview();
    /** A separate preview used for hat thumbnails. */
    private final StorePlayerPreview hatCard = new StorePlayerPreview().productShot();
    /**
     * Null while no drawer is shown. It is set only through selectData and is cleared in
     * method_25394 when the close animation finishes or in method_25393 when the account changes.
     */
    private StoreProduct selected;
    /**
     * The account key seen last. When commerce reports a different one, method_25393 drops the
     * selection and any in-flight state.
     */
    private String commerceAccount = "";
    private StoreStyle.Title detailName, detailRarity;
    private StoreCatalog.Category category = StoreCatalog.Category.DISCOVER;
    private HubLayout layout;
    private StoreHeader header;
    /**
     * The registry ids and access objects seen at the last rebuild. method_25393 compares them by
     * reference, so a replaced object triggers a rebuild even when its contents are equal.
     * knownHats is compared with equals instead.
     */
    private Object knownRegistry, knownAccess;
    private Object knownHats;
    /** The selected product's shown (owned or preview) hat colour. */
    private HatVariant hatColour;
    /**
     * The origin and count of the swatch row. renderDrawer writes them on each frame and
     * pickSwatch reads them, so a click is tested against the swatches as they were last drawn; a
     * count of 0 means no row was drawn.
     */
    private int swatchX, swatchY, swatchCount;
    private static final int SWATCH = 14, SWATCH_GAP = 5;
    /**
     * The snapshot revision at the last rebuild. method_25393 rebuilds when the live revision
     * differs.
     */
    private long knownRevision;
    private long frameTime;
    /**
     * Incremented when the account changes and in method_25432. Async callbacks capture it and
     * ignore their result if it has moved on.
     */
    private long screenEpoch;
    /**
     * The snapshot revision at the moment shownAction was computed. performAction refuses to act
     * when the revision has changed since.
     */
    private long shownRevision;
    /**
     * Epoch milliseconds of the earliest future change in what is on sale. Long.MAX_VALUE means no
     * boundary is pending, so the time check in method_25393 never fires.
     */
    private long nextAvailability = Long.MAX_VALUE;
    private int gridX, gridWidth, gridTop, gridBottom;
    /**
     * Holds 3 while a grid press may become a tap or a drag, and 0 otherwise. dragLane is the lane
     * under that press, or -1 in the Owned grid or outside any lane.
     */
    private int gesture;
    private int dragLane = -1;
    /**
     * The initial panelTop is overwritten by updateViewport on the first rebuild. detailMax is the
     * drawer's scroll limit from the last draw. walletX and walletWidth place the coin pill in the
     * header.
     */
    private int panelX, panelWidth, panelTop = 90, panelBottom, detailMax, walletX, walletWidth;
    /**
     * turning is set when a left press lands on the model, and drags then rotate it. pending
     * covers a purchase from its request to its callback. alive is cleared in method_25432.
     * requestedInitial limits the first-open refresh to once per screen instance.
     */
    private boolean ownedOnly, walletOpen, turning, pending, alive, requestedInitial;
    /**
     * topUpReturnPending is set when Top Up starts. topUpFocusLost records that the window lost
     * focus after that, so the refresh runs only after a full leave-and-return.
     */
    private boolean topUpReturnPending, topUpFocusLost;
    private PriceLabel detailPrice;
    /**
     * notice feeds the status line, feedback shows the last action result in the drawer, and
     * purchaseToast holds the product name shown by the unlock toast.
     */
    private String notice = "", feedback = "", purchaseToast = "";
    private String walletLabel = "", missingLabel = "";
    private String heading = "COSMETICS";
    /**
     * The action the drawer button showed on its last draw. performAction acts only when a freshly
     * computed action still equals it.
     */
    private HubOwnership.Action shownAction = HubOwnership.Action.NONE;
    /**
     * Static and created lazily from the config directory, so one instance serves every store
     * screen opened in the process.
     */
    private static StoreBadges.Seen seen;
    private static StoreBanner bannerStore;
    private StoreBanner.Item banner;
    /**
     * Height of the announcement banner and the side of its square dismiss button. A banner pushes
     * gridTop down by BANNER + 2.
     */
    private static final int BANNER = 20;

    /** The full input set of the badge computation; an equal key skips
     *  recomputing the badges. */
    private record BadgeKey(long revision, Object registry, Object access, int seen, long window) { }

    /**
     * Null until the first computation, so the first updateBadges call always computes.
     */
    private BadgeKey badgeKey;
    private Map<StoreCatalog.Category, StoreBadges.Badge> badges = Map.of();
    private CommerceContract.Rotation rotation = CommerceContract.Rotation.NONE;
    private final HubSections.Countdown countdown = new HubSections.Countdown();
    private ThemedButton actionButton, closeDrawer, previousScene, nextScene;
    private ThemedButton topUpButton, refreshButton;

    /**
     * The package-private constructor takes any CommerceView. This one obtains one from
     * CommerceView.create.
     */
    public ArkStoreScreen(class_437 parent) {
        this(parent, CommerceView.create());
    }

    ArkStoreScreen(class_437 parent, CommerceView commerce) {
        super(class_2561.method_43470("Cosmetics"));
        this.parent = parent;
        this.commerce = commerce;
        live.opened();
    }

    /** One content lane: its section, its horizontal scroll, and reusable
     *  label/page-count values rebuilt only when those numbers change. */
    private final class Lane {
        final HubSections.Section section;
        final StoreMotion motion;
        final StoreStyle.Title title;
        /**
         * A shownPage of -1 never matches a real page, so the first counter call always builds the
         * string.
         */
        int shownPage = -1, shownPages;
        String counter = "";

        Lane(HubSections.Section section, StoreMotion motion) {
            this.section = section;
            this.motion = motion;
            this.title = new StoreStyle.Title(field_22793, section.title());
        }

        /** @param page lane page 0-based; @param pages lane page count */
        String counter(int page, int pages) {
            // The string is rebuilt only when the numbers change, so steady frames allocate
            // nothing. For example, page 0 of 3 gives "1 / 3".
            if (page != shownPage || pages != shownPages) {
                shownPage = page;
                shownPages = pages;
                counter = page + 1 + " / " + pages;
            }
            return counter;
        }
    }

    @Override
    protected void method_25426() {
        // Input state resets on each rebuild, and both scroll motions end at the current time so
        // no glide continues across the rebuild.
        alive = true;
        gesture = 0;
        turning = false;
        content.end(System.nanoTime());
        detailScroll.end(System.nanoTime());
        // The texture holders are created lazily and kept across rebuilds. method_25432 closes
        // them and sets them to null, so a later rebuild makes new ones.
        if (previews == null) previews = new CapePreviewTextures();
        if (uploadedPreviews == null) uploadedPreviews = new CommercePreviewTextures();
        if (!requestedInitial) {
            // The first open refreshes commerce and hats.
            requestedInitial = true;
            commerce.refresh();
            refreshHats();
        }
        // The hat ownership key at this rebuild. method_25393 rebuilds when the live key no longer
        // equals it.
        knownHats = HatProducts.LIVE.ownershipKey();
        frameTime = System.nanoTime();
        // An empty set makes the next frame call previews.retain as soon as any launch cape is
        // visible.
        visibleTextures = Set.of();
        // For example, with a width of 854 the available width is 854 - 24 - 5 = 825, and the
        // content width is capped at 728. The Math.max keeps the width at least 1 on a tiny
        // window.
        int available = field_22789 - M * 2 - 5;
        // The Owned grid never shows a banner. Without a banner the grid starts at y 70; with one
        // it starts at y 92.
        banner = ownedOnly ? null : banner();
        gridTop = 70 + (banner == null ? 0 : BANNER + 2);
        int contentWidth = Math.min(728, Math.max(1, available));
        layout = ownedOnly
            ? HubLayout.owned(contentWidth, field_22790 - 28 - gridTop)
            : HubLayout.of(contentWidth, field_22790 - 28 - gridTop);
        updateViewport();
        gridBottom = gridTop + layout.viewportHeight();
        // Lane scroll motions are saved by section title, so a lane whose title survives the
        // rebuild keeps its horizontal position. They are ended first so that no glide runs into
        // the new layout.
        HashMap<String, StoreMotion> previous = new HashMap<>();
        for (Lane lane : lanes) {
            lane.motion.end(frameTime);
            previous.put(lane.section.title(), lane.motion);
        }
        lanes.clear();
        CommerceView.Snapshot snapshot = commerce.snapshot();
        offers.clear();
        // The earliest future availability boundary among the products and
        // the rotation window; tick rebuilds once it passes.
        nextAvailability = Long.MAX_VALUE;
        // One wall-clock reading serves every availability check in this rebuild, so products and
        // the rotation are judged at the same instant.
        long wallTime = System.currentTimeMillis();
        Set<String> retiredNow = new HashSet<>();
        CapeService capeService = BrisarixCosmetics.capeService();
        for (StoreProduct product : snapshot.products()) {
            offers.put(product.id(), product);
            // Capes without an uploaded preview are requested from the cape service.
            if (capeService != null && product.kind() == StoreProduct.Kind.CAPE
                && commerce.previewAsset(product.id()).isEmpty()) capeService.want(product.id());
            nextAvailability = Math.min(nextAvailability, OfferWindow.next(product, wallTime));
            // A product the server no longer lists is marked retired.
            if (!commerce.listed(product.id())) retiredNow.add(product.id());
        }
        retired = Set.copyOf(retiredNow);
        rotation = commerce.weekly();
        // Only a rotation that has not ended adds a boundary: its start while that is still in the
        // future, otherwise its end. For example, a rotation starting in 1 s contributes its
        // start, and after it starts it contributes its end.
        if (rotation.endsAt() > wallTime) {
            nextAvailability = Math.min(nextAvailability,
                rotation.startsAt() > wallTime ? rotation.startsAt() : rotation.endsAt());
        }
        // The Owned grid shows every owned item, retired ones included; the
        // buyable lanes (and badges) only the live listed catalog.
        List<StoreProduct> forSale = HubSections.forSale(snapshot.products(), commerce::listed, wallTime);
        List<StoreProduct> catalog = ownedOnly ? live.catalog(snapshot.products()) : forSale;
        // The rotation's products are passed only while the rotation is active at wallTime.
        // Otherwise an empty list is passed.
        for (HubSections.Section section : HubSections.build(
            category, ownedOnly, catalog, this::owned, !commerce.development(),
            rotation.activeAt(wallTime) ? rotation.products() : List.of())) {
            lanes.add(new Lane(section, previous.getOrDefault(section.title(), new StoreMotion())));
        }
        CapeManager manager = CapeManager.get();
        // These are recorded after the lanes are built, so method_25393 compares against exactly
        // the state this rebuild used.
        knownRegistry = manager.registry().ids();
        knownAccess = manager.access();
        knownRevision = snapshot.revision();
        // This runs after the lanes are filled, because updateBadges marks the lane items as seen.
        updateBadges(forSale);
        // The selection is rebound to its updated offer, or kept as it was when its id is gone.
        // selectData recomputes the labels, the missing-coins text and the description wrap.
        if (selected != null) selectData(offers.getOrDefault(selected.id(), selected));
        // REFRESHING and LOADING both show the loading text; any other state without a known
        // balance shows the unavailable text.
        walletLabel = snapshot.balanceKnown() ? StoreStyle.amount(snapshot.balance())
            : snapshot.state() == CommerceView.State.REFRESHING ? "Loading Arkoins…"
            : snapshot.state() == CommerceView.State.LOADING ? "Loading Arkoins…" : "Arkoins unavailable";
        content.step(0, contentMaxScroll());
        method_37067();
        cards.clear();
        buildHeader();
        // The wallet panel buttons start hidden. The render pass draws them itself only while
        // walletOpen, and layoutWalletButtons places them on each frame.
        topUpButton = new ThemedButton(field_22793, 0, 0, 92, 22, class_2561.method_43470("Top Up"), this::topUp);
        topUpButton.setPrimary(true);
        // Refresh also cancels a pending focus-return refresh, since it refreshes right away.
        refreshButton = new ThemedButton(field_22793, 0, 0, 92, 22, class_2561.method_43470("Refresh"), () -> {
            topUpReturnPending = false;
            refreshServices();
        });
        topUpButton.field_22764 = refreshButton.field_22764 = false;
        method_25429(topUpButton);
        method_25429(refreshButton);
        // One Card per lane item. Its row and item indices are all method_25394 needs to position
        // it.
        for (int row = 0; row < lanes.size(); row++) {
            for (int item = 0; item < lanes.get(row).section.items().size(); item++) {
                Card card = new Card(lanes.get(row).section.items().get(item), row, item);
                cards.add(card);
                method_37063(card);
            }
        }
        if (banner != null) {
            // The banner item is captured so both callbacks act on the banner built here. Open
            // does nothing when the item names no product or a product missing from the current
            // offers.
            StoreBanner.Item item = banner;
            int bx = viewport.x(), bw = viewport.width();
            ThemedButton open = button(bx, 68, bw - BANNER - 2, BANNER, item.text(), () -> {
                if (item.productId() != null && offers.containsKey(item.productId())) openProduct(offers.get(item.productId()));
            });
            open.setTooltipText(item.productId() != null ? "Inspect it" : "What's new in the Store");
            // Dismissing rebuilds at once, so banner() can return the next item or null and the
            // grid moves up.
            ThemedButton dismiss = button(bx + bw - BANNER, 68, BANNER, BANNER, "×", () -> {
                bannerStore.dismiss(item);
                method_25426();
            });
            dismiss.setTooltipText("Dismiss");
        }
        // The drawer controls are rebuilt with the screen and are visible only while a product is
        // selected. renderDrawer positions, enables and draws them itself; the action and close
        // buttons start disabled until it does.
        actionButton = new ThemedButton(field_22793, 0, 0, 100, 22, class_2561.method_43470("Purchase"), this::performAction);
        closeDrawer = new ThemedButton(field_22793, 0, 0, 20, 18, class_2561.method_43470("×"), drawer::hide);
        previousScene = new ThemedButton(field_22793, 0, 0, 18, 16, class_2561.method_43470("‹"), () -> cycleScene(-1));
        nextScene = new ThemedButton(field_22793, 0, 0, 18, 16, class_2561.method_43470("›"), () -> cycleScene(1));
        previousScene.method_47400(class_7919.method_47407(class_2561.method_43470("Previous background")));
        nextScene.method_47400(class_7919.method_47407(class_2561.method_43470("Next background")));
        actionButton.field_22763 = closeDrawer.field_22763 = false;
        for (ThemedButton button : new ThemedButton[] { actionButton, closeDrawer, previousScene, nextScene }) {
            button.field_22764 = selected != null;
            method_25429(button);
        }
    }

    /**
     * Seen is loaded once and shared by all screens, like bannerStore.
     */
    private void updateBadges(List<StoreProduct> forSale) {
        if (seen == null) seen = StoreBadges.Seen.inConfigDir(FabricLoader.getInstance().getConfigDir());
        // "New" is about storefronts actually viewed. Opening Owned is not
        // visibility, so its rebuild must not acknowledge any of these badges.
        if (!ownedOnly) {
            // A LinkedHashSet drops a product that appears in several lanes and keeps lane order.
            LinkedHashSet<StoreProduct> shown = new LinkedHashSet<>();
            for (Lane lane : lanes) shown.addAll(lane.section.items());
            seen.open(shown);
        }
        // Skip recomputing when nothing the badges read has changed.
        BadgeKey key = new BadgeKey(knownRevision, knownRegistry, knownAccess,
            seen.revision(), nextAvailability);
        if (key.equals(badgeKey)) return;
        badgeKey = key;
        badges = StoreBadges.compute(forSale, this::owned, seen);
    }

    /** The current banner item, or null when there is none or the banner
     *  store is unavailable. */
    private StoreBanner.Item banner() {
        try {
            // The store is created once. If creation throws, the field stays null and creation is
            // tried again on the next rebuild.
            if (bannerStore == null) {
                bannerStore = StoreBanner.inConfigDir(FabricLoader.getInstance().getConfigDir());
            }
            // The banner is chosen from the visible announcements and the same listed, in-window
            // products the lanes use.
            return bannerStore.current(AnnouncementService.shared().visible(),
                HubSections.forSale(commerce.snapshot().products(), commerce::listed, System.currentTimeMillis()));
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * This runs on each rebuild and on each frame, because the drawer fraction changes while the
     * panel animates.
     */
    private void updateViewport() {
        viewport.update(field_22789, layout.contentWidth(), drawer.fraction());
        gridX = viewport.x();
        gridWidth = viewport.width();
        panelX = viewport.panelX();
        panelWidth = viewport.panelWidth();
        // The panel starts 4 px above the grid and ends 26 px above the screen bottom, leaving the
        // status line free.
        panelTop = gridTop - 4;
        panelBottom = field_22790 - 26;
    }

    private void buildHeader() {
        // Both halves of the Store / Owned toggle share this width: the wider of the two labels
        // plus 14 px.
        int segment = Math.max(field_22793.method_1727("Store"), field_22793.method_1727("Owned")) + 14;
        header = StoreHeader.of(field_22789, layout.contentWidth(), CATEGORIES.length, segment);
        // Back on the left; Top Up and the Arkoin pill on the right.
        int x = header.x(), right = header.right(), y = 10, h = 20;
        button(x, y, 46, h, "< Back", this::method_25419);
        int topUpWidth = field_22793.method_1727("Top Up") + 16;
        ThemedButton topUp = button(right - topUpWidth, y, topUpWidth, h, "Top Up", this::topUp);
        topUp.setPrimary(true);
        // For example, a label 60 px wide gives a 90 px pill, and the pill is capped at 148 px. It
        // sits 4 px left of Top Up.
        walletWidth = Math.min(148, field_22793.method_1727(walletLabel) + 30);
        walletX = right - topUpWidth - 4 - walletWidth;
        // This button has an empty label. The coin and the balance text are drawn over it on each
        // frame.
        button(walletX, y, walletWidth, h, "", () -> walletOpen = !walletOpen);
        // The heading truncates to the space left of the wallet pill.
        heading = field_22793.method_27523("COSMETICS", Math.max(0, walletX - x - 62));
        for (int i = 0; i < CATEGORIES.length; i++) {
            StoreCatalog.Category category = CATEGORIES[i];
            // In Owned mode the all-items category reads "All".
            String label = ownedOnly && category.kind == null ? "All" : category.label;
            ThemedButton icon = method_37063(ThemedButton.icon(field_22793, header.iconX(i), header.iconY(),
                header.icon(), GuiIcons.store(category.icon()), label, () -> selectCategory(category)));
            icon.setTooltipText(label);
            // The header is rebuilt with the screen, so the highlight always follows the current
            // category.
            icon.setPrimary(category == this.category);
        }
        // Store / Owned toggle.
        button(header.toggleX(), header.toggleY(), header.segment(), h, "Store", () -> setOwnedMode(false))
            .setPrimary(!ownedOnly);
        button(header.toggleX() + header.segment(), header.toggleY(), header.segment(), h, "Owned", () -> setOwnedMode(true))
            .setPrimary(ownedOnly);
    }

    private void selectCategory(StoreCatalog.Category value) {
        // Choosing the current category again keeps the scroll. Clearing lanes before the rebuild
        // discards the saved lane motions, so the new category's lanes start on their first page.
        if (category == value) return;
        category = value;
        content.reset();
        lanes.clear();
        method_25426();
    }

    private int rowMax(Lane lane) {
        // The horizontal scroll limit for the lane at the current grid width. A value of 0 means
        // its cards fit and it shows no arrows, counter or dots.
        return layout.rowMax(lane.section.items().size(), gridWidth);
    }

    private int ownedCount() {
        // In Owned mode the first lane holds every owned item, laid out four per row.
        return lanes.isEmpty() ? 0 : lanes.getFirst().section.items().size();
    }

    private int ownedRows() {
        // The row count is rounded up: 9 items give (9 + 3) / 4 = 3 rows.
        return (ownedCount() + 4 - 1) / 4;
    }

    /**
     * The Owned grid scrolls by its rows. For example, 3 rows with 100 px cards give 3 * 108 - 8 =
     * 316 px, which is 66 px of scroll in a 250 px viewport. Store lanes use the layout's own
     * limit.
     */
    private int contentMaxScroll() {
        return ownedOnly
            ? Math.max(0, ownedRows() * (layout.cardHeight() + 8) - 8 - layout.viewportHeight())
            : layout.maxScroll(lanes.size());
    }

    /** Switch between the Store lanes and the Owned grid. */
    private void setOwnedMode(boolean value) {
        // As with categories, lanes are cleared so the other mode starts without carried lane
        // scroll.
        if (ownedOnly == value) return;
        ownedOnly = value;
        content.reset();
        lanes.clear();
        method_25426();
    }

    private void cycleScene(int direction) {
        drawer.touch(System.nanoTime());
        if (backdrop != null) backdrop.cycle(direction);
    }

    private ThemedButton button(int x, int y, int w, int h, String label, Runnable run) {
        return method_37063(new ThemedButton(field_22793, x, y, w, h, class_2561.method_43470(label), run));
    }

    private HubOwnership.State state(StoreProduct p) {
        // The sources are checked in order: hat state, shield authorization, then commerce and
        // live ownership. The first that applies decides.
        HubOwnership.State hat = HatProducts.state(p, HatProducts.LIVE);
        if (hat != null) return hat;
        ShieldEquipment shields = ShieldEquipment.get();
        if (p.kind() == StoreProduct.Kind.SHIELD && shields != null && shields.authorized(p.id())) {
            return shields.equipped(p.id()) ? HubOwnership.State.EQUIPPED : HubOwnership.State.OWNED;
        }
        boolean commerceOwned = commerce.snapshot().owned().contains(p.id());
        live.catchUp(p, commerceOwned, ownershipAsked);
        HubOwnership.State state = HubOwnership.state(p, live, commerceOwned);
        // Outside development a sample ownership reads as purchased.
        return state == HubOwnership.State.SAMPLE_OWNED && !commerce.development()
            ? HubOwnership.State.PURCHASED : state;
    }

    /**
     * && binds tighter than ||, so each line is one alternative. An id starting with "concept-" is
     * never owned through the live registry, even when it is registered and authorized.
     */
    private boolean owned(String id) {
        return commerce.snapshot().owned().contains(id)
            || id.startsWith("shield:") && ShieldEquipment.get() != null
                && ShieldEquipment.get().authorized(id)
            || live.registered(id) && live.authorized(id) && !id.startsWith("concept-")
            || HatProducts.ownsProduct(id, HatProducts.LIVE);
    }

    private void refreshServices() {
        commerce.refresh();
        if (ShieldEquipment.get() != null) ShieldEquipment.get().refresh();
        refreshHats();
    }

    private static void refreshHats() {
        HatService hats = Headwear.service();
        if (hats != null) hats.refresh();
        Headwear.refreshCatalog();
    }

    /** The hat identity a card/preview shows: the delivered variant, else
     *  the shopper's chosen colour preview. */
    private String shownHat(StoreProduct p) {
        // For example, a product delivering a fixed variant shows that variant. A hat without one
        // shows the chosen colour, and anything else shows null, which means no hat.
        String d = HatProducts.delivered(p);
        return d != null ? d : HatProducts.isHat(p) && hatColour != null ? hatColour.id() : null;
    }

    private StoreProduct offer(String id) {
        return offers.get(id);
    }

    private boolean hasMetadata(StoreProduct p) {
        // A product absent from the current offers, such as a selection whose offer disappeared,
        // shows no price or rarity.
        return offer(p.id()) != null;
    }

    @Override
    public void method_25393() {
        commerce.tick(System.nanoTime());
        // After Top Up, refresh once the window has lost and regained focus.
        if (topUpReturnPending) {
            if (!field_22787.method_1569()) topUpFocusLost = true;
            else if (topUpFocusLost) {
                topUpReturnPending = false;
                topUpFocusLost = false;
                commerce.refresh();
            }
        }
        String account = commerce.accountKey();
        // On an account change the screen drops the selection and all action state. Incrementing
        // screenEpoch makes pending purchase and top-up callbacks discard their results.
        if (!commerceAccount.equals(account)) {
            commerceAccount = account;
            selected = null;
            feedback = "";
            purchaseToast = "";
            pending = false;
            topUpFocusLost = false;
            topUpReturnPending = false;
            screenEpoch++;
            drawer.hide();
        }
        CapeManager manager = CapeManager.get();
        // Rebuild when the cape registry, commerce snapshot, an availability
        // boundary or hat ownership changes.
        if (knownRegistry != manager.registry().ids() || knownAccess != manager.access()
            || knownRevision != commerce.snapshot().revision()
            || System.currentTimeMillis() >= nextAvailability
            || !knownHats.equals(HatProducts.LIVE.ownershipKey())) method_25426();
    }

    @Override
    public void method_25420(class_332 graphics, int mx, int my, float tickDelta) {
        graphics.method_25294(0, 0, field_22789, field_22790, Theme.BACKGROUND);
    }

    /** Wheel input over the panel scrolls it or zooms the model; over a
     *  lane, horizontal (or shift) wheel pages the lane, otherwise the
     *  content scrolls. */
    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        // The open wallet swallows the wheel, so nothing beneath it scrolls.
        if (walletOpen) return true;
        if (inPanel(mx, my)) {
            drawer.touch(System.nanoTime());
            // The model zooms only when the pointer is over it and the drawer body has nothing to
            // scroll. Otherwise the wheel scrolls the body.
            if (inModel(mx, my) && detailMax == 0) model.zoom(vertical);
            else detailScroll.wheel(-vertical);
            return true;
        }
        if (inContent(mx, my)) {
            // rowAt returns -1 outside any lane, and the Owned grid never pages, so those cases
            // fall through to vertical scrolling.
            int row = ownedOnly ? -1 : layout.rowAt(my - gridTop, content.position(), lanes.size());
            if (row >= 0 && (horizontal != 0 || field_22787.method_74187() && vertical != 0)) {
                int step = laneWheel.scroll(row, horizontal != 0
                    ? -horizontal : -vertical, System.nanoTime());
                if (step != 0) page(lanes.get(row), step);
            } else content.wheel(-vertical);
            return true;
        }
        return super.method_25401(mx, my, horizontal, vertical);
    }

    @Override
    public void method_25394(class_332 graphics, int mx, int my, float tickDelta) {
        long now = System.nanoTime();
        // The elapsed time is in seconds. For example, 16,666,667 ns between frames gives about
        // 0.0167.
        double dt = (now - frameTime) / 1_000_000_000.0;
        frameTime = now;
        // The third argument is whether the model is being turned or a purchase is pending.
        drawer.step(now, dt, turning || pending);
        // The selection is dropped only after the drawer is closed and its fraction has reached 0.
        // This lets the close animation keep drawing the product, then frees the preview and the
        // backdrop and hides the drawer buttons.
        if (selected != null && !drawer.open() && drawer.fraction() == 0.0) {
            selected = null;
            detailScroll.reset();
            model = new StorePlayerPreview();
            if (backdrop != null) {
                backdrop.close();
                backdrop = null;
            }
            previousScene.field_22764 = nextScene.field_22764 = closeDrawer.field_22764 = actionButton.field_22764 = false;
        }
        updateViewport();
        // Each motion steps with its current limit, so a resize or a content change clamps it on
        // the next frame.
        content.step(dt, contentMaxScroll());
        for (Lane lane : lanes) lane.motion.step(dt, rowMax(lane));
        detailScroll.step(dt, detailMax);
        method_25420(graphics, mx, my, tickDelta);
        text(graphics, heading, header.x() + 54, 16, walletX - header.x() - 60, Theme.TEXT_PRIMARY);
        graphics.method_44379(gridX, gridTop, gridX + gridWidth, gridBottom);
        for (int row = 0; row < lanes.size(); row++) {
            Lane lane = lanes.get(row);
            // A lane's top is gridTop plus row * sectionHeight, shifted up by the vertical scroll.
            int y = gridTop + row * layout.sectionHeight() - (int) content.position();
            if (ownedOnly) {
                if (lane.section.items().isEmpty()) {
                    text(graphics, "No owned " + (category.kind == null ? "cosmetics" : category.label.toLowerCase(Locale.ROOT)) + " yet.", gridX + 8, gridTop + 45, gridWidth - 16, Theme.TEXT_SECONDARY);
                }
            } else if (y < gridBottom && y + layout.sectionHeight() > gridTop) {
                renderLaneTitle(graphics, lane, row, y, now);
                if (lane.section.items().isEmpty()) {
                    if (commerce.snapshot().state() == CommerceView.State.LOADING) {
                        spinner(graphics, gridX + gridWidth / 2, y + 50, now);
                        text(graphics, "Loading Store…", gridX + gridWidth / 2 - 30, y + 64, gridWidth - 16, Theme.TEXT_SECONDARY);
                    } else {
                        text(graphics, "No items available.", gridX + 8, y + 45, gridWidth - 16, Theme.TEXT_SECONDARY);
                    }
                }
            }
        }
        graphics.method_44380();
        visibleNow.clear();
        for (Card card : cards) {
            Lane lane = lanes.get(card.row);
            // In the Owned grid each card takes a 4-column slot. With 170 px cards, item 5 goes to
            // column 1 at gridX + 178. In Store mode a card slides by its lane's own scroll and
            // sits LANE_HEADER below the lane top.
            int x = ownedOnly
                ? gridX + card.item % 4 * (layout.cardWidth() + 8)
                : gridX + card.item * (layout.cardWidth() + 8) - (int) lane.motion.position();
            int y = ownedOnly
                ? gridTop + card.item / 4 * (layout.cardHeight() + 8) - (int) content.position()
                : gridTop + card.row * layout.sectionHeight() + LANE_HEADER - (int) content.position();
            card.method_46421(x);
            card.method_46419(y);
            // Only cards overlapping the grid rectangle are marked visible, and the visible flag
            // also gates hover and the preview retention below.
            card.field_22764 = x < gridX + gridWidth && x + layout.cardWidth() > gridX && y < gridBottom && y + layout.cardHeight() > gridTop;
            if (commerce.development() && card.field_22764 && LaunchCapeCatalog.contains(card.product.id())) visibleNow.add(card.product.id());
        }
        if (commerce.development() && selected != null && LaunchCapeCatalog.contains(selected.id())) visibleNow.add(selected.id());
        // The set collects the selected preview, each visible card's preview and the visible
        // creators' banners and avatars. uploadedPreviews.retain receives exactly that set on each
        // frame.
        Set<String> publicAssets = new LinkedHashSet<>();
        if (selected != null) publicAssets.add(commerce.previewAsset(selected.id()));
        for (Card card : cards) if (card.field_22764) publicAssets.add(commerce.previewAsset(card.product.id()));
        for (Card card : cards) if (card.field_22764) {
            CommerceContract.Creator creator = commerce.creator(card.product.id());
            if (!creator.banner().isEmpty()) publicAssets.add(creator.banner());
            if (!creator.avatar().isEmpty()) publicAssets.add(creator.avatar());
        }
        uploadedPreviews.animate(animationEnabled());
        uploadedPreviews.retain(publicAssets);
        if (!visibleNow.equals(visibleTextures)) {
            previews.retain(visibleNow);
            visibleTextures = Set.copyOf(visibleNow);
        }
        layoutWalletButtons();
        // While the wallet panel is open, nothing beneath it hovers.
        int hmx = walletOpen ? -1 : mx, hmy = walletOpen ? -1 : my;
        super.method_25394(graphics, hmx, hmy, tickDelta);
        // The badges are drawn after the widgets so they sit on top of the category icons.
        for (int i = 0; i < CATEGORIES.length; i++) {
            StoreBadges.draw(graphics, field_22793, badges.getOrDefault(CATEGORIES[i], StoreBadges.Badge.NONE),
                header.iconX(i), header.iconY(), header.icon());
        }
        StoreStyle.coin(graphics, walletX + 8, 16);
        text(graphics, walletLabel, walletX + 22, 16, walletWidth - 26, GOLD);
        // Lane paging arrows ride above the grid, but do not hover while
        // the wallet or the detail panel is under the pointer.
        if (!ownedOnly) renderLaneControls(graphics, walletOpen || inPanel(mx, my) ? -1 : mx, my);
        // A 10 px fade at the grid top appears only once the content has scrolled away from 0.
        if (content.position() > 0) graphics.method_25296(gridX, gridTop, gridX + gridWidth, gridTop + 10, Theme.BACKGROUND, Theme.withAlpha(Theme.BACKGROUND, 0));
        int maxScroll = contentMaxScroll();
        if (maxScroll > 0) {
            int track = gridBottom - gridTop;
            // The thumb is proportional to the visible share and at least 12 px. For example, a
            // 300 px track with 200 px of scroll gives 90000 / 500 = 180 px, which moves over the
            // remaining 120 px as the scroll goes from 0 to 200.
            int thumb = Math.max(12, track * track / (track + maxScroll));
            int top = gridTop + (int) ((track - thumb) * content.position() / maxScroll);
            graphics.method_25294(gridX + gridWidth + 2, gridTop, gridX + gridWidth + 4, gridBottom, Theme.BORDER);
            graphics.method_25294(gridX + gridWidth + 2, top, gridX + gridWidth + 4, top + thumb, GOLD);
        }
        // The status line shows the first non-empty source: the live cosmetics status, then
        // notice, then the commerce message, and the last only when the service is unavailable.
        String status = !live.status().isEmpty() ? live.status()
            : !notice.isEmpty() ? notice
            : commerce.snapshot().state() == CommerceView.State.UNAVAILABLE ? commerce.statusMessage() : "";
        text(graphics, status, M, field_22790 - 14, field_22789 - M * 2, Theme.TEXT_SECONDARY);
        if (selected != null) {
            graphics.method_71048();
            // Hover inside the drawer is suppressed the same way while the wallet is open.
            renderDrawer(graphics, walletOpen ? -1 : mx, walletOpen ? -1 : my, tickDelta, now);
        }
        // The purchase celebration draws over the drawer.
        renderSuccess(graphics, now);
        if (walletOpen) {
            // The wallet panel draws on its own stratum above everything else.
            graphics.method_71048();
            renderWallet(graphics);
            topUpButton.method_25394(graphics, mx, my, tickDelta);
            refreshButton.method_25394(graphics, mx, my, tickDelta);
        }
    }

    private void text(class_332 graphics, String s, int x, int y, int max, int color) {
        // Text is truncated to max pixels, with a negative max treated as 0, so callers can pass a
        // width that went negative.
        graphics.method_25303(field_22793, field_22793.method_27523(s, Math.max(0, max)), x, y, color);
    }

    private static final int LANE_HEADER = 22;

    private void renderLaneTitle(class_332 graphics, Lane lane, int row, int y, long now) {
        boolean kingdom = lane.section.title().startsWith("Kingdom");
        // The first lane is coloured as the weekly lane by position. The reset countdown below
        // appears only for the exact weekly title.
        boolean weekly = row == 0;
        // The first lane uses the weekly colours; Kingdom titles animate
        // their gradient.
        Matrix3x2fStack matrices = graphics.method_51448();
        matrices.pushMatrix();
        matrices.translate(gridX, y + 5);
        matrices.scale(TITLE_SCALE, TITLE_SCALE);
        // The width is divided by the scale because the title is drawn in scaled space. For
        // example, a 728 px grid leaves (728 - 22 - 38) / 0.85 = 785 unscaled pixels.
        lane.title.draw(graphics, field_22793, 0, 0, (int) ((gridWidth - LANE_HEADER - 38) / TITLE_SCALE),
            weekly ? StoreStyle.weeklyColor(now, false) : kingdom ? 0xffffdf67 : 0xffdce3ef,
            weekly ? StoreStyle.weeklyColor(now, true) : kingdom ? 0xffff6135 : 0xffa5b9db,
            kingdom ? (Math.sin(now / 2_000_000_000.0) + 1.0) / 2.0 : -1.0);
        matrices.popMatrix();
        // The counter starts 6 px after the scaled title width, rounded up, and never further
        // right than the title's width limit.
        int x = gridX + Math.min(gridWidth - LANE_HEADER - 38,
            (int) Math.ceil(lane.title.width() * TITLE_SCALE)) + 6;
        // The weekly lane shows its reset countdown beside the title.
        int count = lane.section.items().size();
        if (lane.section.title().equals("This Week’s Cosmetics")) {
            String reset = countdown.text(System.currentTimeMillis(), rotation.endsAt());
            if (!reset.isEmpty()) {
                text(graphics, reset, x, y + 5, gridX + gridWidth - x, Theme.TEXT_SECONDARY);
                x += field_22793.method_1727(reset) + 6;
            }
        }
        if (rowMax(lane) > 0) {
            // Current page / page count.
            String counter = lane.counter(layout.page(lane.motion.position(), count, gridWidth),
                layout.pages(count, gridWidth));
            text(graphics, counter, x, y + 5, gridX + gridWidth - x, Theme.TEXT_MUTED);
            x += field_22793.method_1727(counter) + 6;
        }
        // A one-pixel divider fills whatever width is left after the title, countdown and counter.
        if (x < gridX + gridWidth) graphics.method_25294(x, y + 8, gridX + gridWidth, y + 9, Theme.BORDER);
    }

    /** Paging arrows, edge fade and page dots follow each lane's own
     *  motion, so lanes page independently. */
    private void renderLaneControls(class_332 graphics, int mx, int my) {
        graphics.method_44379(gridX, gridTop, gridX + gridWidth, gridBottom);
        for (int row = 0; row < lanes.size(); row++) {
            Lane lane = lanes.get(row);
            int max = rowMax(lane);
            int y = gridTop + row * layout.sectionHeight() - (int) content.position();
            // Lanes that fit without scrolling, or that lie outside the grid, get no controls.
            if (max == 0 || y >= gridBottom || y + layout.sectionHeight() <= gridTop) continue;
            int count = lane.section.items().size();
            int top = y + LANE_HEADER, bottom = top + layout.cardHeight();
            int mid = top + layout.cardHeight() / 2;
            double position = lane.motion.position();
            // Fade the right edge while more pages wait.
            if (position < max - 1) {
                // The fade is the card peek width plus 8 px, drawn as 8 strips whose alpha rises
                // from 30 to 205 toward the right edge. For example, a 40 px peek gives 8 strips
                // of 6 px.
                int fade = layout.peek() + 8;
                int start = gridX + gridWidth - fade;
                for (int i = 0; i < 8; i++)
                    graphics.method_25294(start + fade * i / 8, top, start + fade * (i + 1) / 8, bottom,
                        Theme.withAlpha(Theme.BACKGROUND, 30 + i * 25));
                arrow(graphics, gridX + gridWidth - ARROW_INSET, mid, true, mx, my);
            }
            // Both arrow tests leave about one pixel of slack, so a glide that settles a hair
            // short of an end does not leave a stray arrow. arrowAt uses the same tests.
            if (position > 1.0) arrow(graphics, gridX + ARROW_INSET, mid, false, mx, my);
            int pages = layout.pages(count, gridWidth);
            int page = layout.page(position, count, gridWidth);
            // The dots are 4 px wide at an 8 px pitch, so the row is pages * 8 - 4 px wide and
            // centred. For example, 3 pages in 728 px start at gridX + 354.
            int dotsX = gridX + (gridWidth - pages * 8 + 4) / 2;
            for (int i = 0; i < pages; i++) {
                graphics.method_25294(dotsX + i * 8, bottom + 5, dotsX + i * 8 + 4, bottom + 9,
                    i == page ? Theme.ACCENT : Theme.BORDER);
            }
        }
        graphics.method_44380();
    }

    private void arrow(class_332 graphics, int cx, int cy, boolean right, int mx, int my) {
        boolean hover = near(mx, my, cx, cy);
        // The ring rows start ARROW px above the centre. The fill rows start one row lower, which
        // keeps them inside the ring.
        for (int i = 0; i < RING.length; i++) {
            graphics.method_25294(cx - RING[i], cy - ARROW + i, cx + RING[i], cy - ARROW + i + 1,
                hover ? Theme.ACCENT_BRIGHT : Theme.BORDER);
        }
        for (int i = 0; i < DISC.length; i++) {
            graphics.method_25294(cx - DISC[i], cy - ARROW + i + 1, cx + DISC[i], cy - ARROW + i + 2,
                hover ? Theme.ACCENT : Theme.PANEL_RAISED);
        }
        // A missing icon texture falls back to a text glyph.
        if (!GuiIcons.draw(graphics, right ? ARROW_RIGHT : ARROW_LEFT,
                cx - 6, cy - 6, 12, 12, Theme.TEXT_PRIMARY)) {
            text(graphics, right ? "›" : "‹", cx - 2, cy - 4, 6, Theme.TEXT_PRIMARY);
        }
    }

    private static boolean near(double x, double y, int cx, int cy) {
        // The hit area is a circle of radius ARROW + 1, which is 10 px and one pixel larger than
        // the drawn button.
        return (x - cx) * (x - cx) + (y - cy) * (y - cy) <= (ARROW + 1) * (double) (ARROW + 1);
    }

    /** Per-row half-widths of a centred disc of the given radius. */
    private static int[] disc(int radius) {
        // There are 2 * radius rows, each measured at its pixel centre. For radius 9, the top row
        // gets round(sqrt(81 - 72.25)) = 3 and the middle rows get 9.
        int[] rows = new int[radius * 2];
        for (int i = 0; i < rows.length; i++) {
            double dy = (i - radius) + 0.5;
            rows[i] = (int) Math.round(Math.sqrt(radius * radius - dy * dy));
        }
        return rows;
    }

    /** The lane arrow under the point: row * 2 + 1 for next, row * 2 for
     *  previous, or -1. */
    private int arrowAt(double x, double y) {
        // The Owned grid has no arrows, and presses outside the grid never hit one.
        if (ownedOnly || !inContent(x, y)) return -1;
        for (int row = 0; row < lanes.size(); row++) {
            Lane lane = lanes.get(row);
            int max = rowMax(lane);
            if (max == 0) continue;
            int mid = gridTop + row * layout.sectionHeight() - (int) content.position()
                + LANE_HEADER + layout.cardHeight() / 2;
            if (lane.motion.position() < max - 1 && near(x, y, gridX + gridWidth - ARROW_INSET, mid)) {
                // For example, the next arrow of row 2 returns 5, which method_25402 decodes as
                // lane 5 / 2 = 2 and direction +1, since 5 & 1 is 1.
                return row * 2 + 1;
            }
            if (lane.motion.position() > 1.0 && near(x, y, gridX + ARROW_INSET, mid)) {
                return row * 2;
            }
        }
        return -1;
    }

    private void page(Lane lane, int delta) {
        int count = lane.section.items().size();
        int pages = layout.pages(count, gridWidth);
        // The target page is clamped to the valid range. For example, a lane on page 2 of 3 stays
        // on page 2 when asked to go forward.
        int target = Math.clamp(layout.page(lane.motion.position(), count, gridWidth) + delta, 0, pages - 1);
        lane.motion.glide(layout.pageScroll(target, count, gridWidth));
    }

    private void renderWallet(class_332 graphics) {
        // The panel is at most 230 px wide, right-aligned to the header, 34 px from the top and 84
        // px tall. layoutWalletButtons repeats the same geometry.
        int w = Math.min(230, field_22789 - M * 2), x = header.right() - w, y = 34;
        graphics.method_25294(x, y, x + w, y + 84, Theme.PANEL_RAISED);
        graphics.method_73198(x, y, w, 84, 0xff846533);
        StoreStyle.chip(graphics, field_22793, walletLabel, x + 10, y + 10, w - 20);
    }

    private void layoutWalletButtons() {
        if (topUpButton == null) return;
        int w = Math.min(230, field_22789 - M * 2), x = header.right() - w, y = 34;
        // Two buttons with 10 px margins and a 10 px gap. At 230 px each is (230 - 30) / 2 = 100
        // px, at x + 10 and x + 120.
        int buttonW = (w - 30) / 2;
        topUpButton.method_46421(x + 10);
        topUpButton.method_46419(y + 49);
        topUpButton.method_25358(buttonW);
        topUpButton.method_53533(24);
        refreshButton.method_46421(x + 20 + buttonW);
        refreshButton.method_46419(y + 49);
        refreshButton.method_25358(buttonW);
        refreshButton.method_53533(24);
        topUpButton.field_22764 = refreshButton.field_22764 = walletOpen;
        boolean refreshing = commerce.snapshot().state() == CommerceView.State.REFRESHING;
        refreshButton.field_22763 = !refreshing;
        // The message is replaced only when the text differs, so it is not rebuilt on every frame.
        if (!refreshButton.method_25369().getString().equals(refreshing ? "Refreshing…" : "Refresh")) {
            refreshButton.method_25355(class_2561.method_43470(refreshing ? "Refreshing…" : "Refresh"));
        }
    }

    private void topUp() {
        walletOpen = false;
        topUpReturnPending = true;
        topUpFocusLost = false;
        // The epoch is captured so that a result arriving after an account change or close leaves
        // this screen alone.
        long epoch = screenEpoch;
        notice = "Opening Top Up…";
        commerce.topUp().whenComplete((result, error) -> field_22787.execute(() -> {
            // An error or a null result becomes a not-started outcome. The outcome is announced
            // even when the screen is gone; only the local state below needs the same live screen.
            TopUpResult outcome = error == null && result != null ? result : TopUpResult.notStarted(
                "Top Up could not start. Check your connection and try again.");
            outcome.announce();
            if (!alive || epoch != screenEpoch) return;
            // A start that failed clears the return tracking, so no refresh is waiting for a focus
            // round trip.
            if (!outcome.started()) {
                topUpReturnPending = false;
                topUpFocusLost = false;
            }
            notice = outcome.title() + ": " + outcome.detail();
        }));
    }

    /** Draws the purchase flash and the "unlocked" toast. */
    private void renderSuccess(class_332 graphics, long now) {
        int flash = success.flashAlpha(now);
        if (flash > 0) {
            // The flash alpha is shifted into the top byte: half strength over the whole screen,
            // plus full-strength 40 px bands at the top and bottom that fade toward the middle.
            graphics.method_25294(0, 0, field_22789, field_22790, (flash / 2 << 24) | 0x32a065);
            graphics.method_25296(0, 0, field_22789, 40, (flash << 24) | 0x32a065, 0x32a065);
            graphics.method_25296(0, field_22790 - 40, field_22789, field_22790, 0x32a065, (flash << 24) | 0x32a065);
        }
        double presence = success.toastPresence(now);
        double pop = success.pop(now);
        // The toast is skipped once it is nearly gone, at 5% presence or less.
        if (presence <= 0.05) return;
        graphics.method_71048();
        String title = "NEW COSMETIC UNLOCKED";
        String hint = "Click to continue";
        // The width fits the larger of the 1.5x-scaled product name and the title, plus 40 px, and
        // stays within the screen minus 24 px.
        int w = Math.min(field_22789 - 24, Math.max(field_22793.method_1727(purchaseToast) * 3 / 2, field_22793.method_1727(title)) + 40);
        int h = 58, cx = field_22789 / 2, cy = field_22790 / 3, alpha = (int) Math.round(255 * presence);
        // Scale the toast about its centre for the pop.
        Matrix3x2fStack matrices = graphics.method_51448();
        matrices.pushMatrix();
        matrices.translate(cx, cy);
        matrices.scale((float) pop, (float) pop);
        int x = -w / 2, y = -h / 2;
        graphics.method_25294(x, y, x + w, y + h, Theme.withAlpha(0xff122a1c, Math.min(240, alpha)));
        graphics.method_73198(x, y, w, h, Theme.withAlpha(GOLD, alpha));
        graphics.method_25300(field_22793, title, 0, y + 7, Theme.withAlpha(GREEN, alpha));
        matrices.pushMatrix();
        matrices.translate(0, y + 22);
        matrices.scale(1.5F, 1.5F);
        graphics.method_25300(field_22793, field_22793.method_27523(purchaseToast, (int) ((w - 16) / 1.5F)), 0, 0, Theme.withAlpha(GOLD, alpha));
        matrices.popMatrix();
        graphics.method_25300(field_22793, hint, 0, y + h - 11, Theme.withAlpha(Theme.TEXT_MUTED, alpha));
        // Eight sparkles circle an ellipse just outside the toast. The ring turns a full circle
        // about every 4.4 s, and each sparkle's radius and brightness vary by its own phase.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0 + now / 700_000_000.0;
            double r = w / 2.0 + 6.0 + 3.0 * Math.sin(now / 150_000_000.0 + i);
            int sx = (int) Math.round(Math.cos(angle) * r), sy = (int) Math.round(Math.sin(angle) * (h / 2.0 + 6.0));
            int twinkle = (int) (alpha * (0.5 + 0.5 * Math.sin(now / 100_000_000.0 + i * 1.7)));
            graphics.method_25294(sx - 1, sy, sx + 2, sy + 1, Theme.withAlpha(GOLD, twinkle));
            graphics.method_25294(sx, sy - 1, sx + 1, sy + 2, Theme.withAlpha(GOLD, twinkle));
        }
        matrices.popMatrix();
    }

    private boolean inContent(double x, double y) {
        return x >= gridX && x < gridX + gridWidth && y >= gridTop && y < gridBottom;
    }

    private boolean inPanel(double x, double y) {
        // The panel counts only while a product is selected, and its right edge is clipped to the
        // screen margin as renderDrawer draws it.
        return selected != null && x >= panelX && x < Math.min(viewport.panelRight(), field_22789 - M)
            && y >= panelTop && y < panelBottom;
    }

    private boolean inModel(double x, double y) {
        // The drawn model's bounds, so clicks below it reach the swatches.
        int top = panelTop + 77 - (int) detailScroll.position();
        return inPanel(x, y) && x >= panelX + 12 && x < panelX + panelWidth - 12
            && y >= Math.max(panelTop + 28, top) && y < Math.min(panelBottom - 42, top + modelHeight());
    }

    @Override
    public void method_16014(double x, double y) {
        // Pointer movement over the panel keeps the drawer awake.
        if (inPanel(x, y)) drawer.touch(System.nanoTime());
        super.method_16014(x, y);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double x = click.comp_4798(), y = click.comp_4799();
        long now = System.nanoTime();
        // A visible success toast takes the first click when skip accepts it.
        if (success.toast(now) && success.skip()) return true;
        if (walletOpen) {
            layoutWalletButtons();
            // A click on neither wallet button closes the wallet. Either way the click is
            // consumed.
            if (!topUpButton.method_25402(click, doubled) && !refreshButton.method_25402(click, doubled)) {
                walletOpen = false;
                topUpButton.field_22764 = refreshButton.field_22764 = false;
            }
            return true;
        }
        if (inPanel(x, y)) {
            drawer.touch(now);
            // Only controls, swatches and the model react; other presses
            // inside the panel do nothing.
            if (click.method_74245() == 0) {
                if (closeDrawer.method_25402(click, doubled)) return true;
                if (actionButton.method_25402(click, doubled)) return true;
                if (previousScene.method_25402(click, doubled) || nextScene.method_25402(click, doubled)) return true;
                if (pickSwatch(x, y)) return true;
                if (inModel(x, y)) {
                    turning = true;
                    return true;
                }
            }
            // Every press inside the panel is consumed, so nothing under the drawer reacts.
            return true;
        }
        // Only the left button drives the grid. Other buttons go to the superclass.
        if (click.method_74245() != 0) return super.method_25402(click, doubled);
        // Arrows are tested before drags, so pressing an arrow pages the lane instead of starting
        // a gesture.
        int arrow = arrowAt(x, y);
        if (arrow >= 0) {
            page(lanes.get(arrow / 2), (arrow & 1) == 1 ? 1 : -1);
            return true;
        }
        if (inContent(x, y)) {
            gesture = 3;
            drag.begin(x, y);
            content.begin(y, now);
            // The lane under the press is recorded so that a horizontal drag moves only that lane.
            dragLane = ownedOnly ? -1 : layout.rowAt(y - gridTop, content.position(), lanes.size());
            if (dragLane >= 0) lanes.get(dragLane).motion.begin(x, now);
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        if (walletOpen) return true;
        // While turning, horizontal movement rotates the model and keeps the drawer awake.
        if (turning) {
            model.turn(dx);
            drawer.touch(System.nanoTime());
            return true;
        }
        long now = System.nanoTime();
        if (gesture == 3) {
            // Once the axis is decided, only one motion moves: a horizontal drag ends the vertical
            // glide, and a vertical drag ends the lane's. An undecided axis moves nothing.
            HubGesture.Axis axis = drag.update(click.comp_4798(), click.comp_4799(), dragLane >= 0);
            if (axis == HubGesture.Axis.HORIZONTAL) {
                content.end(now);
                Lane lane = lanes.get(dragLane);
                lane.motion.drag(click.comp_4798(), now, rowMax(lane));
            } else if (axis == HubGesture.Axis.VERTICAL) {
                if (dragLane >= 0) lanes.get(dragLane).motion.end(now);
                content.drag(click.comp_4799(), now, contentMaxScroll());
            }
            return true;
        }
        return super.method_25403(click, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // The wallet buttons get their clicks directly in method_25402, so their releases are
        // forwarded the same way.
        if (topUpButton != null) topUpButton.method_25406(click);
        if (refreshButton != null) refreshButton.method_25406(click);
        if (turning) {
            turning = false;
            drawer.touch(System.nanoTime());
            return true;
        }
        int previousGesture = gesture;
        gesture = 0;
        long now = System.nanoTime();
        // With no grid gesture in progress, the release is consumed over the wallet or the panel
        // and otherwise goes to the superclass.
        if (previousGesture == 0) {
            return walletOpen || inPanel(click.comp_4798(), click.comp_4799()) || super.method_25406(click);
        }
        // A final update with the release point lets drag decide whether the press was a tap
        // before both motions end.
        drag.update(click.comp_4798(), click.comp_4799(), dragLane >= 0);
        content.end(now);
        if (dragLane >= 0) lanes.get(dragLane).motion.end(now);
        if (drag.tap() && inContent(click.comp_4798(), click.comp_4799())) {
            if (ownedOnly) {
                double localY = click.comp_4799() - gridTop + content.position();
                // For example, with 170 x 100 cards, a tap 200 px right and 130 px down gives row
                // 1 and column 1, which is item 5. Taps in the 8 px gaps or past the last item
                // open nothing.
                int row = (int) Math.floor(localY / (layout.cardHeight() + 8));
                int col = (int) Math.floor((click.comp_4798() - gridX) / (layout.cardWidth() + 8));
                int item = row * 4 + col;
                if (row >= 0 && localY - row * (layout.cardHeight() + 8) < layout.cardHeight()
                    && col >= 0 && col < 4 && item < ownedCount()
                    && (click.comp_4798() - gridX) - col * (layout.cardWidth() + 8) < layout.cardWidth()) {
                    openProduct(lanes.getFirst().section.items().get(item));
                }
            } else {
                int row = layout.rowAt(click.comp_4799() - gridTop, content.position(), lanes.size());
                if (row >= 0) {
                    Lane lane = lanes.get(row);
                    // itemAt maps the tap to an item index, accounting for the lane's own scroll.
                    // It returns a negative index for a miss.
                    int item = layout.itemAt(click.comp_4798() - gridX, lane.motion.position(), lane.section.items().size());
                    if (item >= 0) openProduct(lane.section.items().get(item));
                }
            }
        }
        // The lane index is cleared so a later drag never reuses a stale lane.
        dragLane = -1;
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == GLFW.GLFW_KEY_ESCAPE && success.toast(System.nanoTime()) && success.skip()) return true;
        // While the wallet is open it takes every key, and unused keys are still consumed.
        if (walletOpen) {
            // While the wallet is open, keys act only on it: Escape closes
            // it, T tops up, R refreshes.
            if (key.comp_4795() == GLFW.GLFW_KEY_ESCAPE) walletOpen = false;
            else if (key.comp_4795() == GLFW.GLFW_KEY_T) topUp();
            else if (key.comp_4795() == GLFW.GLFW_KEY_R) refreshServices();
            return true;
        }
        if (selected != null && drawer.open() && key.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            drawer.hide();
            return true;
        }
        // Focus is checked before and after the superclass handles the key, so focus moving into
        // or out of the drawer controls both keep it awake.
        boolean panelFocused = panelFocused();
        boolean handled = super.method_25404(key);
        if (panelFocused || panelFocused()) drawer.touch(System.nanoTime());
        return handled;
    }

    private boolean panelFocused() {
        return method_25399() == actionButton || method_25399() == closeDrawer
            || method_25399() == previousScene || method_25399() == nextScene;
    }

    @Override
    public void method_25432() {
        // Clearing alive and incrementing the epoch makes pending callbacks return early. The
        // holders are set to null so a later rebuild creates new ones.
        alive = false;
        screenEpoch++;
        commerce.close();
        if (uploadedPreviews != null) {
            uploadedPreviews.close();
            uploadedPreviews = null;
        }
        if (previews != null) {
            previews.close();
            previews = null;
        }
        if (backdrop != null) {
            backdrop.close();
            backdrop = null;
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // The Back button runs this and hands the parent screen to field_22787.
        field_22787.method_1507(parent);
    }

    private void selectData(StoreProduct p) {
        // Resetting shownAction means performAction rejects clicks until renderDrawer has drawn
        // the new product's button.
        shownAction = HubOwnership.Action.NONE;
        selected = p;
        detailName = new StoreStyle.Title(field_22793, p.name());
        detailRarity = new StoreStyle.Title(field_22793, p.rarity().label.toUpperCase(Locale.ROOT));
        detailPrice = new PriceLabel(p);
        // How many Arkoins the balance lacks for this product.
        long missing = ArkCoins.missing(p.coins(), commerce.snapshot().balance());
        missingLabel = missing > 0 ? "Need " + StoreStyle.amount(missing) : "";
        descriptionLines = field_22793.method_1728(class_2561.method_43470(commerce.description(p.id())), Math.max(1, DetailDrawer.width(field_22789) - 24));
        // The sentinel differs from ordinary status text, so renderDrawer rewraps the equip notice
        // for the new product.
        shieldNotice = NO_NOTICE;
        equipNoticeLines = List.of();
        HatVariant.Style style = HatProducts.style(p);
        HatVariant colour = HatProducts.variant(p);
        // A product of a fixed variant adopts its colour. A product of a hat style keeps the
        // current colour when it has the same style; otherwise it starts from that style's initial
        // colour.
        if (colour != null) hatColour = colour;
        else if (style != null && (hatColour == null || hatColour.style() != style)) {
            hatColour = HatProducts.initialColour(style, HatProducts.LIVE);
        }
        // The model wears the delivered variant, or the chosen colour as a
        // preview.
        model.hat(shownHat(p));
    }

    private void openProduct(StoreProduct p) {
        // Entering a product resets every per-product choice:
        // colour, scroll, description wrap, presentation model.
        hatColour = null;
        selectData(p);
        feedback = "";
        detailScroll.reset();
        model = new StorePlayerPreview();
        model.hat(shownHat(p));
        turning = false;
        // Opening the drawer also creates the backdrop if needed and shows the action and close
        // buttons. renderDrawer enables them once the drawer is open.
        drawer.open(System.nanoTime());
        if (backdrop == null) backdrop = new PreviewBackdrop();
        actionButton.field_22764 = closeDrawer.field_22764 = true;
    }

    private HubOwnership.Action action() {
        // No action is offered while nothing is selected, a purchase is pending or the drawer is
        // closing.
        if (selected == null || pending || !drawer.open()) return HubOwnership.Action.NONE;
        CommerceView.Snapshot snapshot = commerce.snapshot();
        // Never act on a stale offer: when the current snapshot carries a
        // different offer under the same id, the action stands down until
        // revalidation rebuilds the selection against it.
        StoreProduct offered = null;
        for (StoreProduct p : snapshot.products()) {
            if (p.id().equals(selected.id())) {
                offered = p;
                break;
            }
        }
        if (offered != null && !offered.equals(selected)) return HubOwnership.Action.NONE;
        long now = System.currentTimeMillis();
        // Hats that can be equipped from this screen get their action from the shown hat variant.
        if (HatProducts.equipsHere(selected, HatProducts.LIVE)) {
            return HatProducts.action(shownHat(selected), HatProducts.LIVE);
        }
        // The action depends on the ownership state, whether saving is possible (through shield
        // equipment for shields, live cosmetics otherwise), whether a non-concept offer is in its
        // window, whether commerce is READY and whether coins are short.
        return HubOwnership.action(state(selected), selected.kind() == StoreProduct.Kind.SHIELD
                ? ShieldEquipment.get() != null && ShieldEquipment.get().canSave() : live.savingAllowed(),
            offered != null && !offered.concept() && OfferWindow.active(offered, now), snapshot.state() == CommerceView.State.READY,
            ArkCoins.missing(selected.coins(), snapshot.balance()) > 0);
    }

    private boolean resumeOffered() {
        // Resuming is offered only for a selected cape that is really owned while live saving is
        // paused.
        return selected != null && !pending && drawer.open() && selected.kind() == StoreProduct.Kind.CAPE
            && HubOwnership.real(state(selected)) && live.paused();
    }

    private void performAction() {
        drawer.touch(System.nanoTime());
        // With no regular action, the button may be offering to resume saving. The resulting
        // feedback reports whether saving is still paused.
        if (action() == HubOwnership.Action.NONE && resumeOffered()) {
            live.resume();
            feedback = live.paused() ? "Still paused. See Client Settings > Cosmetics." : "Saving resumed.";
            return;
        }
        HubOwnership.Action current = action();
        // The action must still match what the button showed, at the same snapshot revision.
        // Otherwise the click is refused, so a change between draw and click never buys or equips
        // the wrong thing.
        if (current == HubOwnership.Action.NONE || current != shownAction || shownRevision != commerce.snapshot().revision()) {
            feedback = "Item updated. Please review.";
            return;
        }
        if (current == HubOwnership.Action.EQUIP || current == HubOwnership.Action.REMOVE) {
            boolean remove = current == HubOwnership.Action.REMOVE;
            // The change is routed by kind: hats through HatProducts with the shown variant,
            // shields through shield equipment, and everything else through live cosmetics.
            boolean accepted = HatProducts.isHat(selected)
                ? HatProducts.perform(current, shownHat(selected), HatProducts.LIVE)
                : selected.kind() == StoreProduct.Kind.SHIELD
                    ? ShieldEquipment.get() != null && ShieldEquipment.get().select(selected.id(), remove)
                    : HubOwnership.select(selected, remove, live);
            feedback = accepted ? "Saving selection…" : "Selection unavailable.";
            return;
        }
        if (current == HubOwnership.Action.TOP_UP) {
            topUp();
            return;
        }
        // The callback works on the product and epoch captured here, not on
        // the current selection.
        StoreProduct product = selected;
        long epoch = screenEpoch;
        // pending disables the action and relabels the button until the callback runs.
        pending = true;
        feedback = "";
        commerce.purchase(product.id()).whenComplete((result, error) -> field_22787.execute(() -> {
            if (!alive || epoch != screenEpoch) return;
            pending = false;
            // Ownership refreshes before any preview work.
            CapeService capeService = BrisarixCosmetics.capeService();
            // Cape, shield and hat ownership are all refreshed after any purchase result. A bought
            // cape's art is also requested.
            if (capeService != null) capeService.refreshOwnership();
            if (ShieldEquipment.get() != null) ShieldEquipment.get().refresh();
            if (HatProducts.isHat(product)) refreshHats();
            if (capeService != null && product.kind() == StoreProduct.Kind.CAPE) capeService.want(product.id());
            // Every result maps to a message. An error or a null result gets the generic retry
            // text.
            String message = error == null && result != null ? switch (result) {
                case PURCHASED -> "Purchased";
                case OWNED -> "Owned";
                case INSUFFICIENT -> "Insufficient Arkoins";
                case UNCERTAIN -> "Purchase unconfirmed. Check balance and ownership before trying again.";
                case PRICE_CHANGED -> "Price changed. Review the refreshed item.";
                case EXPIRED -> "No longer available";
                case UNAVAILABLE -> "Commerce services temporarily unavailable.";
            } : "Purchase unavailable. Please try again.";
            // The result is shown only while the purchased product is still
            // the one opened.
            if (selected != null && selected.id().equals(product.id())) {
                feedback = message;
                drawer.touch(System.nanoTime());
            }
            // The celebration runs only for a confirmed new purchase, even when the user has
            // opened another product.
            if (error == null && result == CommerceView.Result.PURCHASED) {
                purchaseToast = product.name();
                success.purchased(System.nanoTime());
                StoreCashSound.play();
            }
        }));
    }

    private int modelHeight() {
        // About a third of the screen height, kept between 86 and 154 px. For example, a height of
        // 480 gives 154 and a height of 240 gives 86.
        return Math.clamp(field_22790 / 3, 86, 154);
    }

    private void renderDrawer(class_332 graphics, int mx, int my, float tickDelta, long now) {
        // Nothing is drawn while the panel has no height or starts beyond the right margin during
        // its slide.
        if (panelBottom <= panelTop || panelX >= field_22789 - M) return;
        int panelRight = Math.min(viewport.panelRight(), field_22789 - M);
        // Clip everything to the drawer.
        graphics.method_44379(panelX, panelTop, panelRight, panelBottom);
        graphics.method_25294(panelX, panelTop, panelX + panelWidth, panelBottom, Theme.PANEL_RAISED);
        graphics.method_25294(panelX, panelTop, panelX + 1, panelBottom, Theme.withAlpha(selected.color(), 180));
        closeDrawer.method_46421(panelX + panelWidth - 25);
        closeDrawer.method_46419(panelTop + 5);
        closeDrawer.field_22763 = drawer.open();
        text(graphics, "INSPECT", panelX + M, panelTop + 11, panelWidth - 48, Theme.TEXT_MUTED);
        // The body scrolls inside a clip from 28 px below the panel top down to 36 px above its
        // bottom. The action button sits below that clip.
        int bottom = panelBottom - 36;
        int bodyY = panelTop + 30 - (int) detailScroll.position();
        int maxW = panelWidth - 24;
        graphics.method_44379(panelX + 1, panelTop + 28, panelRight - 1, bottom);
        detailName.draw(graphics, field_22793, panelX + M, bodyY, maxW, Theme.TEXT_PRIMARY, Theme.TEXT_PRIMARY, -1);
        // Rarity shows only for products with offer metadata; Mythic animates.
        if (hasMetadata(selected)) detailRarity.draw(graphics, field_22793, panelX + M, bodyY + 15, maxW, selected.color(),
            StoreStyle.rarityEnd(selected.rarity()),
            selected.rarity() == StoreRarity.MYTHIC ? (now % 4_000_000_000L) / 4_000_000_000.0 : -1);
        // Kind, plus the creator when known.
        String creatorName = commerce.creator(selected.id()).name();
        text(graphics, selected.kind().label + (creatorName.isEmpty() ? "" : " · by " + creatorName), panelX + M, bodyY + 29, maxW, Theme.TEXT_SECONDARY);
        int modelY = bodyY + 47;
        int mh = modelHeight();
        if (backdrop == null) backdrop = new PreviewBackdrop();
        if (HatProducts.isHat(selected)) {
            StorePlayerPreview.hatStudio(graphics, panelX + M, modelY, maxW, mh);
        } else backdrop.draw(graphics, panelX + M, modelY, maxW, mh);
        String uploadedAsset = drawnPreviewAsset(selected);
        // The model preview draws concept products too, and it reports false when it has nothing
        // to show. In that case the flat product art is drawn instead at 16:10, centred in the
        // panel.
        if (!selected.concept() && !model.draw(graphics, selected, previews, panelX + M, modelY, maxW, mh,
            animationEnabled(), uploadedPreviews.texture(uploadedAsset), !uploadedAsset.isEmpty(), commerce.development(),
            uploadedPreviews.cape(uploadedAsset), uploadedPreviews.cape(uploadedAsset) == null ? null : uploadedPreviews.source(uploadedAsset),
            uploadedPreviews.seconds(uploadedAsset))) {
            int aw = DetailDrawer.artWidth(maxW - M, mh - M);
            drawProduct(graphics, selected, panelX + (panelWidth - aw) / 2, modelY + 6, aw, aw * 16 / 10);
        }
        if (selected.concept()) conceptArt(graphics, selected, panelX + M, modelY, maxW, mh);
        // Backdrop selection sits on the model's bottom edge; hats have none.
        int sceneY = modelY + mh - 20;
        previousScene.method_46421(panelX + M + 4);
        previousScene.method_46419(sceneY);
        nextScene.method_46421(panelX + panelWidth - 34);
        nextScene.method_46419(sceneY);
        previousScene.field_22764 = nextScene.field_22764 = sceneY >= panelTop + 28 && sceneY + 16 <= bottom && !HatProducts.isHat(selected);
        previousScene.field_22763 = nextScene.field_22763 = drawer.open();
        if (previousScene.field_22764) {
            previousScene.method_25394(graphics, mx, my, tickDelta);
            nextScene.method_25394(graphics, mx, my, tickDelta);
        }
        int y = modelY + mh + 10;
        y += 4;
        String description = commerce.description(selected.id());
        if (!description.isBlank()) {
            for (class_5481 line : descriptionLines) {
                graphics.method_35720(field_22793, line, panelX + M, y, Theme.TEXT_SECONDARY);
                y += 11;
            }
            y += 5;
        }
        // The ownership state is computed once per frame and drives the label, the price, the
        // notice and the button text.
        HubOwnership.State ownership = state(selected);
        boolean owns = HubOwnership.owns(ownership);
        text(graphics, ownership == HubOwnership.State.EQUIPPED ? "Equipped" : owns ? "Owned" : "Not Owned", panelX + M, y, maxW,
            owns ? StoreStyle.ownershipColor(ownership) : Theme.TEXT_SECONDARY);
        y += 16;
        swatchCount = 0;
        // Hats show their colour swatches; unowned colours are dimmed and
        // can still be previewed on the model.
        if (HatProducts.style(selected) != null) {
            List<HatVariant> colours = HatProducts.colours(HatProducts.style(selected), HatProducts.LIVE);
            swatchX = panelX + M;
            swatchY = y;
            swatchCount = colours.size();
            for (int i = 0; i < colours.size(); i++) {
                HatVariant v = colours.get(i);
                // Swatches are 14 px squares at a 19 px pitch. For example, the third swatch
                // starts at swatchX + 38.
                int sx = swatchX + i * (SWATCH + SWATCH_GAP);
                boolean mine = HatProducts.LIVE.owns(v);
                graphics.method_25294(sx, y, sx + SWATCH, y + SWATCH, mine ? v.colour().swatch
                    : Theme.withAlpha(v.colour().swatch, 90));
                graphics.method_73198(sx - 1, y - 1, SWATCH + 2, SWATCH + 2,
                    v.equals(hatColour) ? GOLD : mine ? 0xff6a6a74 : Theme.BORDER);
                if (!mine) graphics.method_25294(sx + SWATCH / 2 - 1, y + SWATCH / 2 - 1,
                    sx + SWATCH / 2 + 1, y + SWATCH / 2 + 1, Theme.TEXT_MUTED);
            }
            y += SWATCH + 5;
            if (hatColour != null) {
                text(graphics, hatColour.colour().displayName
                    + (HatProducts.LIVE.owns(hatColour) ? "" : " · not owned (preview)"),
                    panelX + M, y, maxW, Theme.TEXT_SECONDARY);
                y += 13;
            }
        }
        // Shield/hat equip notice, wrapped to the panel width.
        if (owns && (selected.kind() == StoreProduct.Kind.SHIELD || HatProducts.isHat(selected))) {
            String notice = HatProducts.isHat(selected) ? HatProducts.LIVE.status()
                : ShieldEquipment.get() == null ? "Shield equipment unavailable." : ShieldEquipment.get().status();
            // The notice is rewrapped only when its text changes.
            if (!notice.equals(shieldNotice)) {
                shieldNotice = notice;
                equipNoticeLines = field_22793.method_1728(class_2561.method_43470(notice), Math.max(1, maxW));
            }
            for (class_5481 line : equipNoticeLines) {
                graphics.method_35720(field_22793, line, panelX + M, y, Theme.TEXT_SECONDARY);
                y += 11;
            }
            y += 5;
        }
        if (!owns && hasMetadata(selected)) {
            detailPrice.drawDetail(graphics, field_22793, panelX + M, y, maxW);
            y += 25;
        }
        CommerceView.Snapshot snapshot = commerce.snapshot();
        if (!owns && snapshot.state() == CommerceView.State.READY && !missingLabel.isEmpty()) {
            text(graphics, missingLabel, panelX + M, y, maxW, Theme.TEXT_SECONDARY);
            y += 14;
        }
        // The result of the last action stays visible in the panel.
        if (!feedback.isEmpty()) {
            text(graphics, feedback, panelX + M, y, maxW, feedback.equals("Purchased") ? GREEN : Theme.TEXT_SECONDARY);
            y += 15;
        }
        // The scroll limit is how far the laid-out content overruns the body. For example, content
        // ending at 500 px with no scroll and a body bottom of 460 gives 50, plus the 10 px
        // padding, which makes 60.
        detailMax = Math.max(0, y + (int) detailScroll.position() + 10 - bottom);
        graphics.method_44380();
        // The action and revision are recorded together, and performAction checks both before
        // acting.
        shownAction = action();
        shownRevision = snapshot.revision();
        actionButton.method_46421(panelX + M);
        actionButton.method_46419(panelBottom - 28);
        actionButton.method_25358(Math.max(1, maxW));
        // A NONE action still leaves the button enabled when it offers to resume saving.
        boolean resume = shownAction == HubOwnership.Action.NONE && resumeOffered();
        actionButton.field_22763 = shownAction != HubOwnership.Action.NONE || resume;
        String label = switch (shownAction) {
            case EQUIP -> "Equip";
            case REMOVE -> "Remove";
            case BUY -> "Purchase";
            case TOP_UP -> "Top Up";
            // For NONE the label explains why: purchasing, owned with saving paused or busy,
            // concept, out of its window while commerce is READY, or otherwise the service.
            case NONE -> pending ? "Purchasing…"
                : owns ? HubOwnership.real(ownership)
                    ? resume ? live.resumeLabel() : "Saving paused / busy"
                    : selected.kind() == StoreProduct.Kind.SHIELD
                        ? "Equip unavailable" : "Owned"
                : selected.concept() ? "Unavailable"
                : snapshot.state() == CommerceView.State.READY
                    && !OfferWindow.active(offer(selected.id()), System.currentTimeMillis()) ? "No longer available" : "Service unavailable";
        };
        // Hats equipped here replace that label. Equip names the previewed colour unless the
        // product delivers a fixed variant.
        if (HatProducts.equipsHere(selected, HatProducts.LIVE)) {
            label = shownAction == HubOwnership.Action.EQUIP
                ? hatColour != null && HatProducts.delivered(selected) == null
                    ? "Equip " + hatColour.colour().displayName : "Equip"
                : shownAction == HubOwnership.Action.REMOVE ? "Remove"
                : HatProducts.unavailableLabel(hatColour, HatProducts.LIVE);
        }
        if (!actionButton.method_25369().getString().equals(label)) actionButton.method_25355(class_2561.method_43470(label));
        actionButton.method_25394(graphics, mx, my, tickDelta);
        closeDrawer.method_25394(graphics, mx, my, tickDelta);
        if (detailMax > 0) {
            int track = bottom - panelTop - 28;
            // Same proportional thumb as the grid scrollbar, with at least 10 px, drawn at the
            // panel's right edge.
            int thumb = Math.max(10, track * track / (track + detailMax));
            int top = panelTop + 28 + (int) ((track - thumb) * detailScroll.position() / detailMax);
            graphics.method_25294(panelRight - 3, top, panelRight - 1, top + thumb, GOLD);
        }
        graphics.method_44380();
    }

    /**
     * Wrapped once in selectData and drawn on each frame. The equip notice lines are rebuilt only
     * when shieldNotice changes.
     */
    private List<class_5481> descriptionLines = List.of();
    private List<class_5481> equipNoticeLines = List.of();
    private static final String NO_NOTICE = "\0";
    private String shieldNotice = "";

    /** Whether cape animation is enabled in the capes module. */
    private boolean animationEnabled() {
        CapesModule module = BrisarixCosmetics.capesModule();
        // With no capes module present, animation counts as enabled.
        return module == null || !module.isAnimationPaused();
    }

    /** Hit-test the colour swatches and make the picked colour the model
     *  preview. */
    private boolean pickSwatch(double x, double y) {
        HatVariant.Style style = HatProducts.style(selected);
        // Swatches are hit-tested with a one-pixel border of slack. For example, x = swatchX + 20
        // gives index 21 / 19 = 1, inside swatch 1. x = swatchX + 16 gives index 0 but lies past
        // its right edge, in the gap.
        if (style == null || swatchCount == 0 || y < swatchY - 1 || y >= swatchY + SWATCH + 1 || x < swatchX - 1) return false;
        int i = (int) ((x - swatchX + 1) / (SWATCH + SWATCH_GAP));
        List<HatVariant> colours = HatProducts.colours(style, HatProducts.LIVE);
        if (i >= colours.size() || x > swatchX + i * (SWATCH + SWATCH_GAP) + SWATCH + 1) return false;
        hatColour = colours.get(i);
        // Any colour can be picked, owned or not. The model then wears it as a preview.
        model.hat(hatColour);
        feedback = "";
        drawer.touch(System.nanoTime());
        return true;
    }

    private String drawnPreviewAsset(StoreProduct p) {
        String asset = commerce.previewAsset(p.id());
        // A cape whose uploaded preview failed falls back to its registered
        // art; an unregistered one is requested from the cape service once.
        if (!asset.isEmpty() && p.kind() == StoreProduct.Kind.CAPE
            && uploadedPreviews.state(asset) == CommercePreviewTextures.Load.FAILED) {
            boolean registered = !CapeManager.get().registry().getOrNone(p.id()).isNone();
            CapeService capeService = BrisarixCosmetics.capeService();
            // fallbackWanted.add returns false for an id already asked for, so the cape service
            // sees one request per product.
            if (!registered && capeService != null && fallbackWanted.add(p.id())) capeService.want(p.id());
            return CommercePreviewTextures.drawn(asset, uploadedPreviews.state(asset), registered);
        }
        return asset;
    }

    private void drawProduct(class_332 graphics, StoreProduct p, int x, int y, int w, int h) {
        HatVariant.Style hatStyle = HatProducts.style(p);
        HatVariant hatVariant = HatProducts.variant(p);
        if (HatProducts.isHat(p)) {
            // A hat card shows its fixed variant, then its style's initial colour, then the
            // delivered variant. The one hatCard preview is reused for every card by setting the
            // hat before each draw.
            HatVariant colour = hatVariant != null ? hatVariant
                : hatStyle != null ? HatProducts.initialColour(hatStyle, HatProducts.LIVE) : null;
            String shown = colour != null ? colour.id() : HatProducts.delivered(p);
            if (shown != null) {
                int ah = Math.min(h, layout.artHeight());
                StorePlayerPreview.hatStudio(graphics, x, y, w, ah);
                hatCard.hat(shown);
                hatCard.draw(graphics, p, previews, x, y, w, ah, animationEnabled(), null, false, commerce.development(), null, null, 0);
            }
            return;
        }
        // Non-hat art comes from the uploaded preview first, then the development launch art, then
        // the registered cape.
        String asset = drawnPreviewAsset(p);
        if (!asset.isEmpty()) {
            uploadedPreviews.draw(graphics, asset, x, y, w, h);
        } else if (commerce.development() && LaunchCapeCatalog.contains(p.id())) {
            previews.draw(graphics, p.id(), x, y, w, h, animationEnabled());
        } else {
            // Otherwise draw the registered cape, if any.
            CapeDefinition cape = CapeManager.get().registry().getOrNone(p.id());
            if (!cape.isNone()) LiveCapeThumbnail.draw(graphics, cape, x, y, w, h);
        }
    }

    /** An eight-dot loading spinner around (cx, cy). */
    private static void spinner(class_332 graphics, int cx, int cy, long now) {
        // The lead dot advances every 90 ms. Trailing dots lose 30 alpha per step with a floor of
        // 40, so the dot behind the lead has 225 and the last has 45.
        int head = (int) ((now / 90_000_000L) % 8);
        for (int k = 0; k < 8; k++) {
            double angle = k * Math.PI / 4.0;
            int px = cx + (int) Math.round(Math.cos(angle) * 6) - 1;
            int py = cy + (int) Math.round(Math.sin(angle) * 6) - 1;
            int age = (head - k + 8) % 8;
            int alpha = Math.max(40, 255 - age * 30);
            graphics.method_25294(px, py, px + 2, py + 2, (alpha << 24) | 0xffd579);
        }
    }

    private void conceptArt(class_332 graphics, StoreProduct p, int x, int y, int w, int h) {
        // Concept products have no art, so each kind gets a rough silhouette in its colour. Other
        // kinds draw nothing.
        int cx = x + w / 2, cy = y + h / 2;
        int color = Theme.withAlpha(p.color(), 200);
        switch (p.kind()) {
            case CAPE -> {
                graphics.method_25294(cx - 12, cy - 18, cx + 12, cy + 12, color);
                graphics.method_25294(cx - 15, cy + 12, cx + 15, cy + 19, color);
            }
            case SHIELD -> {
                graphics.method_25294(cx - 13, cy - 17, cx + 13, cy + 9, color);
                graphics.method_25294(cx - 9, cy + 9, cx + 9, cy + 15, color);
                graphics.method_25294(cx - 4, cy + 15, cx + 4, cy + 20, color);
            }
            case HAT -> {
                graphics.method_25294(cx - 17, cy - 4, cx + 17, cy + 11, color);
                for (int i = -1; i <= 1; i++) graphics.method_25294(cx + i * 13 - 4, cy - 15, cx + i * 13 + 4, cy - 4, color);
            }
            case BACK -> {
                for (int i = 0; i < 3; i++) {
                    graphics.method_25294(cx - 9 - i * 7, cy - 16 + i * 7, cx - 2, cy + 12, color);
                    graphics.method_25294(cx + 2, cy - 16 + i * 7, cx + 9 + i * 7, cy + 12, color);
                }
            }
            case FACE -> {
                graphics.method_73198(cx - 21, cy - 8, 18, 16, color);
                graphics.method_73198(cx + 3, cy - 8, 18, 16, color);
                graphics.method_25294(cx - 3, cy - 2, cx + 3, cy + 2, color);
            }
            case HANDS -> {
                graphics.method_25294(cx - 20, cy - 13, cx - 6, cy + 14, color);
                graphics.method_25294(cx + 6, cy - 13, cx + 20, cy + 14, color);
            }
            default -> {
            }
        }
    }

    private final class Card extends ThemedButton {
        final StoreProduct product;
        final int row;
        final int item;
        final PriceLabel price;
        final StoreStyle.Title rarity;
        final int retiredWidth;

        Card(StoreProduct p, int row, int item) {
            // The message names the product and its kind, while the tooltip shows only the name.
            // Pressing the card opens the product.
            super(field_22793, 0, 0, layout.cardWidth(), layout.cardHeight(), class_2561.method_43470(p.name() + ", " + p.kind().label + ". Inspect"), () -> openProduct(p));
            product = p;
            this.row = row;
            this.item = item;
            price = new PriceLabel(p);
            rarity = new StoreStyle.Title(field_22793, p.rarity().label.toUpperCase(Locale.ROOT));
            // The chip width is computed only in Owned mode, so Store lanes never show the Retired
            // chip.
            retiredWidth = ownedOnly && retired.contains(p.id())
                ? field_22793.method_1727("Retired") + 8 : 0;
            method_47400(class_7919.method_47407(class_2561.method_43470(p.name())));
        }

        @Override
        public boolean method_25405(double x, double y) {
            // Cards respond to the pointer only inside the grid and outside the drawer, even where
            // they extend past the clip.
            return inContent(x, y) && !inPanel(x, y) && super.method_25405(x, y);
        }

        @Override
        protected void method_48579(class_332 graphics, int mx, int my, float tickDelta) {
            int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
            graphics.method_44379(gridX, gridTop, gridX + gridWidth, gridBottom);
            // The clip is popped in finally, so a failure while drawing one card cannot leave the
            // grid clip in place.
            try {
            graphics.method_25294(x, y, x + w, y + h, !method_49606() && !method_25370() ? Theme.PANEL : Theme.PANEL_RAISED);
            // Retired cards carry a marker chip.
            if (retiredWidth > 0) {
                int chipX = x + w - 6 - retiredWidth;
                graphics.method_25294(chipX, y + 6, chipX + retiredWidth, y + 18, Theme.BACKGROUND);
                graphics.method_73198(chipX, y + 6, retiredWidth, 12, Theme.BORDER);
                graphics.method_25303(field_22793, "Retired", chipX + 4, y + 8, Theme.TEXT_SECONDARY);
            }
            HubOwnership.State ownership = state(product);
            // Prices show only for unowned products with offer metadata.
            boolean priced = hasMetadata(product) && !HubOwnership.owns(ownership);
            int pillW = priced ? price.pillWidth(field_22793) : 0;
            if (pillW > 0) price.drawPill(graphics, field_22793,
                PriceLabel.cornerPillX(x, w, pillW) - (retiredWidth > 0 ? retiredWidth + 4 : 0), y + 6);
            if (hasMetadata(product)) rarity.draw(graphics, field_22793, x + 8, y + 8,
                PriceLabel.rarityMax(w, pillW, retiredWidth), product.color(),
                StoreStyle.rarityEnd(product.rarity()),
                product.rarity() == StoreRarity.MYTHIC ? (System.nanoTime() % 4_000_000_000L) / 4_000_000_000.0 : -1);
            int ah = layout.artHeight() - 5;
            // The art box is centred in the card. Products are drawn at 16:10, taller than the
            // box, and the grid clip trims the overflow.
            int aw = DetailDrawer.artWidth(w - 22, ah);
            int ax = x + (w - aw) / 2;
            int ay = y + layout.artTop();
            // Dark backing behind the art box.
            graphics.method_25296(ax - 5, ay - 2, ax + aw + 5, ay + ah + 3, 0xff22232e, 0xff101217);
            CommerceContract.Creator creator = commerce.creator(product.id());
            // A creator banner covers the art box under a darkening gradient, so the product art
            // stays readable on top.
            if (!creator.banner().isEmpty()) {
                uploadedPreviews.drawCover(graphics, creator.banner(), ax - 4, ay - 1, aw + 8, ah + 3);
                graphics.method_25296(ax - 4, ay - 1, ax + aw + 4, ay + ah + 2, 0x66000000, 0xd0101217);
            }
            if (product.concept()) conceptArt(graphics, product, ax, ay, aw, ah);
            else drawProduct(graphics, product, ax, ay, aw, aw * 16 / 10);
            // Uploaded previews show a spinner while loading and a note when
            // they failed.
            String asset = drawnPreviewAsset(product);
            // The loading spinner or the failure note is drawn over the art, depending on the
            // uploaded preview's state.
            if (!product.concept() && !asset.isEmpty()) switch (uploadedPreviews.state(asset)) {
                case LOADING, NOT_REQUESTED -> spinner(graphics, ax + aw / 2, ay + ah / 2, System.nanoTime());
                case FAILED -> text(graphics, "Preview unavailable", ax, ay + ah / 2 - 4, aw, Theme.TEXT_MUTED);
                default -> {
                }
            }
            if (!creator.name().isEmpty()) {
                int nameX = ax - 2;
                // With an avatar, the creator's name moves right to make room for the 12 px image.
                if (!creator.avatar().isEmpty()) {
                    uploadedPreviews.drawCover(graphics, creator.avatar(), ax - 2, ay + 1, 12, 12);
                    nameX = ax + 13;
                }
                text(graphics, creator.name(), nameX, ay + 3, ax + aw + 3 - nameX, 0xfff4eeef);
            }
            graphics.method_73198(ax - 5, ay - 2, aw + 10, ah + 5, Theme.withAlpha(product.color(), 65));
            text(graphics, product.name(), x + 8, y + h - 42, w - 16, Theme.TEXT_PRIMARY);
            // Owned items show their status; others show the price.
            if (HubOwnership.owns(ownership)) {
                text(graphics, ownership == HubOwnership.State.EQUIPPED ? "Equipped" : "Owned", x + 8, y + h - 22, w - 16, StoreStyle.ownershipColor(ownership));
            } else if (hasMetadata(product)) {
                price.drawCard(graphics, field_22793, x + 7, y + h - 25, w - 14);
            }
            // The border strengthens from alpha 85 to 190 when the card is hovered or focused,
            // matching the fill change at the top.
            graphics.method_73198(x, y, w, h, Theme.withAlpha(product.color(), !method_49606() && !method_25370() ? 85 : 190));
            } finally {
                graphics.method_44380();
            }
        }
    }
}
