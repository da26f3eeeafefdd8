package com.brisarix.client.gui.settings.pages;

import com.google.gson.JsonObject;
import com.brisarix.client.badge.BadgeManager;
import com.brisarix.client.badge.PlayerProof;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.cosmetics.BrisarixCosmetics;
import com.brisarix.client.cosmetics.cape.remote.CapeService;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.preset.Preset;
import com.brisarix.client.preset.PresetApplier;
import com.brisarix.client.preset.PresetBackup;
import com.brisarix.client.preset.PresetCloud;
import com.brisarix.client.preset.PresetLibrary;
import com.brisarix.client.preset.PresetShareCode;
import com.brisarix.client.preset.UserPresetStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1255;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

/**
 * Page-style preset browser. Presets are laid out as cards, bundled ones first and then the
 * user's own.
 *
 * <p>Applying a preset asks first, since it changes every module and every HUD element. The
 * work itself lives in {@link PresetApplier}; this page only owns controls, the confirmation,
 * and status text.
 */
public final class PresetsPage implements SettingsPage {
    private static final String CHIP = "Yours";
    private static final String CONFIRM_TEXT =
            "Replaces your module settings and HUD layout. You can undo.";
    private static final String DELETE_TEXT =
            "Removes this preset for good. Your current setup stays as it is.";
    static final String FULL_TEXT =
            "You have 30 presets, the most there can be. Delete one to make room.";
    static final String DELETE_CODE = "Delete shared code";

    /**
     * The floor used by columns; cards are stretched to fill the row.
     */
    static final int CARD_MIN_WIDTH = 200;
    static final int CARD_HEIGHT = 70;
    static final int STATUS_HEIGHT = 18;

    /** Wider than a card. */
    private static final int DIALOG_WIDTH = 260;
    private static final int DIALOG_HEIGHT = 86;
    private static final int CREATE_WIDTH = 96;
    private static final int FIELD_HEIGHT = 20;

    private static final int ICON = 24;

    private final Supplier<List<Preset>> presets;
    private final PresetBackup backup;
    private final UserPresetStore store;
    /** Reads the setup a preset replaces and the preview compares against. */
    private final Supplier<JsonObject> currentSetup;
    /** Reads and writes the system clipboard. */
    private final Supplier<String> clipboardIn;
    private final Consumer<String> clipboardOut;

    /** Turns a preset into a short shareable code. {@code null} leaves only the long code. */
    private final PresetCloud cloud;
    /** Who is asking, for uploads and for deleting shared codes. */
    private final Supplier<PresetCloud.Session> session;
    /** Runs uploads and downloads off the game thread. */
    private final Executor background;
    /** Where cloud results come back onto, because opening a dialog touches the widgets. */
    private final Executor clientThread;
    /** The decoded share shown in the import dialog. */
    private PresetShareCode.Decoded imported;
    /** The short code being imported, or {@code null} for a code pulled off the clipboard. */
    private String importedCode;
    /** Whether {@link #importedCode} is one this account uploaded, and so one it can delete. */
    private boolean importedMine;
    /** Keeps a second click from starting a second upload or lookup. */
    private boolean busy;
    /** Whether the page is on screen. Work finishing late must not touch it once it is not. */
    private boolean shown;
    /** Whether sharing or applying a certain import includes keybinds. */
    private boolean includeKeybinds;

    /**
     * One value per overlay. null in dialogKind means no dialog is open.
     */
    enum Dialog { APPLY, DELETE, NAME, RENAME, EXPORT, IMPORT }

    private final List<Card> cards = new ArrayList<>();
    /** The user's own presets, as last read from the store. */
    private List<Preset> userPresets = List.of();

    private SettingsPageContext ctx;
    private class_327 textRenderer;
    private int chipWidth;

    /** Whether a setup to restore has been saved. */
    private boolean backupExists;
    /** Result of the last action, so the outcome is visible rather than silent. */
    private String status;
    /** {@link #status} fitted to the width beside the buttons, or {@code null} when none fits. */
    private String statusShown;
    private int statusX;
    private int statusY;

    /** Non-null while a confirmation is on screen. */
    private Dialog dialogKind;
    private Preset confirming;
    /** Carried between frames while the name is being typed. */
    private String nameDraft = "";
    private class_342 nameField;

    /** Centred in the viewport, computed in {@link #layout} and not on every frame. */
    private Rect dialog;
    private class_2561 dialogTitle;
    private List<class_5481> dialogLines = List.of();

    public PresetsPage() {
        this(
                PresetLibrary::bundled,
                PresetBackup.inConfigDir(FabricLoader.getInstance().getConfigDir()),
                UserPresetStore.inConfigDir(FabricLoader.getInstance().getConfigDir()),
                () -> PresetApplier.snapshot(
                        Brisarix.modules().getModules(),
                        Brisarix.hud().getElements(),
                        Brisarix.clientSettings()),
                () -> class_310.method_1551().field_1774.method_1460(),
                code -> class_310.method_1551().field_1774.method_1455(code),
                PresetCloud.inConfigDir(
                        BadgeManager.apiBaseUrl(),
                        FabricLoader.getInstance().getConfigDir()),
                PresetsPage::gameSession,
                // A daemon thread per task, so cloud work never blocks the game thread.
                task -> {
                    // A daemon thread does not keep the game process alive when the player quits
                    // mid-upload.
                    Thread uploader = new Thread(task, "Brisarix-Presets");
                    uploader.setDaemon(true);
                    uploader.start();
                },
                ((class_1255) (Object) class_310.method_1551())::execute);
    }

    /** The signed-in account, signing each request with a proof of the player. */
    private static PresetCloud.Session gameSession() {
        class_310 client = class_310.method_1551();
        UUID uuid = client.method_1548().method_44717();
        CapeService capes = BrisarixCosmetics.capeService();
        if (uuid == null || capes == null) {
            // Without a session there is nobody to upload as, so only the long code works.
            return null;
        }
        // The proof is captured once per session, each time the session supplier is called.
        PlayerProof proof = PlayerProof.capture(client, uuid);
        return (method, path, body) ->
                capes.withSession(uuid, proof::forChallenge, method, path, body);
    }

    public PresetsPage(
            Supplier<List<Preset>> presets,
            PresetBackup backup,
            UserPresetStore store,
            Supplier<JsonObject> currentSetup) {
        // No clipboard: reads give an empty string and writes go nowhere.
        this(presets, backup, store, currentSetup, () -> "", code -> { });
    }

    public PresetsPage(
            Supplier<List<Preset>> presets,
            PresetBackup backup,
            UserPresetStore store,
            Supplier<JsonObject> currentSetup,
            Supplier<String> clipboardIn,
            Consumer<String> clipboardOut) {
        // With no cloud, short codes are never looked up and sharing always copies the long code.
        // Runnable::run runs "background" work inline on the caller.
        this(presets, backup, store, currentSetup, clipboardIn, clipboardOut,
                null, () -> null, Runnable::run, Runnable::run);
    }

    public PresetsPage(
            Supplier<List<Preset>> presets,
            PresetBackup backup,
            UserPresetStore store,
            Supplier<JsonObject> currentSetup,
            Supplier<String> clipboardIn,
            Consumer<String> clipboardOut,
            PresetCloud cloud,
            Supplier<PresetCloud.Session> session,
            Executor background,
            Executor clientThread) {
        this.cloud = cloud;
        this.session = session;
        this.background = background;
        this.clientThread = clientThread;
        this.clipboardIn = clipboardIn;
        this.clipboardOut = clipboardOut;
        this.presets = presets;
        this.backup = backup;
        this.store = store;
        this.currentSetup = currentSetup;
    }

    public String title() {
        return "Presets";
    }

    @Override
    public void onOpen() {
        backupExists = backup.exists();
        userPresets = store.list();
        // A result from last time means nothing now.
        status = null;
        shown = true;
        closeDialog();
    }

    @Override
    public void onClose() {
        // An upload can still be on the way back; it must find the page gone, not write into it.
        shown = false;
        closeDialog();
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        this.ctx = ctx;
        this.textRenderer = ctx.textRenderer();
        // Text width plus 4 px padding on each side; renderContent draws CHIP at chipX + 4.
        this.chipWidth = textRenderer.method_1727(CHIP) + 8;
        this.cards.clear();

        int x = area.x() + 10;
        int width = area.width() - 20;
        statusY = rowY;

        int createWidth = Math.min(CREATE_WIDTH, width / 2);
        var create = ctx.addWidget(new ThemedButton(textRenderer, x, rowY, createWidth, 18,
                class_2561.method_43470("Create Preset"), this::startCreate));
        create.setTooltipText("Saves your current modules, HUD layout and client settings as a preset.");
        int shareWidth = Math.min(64, width / 6);
        var share = ctx.addWidget(new ThemedButton(textRenderer, x + createWidth + 4, rowY, shareWidth, 18,
                class_2561.method_43470("Share"), () -> openDialog(Dialog.EXPORT, null)));
        share.setTooltipText("Copies your current setup to the clipboard as a share code.");
        // Greyed while a share is already on its way, so a double-click cannot send two.
        share.field_22763 = !busy;

        var importCode = ctx.addWidget(new ThemedButton(textRenderer,
                x + createWidth + shareWidth + 8, rowY, shareWidth, 18,
                class_2561.method_43470("Import"), this::startImport));
        importCode.setTooltipText("Previews a share code from the clipboard before you apply it.");
        importCode.field_22763 = !busy;

        // Create, then Share and Import at shareWidth each with 4 px gaps, which matches the
        // Import button's right edge. For example, 96 + (64 + 4) * 2 = 232.
        int leftUsed = createWidth + (shareWidth + 4) * 2;

        int rightUsed = 0;
        if (backupExists) {
            rightUsed = Math.min(120, width / 3);
            var restore = ctx.addWidget(
                    new ThemedButton(textRenderer, x + width - rightUsed, rowY, rightUsed, 18,
                            class_2561.method_43470("Restore my setup"), this::restore));
            restore.setTooltipText("Puts back your modules, HUD layout and client settings from before the preset.");
        }

        // Keep the status to one line that fits beside the buttons.
        String line = status != null
                ? status
                : backupExists ? "Your setup from before a preset is saved." : null;
        statusX = x + leftUsed + 6;
        // Width left after the left buttons, a 6 px gap and, when shown, the Restore button and
        // its gap. For example, at width 600 with a backup: 600 - 232 - 6 - 126 = 236. At zero or
        // less, no status is drawn.
        int available = width - leftUsed - 6 - (rightUsed > 0 ? rightUsed + 6 : 0);
        statusShown = line != null && available > 0
                ? textRenderer.method_27523(line, available) : null;

        // Size cards to the actual screen width.
        int top = rowY + 8 + 18;
        List<Preset> bundled = presets.get();
        int total = bundled.size() + userPresets.size();
        if (total == 0) {
            ctx.addLabel("No presets found.", "", x, top);
            rowY = top + 20;
        } else {
            int columns = columns(width);
            // Share the width minus the 8 px gaps. For example, 620 px and 3 columns gives (620 -
            // 16) / 3 = 201 px per card.
            int cardWidth = (width - (columns - 1) * 8) / columns;
            for (int i = 0; i < total; i++) {
                // Bundled first, then the user's own.
                boolean user = i >= bundled.size();
                // Indices past the bundled list map into userPresets. For example, with 5 bundled
                // presets, i = 6 is the user's second preset.
                Preset preset = user ? userPresets.get(i - bundled.size()) : bundled.get(i);
                int column = i % columns;
                int row = i / columns;
                int cardX = x + column * (cardWidth + 8);
                int cardY = top + row * (CARD_HEIGHT + 8);
                addCard(ctx, preset, new Rect(cardX, cardY, cardWidth, CARD_HEIGHT), user);
            }
            // Ceiling division: 7 cards in 3 columns need 3 rows.
            int rows = (total + columns - 1) / columns;
            rowY = top + rows * (CARD_HEIGHT + 8) - 8 + 8;
        }

        // The dialog is an overlay on top of the grid, not part of it, so opening one does
        // not shift the cards beneath.
        if (dialogKind != null) {
            layoutDialog(ctx);
        } else {
            dialog = null;
            nameField = null;
        }
        return rowY;
    }

    static int columns(int contentWidth) {
        // For example, width 620 gives (620 + 8) / 208 = 3 columns, and width 400 gives 1. At
        // least one column is kept, so on a very narrow page a card can be narrower than
        // CARD_MIN_WIDTH.
        return Math.max(1, (contentWidth + 8) / (CARD_MIN_WIDTH + 8));
    }

    private void addCard(SettingsPageContext ctx, Preset preset, Rect r, boolean user) {
        // 16 px buttons sit 8 px above the card bottom, at 70 - 24 = 46 px into the card.
        int buttonY = r.y() + CARD_HEIGHT - 8 - 16;
        int buttonX = r.x() + r.width() - 8;
        // Reserve the icon, the margins and, on the user's own presets, the chip.
        int textWidth = Math.max(1, r.width() - 8 - ICON - 8 - 8
                - (user ? chipWidth + 6 : 0));

        int n = preset.enabledModuleCount();
        class_2561 count = class_2561.method_43470(
                "Turns on " + n + (n == 1 ? " module" : " modules"));

        // The user's own presets show the module count in place of a description.
        class_2561 line = user
                ? count
                : class_2561.method_43470(textRenderer.method_27523(preset.description(), textWidth));
        cards.add(new Card(r,
                class_2561.method_43470(textRenderer.method_27523(preset.title(), textWidth)),
                line, user ? null : count, user));

        if (user) {
            int deleteSize = 16;
            ThemedButton delete = ctx.addWidget(ThemedButton.icon(textRenderer, buttonX - deleteSize, buttonY,
                    deleteSize, GuiIcons.ui("trash"), "Delete", () -> openDialog(Dialog.DELETE, preset)));
            delete.setTooltipText("Delete " + preset.title());
            buttonX -= deleteSize + 4;

            ThemedButton rename = ctx.addWidget(new ThemedButton(textRenderer, buttonX - 52, buttonY,
                    52, 16, class_2561.method_43470("Rename"), () -> openDialog(Dialog.RENAME, preset)));
            rename.setTooltipText("Rename " + preset.title());
            buttonX -= 56;
        }

        int width = user ? 52 : 60;
        var apply = ctx.addWidget(new ThemedButton(textRenderer, buttonX - width, buttonY, width, 16,
                class_2561.method_43470("Apply"), () -> openDialog(Dialog.APPLY, preset)));
        apply.setPrimary(true);
        apply.setTooltipText("Apply " + preset.title());
    }

    /** Builds the open dialog: its lines, its buttons, and the name field when it needs one. */
    private void layoutDialog(SettingsPageContext ctx) {
        Rect viewport = ctx.viewport();
        // Keep a 10 px margin each side on narrow viewports.
        int width = Math.min(DIALOG_WIDTH, viewport.width() - 20);

        String text = switch (dialogKind) {
            case APPLY -> CONFIRM_TEXT;
            case DELETE -> DELETE_TEXT;
            case NAME, RENAME -> "";
            case EXPORT -> "Copies your modules, HUD layout and client settings as a 9-character code. Personal settings stay out.";
            // imported is always set before an IMPORT dialog opens, in startImport and in lookUp.
            case IMPORT -> String.join("\n", PresetShareCode.preview(imported.preset(), currentSetup.get()));
        };
        // Wrapped to the width inside the 8 px margins.
        dialogLines = textRenderer.method_1728(class_5348.method_29430(text), width - 16);
        // Cap the text so the dialog stays a sensible size.
        if (dialogLines.size() > 12) {
            dialogLines = dialogLines.subList(0, 12);
        }

        // Sharing always offers the keybinds toggle; an import only when its code carries keybinds.
        boolean keybindToggle = dialogKind == Dialog.EXPORT
                || dialogKind == Dialog.IMPORT && !imported.keybinds().isEmpty();
        // Sharing and importing grow with their text: margin, title, lines, the optional toggle,
        // then the button row. For example, 3 lines at font height 9 with the toggle: 8 + 14 + 33
        // + 22 + 8 + 18 + 8 = 111. The other dialogs use the fixed DIALOG_HEIGHT.
        int height = dialogKind == Dialog.IMPORT || dialogKind == Dialog.EXPORT
                ? 8 + 14 + dialogLines.size() * (textRenderer.field_2000 + 2)
                        + (keybindToggle ? 22 : 0) + 8 + 18 + 8
                : DIALOG_HEIGHT;
        int left = viewport.x() + (viewport.width() - width) / 2;
        // A third of the way down rather than centred, and never closer than 4 px to the top.
        int top = viewport.y() + Math.max(4, (viewport.height() - height) / 3);
        dialog = new Rect(left, top, width, height);

        String heading = switch (dialogKind) {
            case APPLY -> "Apply " + confirming.title() + "?";
            case DELETE -> "Delete " + confirming.title() + "?";
            case NAME -> "Name your preset";
            case RENAME -> "Rename " + confirming.title();
            case EXPORT -> "Share your setup";
            case IMPORT -> "Apply " + imported.preset().title() + "?";
        };
        dialogTitle = class_2561.method_43470(textRenderer.method_27523(heading, width - 16));

        nameField = null;
        if (dialogKind == Dialog.NAME || dialogKind == Dialog.RENAME) {
            int fieldTop = top + 8 + 14;
            // The name field takes the place of the text, so no lines are drawn underneath it.
            dialogLines = List.of();
            var field = new class_342(textRenderer, left + 8, fieldTop, width - 16, FIELD_HEIGHT,
                    class_2561.method_43470("Preset name"));
            field.method_1880(32);
            field.method_1852(nameDraft);
            field.method_1863(name -> nameDraft = name);
            // Match the theme's text colours.
            field.method_1868(Theme.TEXT_PRIMARY);
            field.method_47404(class_2561.method_43470("My Preset")
                    .method_27694(s -> s.method_36139(Theme.TEXT_MUTED & 0x00FFFFFF)));
            field.method_25365(true);
            nameField = ctx.addOverlayWidget(field);
        }
        if (keybindToggle) {
            // Placed just above the action row: 8 px margin, the 18 px row and the toggle's own 22
            // px.
            ThemedButton keybinds = ctx.addOverlayWidget(new ThemedButton(textRenderer, left + 8,
                    top + height - 8 - 18 - 22, width - 16, 18,
                    class_2561.method_43470((dialogKind == Dialog.EXPORT
                                    ? "Include my keybinds: " : "Use its keybinds: ")
                            + (includeKeybinds ? "On" : "Off")), () -> {
                includeKeybinds = !includeKeybinds;
                // Rebuild so the label shows the new On or Off.
                ctx.rebuild();
            }));
            keybinds.setTooltipText("Keybinds are only shared or applied when this is on.");
        }

        String action = switch (dialogKind) {
            case APPLY -> "Apply";
            case DELETE -> "Delete";
            case NAME, RENAME -> "Save";
            case EXPORT -> "Copy";
            case IMPORT -> "Apply";
        };
        int buttonWidth = 64;
        int buttonY = top + height - 8 - 18;
        var confirm = ctx.addOverlayWidget(new ThemedButton(textRenderer,
                left + width - 8 - buttonWidth, buttonY, buttonWidth, 18,
                class_2561.method_43470(action), this::confirmDialog));
        confirm.setPrimary(true);
        ctx.addOverlayWidget(new ThemedButton(textRenderer,
                left + width - 8 - buttonWidth * 2 - 6, buttonY, buttonWidth, 18,
                class_2561.method_43470("Cancel"), this::cancel));

        // Only a code this account uploaded can be deleted from the server.
        if (dialogKind == Dialog.IMPORT && importedMine) {
            // Fills the space left of Cancel and the action button, but is never under 40 px. For
            // example, a 260 px dialog gives 260 - 16 - 140 = 104.
            int removeWidth = Math.max(40, width - 16 - (buttonWidth * 2 + 12));
            // Fall back to the shorter label when the full one plus 8 px padding does not fit.
            String label = textRenderer.method_1727(DELETE_CODE) + 8 <= removeWidth
                    ? DELETE_CODE : "Delete code";
            var remove = ctx.addOverlayWidget(new ThemedButton(textRenderer,
                    left + 8, buttonY, removeWidth, 18,
                    class_2561.method_43470(label), this::deleteImportedCode));
            remove.setTooltipText("Deletes " + importedCode + " from the server. Nobody can import it after this.");
        }
    }

    // --- Dialogs ---

    private void openDialog(Dialog kind, Preset preset) {
        dialogKind = kind;
        confirming = preset;
        // Only RENAME dereferences preset. It is null for NAME, EXPORT and IMPORT, which start
        // from the default name.
        nameDraft = kind == Dialog.RENAME ? preset.title() : "My Preset";
        // Each dialog opens with keybinds off, so including them is always an explicit choice.
        includeKeybinds = false;
        ctx.rebuild();
    }

    /**
     * Imports what is on the clipboard, and does nothing to the game yet.
     *
     * <p>A short code is looked up on the server when there is one; anything else is decoded
     * as a long code.
     */
    private void startImport() {
        String code = clipboardIn.get();
        // A null short form, or no cloud, means the clipboard text is decoded locally as a long
        // code.
        String short_ = PresetShareCode.shortCode(code);
        if (short_ != null && cloud != null) {
            lookUp(short_);
            return;
        }
        try {
            imported = PresetShareCode.decode(code);
        } catch (RuntimeException e) {
            imported = null;
            // An IllegalArgumentException carries a message meant for the user. Any other failure
            // gets the generic text.
            status = e instanceof IllegalArgumentException && e.getMessage() != null
                    ? e.getMessage() : "That preset code could not be read.";
            ctx.rebuild();
            return;
        }
        openDialog(Dialog.IMPORT, null);
    }

    /** Downloads a short code's payload off the game thread, then offers to apply it. */
    private void lookUp(String code) {
        // Greys Share and Import until finish clears it.
        busy = true;
        status = "Looking up " + code + "...";
        ctx.rebuild();
        background.execute(() -> {
            PresetShareCode.Decoded decoded = null;
            String problem = null;
            try {
                decoded = PresetShareCode.fromCompact(
                        cloud.fetch(code), PresetApplier.defaults());
            } catch (PresetCloud.Failure e) {
                problem = "Could not open " + code + ": " + e.getMessage() + ".";
            } catch (IllegalArgumentException e) {
                problem = "Could not open " + code + ": the preset is damaged.";
            } catch (InterruptedException e) {
                // Restore the interrupt flag after catching it, so the interruption stays visible
                // to the thread's owner.
                Thread.currentThread().interrupt();
                problem = "Could not open " + code + ".";
            }
            // Effectively final copies for the client-thread lambda.
            PresetShareCode.Decoded result = decoded;
            String failure = problem;
            // Owning a code means this account uploaded it, which is what makes it removable.
            boolean mine = decoded != null && cloud.created(code);
            clientThread.execute(() -> {
                // A result is shown only if no other dialog has opened and the page is still on
                // screen. Otherwise finish gets the failure text, which is null for a dropped
                // success, so the status is simply cleared.
                if (result != null && dialogKind == null && shown) {
                    busy = false;
                    status = null;
                    imported = result;
                    importedCode = code;
                    importedMine = mine;
                    openDialog(Dialog.IMPORT, null);
                } else {
                    finish(failure);
                }
            });
        });
    }

    private void deleteImportedCode() {
        // Copy the code and read the session before closeDialog, which nulls importedCode; the
        // background task must not read fields that later clicks can change.
        String code = importedCode;
        PresetCloud.Session asking = session.get();
        closeDialog();
        busy = true;
        status = "Deleting " + code + "...";
        ctx.rebuild();
        background.execute(() -> {
            String message;
            try {
                cloud.delete(asking, code);
                message = "Deleted the shared code " + code + ".";
            } catch (PresetCloud.Failure e) {
                message = "Could not delete " + code + ": " + e.getMessage() + ".";
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                message = "Could not delete " + code + ".";
            }
            String result = message;
            clientThread.execute(() -> finish(result));
        });
    }

    /**
     * Uploads the current setup and puts its short code on the clipboard, falling back to the
     * long code when there is no cloud or the upload fails.
     *
     * <p>A code changes nothing by itself; importing one still asks before it is applied.
     */
    private void exportCode() {
        final Map<String, Integer> keybinds;
        if (includeKeybinds) {
            Map<String, Integer> collected = new LinkedHashMap<>();
            for (com.brisarix.client.core.module.Module m : Brisarix.modules().getModules()) {
                int code = Brisarix.keybinds().getBinding(m);
                // -1 means the module has no binding.
                if (code != -1) {
                    collected.put(m.getName(), code);
                }
            }
            keybinds = collected;
        } else {
            keybinds = null;
        }

        // Shared presets carry the fixed title "shared".
        Preset preset = Preset.of("shared", currentSetup.get());
        String kept = keybinds != null ? " with your keybinds." : ".";
        byte[] compact;
        try {
            // Without a cloud, or when the compact form cannot be built, this falls through to the
            // long code.
            compact = cloud == null ? null
                    : PresetShareCode.compact(preset, keybinds, PresetApplier.defaults());
        } catch (IllegalArgumentException e) {
            compact = null;
        }
        if (compact == null) {
            copyLongCode(preset, keybinds, "Copied a share code" + kept);
            return;
        }

        byte[] data = compact;
        PresetCloud.Session asking = session.get();
        // No rebuild here: confirmDialog rebuilds right after this returns, and that rebuild
        // already shows Share and Import greyed by busy.
        busy = true;
        status = "Sharing...";
        background.execute(() -> {
            String short_ = null;
            // Kept when the thread is interrupted, since no Failure message is available then.
            String reason = "the server could not be reached";
            try {
                short_ = cloud.upload(asking, data);
            } catch (PresetCloud.Failure e) {
                reason = e.getMessage();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String code = short_;
            String message = reason;
            clientThread.execute(() -> {
                if (code != null) {
                    // On success, only the short code goes on the clipboard.
                    clipboardOut.accept(code);
                    finish("Copied the code " + code + kept);
                } else {
                    // The long code still works without the service.
                    copyLongCode(preset, keybinds, "Copied a long code: " + message + ".");
                    // copyLongCode has already written its outcome into status. Passing it back
                    // through finish clears busy and redraws only if the page is still shown.
                    finish(status);
                }
            });
        });
    }

    /** The self-contained code — works without the service, and shares offline. */
    private void copyLongCode(Preset preset, Map<String, Integer> keybinds, String done) {
        try {
            clipboardOut.accept(PresetShareCode.encode(preset, keybinds));
            status = done;
        } catch (RuntimeException e) {
            status = e instanceof IllegalArgumentException && e.getMessage() != null
                    ? e.getMessage() : "Could not make a share code.";
        }
    }

    /** Reports an outcome, and redraws only while the page is still shown. */
    private void finish(String message) {
        busy = false;
        status = message;
        if (shown) {
            ctx.rebuild();
        }
    }

    /** Applies an imported preset and, only when asked, the keybinds it carries. */
    private void applyImported(PresetShareCode.Decoded decoded, boolean withKeybinds) {
        apply(decoded.preset());
        // Keybinds are bound only when a backup exists after apply has run; apply has just
        // refreshed backupExists from the store.
        if (withKeybinds && backupExists) {
            for (var bind : decoded.keybinds().entrySet()) {
                Brisarix.modules().getModule(bind.getKey())
                        .ifPresent(module -> Brisarix.keybinds().bind(module, bind.getValue().intValue()));
            }
            // Bindings are written to the config only when they were changed.
            ctx.saveConfig();
        }
    }

    private void startCreate() {
        // Checked before asking for a name so a full store never opens the dialog. create checks
        // again because the store can fill in between.
        if (store.isFull()) {
            status = FULL_TEXT;
            ctx.rebuild();
        } else {
            openDialog(Dialog.NAME, null);
        }
    }

    /**
     * Snapshot the dialog state first, because closeDialog clears confirming, imported and the
     * rest before the switch below reads them.
     */
    private void confirmDialog() {
        Dialog kind = dialogKind;
        Preset preset = confirming;
        String name = nameDraft;
        PresetShareCode.Decoded imported = this.imported;
        boolean withKeybinds = includeKeybinds;
        closeDialog();
        switch (kind) {
            case APPLY -> apply(preset);
            case DELETE -> status = store.delete(preset)
                    ? "Deleted " + preset.title() + "." : "Could not delete the preset.";
            case NAME -> create(name);
            case RENAME -> {
                Preset renamed = store.rename(preset, name);
                status = renamed != null
                        ? "Renamed to " + renamed.title() + "." : "Could not rename the preset.";
            }
            case EXPORT -> exportCode();
            case IMPORT -> applyImported(imported, withKeybinds);
        }
        // Applying a preset changes settings and HUD layout, not which presets exist.
        if (kind != Dialog.APPLY && kind != Dialog.IMPORT) {
            userPresets = store.list();
        }
        ctx.rebuild();
    }

    private void cancel() {
        closeDialog();
        ctx.rebuild();
    }

    private void closeDialog() {
        dialogKind = null;
        confirming = null;
        nameField = null;
        imported = null;
        importedCode = null;
        importedMine = false;
    }

    private void create(String name) {
        if (store.isFull()) {
            status = FULL_TEXT;
            return;
        }
        Preset created = store.create(name, currentSetup.get());
        status = created != null
                ? "Saved your setup as " + created.title() + "."
                : "Could not save the preset.";
    }

    private void apply(Preset preset) {
        boolean applied = PresetApplier.applyWithBackup(preset, backup,
                Brisarix.modules().getModules(),
                Brisarix.hud().getElements(),
                Brisarix.clientSettings());
        if (applied) {
            // Persist only after a successful apply. A failed backup leaves the config untouched.
            ctx.saveConfig();
            status = "Applied " + preset.title() + ". Your own setup is saved.";
        } else {
            status = "Could not back up your setup, so nothing was changed.";
        }
        // Refreshed so the Restore button appears once a backup has been written.
        backupExists = backup.exists();
    }

    private void restore() {
        boolean restored = PresetApplier.restore(backup,
                Brisarix.modules().getModules(),
                Brisarix.hud().getElements(),
                Brisarix.clientSettings());
        if (restored) {
            ctx.saveConfig();
            status = "Restored your setup.";
        } else {
            status = "The saved setup could not be read.";
        }
        // A restore may consume or keep the backup, so the store is asked again.
        backupExists = backup.exists();
        ctx.rebuild();
    }

    // --- Rendering ---

    @Override
    public void renderContent(class_332 context, int mouseX, int mouseY, float partialTicks) {
        if (statusShown != null) {
            context.method_25303(textRenderer, statusShown, statusX,
                    statusY + (18 - textRenderer.field_2000) / 2 + 1, Theme.TEXT_SECONDARY);
        }

        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            Rect r = card.bounds();
            context.method_25294(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), Theme.PANEL);
            SettingsUi.drawBorder(context, r.x(), r.y(), r.width(), r.height(), Theme.BORDER);
            // A 1 px accent strip along the card's top edge.
            context.method_25294(r.x(), r.y(), r.x() + r.width(), r.y() + 1, Theme.ACCENT);

            // Every card shares the presets icon.
            GuiIcons.draw(context, GuiIcons.module("presets"),
                    r.x() + 8, r.y() + 8, ICON, ICON);
            int textX = r.x() + 8 + ICON + 8;
            context.method_27535(textRenderer, card.title(), textX, r.y() + 10, Theme.TEXT_PRIMARY);
            context.method_27535(textRenderer, card.description(), textX, r.y() + 22, Theme.TEXT_SECONDARY);
            if (card.count() != null) {
                context.method_27535(textRenderer, card.count(),
                        r.x() + 8, r.y() + r.height() - 8 - 12, Theme.TEXT_MUTED);
            }

            if (card.own()) {
                // Top-right corner, inside the space reserved from textWidth in addCard.
                int chipX = r.x() + r.width() - 8 - chipWidth;
                context.method_25294(chipX, r.y() + 7, chipX + chipWidth, r.y() + 19,
                        Theme.withAlpha(Theme.ACCENT, 0x60));
                SettingsUi.drawBorder(context, chipX, r.y() + 7, chipWidth, 12, Theme.ACCENT_BRIGHT);
                context.method_25303(textRenderer, CHIP, chipX + 4, r.y() + 9, Theme.TEXT_PRIMARY);
            }
        }
    }

    @Override
    public void renderOverlay(class_332 context, int mouseX, int mouseY, float partialTicks) {
        // dialog can still be null for a frame between openDialog and the next layout.
        if (dialogKind == null || dialog == null) {
            return;
        }

        // The whole viewport dims, so the grid behind reads as inactive.
        Rect viewport = ctx.viewport();
        context.method_25294(viewport.x(), viewport.y(),
                viewport.x() + viewport.width(), viewport.y() + viewport.height(),
                Theme.withAlpha(Theme.BACKGROUND, 0xB0));

        Rect d = dialog;
        context.method_25294(d.x(), d.y(), d.x() + d.width(), d.y() + d.height(), Theme.PANEL);
        SettingsUi.drawBorder(context, d.x(), d.y(), d.width(), d.height(), Theme.ACCENT_BRIGHT);
        context.method_27535(textRenderer, dialogTitle, d.x() + 8, d.y() + 8, Theme.TEXT_PRIMARY);

        int line = d.y() + 8 + 14;
        for (int i = 0; i < dialogLines.size(); i++) {
            context.method_35720(textRenderer, dialogLines.get(i), d.x() + 8, line, Theme.TEXT_SECONDARY);
            line += textRenderer.field_2000 + 2;
        }
    }

    // --- Modal input: an open dialog takes the mouse and the keyboard. ---

    @Override
    public boolean isModalOpen() {
        return dialogKind != null;
    }

    @Override
    public boolean mouseClicked(class_11909 click, boolean doubleClick) {
        if (dialogKind == null) {
            return false;
        }
        int mouseX = (int) click.comp_4798();
        int mouseY = (int) click.comp_4799();
        // The first overlay widget that passes both flag checks and contains the point takes the
        // click.
        for (class_339 button : ctx.overlayWidgets()) {
            if (button.field_22764 && button.field_22763
                    && mouseX >= button.method_46426() && mouseX < button.method_46426() + button.method_25368()
                    && mouseY >= button.method_46427() && mouseY < button.method_46427() + button.method_25364()) {
                button.method_25402(click, doubleClick);
                return true;
            }
        }
        // Swallow the click outside the dialog rather than press the grid.
        return true;
    }

    @Override
    public boolean keyPressed(class_11908 input) {
        if (dialogKind == null) {
            return false;
        }
        // 256 is Escape, 257 Enter and 335 keypad Enter.
        if (input.comp_4795() == 256) {
            cancel();
        } else if (input.comp_4795() == 257 || input.comp_4795() == 335) {
            // Enter confirms even while the name field has focus.
            confirmDialog();
        } else if (nameField != null) {
            // Every other key goes to the name field when there is one. In any case nothing
            // reaches the grid.
            nameField.method_25404(input);
        }
        return true;
    }

    @Override
    public boolean charTyped(class_11905 input) {
        if (dialogKind == null) {
            return false;
        }
        if (nameField != null) {
            nameField.method_25400(input);
        }
        return true;
    }

    /** The preset awaiting confirmation, for tests. */
    Preset confirming() {
        return confirming;
    }

    Dialog dialog() {
        return dialogKind;
    }

    /** The name field, for tests. */
    class_342 nameField() {
        return nameField;
    }

    /** The user's saved presets, for tests. */
    List<Preset> userPresets() {
        return userPresets;
    }

    /**
     * count is null on the user's cards, which already show the module count as their description.
     */
    private record Card(Rect bounds, class_2561 title, class_2561 description,
                        class_2561 count, boolean own) {
    }
}
