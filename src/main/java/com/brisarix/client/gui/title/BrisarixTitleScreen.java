/*
 * Replaces the vanilla title screen with an animated one. An intro state machine, shared by every
 * instance, advances during the background pass. The camera it yields is turned into view and
 * projection matrices, and the figure, crowd, petals and wardrobe are all drawn through those same
 * matrices so they stay in line with the scene. At init the vanilla buttons are filtered: some are
 * removed, four become centred text rows, and other widgets, including ones added later, become
 * squares in a top-right row. Any RuntimeException in init or either render pass sets a static
 * flag and swaps to the vanilla screen for the rest of the session.
 */
package com.brisarix.client.gui.title;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.cosmetics.cape.PlayerCapeState;
import com.brisarix.client.cosmetics.cape.render.CapeRenderStateBridge;
import com.brisarix.client.cosmetics.preview.CosmeticPlayerRenderer;
import com.brisarix.client.gui.CosmeticsScreen;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.title.rig.PoseBridge;
import com.brisarix.client.mixin.ScreenAccessor;
import com.brisarix.client.store.CommerceView;
import com.brisarix.client.store.StoreStyle;
import com.brisarix.client.store.TopUpResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_10799;
import net.minecraft.class_1101;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_11719;
import net.minecraft.class_11907;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_155;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_572;
import net.minecraft.class_7077;
import net.minecraft.class_811;
import net.minecraft.class_9334;
import net.minecraft.class_9848;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The animated title screen: a cinematic intro, the player's figure posed in a rendered scene,
 * and vanilla's buttons restyled into one menu column with everything else docked in the
 * top-right corner.
 */
public final class BrisarixTitleScreen extends class_442 {

    /** Head yaw and pitch while the spear is levelled. */
    private static final float SPEAR_YAW = 120.0F - 90.0F;
    /**
     * Both angles are written into the figure state in stageFigure, and only while the intro holds
     * the spear levelled.
     */
    private static final float SPEAR_PITCH = 112.0F - 90.0F;
    /** Set once the screen has failed; vanilla's title screen is used for the rest of the session. */
    private static boolean failed;

    /**
     * Owned by this instance and closed in method_25432 when the screen is removed.
     */
    private final EnergyBackground background = new EnergyBackground();
    /**
     * Read once at construction, so a theme change only shows on a new instance of the screen.
     */
    private final TitleTheme theme = TitleTheme.current();
    /**
     * Besides dropping the crowd and petals, crimson turns on strikes, foreground fog, the arrival
     * flash and a stronger depth fade on the figure.
     */
    private final boolean crimson = this.theme == TitleTheme.CRIMSON;
    /** The crimson theme has no crowd. */
    private final TitleCrowd crowd = this.crimson ? null : new TitleCrowd(this.theme);
    /** The intro runs once per session and is shared by every instance of this screen. */
    private static TitleIntro sharedIntro;
    /**
     * Zero means the intro clock has not started; set on the first uncovered background frame and
     * zeroed again when the intro is replayed.
     */
    private static long introStartNanos;
    /**
     * Seconds of intro time already fed to tick; wall time since the start minus this is the next
     * step to feed.
     */
    private static float introFed;
    /**
     * Event sink for catch-up steps, so skipped-over time fires no strikes or bursts.
     */
    private static final TitleIntro.Events SILENT = new TitleIntro.Events() {
        @Override public void lightning() {}
        @Override public void arrived() {}
    };

    /**
     * With the cinematic setting off, the intro is skipped at once, so the screen opens already at
     * rest.
     */
    private static TitleIntro launchIntro() {
        TitleIntro started = new TitleIntro();
        if (!Brisarix.clientSettings().cinematicIntro().getValue()) started.skip();
        return started;
    }

    /**
     * Both the session failure flag and the setting must allow the animated screen.
     */
    public static boolean enabled() {
        return !failed && Brisarix.clientSettings().animatedTitleScreen().getValue();
    }

    /**
     * Saves the setting, stops the music only when turning off, and in both cases then opens a new
     * vanilla title screen.
     */
    static void setEnabled(boolean enabled) {
        Brisarix.clientSettings().animatedTitleScreen().setValue(enabled);
        Brisarix.config().saveClientSettings(Brisarix.clientSettings());
        if (!enabled) {
            TitleMusic.stop();
        }
        class_310.method_1551().method_1507(new class_442());
    }

    /**
     * The first instance creates and stores the intro; later instances reuse it, so reopening the
     * screen continues rather than replays.
     */
    private final TitleIntro intro = sharedIntro != null ? sharedIntro : (sharedIntro = launchIntro());
    /** Whether the player clicked or pressed a key while this screen was open. */
    private boolean acted;
    private ThemedButton cinematicButton;
    private ThemedButton lowEndButton;
    private final CosmeticPlayerRenderer figure = new CosmeticPlayerRenderer();
    /**
     * Its widgets, added during init, are marked docked; it is hidden until the card ends, the
     * corner row has faded in and the picker is closed.
     */
    private final TitleMenu bell = new TitleMenu(this, false);
    /**
     * Set in init just below the logo, before restyleButtons, which lays out the rows from it.
     */
    private int menuTop;
    /** The pointer last frame. */
    private int mouseX;
    /**
     * Both hold a far-off sentinel while the scenery picker is open, so the hover test on the
     * figure fails.
     */
    private int mouseY;
    /** Dragging the figure around. */
    private boolean dragging;
    /**
     * Horizontal drag times 1.1 per unit, added to the intro's facing only in the IDLE phase; this
     * class never resets it.
     */
    private float dragYaw;

    /**
     * Makes music start and wind creation happen once per instance, on the first frame with no
     * overlay.
     */
    private boolean windStarted;
    private Wind wind;
    /**
     * Starts at 0.6 and eases towards 1 once the intro is idle, dimming the menu while the intro
     * plays.
     */
    private float menuDim = 0.6F;
    /**
     * Eased 15% per frame towards 1 while hovered or dragged and towards 0 otherwise.
     */
    private float hoverGlow;
    private final TitleCapeMotion capeMotion = new TitleCapeMotion();
    /**
     * Absent in the crimson theme, like the crowd; both draw paths check for null.
     */
    private final FallingPetals petals = this.crimson ? null : new FallingPetals(260);
    /**
     * Hand render states reused each frame by put: index 0 for the left hand, 1 for the right.
     */
    private final class_10444[] hands = {new class_10444(), new class_10444()};
    /** The phase the cape motion last ran in; a change resets it. */
    private TitleIntro.Phase capePhase;
    /** How far the pointer has moved since the press on the figure; a short one is a click. */
    private double dragged;

    /**
     * Both are created with the client instance at construction and live as long as this screen.
     */
    private final TitleWardrobe wardrobe = new TitleWardrobe(class_310.method_1551());
    private final SceneryPicker sceneryPicker = new SceneryPicker(class_310.method_1551());

    /** Vanilla buttons kept, restyled, in the menu column. */
    private static final Set<String> COLUMN = Set.of("menu.singleplayer", "menu.multiplayer", "menu.options",
            "menu.quit");
    /** Vanilla buttons removed from the screen. */
    private static final Set<String> DROPPED = Set.of("menu.online", "options.language",
            "options.accessibility", "narrator.button.language", "narrator.button.accessibility");

    /** Widgets in the top-right corner row. */
    private final Set<class_339> docked = new HashSet<>();
    /** Running x position of the corner row, moving left as widgets are docked. */
    private int cornerX;
    /**
     * Bottom edge of the last text row; the skip hint and the crowd's staging line are placed from
     * it.
     */
    private int menuBottom;
    /** Child count after the last docking pass; a change means widgets were added since. */
    private int dockedChildren;

    public BrisarixTitleScreen() {
        super(false);
    }

    @Override
    protected void method_25426() {
        try {
            // The vanilla init must run first, since restyleButtons works on the widgets it adds.
            super.method_25426();
            // Needed before restyleButtons, which starts the rows at menuTop.
            this.menuTop = logoTop() + logoHeight() + 10;
            AccountSwitcherText.hide();

            restyleButtons();

            // Whatever the menu panel adds belongs to the corner row.
            var before = Set.copyOf(this.method_25396());
            this.bell.init(this.field_22787, el -> this.method_37063(el));
            // Children present before the panel's init, and anything not a class_339, are skipped;
            // the rest is marked docked so dockModButtons leaves it alone and it fades with the
            // corner row.
            for (class_364 el : this.method_25396()) {
                if (before.contains(el) || !(el instanceof class_339 widget)) continue;
                this.docked.add(widget);
            }
            // Runs after the panel so only widgets from other sources are turned into corner
            // squares.
            dockModButtons();
        } catch (RuntimeException ex) {
            // Any runtime failure here abandons this screen for the vanilla one for the session.
            this.fail(ex);
        }
    }

    /** Centre of the menu column; it slides off to the left as the wardrobe opens. */
    private int column() {
        // Worked example: width 600 gives a base of 132; at openness 0.5 the centre is 132 - 162 =
        // -30, and at 1 it is 132 - 324 = -192, fully off the left edge.
        return this.columnBase() - Math.round(this.wardrobe.openness() * (2 * this.columnBase() + 60));
    }

    /**
     * 22% of the width with a 110 px floor; a 400 px wide screen gives 88, raised to 110.
     */
    private int columnBase() { return Math.max(110, (int) (this.field_22789 * 0.22F)); }

    private void restyleButtons() {
        // Cleared because init runs again on every resize, and the old widgets are gone by then.
        this.docked.clear();
        List<class_4185> buttons = new ArrayList<>();
        // Iterates a copy because widgets are removed from the children list inside the loop.
        for (class_364 el : List.copyOf(this.method_25396())) {
            // class_7077 widgets are left where vanilla put them; only other class_339 widgets are
            // sorted out here.
            if (!(el instanceof class_339 widget) || el instanceof class_7077) continue;
            String key = key(widget);
            // Keys come from key(), so a button with literal text never matches either set.
            if (DROPPED.contains(key)) { this.method_37066(widget); continue; }
            if (widget instanceof class_4185 pushBtn && COLUMN.contains(key)) buttons.add(pushBtn);
        }

        // Sorts top to bottom, then left to right, so the rows keep vanilla's reading order even
        // when two buttons share a row.
        buttons.sort(Comparator.comparingInt(
                (class_339 b) -> b.method_46427()).thenComparingInt(b -> b.method_46426()));
        // One extra row for the Store entry.
        int slots = Math.max(1, buttons.size() + 1);
        // Row pitch clamped to 14..26 px. Example: height 240, menuTop 100, four buttons so five
        // slots: (216 - 6 - 100) / 5 = 22 px.
        int step = Math.max(14, Math.min(26, ((int) (this.field_22790 * 0.90F) - 6 - this.menuTop) / slots));
        // Starts one step above menuTop so the first increment puts the first row exactly at
        // menuTop.
        int y = this.menuTop - step;
        for (class_4185 b : buttons) {
            // Store goes just above Options.
            if (key(b).equals("menu.options")) {
                // The Store row takes its own step, pushing Options and every later row down by
                // one.
                y += step;
                // The Store row has no vanilla button behind it; its action opens the cosmetics
                // screen with this screen as parent.
                this.method_37063(new MenuTextButton(this.field_22793, this.column(), y, step - 3,
                        class_2561.method_43470("Store"), null, this.theme,
                        () -> this.field_22787.method_1507(new CosmeticsScreen(this))));
            }
            y += step;
            // The vanilla button is replaced by a text row that forwards to it; its trailing
            // ellipsis is dropped from the label.
            this.method_37066(b);
            // The regex strips one trailing three-dot or single-character ellipsis, so
            // "Options..." becomes "Options".
            class_2561 label = class_2561.method_43470(
                    b.method_25369().getString().replaceFirst("(\\.\\.\\.|…)$", ""));
            this.method_37063(new MenuTextButton(this.field_22793, this.column(), y, step - 3,
                    label, b, this.theme, () -> {}));
        }
        // The row height is step - 3, the same as each MenuTextButton is given.
        this.menuBottom = y + step - 3;

        // The corner row starts left of the Top Up button.
        this.cornerX = this.field_22789 - 8 - 20 - 4;
        // Static, so one commerce view serves the whole session; only the refresh repeats on each
        // init.
        if (commerce == null) commerce = CommerceView.create();
        commerce.refresh();
        // Top Up is placed here directly and never passed to dock, so it does not move cornerX.
        this.topUp = ThemedButton.icon(this.field_22793, this.field_22789 - 8 - 20, 32, 20,
                GuiIcons.ui("top_up"), "Top Up", () ->
                        commerce.topUp().thenAccept(TopUpResult::announce));
        this.topUp.setPrimary(true);
        this.topUp.setTooltipText("Top Up Arkoins (opens norvale.example)");
        // Marked docked so it fades with the corner row, but the render loop skips it; drawArkoins
        // draws it.
        this.docked.add((class_339) this.method_37063(this.topUp));
        // Docking runs right to left: this button sits nearest Top Up, then cinematic, scenery,
        // low-end and, when present, mods.
        ThemedButton quit = ThemedButton.icon(this.field_22793, 0, 0, 20, GuiIcons.ui("vanilla_menu"), "Vanilla Menu", () -> setEnabled(false));
        quit.setTooltipText("Vanilla Menu");
        this.dock((class_339) this.method_37063(quit));
        // Sits in the bottom-right corner, outside the docked row; dockModButtons skips this type
        // explicitly.
        this.method_37063(new MenuMusicSlider(this.field_22793, this.field_22789 - 4 - 112, this.field_22790 - 14 - 16, this.theme.buttonCore));
        // The lambda reads the field when clicked, by which time the assignment here has
        // completed.
        this.cinematicButton = ThemedButton.icon(this.field_22793, 0, 0, 20, GuiIcons.ui("cinematic"), "Cinematic Intro", () -> this.toggleCinematic(this.cinematicButton));
        showCinematicState(this.cinematicButton);
        this.dock((class_339) this.method_37063(this.cinematicButton));
        ThemedButton backdrop = ThemedButton.icon(this.field_22793, 0, 0, 20, GuiIcons.ui("scenery"), "Scenery", this.sceneryPicker::open);
        this.dock((class_339) this.method_37063(backdrop));
        // Toggling refreshes the same button so its highlight and tooltip change at once.
        this.lowEndButton = ThemedButton.icon(this.field_22793, 0, 0, 20, GuiIcons.ui("low_end"), "Low-End Mode", () -> {
            LowEndMode.toggle();
            showLowEndState(this.lowEndButton);
        });
        showLowEndState(this.lowEndButton);
        this.dock((class_339) this.method_37063(this.lowEndButton));
        // Only offered when the mod is loaded; openModMenu reaches it by reflection.
        if (FabricLoader.getInstance().isModLoaded("modmenu")) {
            ThemedButton mods = ThemedButton.icon(this.field_22793, 0, 0, 20, GuiIcons.ui("mods"), "Mods", this::openModMenu);
            mods.setTooltipText("Mods");
            this.dock((class_339) this.method_37063(mods));
        }
    }

    /**
     * The primary highlight mirrors the setting, and the tooltip spells out the state.
     */
    private static void showCinematicState(ThemedButton button) {
        boolean on = Brisarix.clientSettings().cinematicIntro().getValue();
        button.setPrimary(on);
        button.setTooltipText(on ? "Cinematic Intro: On" : "Cinematic Intro: Off");
    }

    private static void showLowEndState(ThemedButton button) {
        boolean on = LowEndMode.active();
        button.setPrimary(on);
        button.setTooltipText(on ? "Low-End Mode: On" : "Low-End Mode: Off");
    }

    /**
     * Turning the intro off saves at once; turning it on goes through a confirm screen whose
     * boolean answer chooses between watching now and the next launch.
     */
    private void toggleCinematic(ThemedButton button) {
        BooleanSetting cinematic = Brisarix.clientSettings().cinematicIntro();
        if (cinematic.getValue()) {
            cinematic.setValue(false);
            IntroRestartPrompt.handled();
            Brisarix.config().saveClientSettings(Brisarix.clientSettings());
            showCinematicState(button);
            return;
        }
        // Either answer enables and saves the setting and then opens a fresh instance of this
        // screen; only Watch Now resets the shared intro.
        this.field_22787.method_1507(new class_410(watchNow -> {
            cinematic.setValue(true);
            IntroRestartPrompt.handled();
            Brisarix.config().saveClientSettings(Brisarix.clientSettings());
            if (watchNow) {
                TitleMusic.restart();
                // The fresh intro's clock starts on the next background frame. It starts on the card
                // only while no intro counts as played this session.
                TitleIntro.played = false;
                // Created without launchIntro, so it is never skipped here; the setting was just
                // set to true anyway.
                sharedIntro = new TitleIntro();
                // With the clock zeroed, the next uncovered background frame restarts timing and
                // music for the new intro.
                introStartNanos = 0L;
                introFed = 0.0F;
            }
            this.field_22787.method_1507(new BrisarixTitleScreen());
        }, class_2561.method_43470("Cinematic Intro"),
                class_2561.method_43470("Watch the cinematic intro now, or play it from the next launch?"),
                class_2561.method_43470("Watch Now"), class_2561.method_43470("Next Launch")));
    }

    /**
     * Reached by reflection so this class has no compile-time dependency on Mod Menu; any failure
     * is logged and the title screen stays open.
     */
    private void openModMenu() {
        try {
            Class<?> api = Class.forName("com.terraformersmc.modmenu.api.ModMenuApi");
            var factory = api.getMethod("createModsScreen", class_437.class).invoke(null, this);
            this.field_22787.method_1507((class_437) factory);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ex) {
            BrisarixClient.LOGGER.warn("Could not open Mod Menu's mod list: {}", ex.toString());
        }
    }

    /**
     * The translation key when the message is translatable, otherwise an empty string.
     */
    private static String key(class_339 widget) {
        return widget.method_25369().method_10851() instanceof class_2588 text
                ? text.method_11022() : "";
    }

    /**
     * Example on an 854 px wide screen: cornerX 822 and a 20 px widget give x 802; cornerX becomes
     * 798. A 16 px tall widget gets y 10, centred in the 20 px row.
     */
    private void dock(class_339 widget) {
        this.cornerX -= widget.method_25368();
        widget.method_48229(this.cornerX, 8 + (20 - widget.method_25364()) / 2);
        this.cornerX -= 4;
        this.docked.add(widget);
    }

    /**
     * Replaces every widget not already placed by this screen with a square icon button in the
     * corner row that forwards clicks and key presses to it. Mod Menu's own button is removed,
     * since the corner already has one. Runs again whenever widgets are added after init.
     */
    private void dockModButtons() {
        // A copy again, since widgets are removed and added while iterating.
        for (class_364 el : List.copyOf(this.method_25396())) {
            if (!(el instanceof class_339 widget) || this.docked.contains(widget)
                    || widget instanceof MenuTextButton || el instanceof class_7077
                    || widget instanceof MenuMusicSlider) continue;
            // The lowercased class name identifies where a widget came from, since its label may
            // be blank.
            String mod = widget.getClass().getName().toLowerCase(Locale.ROOT);
            if (mod.contains("modmenu")) {
                this.method_37066(widget);
                continue;
            }
            String title = widget.method_25369().getString();
            String tooltip = title.toLowerCase(Locale.ROOT);
            // A widget counts as an account switcher by its class's package, by "account" in its
            // text, or by an "ias." key.
            boolean accounts = mod.contains("ru.vidtu.ias") || tooltip.contains("account")
                    || key(widget).startsWith("ias.");
            // Widgets that match none of the known sources get no icon.
            String glyph = mod.contains("modmenu") || tooltip.equals("mods") ? "mods"
                    : accounts ? "accounts"
                    : mod.contains("flashback") ? "replay" : null;
            // A blank title falls back to the glyph's name; for example a blank account widget is
            // labelled "Accounts".
            String fallbackLabel = !title.isBlank() ? title : switch (glyph != null ? glyph : "") {
                case "mods" -> "Mods";
                case "accounts" -> "Accounts";
                case "replay" -> "Flashback";
                default -> "";
            };
            // Without an icon the square shows the label's first letter.
            ThemedButton square = new ThemedButton(this.field_22793, 0, 0, 20, 20,
                    class_2561.method_43470(glyph != null || fallbackLabel.isEmpty()
                            ? fallbackLabel : fallbackLabel.substring(0, 1)), () -> {}) {
                // Mouse presses go straight to the original widget, which is no longer a child but
                // still does its own work.
                @Override
                public void method_25348(class_11909 click, boolean doubled) {
                    widget.method_25348(click, doubled);
                }

                /** Keyboard activation reaches the original widget too. */
                @Override
                protected void activate(class_11907 click) {
                    if (widget instanceof class_4264 pressable) pressable.method_25306(click);
                }
            };
            square.setIcon(glyph == null ? null : GuiIcons.ui(glyph));
            square.setTooltipText(fallbackLabel);
            // The square copies the original's active flag once, at docking time.
            square.field_22763 = widget.field_22763;
            // The square stands in for the original, which must not stay a focus target.
            this.method_37066(widget);
            this.dock((class_339) this.method_37063(square));
        }
        // Stores the count so the render pass re-docks only when the number of children changes.
        this.dockedChildren = this.method_25396().size();
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // After a failure the vanilla replacement is already opening; this instance draws nothing
        // more.
        if (failed) return;
        try {
            long now = System.nanoTime();
            // The intro's clock only starts once no overlay covers the screen.
            boolean own = this.field_22787.method_18506() == null;
            // The first uncovered frame starts the clock and the music, telling the music whether
            // the intro is still running.
            if (own && introStartNanos == 0L) {
                introStartNanos = now;
                TitleMusic.start(this.intro.phase() != TitleIntro.Phase.IDLE);
            }
            if (own && !this.windStarted) {
                this.windStarted = true;
                TitleMusic.start(this.intro.phase() != TitleIntro.Phase.IDLE);
                // Wind is only created if the intro still has motion to play; it removes itself
                // later.
                if (!this.intro.atRest()) {
                    this.wind = new Wind();
                    this.field_22787.method_1483().method_4873(this.wind);
                }
            }
            // When more than a second behind, catch up silently in fixed steps.
            float behind = introStartNanos == 0L ? 0.0F : (now - introStartNanos) / 1.0E9F - introFed;
            // Example: 3.1 s behind feeds twelve silent 0.25 s steps, leaving 0.1 s for the normal
            // step below; a 0.9 s lag is fed in one step with events.
            if (behind > 1.0F) {
                for (; behind > 0.25F; behind -= 0.25F) {
                    this.intro.tick(0.25F, SILENT);
                    introFed += 0.25F;
                }
            }
            // Before the clock starts, behind is 0, so the intro and crowd get a zero step.
            float dt = Math.max(0.0F, behind);
            introFed += dt;
            this.intro.tick(dt, this.events);
            if (this.crowd != null) {
                this.crowd.tick(dt);
                this.crowd.follow(this.intro, dt);
            }
            // A crowd kept from an earlier scene keeps moving while it is still shown.
            TitleCrowd old = SceneSnap.oldCrowd();
            if (old != null) old.tick(dt);
            // The second argument is true only while the intro runs and its cut to black is under
            // half.
            TitleCinematic.update(own, this.intro.phase() != TitleIntro.Phase.IDLE && this.intro.cut() < 0.5F);

            // place must run before the background, which reads the camera array, the figure
            // position and focusDistance it sets.
            this.place();
            this.background.render(context, this.field_22789, this.field_22790, this.camera,
                    this.intro.figure(0), this.intro.figure(1), this.intro.figure(2),
                    this.intro.aura(), this.intro.ring(), this.intro.sceneSpeed(),
                    this.focusDistance, this.intro.phase() == TitleIntro.Phase.IDLE,
                    this.crowd == null ? null : this.crowd.contacts());
            // Petals step with the background's own delta and time, so they keep pace with the
            // scene.
            if (this.petals != null) this.petals.step(this.background.lastDelta(), this.background.time(),
                    this.camera[0], this.camera[1], this.camera[2]);
        } catch (RuntimeException ex) {
            this.fail(ex);
        }
    }

    /** Where the figure's feet are on screen. */
    private float feetX;
    private float feetY;
    /** The figure's height in pixels, 0 while it is behind the camera. */
    private float figureHeight;
    /** Camera for the background: position xyz, yaw, pitch, roll, frame shift, tan of half the FOV. */
    private final float[] camera = new float[8];
    /** Distance from the camera to the figure's chest, the depth-of-field focus. */
    private float focusDistance = 5.0F;
    private final Matrix4f view = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();
    /** Horizontal shift of the projection, in clip space, that frames the figure beside the menu. */
    private float frameShift;
    private final TitleIntro.Events events = new TitleIntro.Events() {
        @Override
        public void lightning() {
            // Strikes and bursts exist only in the crimson scene; other themes ignore these
            // events.
            if (BrisarixTitleScreen.this.crimson) {
                BrisarixTitleScreen.this.background.strike();
            }
        }

        @Override
        public void arrived() {
            if (BrisarixTitleScreen.this.crimson) {
                BrisarixTitleScreen.this.background.strike();
                // Uses the feet position from the last place call, so the burst lands where the
                // figure was drawn.
                BrisarixTitleScreen.this.background.burst(BrisarixTitleScreen.this.feetX,
                        BrisarixTitleScreen.this.feetY, 40);
            }
        }

        @Override
        public void cue(String name) {
            // Each cue name maps to one or two vanilla sounds at a set volume and pitch; two-sound
            // cues layer them.
            switch (name) {
                case "spear_draw" -> BrisarixTitleScreen.this.play(class_3417.field_21866.comp_349(), 0.7F, 1.2F);
                case "chicks" -> BrisarixTitleScreen.this.play(class_3417.field_14871, 0.5F, 1.7F);
                case "petal" -> BrisarixTitleScreen.this.play(class_3417.field_26980, 0.5F, 1.6F);
                case "swoosh" -> {
                    BrisarixTitleScreen.this.play(class_3417.field_15001.comp_349(), 0.6F, 0.8F);
                    BrisarixTitleScreen.this.play(class_3417.field_14706, 0.3F, 0.7F);
                }
                case "spear_ready" -> BrisarixTitleScreen.this.play(class_3417.field_63216.comp_349(), 0.8F, 0.9F);
                case "plant" -> {
                    BrisarixTitleScreen.this.play(class_3417.field_15104, 1.0F, 0.6F);
                    BrisarixTitleScreen.this.play(class_3417.field_49049.comp_349(), 0.5F, 0.7F);
                }
                case "blade" -> BrisarixTitleScreen.this.play(class_3417.field_21866.comp_349(), 0.6F, 0.9F);
                case "wipe" -> BrisarixTitleScreen.this.play(class_3417.field_16865, 0.2F, 1.8F);
                case "flick" -> BrisarixTitleScreen.this.play(class_3417.field_14706, 0.45F, 1.3F);
                case "skid" -> {
                    BrisarixTitleScreen.this.play(class_3417.field_15211, 1.0F, 0.55F);
                    BrisarixTitleScreen.this.play(class_3417.field_42583, 0.8F, 0.6F);
                }
                case "dust" -> {
                    BrisarixTitleScreen.this.play(class_3417.field_23060.comp_349(), 1.0F, 0.7F);
                    BrisarixTitleScreen.this.play(class_3417.field_42583, 0.5F, 1.4F);
                }
                // Unknown names are only logged at debug level and play nothing.
                default -> BrisarixClient.LOGGER.debug("Unknown title sound cue {}", name);
            }
        }

        @Override
        public void footstep(float running) {
            // One random pitch is shared by both step layers, the second an octave-ish lower at
            // 0.82 times. At full running the volumes are 0.65 and 0.38, and above 0.5 a third,
            // quieter layer is added.
            float pitch = 0.85F + 0.3F * (float) Math.random();
            BrisarixTitleScreen.this.play(class_3417.field_14573, 0.3F + 0.35F * running, pitch);
            BrisarixTitleScreen.this.play(class_3417.field_14798, 0.16F + 0.22F * running, pitch * 0.82F);
            if (running > 0.5F) {
                BrisarixTitleScreen.this.play(class_3417.field_15211, 0.14F * running,
                        0.55F + 0.1F * (float) Math.random());
            }
        }
    };

    /**
     * Turns the intro's camera (position, aim point, roll, FOV) into the background's camera
     * array and the view/projection matrices, and works out where the figure lands on screen.
     */
    private void place() {
        // Builds the camera's unit forward vector from camera to target.
        float cx = this.intro.camera(0);
        float cy = this.intro.camera(1);
        float cz = this.intro.camera(2);
        float dx = this.intro.target(0) - cx;
        float dy = this.intro.target(1) - cy;
        float dz = this.intro.target(2) - cz;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // When camera and target coincide, the camera looks down negative z instead of dividing by
        // zero.
        if (length < 1.0E-3F) {
            dx = 0.0F;
            dy = 0.0F;
            dz = -1.0F;
            length = 1.0F;
        }
        dx /= length;
        dy /= length;
        dz /= length;
        float r = (float) Math.toRadians(this.intro.roll());
        this.camera[0] = cx;
        this.camera[1] = cy;
        this.camera[2] = cz;
        // Looking down negative z gives yaw 0; looking down negative x gives atan2(1, 0) = π/2.
        this.camera[3] = (float) Math.atan2(-dx, -dz); // yaw
        // Clamped so rounding just past ±1 cannot make asin return NaN.
        this.camera[4] = (float) Math.asin(Math.max(-1.0F, Math.min(1.0F, -dy))); // pitch
        this.camera[5] = r;
        this.camera[6] = 0.0F;
        this.camera[7] = this.intro.tanHalfFov();
        float horizontalLength = (float) Math.hypot(dx, dz);
        // Right is the horizontal perpendicular to forward, and up is right × forward. Looking
        // down negative z gives right (1, 0, 0) and up (0, 1, 0).
        float rightX = -dz / horizontalLength;
        float rightZ = dx / horizontalLength;
        float upX = -rightZ * dy;
        float upY = rightZ * dx - rightX * dz;
        float upZ = rightX * dy;
        float cameraCos = (float) Math.cos(r);
        float cameraSin = (float) Math.sin(r);
        // Rotates right and up about the view axis by the roll; the right vector's y is 0, so
        // those terms drop out.
        float rollRightX = rightX * cameraCos + upX * cameraSin;
        float rollRightY = upY * cameraSin;
        float rollRightZ = rightZ * cameraCos + upZ * cameraSin;
        float rollUpX = upX * cameraCos - rightX * cameraSin;
        float rollUpY = upY * cameraCos;
        float rollUpZ = upZ * cameraCos - rightZ * cameraSin;
        // The figure relative to the camera, and its depth along the view direction.
        float fx = this.intro.figure(0) - cx;
        float fy = this.intro.figure(1) - cy;
        float fz = this.intro.figure(2) - cz;
        // fd is the figure's depth along the view direction; cradius and cup are its offsets in
        // the rolled screen plane.
        float fd = fx * dx + fy * dy + fz * dz;
        float cradius = fx * rollRightX + fy * rollRightY + fz * rollRightZ;
        float cup = fx * rollUpX + fy * rollUpY + fz * rollUpZ;
        float aspect = (float) this.field_22789 / this.field_22790;
        // With the figure behind or at the camera, its height goes to 0, which turns off drawing
        // and hover. The last frame shift is kept, and the matrices keep last frame's values.
        if (fd < 0.05F) {
            this.figureHeight = 0.0F;
            this.camera[6] = this.frameShift;
            return; // behind the camera
        }
        // Perspective division by depth times the FOV tangent. Example: fd 5, tan 0.5, aspect 2,
        // cradius 1 gives 0.2 in clip space, so 60% of the width.
        this.feetX = (0.5F + 0.5F * cradius / (fd * this.camera[7] * aspect)) * this.field_22789;
        this.feetY = (0.5F - 0.5F * cup / (fd * this.camera[7])) * this.field_22790;
        // 1.8 blocks at this depth, in pixels.
        this.figureHeight = 0.5f * 1.8F / (fd * this.camera[7]) * this.field_22790;
        // The figure is framed on its chest, right of the menu column.
        float bumper = this.column() + 95;
        // Projects a point 1.10 above the feet, so framing is done on the chest rather than the
        // feet.
        float hy = fy + 1.10f;
        float hdepth = fx * dx + hy * dy + fz * dz;
        float hx = hdepth < 0.05F ? this.feetX : (0.5F + 0.5F * (fx * rollRightX + hy * rollRightY + fz * rollRightZ)
                / (hdepth * this.camera[7] * aspect)) * this.field_22789;
        // In IDLE the shift is 0 unless the wardrobe opens, which slides the chest to screen
        // centre. Otherwise the chest is centred between the bumper and the right edge: width 800,
        // bumper 271, chest at 400 gives a shift of 135.5.
        float shift = this.intro.phase() == TitleIntro.Phase.IDLE
                ? this.wardrobe.openness() * (this.field_22789 / 2.0F - hx)
                : (bumper + this.field_22789) / 2.0F - hx;
        // In the cherry intro, walking to the spot uses no shift; its other non-idle phases shift
        // the whole frame by a fixed amount instead of following the chest.
        boolean parkedAtHome = this.intro.cherry() && this.intro.phase() == TitleIntro.Phase.WALK_TO_SPOT;
        boolean dedicatedFrame = this.intro.cherry() && this.intro.phase() != TitleIntro.Phase.IDLE && !parkedAtHome;
        if (parkedAtHome) shift = 0.0F;
        else if (dedicatedFrame) shift = (bumper + this.field_22789) / 2.0F - this.field_22789 / 2.0F;
        // Keep the figure's left side clear of the menu column.
        float allowance = Math.min(this.figureHeight * 0.3F, (this.field_22789 - bumper) * 0.5F);
        float hair = hx + shift - allowance;
        // Pushes the figure right just far enough that its estimated left edge clears the bumper.
        if (hair < bumper && !dedicatedFrame && !parkedAtHome) shift += bumper - hair;
        // Pixels to clip space: a 135.5 px shift on an 800 px screen is about 0.339.
        this.frameShift = shift / this.field_22789 * 2.0F;
        // The feet follow the same shift, keeping hover tests and bursts aligned with the drawn
        // figure.
        this.feetX += shift;
        // Measured to a point 0.9 above the feet, the same chest point stageFigure measures for
        // fog.
        this.focusDistance = (float) Math.sqrt(fx * fx + (fy + 0.9f) * (fy + 0.9f) + fz * fz);

        this.camera[6] = this.frameShift;
        // The vertical FOV is rebuilt from the stored half-angle tangent.
        this.projection.setPerspective(2.0F * (float) Math.atan(this.camera[7]),
                aspect, 0.05F, 400.0F);
        // Since clip w equals the negated view z, lowering m20 by the shift moves every projected
        // x right by frameShift in clip space, matching the background's camera[6].
        this.projection.m20(this.projection.m20() - this.frameShift);
        // The roll is applied after lookAt, rotating the whole view about its forward axis.
        this.view.rotationZ(-r).lookAt(cx, cy, cz,
                this.intro.target(0), this.intro.target(1), this.intro.target(2),
                0.0F, 1.0F, 0.0F);
    }

    /** Projects a world point to screen pixels (and its depth, if {@code out} has room); false when behind the camera. */
    private boolean project(float x, float y, float z, float[] out) {
        // Reads the matrices place built, so it must run after place in the same frame.
        Vector4f point = new Vector4f(x, y, z, 1.0F);
        this.view.transform(point);
        this.projection.transform(point);
        // Points behind or almost at the camera have w under 0.05 and are rejected before
        // dividing.
        if (point.w < 0.05F) return false;
        out[0] = (point.x / point.w * 0.5F + 0.5F) * this.field_22789;
        out[1] = (0.5F - point.y / point.w * 0.5F) * this.field_22790;
        // Clip w is the point's view depth, written only when the caller passes room for it.
        if (out.length > 2) out[2] = point.w;
        return true;
    }

    private void drawPetals(class_332 context, boolean front) {
        // Petals need a visible figure, since they are drawn in two layers around it.
        if (this.petals == null || this.figureHeight <= 0.0F) return;
        // Passes the focal length in pixels, height / (2 tan), with the focus distance for depth
        // of field.
        this.petals.draw(context, this::project, this.field_22790 / (2.0F * this.camera[7]), this.focusDistance, front, this.field_22789, this.field_22790);
    }

    private void drawWardrobe(class_332 context, int mx, int my, boolean pass) {
        // pass is true for the pieces drawn behind the figure and false for those drawn in front.
        // The facing includes dragYaw so the wardrobe turns with the figure.
        this.wardrobe.render(context, mx, my, this::project,
                new float[]{this.intro.figure(0), this.intro.figure(1), this.intro.figure(2)},
                this.intro.facing() + this.dragYaw, new float[]{this.camera[0], this.camera[1], this.camera[2]},
                this.figureHeight, this.field_22789, this.field_22790, commerce, pass);
    }

    @Override
    public void method_25394(class_332 context, int mx, int my, float delta) {
        if (failed) return;
        try {
        // The real pointer is kept for the scenery picker, which is drawn last.
        int pointerX = mx;
        int pointerY = my;
        // While the scenery picker is open, nothing underneath reacts to the pointer.
        if (this.sceneryPicker.isOpen()) {
            // Halved from the minimum so arithmetic on the sentinel cannot overflow, while staying
            // far off-screen for every hover test.
            my = Integer.MIN_VALUE / 2;
            mx = Integer.MIN_VALUE / 2;
        }
        this.mouseX = mx;
        this.mouseY = my;
        // Widgets added since the last docking pass get docked now.
        if (this.method_25396().size() != this.dockedChildren) this.dockModButtons();
        // Refreshed every frame so the button follows LowEndMode however it was toggled.
        this.showLowEndState(this.lowEndButton);
        // Low-end mode hides any crowd; otherwise this screen's crowd is used, or the one kept
        // from an earlier scene.
        TitleCrowd show = LowEndMode.active() ? null
                : this.crowd != null ? this.crowd : SceneSnap.oldCrowd();
        if (show != null && this.figureHeight > 0.0F) {
            // The crowd's line sits 34 px below the menu but within 94%–97% of the height.
            // Example: height 400, menuBottom 300 gives max(334, 376) = 376, under the 388 cap.
            show.stage(this.column(), Math.min(Math.max(this.menuBottom + 34, this.field_22790 * 0.94f), this.field_22790 * 0.97f));
            show.submit(context, this.view, this.projection, this.camera, this.focusDistance, this.field_22789, this.field_22790);
            context.method_71048();
        }
        // While the picker is open the balance tag is not drawn, so arkoinsFade also stops easing.
        if (!this.sceneryPicker.isOpen()) this.drawArkoins(context, mx, my, delta);
        context.method_71048();
        // Wardrobe pieces behind the figure.
        if (this.intro.phase() == TitleIntro.Phase.IDLE && this.figureShown()) {
            this.drawWardrobe(context, mx, my, true);
            context.method_71048();
        }
        this.drawPetals(context, false);
        this.drawFigure(context);
        if (show != null) {
            show.submitNear(context);
            context.method_71048();
        }
        this.drawPetals(context, true);

        if (this.crimson) ForegroundFog.draw(context, this.field_22789, this.field_22790, this.background.time(), this.intro.mist());
        // Letterbox bars cover the top and bottom by the intro's fraction of the height.
        int bar = (int) (this.field_22790 * this.intro.letterbox());
        if (bar > 0) {
            context.method_25294(0, 0, this.field_22789, bar, 0xFF000000);
            context.method_25294(0, this.field_22790 - bar, this.field_22789, this.field_22790, 0xFF000000);
        }

        // The panel hides during the card, before the corner row is half faded in, and behind the
        // picker.
        this.bell.setHidden(this.intro.card() < 1.0F || this.arkoinsFade < 0.5F || this.sceneryPicker.isOpen());
        // During the card only the black card is drawn over the scene: no menu, logo or picker.
        if (this.intro.card() < 1.0F) {
            this.drawCard(context);
            return;
        }
        // The menu brightens fully once the intro is idle.
        this.menuDim += ((this.intro.phase() == TitleIntro.Phase.IDLE ? 1.0F : 0.6F) - this.menuDim) * Math.min(1.0F, delta * 0.15F);
        float fade = this.intro.uiAlpha() * this.menuDim;
        this.drawLogo(context, fade);
        // Alpha floor of 4 keeps the version text at a low but non-zero alpha while the menu is
        // faded out.
        int tag = Math.max(4, (int) (fade * 255.0F));
        context.method_25303(this.field_22793, "Minecraft " + class_155.method_16673().comp_4025(),
                2, this.field_22790 - 10,
                Theme.withAlpha(Theme.TEXT_MUTED, tag));
        // Draws the widgets itself through the accessor, so each can be faded, shown or moved
        // before it is drawn.
        for (class_4068 drawable : ((ScreenAccessor) (Object) this).brisarix$drawables()) {
            // Top Up is drawn by drawArkoins.
            if (drawable == this.topUp) continue;
            if (drawable instanceof class_339 widget) {
                boolean corner = this.docked.contains(widget);
                // The corner row fades and shows with the Arkoins display.
                widget.method_25350(corner ? fade * this.arkoinsFade : fade);
                if (corner) widget.field_22764 = this.arkoinsFade > 0.05F && !this.sceneryPicker.isOpen();
            }
            if (drawable instanceof MenuTextButton text) {
                // Re-centred every frame so the rows slide with column() as the wardrobe opens.
                text.method_46421(this.column() - text.method_25368() / 2);
            }
            drawable.method_25394(context, mx, my, delta);
        }

        if (this.intro.phase() == TitleIntro.Phase.IDLE && this.figureShown()) {
            this.drawWardrobe(context, mx, my, false);
        }

        // The skip hint shows only while the intro runs and fades out as the corner row fades in.
        float hint = fade * (1.0F - this.arkoinsFade) * (this.intro.phase() == TitleIntro.Phase.IDLE ? 0 : 1);
        if (hint > 0.02F) {
            context.method_51448().pushMatrix();
            context.method_51448().translate(this.column(), this.menuBottom + 8);
            context.method_51448().scale(0.75F, 0.75F);
            context.method_25300(this.field_22793, "Press Space to Skip", 0, 0,
                    Theme.withAlpha(0xFFFFFFFF, Math.max(4, (int) (hint * 200.0F))));
            context.method_51448().popMatrix();
        }

        // The cut to black goes over everything drawn so far.
        float dim = this.intro.cut();
        if (dim > 0.0F) context.method_25294(0, 0, this.field_22789, this.field_22790, Theme.withAlpha(0xFF000000, (int) (dim * 230.0F)));

        // The arrival's flash, skipped when the accessibility option for flashes is set.
        float flash = 1.0F - fade * 3.5F;
        if (this.crimson && flash > 0.0F && !this.field_22787.field_1690.method_41784().method_41753())
            context.method_25294(0, 0, this.field_22789, this.field_22790, Theme.withAlpha(0xFFE8B0B4, (int) (flash * 200.0F)));
        context.method_71048();
        // Drawn after everything with the real pointer, so it sits on top and still reacts to the
        // mouse.
        this.sceneryPicker.render(context, pointerX, pointerY, this.field_22789, this.field_22790);

        } catch (RuntimeException ex) {
            this.fail(ex);
        }
    }

    private boolean figureShown() {
        // A figure behind the camera or a disabled renderer both hide the figure and the wardrobe.
        return this.figureHeight > 0.0F && !PerspectiveFigureRenderer.disabled();
    }

    private void drawFigure(class_332 context) {
        if (!this.figureShown()) {
            // Without a figure the wardrobe has nothing to dress.
            if (PerspectiveFigureRenderer.disabled() && this.wardrobe.isOpen()) this.wardrobe.close();
            context.method_71048();
            return;
        }
        try {
            this.stageFigure(context);
        } catch (RuntimeException | LinkageError figureFailed) {
            PerspectiveFigureRenderer.disable("preparing", figureFailed);
            context.method_71048();
        }
    }

    private void stageFigure(class_332 context) {
        // State is prepared for a right-handed figure; the yaw is negated, and dragYaw only counts
        // while idle.
        class_10055 state = this.figure.prepare(true, class_1306.field_6183);
        state.field_53446 = -(this.intro.facing() + (this.intro.phase() == TitleIntro.Phase.IDLE ? this.dragYaw : 0.0f)); // yaw
        state.setData(PoseBridge.FIGURE, this.intro.pose);
        if (this.intro.held() == TitleIntro.Held.SPEAR_LEVELLED) { state.field_53447 = SPEAR_YAW; state.field_53448 = SPEAR_PITCH; }
        this.hold(state, this.intro.held());
        PlayerCapeState drawn = state.getData(CapeRenderStateBridge.CAPE);
        if (drawn != null) {
            // The cape motion resets whenever the intro phase changes, using the body's pitch from
            // the pose in radians.
            this.capeMotion.apply(drawn, this.intro.figure(0), this.intro.figure(1), this.intro.figure(2),
                    state.field_53446, -this.intro.pose.rot(2, 0) * (float) (Math.PI / 180.0),
                    this.intro.phase() != this.capePhase);
            this.capePhase = this.intro.phase();
        }
        // When the spear is not in hand it is drawn on the back or planted, dissolving as the dust rises.
        float dust = this.intro.spearDust();
        if (this.intro.held() != TitleIntro.Held.SPEAR && this.intro.held() != TitleIntro.Held.SPEAR_LEVELLED
                && dust < 1.0F) {
            // Fills the shared back-weapon render state from the cached spear stack, then attaches
            // it as planted or on the back.
            this.field_22787.method_65386().method_65598(this.backWeapon,
                    this.weapons.computeIfAbsent(TitleIntro.Held.SPEAR, this::weapon),
                    class_811.field_4315, null, null, 0);
            state.setData(this.intro.held() == TitleIntro.Held.SPEAR_PLANTED
                    ? PoseBridge.PLANTED : PoseBridge.BACK, this.backWeapon);
            if (dust > 0.0F) state.setData(PoseBridge.DUST, dust);
        }
        // Distance from the camera to the figure's chest.
        float toEyeX = this.intro.figure(0) - this.camera[0];
        float toEyeY = this.intro.figure(1) + 0.9f - this.camera[1];
        float toEyeZ = this.intro.figure(2) - this.camera[2];
        float subjectDistance = (float) Math.sqrt(sq(toEyeX) + sq(toEyeY) + sq(toEyeZ));
        // Crimson fades from 8 to 30 blocks away up to full, other themes from 30 to 90 blocks up
        // to half. Example: crimson at 19 blocks gives 0.5.
        float depthFog = this.crimson
                ? Math.min(1.0F, Math.max(0.0F, (subjectDistance - 8.0F) / 22.0F))
                : Math.min(0.5F, Math.max(0.0F, (subjectDistance - 30.0F) / 60.0F));
        float worldFlash = this.crimson ? Math.min(1.0F, this.background.flash() * 1.4F) : 0.0F;
        // Smoothstep.
        depthFog = depthFog * depthFog * (3.0F - 2.0F * depthFog);
        // The lit colour blends towards the flash colour while the crimson background flashes.
        int litBase = class_9848.method_61319(worldFlash, this.theme.figureLight, this.theme.figureFlash);
        float phantom = 1.0f;
        // Crimson fades the figure to as little as 15% with distance; other themes keep it solid.
        if (this.crimson) phantom = 1.0f - 0.85f * depthFog;
        // Outline glow while the figure is hovered or dragged.
        boolean hover = this.intro.atRest() && (this.dragging || this.overFigure(this.mouseX, this.mouseY));
        this.hoverGlow += ((hover ? 1.0f : 0.0f) - this.hoverGlow) * 0.15f;
        state.setData(PoseBridge.LIGHT, TitleCrowd.neverBlack(
                class_9848.method_61319(depthFog, litBase, this.theme.figureFog)));

        // The matrices are copied because place overwrites the fields next frame while the element
        // may still be queued.
        context.field_59826.method_70922(new PerspectiveFigureRenderer.Element(state,
                new Vector3f(this.intro.figure(0), this.intro.figure(1), this.intro.figure(2)),
                new Matrix4f(this.view), new Matrix4f(this.projection), new Quaternionf(),
                this.field_22789, this.field_22790, phantom, this.hoverGlow,
                this.theme.hoverOutline));
        context.method_71048();
    }

    /**
     * One item stack per held kind, built on first use by weapon and reused afterwards.
     */
    private final EnumMap<TitleIntro.Held, class_1799> weapons = new EnumMap<>(TitleIntro.Held.class);
    /** Render state of the spear while it is not in hand. */
    private final class_10444 backWeapon = new class_10444();

    private void play(class_3414 sound, float volume, float pitch) {
        // Every effect is scaled to 65% of its requested volume; note the factory takes pitch
        // before volume.
        this.field_22787.method_1483().method_4873(class_1109.method_4757(sound, pitch, volume * 0.65f));
    }

    /** Wind that swells with the figure's running speed during the intro. */
    private final class Wind extends class_1101 {
        Wind() {
            super(class_3417.field_14572, class_3419.field_15250, class_1113.method_43221());
            this.field_5446 = true;
            this.field_18936 = true;
            this.field_5440 = class_1113.class_1114.field_5478;
            this.field_5442 = 0.0F;   // silent until the first tick
        }

        @Override
        public boolean method_4785() {
            return true;
        }

        @Override
        public void method_16896() {
            // Stops itself once this screen is no longer the current one or the intro comes to
            // rest.
            if (BrisarixTitleScreen.this.field_22787.field_1755 != BrisarixTitleScreen.this
                    || BrisarixTitleScreen.this.intro.atRest()) {
                this.method_24876();
                return;
            }
            float run = BrisarixTitleScreen.this.intro.running();
            // At full running the volume is 0.55 × 0.65 ≈ 0.36 and the pitch 1.15; at rest both
            // sit at their floor.
            this.field_5442 = 0.55F * run * run * 0.65F;
            this.field_5441 = 0.80F + 0.35F * run;
        }
    }

    private static float sq(float v) { return v * v; }

    private void hold(class_10055 state, TitleIntro.Held held) {
        // An empty hand or a planted spear puts nothing in the figure's hands.
        if (held == TitleIntro.Held.NOTHING || held == TitleIntro.Held.SPEAR_PLANTED) return;
        boolean leftMain = state.field_55303 == class_1306.field_6182;
        TitleIntro.Held main = held == TitleIntro.Held.SPEAR_LEVELLED ? TitleIntro.Held.SPEAR : held;
        // The wipe progress picks a blood stage: 0.5 × 5 = 2.5 rounds to stage 3.
        this.put(state, main == TitleIntro.Held.SWORD
                        ? this.bloodySword(Math.round(this.intro.swordWiped() * BLOOD_STAGES))
                        : this.weapons.computeIfAbsent(main, this::weapon),
                leftMain);
        if (held == TitleIntro.Held.SPEAR_LEVELLED) {
            // The levelled spear uses a special arm pose on whichever side is the main hand.
            if (leftMain) state.field_55306 = class_572.class_573.field_63543;
            else state.field_55304 = class_572.class_573.field_63543;
            // Pose the spear as an item in use, with the intro's use ticks.
            state.field_53414 = true;
            state.field_53409 = class_1268.field_5808;
            state.field_53407 = this.intro.spearUseTicks();
        }
    }

    /** Sword models from fully bloodied (0) to clean ({@code BLOOD_STAGES}). */
    private static final int BLOOD_STAGES = 5;
    private final class_1799[] bloodySwords = new class_1799[BLOOD_STAGES + 1];
    /** Volume the title's sound effects are played at. */
    static final float EFFECTS = 0.65F;

    private class_1799 bloodySword(int stage) {
        // Stages are cached, so each stack is built once; the clean stage keeps the plain sword
        // model.
        class_1799 stack = this.bloodySwords[stage];
        if (stack == null) {
            stack = this.weapon(TitleIntro.Held.SWORD);
            if (stage < BLOOD_STAGES) {
                stack.method_57379(class_9334.field_54199,
                        class_2960.method_60655("brisarix-client", "bloody_sword_" + stage));
            }
            this.bloodySwords[stage] = stack;
        }
        return stack;
    }

    /** Puts the item in the given hand and fills that hand's item render state. */
    private void put(class_10055 state, class_1799 item, boolean left) {
        // Sets the hand's item and arm pose, then fills that hand's render state in place.
        if (left) { state.field_63602 = item; state.field_55306 = class_572.class_573.field_3410; }
        else { state.field_63601 = item; state.field_55304 = class_572.class_573.field_3410; }
        this.field_22787.method_65386().method_65598(
                PoseBridge.handItem(state, left ? class_1306.field_6182 : class_1306.field_6183, this.hands[left ? 0 : 1]),
                item, left ? class_811.field_4323 : class_811.field_4320, null, null, 0);
    }

    private class_1799 weapon(TitleIntro.Held held) {
        // Anything other than the sword, including the spear kinds, gets the spear item.
        class_1799 item = switch (held) {
            case SWORD -> new class_1799(class_1802.field_22022);
            default -> new class_1799(class_1802.field_63389);
        };
        // Only the spear gets the custom model and its display name.
        if (held == TitleIntro.Held.SPEAR) {
            item.method_57379(class_9334.field_54199,
                    class_2960.method_60655("brisarix-client", "soul_piercer"));
            item.method_57379(class_9334.field_49631, class_2561.method_43470("Soul Piercer"));
        }
        item.method_57379(class_9334.field_49641, true);
        return item;
    }

    private void drawCard(class_332 context) {
        // The card is drawn over a black screen so nothing behind shows through.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF000000);
        float t = this.intro.card();
        // Fades in over the first 30% of the card and out over the last 25%.
        int a = (int) (255.0F * Math.min(Math.min(1.0F, t / 0.30F), Math.min(1.0F, (1.0F - t) / 0.25F)));
        // Nearly invisible text is skipped.
        if (a <= 4) return;
        String logo = "N O R V A L E";
        context.method_51433(this.field_22793, logo, (this.field_22789 - this.field_22793.method_1727(logo)) / 2, this.field_22790 / 2 - 8, Theme.withAlpha(0xFFE8E0E0, a), false);
        String presents = "presents";
        context.method_51433(this.field_22793, presents, (this.field_22789 - this.field_22793.method_1727(presents)) / 2, this.field_22790 / 2 + 6, Theme.withAlpha(this.logoAccent(), a), false);
    }

    /** Logo scale, narrowed so the text plate fits inside the menu column. */
    private float logoFit() {
        // The text plate's width when drawn 9 px tall.
        float naturalW = LOGO_TEXT_W * 9.0F / LOGO_TEXT_H;
        // Example: the text plate is 1477 × 9 / 145 ≈ 91.7 px wide at scale 1; a base of 132 caps
        // the scale at 236 / 91.7 ≈ 2.57.
        return Math.min(this.logoScale(), (2 * this.columnBase() - 28.0F) / naturalW);
    }

    /**
     * Width over 200, clamped to 1.5..3.5; an 854 px wide screen hits the 3.5 cap.
     */
    private float logoScale() { return Math.max(1.5F, Math.min(3.5F, this.field_22789 / 200.0F)); }
    private int logoTop() { return (int) (this.field_22790 * 0.16f); }
    /**
     * The logo's height plus 14 px covers the subtitle, which init uses to set menuTop.
     */
    private int logoHeight() { return (int) (9.0F * this.logoFit()) + 14; }

    // ---- Arkoins --------------------------------------------------------

    private ThemedButton topUp;
    /**
     * Static, shared by every instance; created in restyleButtons.
     */
    private static CommerceView commerce;
    /** Fade of the Arkoins display and the corner row; they come in once the intro is at rest. */
    private float arkoinsFade;

    /** The Arkoins balance tag left of the Top Up button, and the button itself. */
    private void drawArkoins(class_332 context, int mx, int my, float delta) {
        // Nothing is drawn until restyleButtons has created the view and the button.
        if (commerce == null || this.topUp == null) return;
        this.arkoinsFade += ((this.intro.atRest() ? 1.0f : 0.0f) - this.arkoinsFade) * 0.08f;
        // Top Up stays invisible, and so unclickable, until the fade passes 5%.
        this.topUp.field_22764 = this.arkoinsFade > 0.05f;
        if (!this.topUp.field_22764) return;

        var snapshot = commerce.snapshot();
        // Shows the balance when known, otherwise whether it is unavailable or still loading.
        String label = snapshot.balanceKnown() ? StoreStyle.amount(snapshot.balance())
                : snapshot.state() == CommerceView.State.UNAVAILABLE
                ? "Arkoins unavailable" : "Loading Arkoins…";
        int tagW = this.field_22793.method_1727(label) + 26;
        int tagH = 20;
        // Same 4 px gap as between the other corner buttons.
        int x = this.topUp.method_46426() - 4 - tagW;
        int y = this.topUp.method_46427();
        int a = Math.round(255 * this.arkoinsFade);
        // The panel fill is slightly translucent: 224 of 255 of the current alpha.
        context.method_25294(x, y, x + tagW, y + tagH, Theme.withAlpha(Theme.PANEL, a * 224 / 255));
        context.method_73198(x, y, tagW, tagH, Theme.withAlpha(0xFF846533, a));
        // Draws a 10 px coin icon from the 32 px texture, tinted by the current alpha.
        context.method_25293(class_10799.field_56883,
                StoreStyle.ARKOIN, x + 5, y + 5, 0, 0, 10, 10, 32, 32, 32, 32,
                class_9848.method_61330(a, -1));
        context.method_25303(this.field_22793, label, x + 19, y + 6, Theme.withAlpha(0xFFFFD579, a));
        this.topUp.method_25350(this.arkoinsFade);
        this.topUp.method_25394(context, mx, my, delta);
    }

    /** Style of the logo font. */
    private static final class_2583 LOGO_STYLE =
            class_2583.field_24360.method_27704(
                    new class_11719.class_11721(
                            class_2960.method_60655("brisarix-client", "logo")));

    /**
     * The logo is drawn from two plates cut from the same canvas, the text and its glow,
     * so one transform keeps them in register.
     */
    private static final class_2960 LOGO_TEXT =
            class_2960.method_60655("brisarix-client", "textures/title/logo_text.png");
    private static final class_2960 LOGO_GLOW =
            class_2960.method_60655("brisarix-client", "textures/title/logo_glow.png");
    /** The glow used by the non-crimson themes. */
    private static final class_2960 LOGO_GLOW_CHERRY =
            class_2960.method_60655("brisarix-client", "textures/title/logo_glow_cherry.png");
    /** Size of the logo canvas and of the text on it, in texture pixels. */
    private static final int LOGO_CANVAS_W = 1651, LOGO_CANVAS_H = 319;
    private static final int LOGO_TEXT_W = 1477, LOGO_TEXT_H = 145;
    /**
     * The margin lets the canvas be shifted up so the text, not the canvas edge, starts at
     * logoTop.
     */
    private static final int LOGO_MARGIN = 87; // canvas pixels above the text

    private int logoAccent() { return this.crimson ? Theme.ACCENT_BRIGHT : this.theme.buttonGlow; }

    private void drawLogo(class_332 context, float alpha) {
        float scale = this.logoFit();
        int top = this.logoTop();
        // Centred over the menu column.
        int cx = this.column();
        int a = Math.max(4, (int) (255.0F * alpha));
        int height = (int) (9.0F * scale);
        // The glow pulses.
        float breathe = 0.6f + 0.4f * (float) Math.sin(System.nanoTime() / 6.0e8);
        // Scaled so the text plate is the title height, with the canvas centred on the column.
        float s = height / (float) LOGO_TEXT_H;
        Matrix3x2fStack m = context.method_51448();
        m.pushMatrix();
        m.translate(cx - LOGO_CANVAS_W * s / 2.0f, top - LOGO_MARGIN * s);
        m.scale(s, s);
        // Glow and text share one transform and one full-canvas blit each, so they stay in
        // register.
        context.method_25293(class_10799.field_56883, this.crimson ? LOGO_GLOW : LOGO_GLOW_CHERRY,
                0, 0, 0, 0, LOGO_CANVAS_W, LOGO_CANVAS_H, LOGO_CANVAS_W, LOGO_CANVAS_H,
                LOGO_CANVAS_W, LOGO_CANVAS_H, class_9848.method_61330((int) (255.0f * breathe * alpha), 0xFFFFFFFF));
        context.method_25293(class_10799.field_56883, LOGO_TEXT,
                0, 0, 0, 0, LOGO_CANVAS_W, LOGO_CANVAS_H, LOGO_CANVAS_W, LOGO_CANVAS_H,
                LOGO_CANVAS_W, LOGO_CANVAS_H, class_9848.method_61330(a, 0xFFFFFFFF));
        m.popMatrix();
        // Subtitle below the logo, with a short line on either side.
        String sub = "C L I E N T";
        class_2561 subtitle = logoText(sub);
        int subW = this.field_22793.method_27525(subtitle);
        // The subtitle sits 3 px below the text plate, with 24 px lines ending 6 px either side of
        // it.
        int subY = top + height + 3;
        context.method_25294(cx - subW / 2 - 30, subY + 4,
                cx - subW / 2 - 6, subY + 5,
                Theme.withAlpha(logoAccent(), a / 2));
        context.method_25294(cx + subW / 2 + 6, subY + 4,
                cx + subW / 2 + 30, subY + 5,
                Theme.withAlpha(logoAccent(), a / 2));
        context.method_51439(this.field_22793, subtitle, cx - subW / 2, subY,
                Theme.withAlpha(this.logoAccent(), a), false);
    }

    private static class_2561 logoText(String s) {
        return class_2561.method_43470(s).method_10862(LOGO_STYLE);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // The picker is ticked with this screen's crowd, which is null in the crimson theme.
        this.sceneryPicker.tick(this.crowd);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean isDoubleClick) {
        // Any click counts as input, so closing the screen later does not yield to TitleTakeover.
        this.acted = true;
        // Picker and wardrobe get the click first, then the widgets; only an unclaimed click can
        // start a figure drag.
        if (this.sceneryPicker.mouseClicked(event.comp_4798(), event.comp_4799())
                || this.wardrobe.mouseClicked(event.comp_4798(), event.comp_4799())) return true;
        if (super.method_25402(event, isDoubleClick)) return true;
        if (this.intro.atRest() && this.figureShown() && this.overFigure(event.comp_4798(), event.comp_4799())) {
            this.dragging = true;
            this.dragged = 0.0;
            return true;
        }
        return false;
    }

    /** Space or Escape skips the intro; after it, Escape closes the picker or the wardrobe first. */
    @Override
    public boolean method_25404(class_11908 event) {
        this.acted = true;
        // Key codes 32 and 256 are Space and Escape; while the intro runs either one skips it and
        // the current song.
        if (this.intro.phase() != TitleIntro.Phase.IDLE && (event.comp_4795() == 32 || event.comp_4795() == 256)) {
            this.intro.skip();
            TitleMusic.skipSong();
            return true;
        }
        // Once idle, Escape closes the picker or wardrobe before the vanilla handling can close
        // the screen.
        if (event.comp_4795() == 256 && (this.sceneryPicker.escape() || this.wardrobe.escape())) return true;
        return super.method_25404(event);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double vert) {
        // An open picker swallows all scrolling; the wardrobe comes next, then the widgets.
        return this.sceneryPicker.isOpen()
                || this.wardrobe.mouseScrolled(mx, my, vert)
                || super.method_25401(mx, my, h, vert);
    }

    @Override
    public boolean method_25403(class_11909 event, double mx, double my) {
        if (this.dragging) {
            // Only horizontal motion turns the figure, but both axes count towards the click
            // threshold.
            this.dragYaw += (float) mx * 1.1f;
            this.dragged += Math.abs(mx) + Math.abs(my);
            return true;
        }
        return super.method_25403(event, mx, my);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (this.dragging) {
            this.dragging = false;
            // A press that barely moved is a click, and a click on the figure opens the wardrobe.
            if (this.dragged < 4 && !this.wardrobe.isOpen()) {
                TitleCinematic.releaseHeld();
                this.wardrobe.open();
            }
            return true;
        }
        return super.method_25406(event);
    }

    private boolean overFigure(double mx, double my) {
        // A box 0.6 of the figure's height wide, centred on the feet and reaching from the feet up
        // one figure height.
        return Math.abs(mx - this.feetX) < this.figureHeight * 0.3F && my < this.feetY && my > this.feetY - this.figureHeight;
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // Without any input and with field_1687 null, closing hands control to TitleTakeover.
        if (!this.acted && this.field_22787.field_1687 == null) {
            TitleTakeover.yieldToClient();
        }
        AccountSwitcherText.restore();
        // Clears the cinematic state so it does not outlive the screen.
        TitleCinematic.update(false, false);
        // Stops the wind if this instance started one.
        if (this.wind != null) this.field_22787.method_1483().method_4870(this.wind);
        this.background.close();
        this.wardrobe.dispose();
    }

    private void fail(RuntimeException ex) {
        BrisarixClient.LOGGER.error("Norvale title screen failed; using vanilla's for this session", ex);
        failed = true;
        // The static flag makes enabled() false and stops render for the rest of the session.
        this.field_22787.method_1507(new class_442());
    }
}
