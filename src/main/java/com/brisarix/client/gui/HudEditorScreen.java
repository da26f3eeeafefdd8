/*
 * Runs an on-screen editor for the HUD. Each frame it dims the game and draws every visible
 * element at its laid-out position with an outline, plus four corner handles on resizable,
 * unlocked elements. It then draws two centred banner buttons, a hint line and a notification bell
 * on top. A mouse press goes first to the bell, then through HudEditorRules.clickTarget to an
 * element, the cosmetics banner or the modules banner. Drags move or rescale the grabbed element
 * through HudLayout, with optional HudSnapEngine snapping, and release saves the whole config.
 * Banner presses only start a feedback animation; the tick method switches screens once a feedback
 * reports its activation.
 */
package com.brisarix.client.gui;

import com.brisarix.client.audio.ModulesBannerSound;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.component.EasedValue;
import com.brisarix.client.gui.component.ModulesBannerFeedback;
import com.brisarix.client.hud.CooldownsHudElement;
import com.brisarix.client.hud.HudElement;
import com.brisarix.client.hud.HudLayout;
import com.brisarix.client.hud.ScoreboardHudElement;
import com.brisarix.client.notify.AnnouncementService;
import com.brisarix.client.notify.NotificationBell;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_407;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Interactive HUD editor. Every
 * registered {@link HudElement} is rendered with its current scale and an
 * editor outline; drag any element to reposit it (relative-anchored, so the
 * layout scales with the window), drag a corner handle to resize it, or
 * double-click a module element to jump to that module's settings. Holding a
 * snap modifier aligns edges and centers to nearby elements and the game-window
 * edges with live guides; Escape closes the editor.
 */
public class HudEditorScreen extends class_437 {
    /**
     * Translucent black (alpha 0x66 of 0xFF) filled over the whole screen before anything else, so
     * the game behind the editor is dimmed but still visible.
     */
    private static final int COLOR_DIM = 0x66000000;
    /** Edge length of a resize corner handle, in pixels. */
    private static final int HANDLE_SIZE = 6;
    /** How close (pixels) a dragged edge must be to snap to a target. */
    private static final int SNAP_THRESHOLD = 6;

    /**
     * Drawn centred on the screen, 16 pixels above the bottom edge, in the secondary text colour.
     */
    private static final String HINT = "Drag to move · Hold Ctrl/Shift to snap · Resize from corners · Esc to close";
    /**
     * Size of the modules banner, which modulesButtonBounds centres on the screen in both axes.
     */
    private static final int MODULES_BUTTON_WIDTH = 240;
    private static final int MODULES_BUTTON_HEIGHT = 72;
    /**
     * The sprite id is what gets drawn, while the matching file path is only probed for existence
     * during setup to choose between the sprite and the drawn fallback.
     */
    private static final class_2960 MODULES_BANNER_SPRITE = class_2960.method_60655("brisarix-client", "modules_banner");
    private static final class_2960 MODULES_BANNER_FILE = class_2960.method_60655("brisarix-client",
            "textures/gui/sprites/modules_banner.png");
    private static final class_2960 COSMETICS_BANNER_SPRITE = class_2960.method_60655("brisarix-client",
            "cosmetics_banner");
    private static final class_2960 COSMETICS_BANNER_FILE = class_2960.method_60655("brisarix-client",
            "textures/gui/sprites/cosmetics_banner.png");
    /**
     * The cosmetics banner is horizontally centred and placed this gap below a point 78% of the
     * way down the modules banner, not below its full bounds.
     */
    private static final int COSMETICS_BUTTON_WIDTH = 168;
    private static final int COSMETICS_BUTTON_HEIGHT = 37;
    private static final int COSMETICS_BUTTON_GAP = 4;

    /** The element currently being moved, or {@code null} between drags. */
    private HudElement dragging;
    /**
     * Cursor position minus the element's top-left at press time, so the element keeps its grab
     * point instead of jumping to the cursor. Example: pressing at x=130 on an element at x=100
     * gives 30, and a later cursor x of 200 places the element at 170.
     */
    private double dragOffsetX;
    private double dragOffsetY;

    /** The element currently being resized, or {@code null} between resizes. */
    private HudElement resizing;
    /** Which corner handle is being dragged during a resize. */
    private Corner resizing_corner;
    /** The fixed screen-space corner opposite the handle being dragged (anchor). */
    private int resizeAnchorX;
    /**
     * Vertical counterpart of resizeAnchorX; it equals the element's bottom edge for top handles
     * and its top edge for bottom handles.
     */
    private int resizeAnchorY;
    /**
     * Unscaled content size sampled when a resize starts; applyResize divides by the width to get
     * the new scale and returns early when it is zero or negative.
     */
    private int resizeStartContentWidth;
    private int resizeStartContentHeight;

    /**
     * Identifies one of the four resize handles; resizeHandleAt tests the corners in declaration
     * order, which decides ties on small elements.
     */
    private enum Corner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /**
     * One feedback per clickable action: the modules banner, the cosmetics banner and the bell's
     * store action. They are reassigned during setup and removal, so a press left pending from an
     * earlier showing is dropped.
     */
    private ModulesBannerFeedback bannerFeedback = new ModulesBannerFeedback();
    private ModulesBannerFeedback cosmeticsFeedback = new ModulesBannerFeedback();
    private ModulesBannerFeedback storeFeedback = new ModulesBannerFeedback();
    /**
     * Eases the banners between shown and faded; its update result is turned into bannerAlpha on
     * every render.
     */
    private final EasedValue bannerFade = new EasedValue(150L, false);
    /**
     * Alpha applied to both banners and their labels; it starts fully opaque and is recomputed at
     * the start of every render.
     */
    private int bannerAlpha = 255;
    /**
     * Set during setup from whether the banner texture file exists; it selects sprite drawing and
     * a 2-pixel-inset hitbox, otherwise a drawn panel with the full bounds as hitbox.
     */
    private boolean modulesArt;
    private boolean cosmeticsArt;
    /**
     * The store action does not switch screens itself; it begins a press on storeFeedback, and the
     * tick opens CosmeticsScreen once that press activates. Links go to class_407.method_61033
     * with this screen passed along.
     */
    private final NotificationBell bell = new NotificationBell(
            AnnouncementService.shared(),
            new NotificationBell.Actions() {
                @Override public void openStore() { storeFeedback.beginPress(); }

                @Override public void openLink(URI link) { class_407.method_61033(HudEditorScreen.this, link); }
            });

    /** Screen-space X of the snap guide line currently shown, or {@code null}. */
    private Integer activeGuideX;
    /**
     * Row of the horizontal snap guide; both guide fields are cleared at the start of each drag or
     * resize step and on release.
     */
    private Integer activeGuideY;

    public HudEditorScreen() {
        // Fixed literal title for this screen.
        super(class_2561.method_43470("HUD Editor"));
    }

    /** Whether the HUD editor is the current screen. */
    public static boolean isEditing() {
        // Checks the client's current screen field by type, so it works without a reference to any
        // editor instance.
        return class_310.method_1551().field_1755 instanceof HudEditorScreen;
    }

    @Override
    protected void method_25426() {
        bannerFeedback = new ModulesBannerFeedback();
        cosmeticsFeedback = new ModulesBannerFeedback();
        storeFeedback = new ModulesBannerFeedback();
        modulesArt = field_22787.method_1478().method_14486(MODULES_BANNER_FILE).isPresent();
        cosmeticsArt = field_22787.method_1478().method_14486(COSMETICS_BANNER_FILE).isPresent();
        bell.resize(field_22793, field_22789, field_22790);
        AnnouncementService.shared().onHudEditorOpened();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Only one screen change happens per tick, and the modules banner is checked first. The ||
        // short-circuits, so when cosmetics activates, storeFeedback is not consumed on that tick.
        // Modules opens a ClientScreen with no parent, while both cosmetics and store open
        // CosmeticsScreen with this editor as its parent.
        if (bannerFeedback.consumeActivation(System.nanoTime())) {
            field_22787.method_1507(new ClientScreen());
        } else if (cosmeticsFeedback.consumeActivation(System.nanoTime())
                || storeFeedback.consumeActivation(System.nanoTime())) {
            field_22787.method_1507(new CosmeticsScreen(this));
        }
    }

    @Override
    public void method_25432() {
        // Fresh feedbacks here mean an activation still pending when the screen is removed cannot
        // fire later, and the bell's popover is closed before the superclass teardown.
        bannerFeedback = new ModulesBannerFeedback();
        cosmeticsFeedback = new ModulesBannerFeedback();
        storeFeedback = new ModulesBannerFeedback();
        bell.close();
        super.method_25432();
    }

    private Rect modulesButtonBounds() {
        // Centres the banner; for example, on a 480x270 screen x = (480-240)/2 = 120 and y =
        // (270-72)/2 = 99.
        int x = (field_22789 - MODULES_BUTTON_WIDTH) / 2;
        int y = (field_22790 - MODULES_BUTTON_HEIGHT) / 2;
        return new Rect(x, y, MODULES_BUTTON_WIDTH, MODULES_BUTTON_HEIGHT);
    }

    private Rect cosmeticsButtonBounds() {
        Rect modules = modulesButtonBounds();
        // Uses 78% of the modules height rather than its full height. Continuing the 480x270
        // example, round(72*0.78) = 56 gives artBottom 155, so the cosmetics top is 159, which
        // lies above the modules bounds' bottom at 171.
        int artBottom = modules.y + Math.round(modules.height * 0.78F);
        return new Rect((field_22789 - COSMETICS_BUTTON_WIDTH) / 2,
                artBottom + COSMETICS_BUTTON_GAP,
                COSMETICS_BUTTON_WIDTH,
                COSMETICS_BUTTON_HEIGHT);
    }

    private Rect cosmeticsButtonHitbox() {
        Rect bounds = cosmeticsButtonBounds();
        // Shrinks the clickable area by 4 pixels on every side; Math.max keeps it at least 1 pixel
        // in each dimension for tiny buttons.
        int inset = 4;
        return new Rect(bounds.x + inset, bounds.y + inset,
                Math.max(1, bounds.width - inset * 2),
                Math.max(1, bounds.height - inset * 2));
    }

    /**
     * Screen rectangle whose containment test is half-open: the left and top edges are inside, the
     * right and bottom edges are not.
     */
    private record Rect(int x, int y, int width, int height) {
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Later draws cover earlier ones, so the order is: dim, elements, guides, banners, hint,
        // bell, and then the superclass widgets.
        context.method_25294(0, 0, field_22789, field_22790, COLOR_DIM);

        // While the cursor is over the bell, no element counts as hovered or grabbable, and both
        // banners are treated as covered.
        boolean overBell = bell.covers(mouseX, mouseY);
        HudElement hovered = overBell ? null : elementAt(mouseX, mouseY);
        HudElement grabbable = overBell ? null : elementOrHandleAt(mouseX, mouseY);
        // Banners fade while a drag or resize is active, or while the grabbable element under the
        // cursor overlaps either banner hitbox, so the banners do not hide what is being edited.
        bannerAlpha = HudEditorRules.bannerAlpha(bannerFade.update(HudEditorRules.bannersFaded(
                dragging != null || resizing != null,
                grabbable != null && overlapsBanner(grabbable))));

        for (HudElement element : Brisarix.hud().getElements()) {
            if (!element.isVisible()) {
                continue;
            }
            // Layout is recomputed from each element every frame, so boxes follow window size and
            // scale changes without any caching.
            int x = HudLayout.pixelX(element, field_22787);
            int y = HudLayout.pixelY(element, field_22787);
            int w = HudLayout.scaledWidth(element, field_22787);
            int h = HudLayout.scaledHeight(element, field_22787);
            HudLayout.renderScaled(context, element, field_22787, x, y);

            // Hovered, dragged and resized elements get a full-brightness outline; all others get
            // the same colour at alpha 0x80.
            boolean isHovered = element == hovered || element == resizing || element == dragging;
            drawOutline(context, x, y, w, h,
                    isHovered ? Theme.ACCENT_BRIGHT : Theme.withAlpha(Theme.ACCENT_BRIGHT, 0x80));
            // Same condition resizeHandleAt uses, so handles are drawn exactly where they can be
            // grabbed; each one is offset by half its size to sit centred on its corner.
            if (element.isResizable() && !element.isPositionLocked()) {
                drawHandle(context, x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2);
                drawHandle(context, x + w - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2);
                drawHandle(context, x - HANDLE_SIZE / 2, y + h - HANDLE_SIZE / 2);
                drawHandle(context, x + w - HANDLE_SIZE / 2, y + h - HANDLE_SIZE / 2);
            }
        }

        // Alignment guides, while a snap modifier is held and a snap is live.
        if (snapHeld()) {
            int guide = Theme.withAlpha(Theme.ACCENT_BRIGHT, 0xB0);
            if (activeGuideX != null) {
                context.method_25294(activeGuideX, 0, activeGuideX + 1, field_22790, guide);
            }
            if (activeGuideY != null) {
                context.method_25294(0, activeGuideY, field_22789, activeGuideY + 1, guide);
            }
        }

        renderModulesButton(context, mouseX, mouseY, overBell || grabbable != null);
        renderCosmeticsButton(context, mouseX, mouseY, overBell || grabbable != null);
        context.method_27534(field_22793, class_2561.method_43470(HINT), field_22789 / 2, field_22790 - 16, Theme.TEXT_SECONDARY);
        // The store action has no banner of its own, but its feedback is still advanced every
        // frame, with no hover and zero offsets.
        storeFeedback.update(System.nanoTime(), false, 0, 0);
        bell.render(context, mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderCosmeticsButton(class_332 context, int mouseX, int mouseY, boolean covered) {
        Rect bounds = cosmeticsButtonBounds();
        // Covered means the cursor is over the bell or an element; hover is also suppressed below
        // during a drag or resize.
        boolean hovered = !covered && cosmeticsButtonHitbox().contains(mouseX, mouseY);
        // The last two arguments are the cursor offset from the button centre, scaled so each edge
        // maps to ±1. For example, the centre gives 0 and the right edge gives 1; points outside
        // the button go past ±1.
        cosmeticsFeedback.update(System.nanoTime(),
                hovered && dragging == null && resizing == null,
                (mouseX - bounds.x - bounds.width * 0.5F) / (bounds.width * 0.5F),
                (mouseY - bounds.y - bounds.height * 0.5F) / (bounds.height * 0.5F));
        // With art, drawing is delegated to the feedback using the current alpha. Otherwise a flat
        // panel, an accent border from method_73198 and a centred label are drawn without the
        // feedback's scale animation.
        if (cosmeticsArt) {
            cosmeticsFeedback.draw(context, COSMETICS_BANNER_SPRITE, bounds.x, bounds.y, bounds.width, bounds.height, bannerAlpha);
            return;
        }
        context.method_25294(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height,
                HudEditorRules.scaleAlpha(hovered ? Theme.PANEL_RAISED : Theme.PANEL, bannerAlpha));
        context.method_73198(bounds.x, bounds.y, bounds.width, bounds.height,
                Theme.withAlpha(Theme.ACCENT, bannerAlpha));
        context.method_27534(field_22793, class_2561.method_43470("COSMETICS"),
                bounds.x + bounds.width / 2, bounds.y + (bounds.height - field_22793.field_2000) / 2,
                Theme.withAlpha(Theme.ACCENT_BRIGHT, bannerAlpha));
    }

    private void renderModulesButton(class_332 context, int mouseX, int mouseY, boolean covered) {
        Rect bounds = modulesButtonBounds();
        // Hover is tested on the hitbox, which is inset only when the sprite art is used.
        boolean hovered = !covered && modulesButtonHitbox().contains(mouseX, mouseY);
        bannerFeedback.update(System.nanoTime(),
                hovered && dragging == null && resizing == null,
                (mouseX - bounds.x - bounds.width * 0.5F) / (bounds.width * 0.5F),
                (mouseY - bounds.y - bounds.height * 0.5F) / (bounds.height * 0.5F));
        if (modulesArt) {
            bannerFeedback.draw(context, MODULES_BANNER_SPRITE, bounds.x, bounds.y,
                    bounds.width, bounds.height, bannerAlpha);
            return;
        }
        // The drawn fallback is scaled about its centre: translate to the centre, apply the
        // feedback's scale factors, and translate back, so the panel grows and shrinks in place.
        // The popMatrix at the end must match this push.
        context.method_51448().pushMatrix();
        context.method_51448().translate(
                bounds.x + bounds.width * 0.5F,
                bounds.y + bounds.height * 0.5F);
        context.method_51448().scale(bannerFeedback.scaleX(), bannerFeedback.scaleY());
        context.method_51448().translate(
                -bounds.x - bounds.width * 0.5F,
                -bounds.y - bounds.height * 0.5F);

        int accent = Theme.withAlpha(Theme.ACCENT, bannerAlpha);
        int glow = HudEditorRules.scaleAlpha(Theme.ACCENT_GLOW, bannerAlpha);
        context.method_25294(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height,
                HudEditorRules.scaleAlpha(hovered ? Theme.PANEL_RAISED : Theme.PANEL, bannerAlpha));
        // Four 1-pixel accent strips along the inside edges of the bounds.
        context.method_25294(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + 1, accent);
        context.method_25294(bounds.x, bounds.y + bounds.height - 1,
                bounds.x + bounds.width, bounds.y + bounds.height, accent);
        context.method_25294(bounds.x, bounds.y, bounds.x + 1, bounds.y + bounds.height, accent);
        context.method_25294(bounds.x + bounds.width - 1, bounds.y,
                bounds.x + bounds.width, bounds.y + bounds.height, accent);
        // Hover adds a 2-pixel glow ring just outside the bounds; its top and bottom strips run 2
        // pixels past each side to fill the corners.
        if (hovered) {
            context.method_25294(bounds.x - 2, bounds.y - 2,
                    bounds.x + bounds.width + 2, bounds.y, glow);
            context.method_25294(bounds.x - 2, bounds.y + bounds.height,
                    bounds.x + bounds.width + 2, bounds.y + bounds.height + 2, glow);
            context.method_25294(bounds.x - 2, bounds.y,
                    bounds.x, bounds.y + bounds.height, glow);
            context.method_25294(bounds.x + bounds.width, bounds.y,
                    bounds.x + bounds.width + 2, bounds.y + bounds.height, glow);
        }
        // The y position centres one line of text whose height is field_22793.field_2000.
        context.method_27534(field_22793, class_2561.method_43470("BRISARIX'S MODULES"),
                bounds.x + bounds.width / 2, bounds.y + (bounds.height - field_22793.field_2000) / 2,
                Theme.withAlpha(Theme.ACCENT_BRIGHT, bannerAlpha));
        context.method_51448().popMatrix();
    }

    private Rect modulesButtonHitbox() {
        Rect bounds = modulesButtonBounds();
        // The drawn fallback is clickable across its full bounds, while the sprite art is inset by
        // 2 pixels on each side.
        if (!modulesArt) {
            return bounds;
        }
        int inset = 2;
        return new Rect(bounds.x + inset, bounds.y + inset,
            Math.max(1, bounds.width - inset * 2),
            Math.max(1, bounds.height - inset * 2));
    }

    /**
     * The x and y given are the handle's top-left; callers subtract half of HANDLE_SIZE to centre
     * it on a corner.
     */
    private void drawHandle(class_332 context, int x, int y) {
        context.method_25294(x, y, x + HANDLE_SIZE, y + HANDLE_SIZE, Theme.ACCENT_BRIGHT);
    }

    private void drawOutline(class_332 context, int x, int y, int w, int h, int color) {
        // Four 1-pixel strips just outside the element box. The top and bottom strips extend from
        // x-1 to x+w+1, so the corners are covered.
        context.method_25294(x - 1, y - 1, x + w + 1, y, color);
        context.method_25294(x - 1, y + h, x + w + 1, y + h + 1, color);
        context.method_25294(x - 1, y - 1, x, y + h + 1, color);
        context.method_25294(x + w, y - 1, x + w + 1, y + h + 1, color);
    }

    /** Topmost visible element whose drawn box contains the point, if any. */
    private HudElement elementAt(double mouseX, double mouseY) {
        List<HudElement> elements = Brisarix.hud().getElements();
        // Walks the list backwards because later elements are drawn on top, so the visually
        // topmost element wins.
        for (int index = elements.size() - 1; index >= 0; index--) {
            HudElement element = elements.get(index);
            if (element.isVisible() && containsPoint(element, mouseX, mouseY)) {
                return element;
            }
        }
        return null;
    }

    /** Which corner handle of an element the point hits (with halo), or {@code null}. */
    private Corner resizeHandleAt(HudElement element, double mouseX, double mouseY) {
        if (!element.isResizable() || element.isPositionLocked()) {
            return null;
        }
        int x = HudLayout.pixelX(element, field_22787);
        int y = HudLayout.pixelY(element, field_22787);
        int w = HudLayout.scaledWidth(element, field_22787);
        int h = HudLayout.scaledHeight(element, field_22787);
        // The hit zone is HANDLE_SIZE on each side of the edge, a 12-pixel band that is wider than
        // the 6-pixel drawn handle. For example, with x=100 the left band covers 94 to just under
        // 106. On elements narrower or shorter than 12 pixels, opposite bands overlap, and the
        // check order gives preference to the top and left corners.
        int reach = HANDLE_SIZE;
        boolean left = mouseX >= x - reach && mouseX < x + reach;
        boolean right = mouseX >= x + w - reach && mouseX < x + w + reach;
        boolean top = mouseY >= y - reach && mouseY < y + reach;
        boolean bottom = mouseY >= y + h - reach && mouseY < y + h + reach;
        if (top && left) {
            return Corner.TOP_LEFT;
        }
        if (top && right) {
            return Corner.TOP_RIGHT;
        }
        if (bottom && left) {
            return Corner.BOTTOM_LEFT;
        }
        if (bottom && right) {
            return Corner.BOTTOM_RIGHT;
        }
        return null;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // While any banner press is pending, every click is swallowed, so nothing else can start
        // before the tick switches screens.
        if (bannerFeedback.isPending() || cosmeticsFeedback.isPending() || storeFeedback.isPending()) {
            return true;
        }
        // The bell sees the click first; any result other than IGNORED consumes it, and only
        // ACTIVATED plays the sound.
        NotificationBell.Result bellResult = bell.mouseClicked(click.comp_4798(), click.comp_4799());
        if (bellResult != NotificationBell.Result.IGNORED) {
            if (bellResult == NotificationBell.Result.ACTIVATED) {
                field_22787.method_1483().method_4873(class_1109.method_47978(
                        class_3417.field_15015, 1.0F));
            }
            return true;
        }
        // Hit-tests handles as well as bodies, so a handle sticking out past the box still grabs
        // its element. HudEditorRules.clickTarget then settles priority among the element, the
        // cosmetics banner and the modules banner.
        HudElement grabbed = elementOrHandleAt(click.comp_4798(), click.comp_4799());
        HudEditorRules.ClickTarget target = HudEditorRules.clickTarget(
                grabbed != null,
                cosmeticsButtonHitbox().contains(click.comp_4798(), click.comp_4799()),
                modulesButtonHitbox().contains(click.comp_4798(), click.comp_4799()));
        return switch (target) {
            case ELEMENT -> pressElement(grabbed, click, doubleClick);
            case COSMETICS -> {
                // The sound plays only when beginPress accepts the press; the click is consumed
                // either way.
                if (cosmeticsFeedback.beginPress()) {
                    field_22787.method_1483().method_4873(new ModulesBannerSound());
                }
                yield true;
            }
            case MODULES -> {
                if (bannerFeedback.beginPress()) {
                    field_22787.method_1483().method_4873(new ModulesBannerSound());
                }
                yield true;
            }
            // A click that hits nothing is passed to the superclass.
            default -> super.method_25402(click, doubleClick);
        };
    }

    private boolean pressElement(HudElement element, class_11909 click, boolean doubleClick) {
        // Handles are checked before double-click and lock. resizeHandleAt returns null for locked
        // elements, so those fall through to the double-click check.
        Corner corner = resizeHandleAt(element, click.comp_4798(), click.comp_4799());
        if (corner != null) {
            beginResize(element, corner);
            return true;
        }
        // A double-click on an element tied to a module opens that module's settings, even when
        // the element is locked in place.
        if (doubleClick && element.getModule() != null) {
            field_22787.method_1507(new ClientScreen(element.getModule()));
            return true;
        }
        // A click on a locked element is consumed without starting a drag, so release does not
        // save.
        if (element.isPositionLocked()) {
            return true;
        }
        int x = HudLayout.pixelX(element, field_22787);
        int y = HudLayout.pixelY(element, field_22787);
        dragging = element;
        dragOffsetX = click.comp_4798() - x;
        dragOffsetY = click.comp_4799() - y;
        return true;
    }

    /** Topmost element hit by the point including its resize handles, if any. */
    private HudElement elementOrHandleAt(double mouseX, double mouseY) {
        // Same reverse, topmost-first walk as elementAt, but the resize handle zones also count as
        // hits.
        List<HudElement> elements = Brisarix.hud().getElements();
        for (int index = elements.size() - 1; index >= 0; index--) {
            HudElement element = elements.get(index);
            if (element.isVisible()
                    && (resizeHandleAt(element, mouseX, mouseY) != null
                    || containsPoint(element, mouseX, mouseY))) {
                return element;
            }
        }
        return null;
    }

    /** Whether the pointer is over an element's rectangular body. */
    private boolean containsPoint(HudElement element, double mouseX, double mouseY) {
        int x = HudLayout.pixelX(element, field_22787);
        int y = HudLayout.pixelY(element, field_22787);
        // Half-open like Rect.contains: the right and bottom edges of the scaled box are outside.
        return mouseX >= x && mouseX < x + HudLayout.scaledWidth(element, field_22787)
                && mouseY >= y && mouseY < y + HudLayout.scaledHeight(element, field_22787);
    }

    /**
     * Tests against the banner hitboxes, not their full bounds, so it agrees with what a click
     * would hit.
     */
    private boolean overlapsBanner(HudElement element) {
        int x = HudLayout.pixelX(element, field_22787);
        int y = HudLayout.pixelY(element, field_22787);
        int w = HudLayout.scaledWidth(element, field_22787);
        int h = HudLayout.scaledHeight(element, field_22787);
        Rect modules = modulesButtonHitbox();
        Rect cosmetics = cosmeticsButtonHitbox();
        return HudEditorRules.overlaps(x, y, w, h,
                modules.x, modules.y, modules.width, modules.height)
                || HudEditorRules.overlaps(x, y, w, h,
                cosmetics.x, cosmetics.y, cosmetics.width, cosmetics.height);
    }

    /** Starts a resize, anchoring the corner opposite the dragged handle. */
    private void beginResize(HudElement element, Corner corner) {
        // Stores the unscaled content size but computes the anchor from the scaled on-screen box.
        // For example, grabbing TOP_LEFT on a box at x=100 with w=50 fixes the anchor at x=150.
        resizing = element;
        resizing_corner = corner;
        resizeStartContentWidth = element.getWidth(field_22787);
        resizeStartContentHeight = element.getHeight(field_22787);
        int x = HudLayout.pixelX(element, field_22787);
        int y = HudLayout.pixelY(element, field_22787);
        int w = HudLayout.scaledWidth(element, field_22787);
        int h = HudLayout.scaledHeight(element, field_22787);
        resizeAnchorX = switch (corner) {
            case TOP_LEFT, BOTTOM_LEFT -> x + w;
            case TOP_RIGHT, BOTTOM_RIGHT -> x;
        };
        resizeAnchorY = switch (corner) {
            case TOP_LEFT, TOP_RIGHT -> y + h;
            case BOTTOM_LEFT, BOTTOM_RIGHT -> y;
        };
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // The bell gets the drag first and only receives the y coordinate.
        if (bell.mouseDragged(click.comp_4799())) {
            return true;
        }
        if (resizing != null) {
            // Zero-movement drag events change nothing, so they return early before any anchor is
            // released.
            if (deltaX == 0 && deltaY == 0) {
                return true;
            }
            // The scoreboard is detached from its vanilla anchor before its scale or position is
            // changed.
            if (resizing instanceof ScoreboardHudElement scoreboard) {
                scoreboard.releaseVanillaAnchor(field_22787);
            }
            applyResize(click.comp_4798(), click.comp_4799());
            return true;
        }
        if (dragging == null) {
            return super.method_25403(click, deltaX, deltaY);
        }
        if (deltaX == 0 && deltaY == 0) {
            return true;
        }
        if (dragging instanceof ScoreboardHudElement scoreboard) {
            scoreboard.releaseVanillaAnchor(field_22787);
        }
        if (dragging instanceof CooldownsHudElement cooldowns) {
            cooldowns.releaseCrosshairAnchor(field_22787);
        }
        class_310 client = field_22787;
        int w = HudLayout.scaledWidth(dragging, client);
        int h = HudLayout.scaledHeight(dragging, client);
        // New top-left is the cursor minus the grab offset, rounded and then clamped into the
        // window. For example, with a window width of 480 and w=100, maxX is 380, so 420 clamps to
        // 380. When the element is wider than the window, maxX is 0 and the element is pinned to
        // the left edge.
        int newX = (int) Math.round(click.comp_4798() - dragOffsetX);
        int newY = (int) Math.round(click.comp_4799() - dragOffsetY);
        int maxX = Math.max(client.method_22683().method_4486() - w, 0);
        int maxY = Math.max(client.method_22683().method_4502() - h, 0);
        newX = Math.max(0, Math.min(maxX, newX));
        newY = Math.max(0, Math.min(maxY, newY));

        activeGuideX = null;
        activeGuideY = null;
        // The snapped position is clamped again because a snap target can lie outside the allowed
        // range; the guide lines come straight from the snap result.
        if (snapHeld()) {
            HudSnapEngine.Result snap = HudSnapEngine.snap(
                    new HudSnapEngine.Rect(newX, newY, w, h),
                    client.method_22683().method_4486(), client.method_22683().method_4502(),
                    otherElementRects(dragging), SNAP_THRESHOLD);
            newX = Math.max(0, Math.min(maxX, snap.x()));
            newY = Math.max(0, Math.min(maxY, snap.y()));
            activeGuideX = snap.guideX();
            activeGuideY = snap.guideY();
        }

        // Stored in normalized form through HudLayout using the element's size, so the position is
        // relative rather than an absolute pixel value.
        dragging.setNormalizedPosition(HudLayout.normalizeX(newX, w, client), HudLayout.normalizeY(newY, h, client));
        return true;
    }

    /** Applies a corner drag: the cursor sets the new corner, the opposite corner stays fixed. */
    private void applyResize(double mouseX, double mouseY) {
        // A zero or negative content width would make the scale undefined, so the resize is
        // skipped.
        if (resizeStartContentWidth <= 0) {
            return;
        }
        activeGuideX = null;
        activeGuideY = null;
        // Snap the dragged corner to nearby elements / window bounds: cursor
        // (=new corner) → snap → scale that follows.
        if (snapHeld()) {
            HudSnapEngine.PointResult snap = HudSnapEngine.snapPoint(mouseX, mouseY,
                    field_22787.method_22683().method_4486(), field_22787.method_22683().method_4502(),
                    otherElementRects(resizing), SNAP_THRESHOLD);
            mouseX = snap.x();
            mouseY = snap.y();
            activeGuideX = snap.guideX();
            activeGuideY = snap.guideY();
        }

        // Distance from the fixed anchor to the cursor, signed so that crossing the anchor gives a
        // negative value. For example, with TOP_LEFT, anchorX=150 and the cursor at 90, the width
        // is 60, and with a content width of 40 the new scale is 1.5. Only the horizontal distance
        // drives the scale, so the aspect ratio is preserved.
        double signedWidth = switch (resizing_corner) {
            case TOP_LEFT, BOTTOM_LEFT -> resizeAnchorX - mouseX;
            case TOP_RIGHT, BOTTOM_RIGHT -> mouseX - resizeAnchorX;
        };
        double newScale = signedWidth / resizeStartContentWidth;
        resizing.setScale(newScale);

        // Re-derive the top-left from the (possibly clamped) scale so the
        // opposite corner — and the scaled extent clamp — hold exactly.
        double appliedScale = resizing.getScale();
        // Continuing the example: at scale 1.5, a 40x20 content size becomes 60x30, so TOP_LEFT
        // yields newX = 150 - 60 = 90 and newY = anchorY - 30.
        int newWidth = (int) Math.round(resizeStartContentWidth * appliedScale);
        int newHeight = (int) Math.round(resizeStartContentHeight * appliedScale);
        int newX = switch (resizing_corner) {
            case TOP_LEFT, BOTTOM_LEFT -> resizeAnchorX - newWidth;
            case TOP_RIGHT, BOTTOM_RIGHT -> resizeAnchorX;
        };
        int newY = switch (resizing_corner) {
            case TOP_LEFT, TOP_RIGHT -> resizeAnchorY - newHeight;
            case BOTTOM_LEFT, BOTTOM_RIGHT -> resizeAnchorY;
        };
        class_310 client = field_22787;
        int maxX = Math.max(client.method_22683().method_4486() - newWidth, 0);
        int maxY = Math.max(client.method_22683().method_4502() - newHeight, 0);
        // Clamping keeps the box inside the window; when it hits an edge, the clamp wins over the
        // anchor, and the opposite corner shifts.
        newX = Math.max(0, Math.min(maxX, newX));
        newY = Math.max(0, Math.min(maxY, newY));
        resizing.setNormalizedPosition(HudLayout.normalizeX(newX, newWidth, client), HudLayout.normalizeY(newY, newHeight, client));
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // The bell gets the release first.
        if (bell.mouseReleased()) {
            return true;
        }
        // The end of any drag or resize clears all interaction state and saves modules, keybinds
        // and HUD together. A press on an unlocked element sets dragging, so even a click without
        // movement leads to a save here.
        if (dragging != null || resizing != null) {
            dragging = null;
            resizing = null;
            activeGuideX = null;
            activeGuideY = null;
            Brisarix.config().save(Brisarix.modules(), Brisarix.keybinds(), Brisarix.hud());
            return true;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling goes to the bell first and reaches the superclass only when the bell does not
        // use it.
        return bell.mouseScrolled(mouseX, mouseY, verticalAmount)
                || super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Escape closes just the bell popover first, then the editor itself.
        return input.comp_4795() == 256 && bell.close() || super.method_25404(input);
    }

    /** Any snap modifier (Ctrl / Shift, either side) is held — allows snapping. */
    private boolean snapHeld() {
        // Polls the physical key state through GLFW with the window handle, instead of relying on
        // event modifiers, so the result stays current during a drag and on every render.
        long handle = field_22787.method_22683().method_4490();
        return HudEditorRules.snapHeld(
                keyDown(handle, GLFW.GLFW_KEY_LEFT_CONTROL),
                keyDown(handle, GLFW.GLFW_KEY_RIGHT_CONTROL),
                keyDown(handle, GLFW.GLFW_KEY_LEFT_SHIFT),
                keyDown(handle, GLFW.GLFW_KEY_RIGHT_SHIFT));
    }

    private static boolean keyDown(long handle, int key) {
        // glfwGetKey reports the last known state, GLFW_PRESS or GLFW_RELEASE, so a held key reads
        // as pressed.
        return GLFW.glfwGetKey(handle, key) == GLFW.GLFW_PRESS;
    }

    /** Drawn boxes of every visible element except {@code excluded}, for snapping. */
    private List<HudSnapEngine.Rect> otherElementRects(HudElement excluded) {
        // Rebuilt from the current layout on every call, so snap targets reflect other elements'
        // latest positions and scales.
        List<HudSnapEngine.Rect> result = new ArrayList<>();
        for (HudElement element : Brisarix.hud().getElements()) {
            if (element != excluded && element.isVisible()) {
                result.add(new HudSnapEngine.Rect(
                        HudLayout.pixelX(element, field_22787),
                        HudLayout.pixelY(element, field_22787),
                        HudLayout.scaledWidth(element, field_22787),
                        HudLayout.scaledHeight(element, field_22787)));
            }
        }
        return result;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
