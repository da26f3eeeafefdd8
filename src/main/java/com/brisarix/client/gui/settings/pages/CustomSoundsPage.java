/*
 * Lets the user pick a replacement sound for each combat sound slot. Choices are staged in a
 * per-slot map until Save writes them to the module and saves the config. The layout pass adds the
 * action buttons, a category column and two assignment cards; while the picker is open it also
 * adds a scrollable list of sound rows, with Play, enable, remove and volume controls, as overlay
 * widgets. Rendering, clicks and scrolling all read the Rect fields and entry lists that the last
 * layout pass computed. The picker behaves as a modal that consumes mouse and key input until it
 * is closed.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.audio.CombatSoundSlot;
import com.brisarix.client.audio.CustomSoundDefinition;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.SettingSlider;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.Scrollbar;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.audio.CustomSoundsModule;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import org.lwjgl.glfw.GLFW;

/** Assigns packaged or user-provided sounds to replace vanilla combat sounds. */
public final class CustomSoundsPage implements SettingsPage {
    /**
     * Height of the browser title strip; the category column and the detail panel both start this
     * far below the browser's top edge.
     */
    private static final int SOUND_BROWSER_HEADER_HEIGHT = 22;
    /**
     * Height of each category row; the first row starts one row height below the top of the
     * category column, leaving room for the "Categories" label.
     */
    private static final int SOUND_BROWSER_CATEGORY_ROW_HEIGHT = 20;
    /**
     * Height of a section header in the picker list; buildSoundBrowserEntries adds it to the
     * content offset before each section's rows.
     */
    private static final int SOUND_BROWSER_SECTION_HEIGHT = 18;
    /**
     * Height of each sound row in the picker list; it also sets the click and hover band that
     * soundBrowserEntryAt and renderOverlay test.
     */
    private static final int SOUND_BROWSER_ROW_HEIGHT = 42;
    /**
     * Serves both as the scrollbar gutter width and as the inset used for the picker list, row
     * text and sliders.
     */
    private static final int SOUND_BROWSER_SCROLLBAR_WIDTH = 7;

    private final CustomSoundsModule module;
    /** Assignment staged by the picker overlay; persisted only by the Save button. */
    private final Map<CombatSoundSlot, String> pendingSoundAssignments =
            new EnumMap<>(CombatSoundSlot.class);
    /**
     * Captured on each layout pass and used later by the button callbacks, the renderers and the
     * click handlers.
     */
    private SettingsPageContext ctx;

    /**
     * Slot currently shown in the detail panel and targeted by the picker; clicking a category row
     * changes it.
     */
    private CombatSoundSlot soundBrowserSlot = CombatSoundSlot.CRITICAL_HIT;
    private boolean soundPickerOpen;
    /**
     * The Rect fields below are cleared at the start of every layout pass, so they stay null until
     * layout sets them again; the picker bounds are also nulled when the picker closes.
     */
    private Rect soundBrowserBounds;
    private Rect soundBrowserCategoryBounds;
    private Rect soundBrowserListBounds;
    private Rect soundPickerBounds;
    private Rect soundPickerListBounds;
    /**
     * Immutable snapshots rebuilt by buildSoundBrowserEntries, and only while the picker is open;
     * the empty defaults keep render and hit-testing loops harmless otherwise.
     */
    private List<SoundBrowserSection> soundBrowserSections = List.of();
    private List<SoundBrowserEntry> soundBrowserEntries = List.of();
    /**
     * Total pixel height of the picker list content before scrolling, used as the upper end of the
     * scroll range.
     */
    private int soundBrowserContentHeight;
    /**
     * Pixel offset of the picker list content; it is kept between 0 and contentHeight minus the
     * list height.
     */
    private double soundBrowserScroll;
    /**
     * The suppliers expose the picker list bounds, content height and scroll offset, and the
     * setter clamps and applies a new offset.
     */
    private final Scrollbar soundPickerScrollbar = new Scrollbar(
            () -> soundPickerListBounds,
            () -> soundBrowserContentHeight,
            () -> soundBrowserScroll,
            offset -> {
                // The same clamp as clampSoundBrowserScroll: with content 300 and list height 200
                // the maximum is 100, so an offset of 150 becomes 100 and -5 becomes 0.
                soundBrowserScroll = Math.max(0.0, Math.min(
                        Math.max(0, soundBrowserContentHeight - soundPickerListBounds.height()),
                        offset));
                // Rebuilding re-runs layout, so the row widgets are placed again at the new scroll
                // offset.
                ctx.rebuild();
            });

    public CustomSoundsPage(CustomSoundsModule module) {
        this.module = module;
    }

    @Override
    public void onOpen() {
        // The page always opens with the picker closed, and staged choices are re-seeded from the
        // module's saved selections.
        soundPickerOpen = false;
        beginPendingSoundAssignments();
    }

    @Override
    public void onClose() {
        // Drops anything staged but not saved and stops any preview that is still playing when the
        // page closes.
        discardPendingSoundAssignments();
        module.stopPreview();
    }

    @Override
    public void resetDefaults(Module target) {
        // The module's overrides are reset before the base reset, and the staged map is re-read
        // afterwards so it matches the reset values and no slot looks dirty.
        module.resetSoundOverrides();
        SettingsPage.super.resetDefaults(target);
        beginPendingSoundAssignments();
    }

    @Override
    public boolean isModalOpen() {
        // While the picker is open the page reports a modal, matching the input handlers below,
        // which consume events in that state.
        return soundPickerOpen;
    }

    private void beginPendingSoundAssignments() {
        // Cleared first so that every slot is then filled with the module's current selection id;
        // a slot counts as dirty only when its staged id differs from this.
        pendingSoundAssignments.clear();
        for (CombatSoundSlot slot : CombatSoundSlot.values())
            pendingSoundAssignments.put(slot, module.getSelectionId(slot));
    }

    private void discardPendingSoundAssignments() {
        beginPendingSoundAssignments();
        soundPickerOpen = false;
    }

    /**
     * Falls back to "vanilla" for a slot that has no entry, so callers never get null.
     */
    private String pendingSoundId(CombatSoundSlot slot) {
        return pendingSoundAssignments.getOrDefault(slot, "vanilla");
    }

    /**
     * Returns true at the first slot whose saved id differs from its staged id; when all slots
     * match it returns false.
     */
    private boolean hasPendingSoundChanges() {
        for (CombatSoundSlot slot : CombatSoundSlot.values()) {
            if (!module.getSelectionId(slot).equals(pendingSoundId(slot)))
                return true;
        }
        return false;
    }

    /**
     * Writes every slot, including unchanged ones, then saves the config and re-seeds the staged
     * map from the module so that nothing reads as dirty afterwards.
     */
    private void savePendingSoundAssignments() {
        for (CombatSoundSlot slot : CombatSoundSlot.values())
            module.setSelection(slot, pendingSoundId(slot));
        ctx.saveConfig();
        beginPendingSoundAssignments();
        soundPickerOpen = false;
        ctx.rebuild();
    }

    private void openSoundPicker() {
        soundPickerOpen = true; // Fresh open starts at the top.
        soundBrowserScroll = 0.0;
        ctx.rebuild();
    }

    private void closeSoundPicker() {
        // Nulling the picker bounds makes renderOverlay and soundBrowserEntryAt bail out until the
        // next layout pass.
        soundPickerOpen = false;
        soundPickerBounds = null;
        soundPickerListBounds = null;
        ctx.rebuild();
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        // Every derived bound and list is reset here, so nothing from an earlier pass survives
        // when a section below is skipped, for example the picker while it is closed.
        this.ctx = ctx;
        soundBrowserBounds = null;
        soundBrowserCategoryBounds = null;
        soundBrowserListBounds = null;
        soundPickerBounds = null;
        soundPickerListBounds = null;
        soundBrowserSections = List.of();
        soundBrowserEntries = List.of();
        soundBrowserContentHeight = 0;
        int left = area.x() + 10;
        // Width inside a 10 px margin on each side, at least 80. With an area 400 wide, innerWidth
        // is 380.
        int innerWidth = Math.max(80, area.width() - 20);
        int actionGap = 6;
        // Splits the row into three buttons with two 6 px gaps. For innerWidth 380 this gives (380
        // - 12) / 3 = 122 per button.
        int actionWidth = Math.max(40, (innerWidth - actionGap * 2) / 3);
        ctx.addWidget(new ThemedButton(ctx.textRenderer(), left, rowY, actionWidth, 18, class_2561.method_43470("Add Sound"), module::openCustomSoundsFolder));
        ctx.addWidget(new ThemedButton(ctx.textRenderer(), left + actionWidth + actionGap, rowY, actionWidth, 18, class_2561.method_43470("Refresh Sounds"), () -> {
            module.refreshSounds();
            ctx.saveConfig();
            ctx.rebuild();
        }));
        // The third button takes the remaining width (380 - 256 = 124 in the example), so
        // integer-division remainders still reach the right edge.
        ctx.addWidget(new ThemedButton(ctx.textRenderer(), left + (actionWidth + actionGap) * 2, rowY, innerWidth - (actionWidth + actionGap) * 2, 18, class_2561.method_43470("Open Folder"), module::openCustomSoundsFolder));
        rowY += 26;

        // The browser fills the rest of the area below the action row, minus a 4 px margin, but is
        // never shorter than 120 px.
        int browserHeight = Math.max(120, area.y() + area.height() - rowY - 4);
        soundBrowserBounds = new Rect(left, rowY, innerWidth, browserHeight);
        // One third of the inner width, clamped to 135..210. For innerWidth 380, 126 rounds up to
        // 135; for 900, 300 is capped at 210.
        int categoryWidth = Math.max(135, Math.min(210, innerWidth / 3));
        soundBrowserCategoryBounds = new Rect(left + 1, rowY + SOUND_BROWSER_HEADER_HEIGHT,
                categoryWidth, Math.max(1, browserHeight - SOUND_BROWSER_HEADER_HEIGHT - 1));
        // The detail panel starts after the category column plus a scrollbar-width gap. With
        // categoryWidth 135 and innerWidth 380, detailWidth is 380 - 142 - 1 = 237.
        int detailX = left + categoryWidth + SOUND_BROWSER_SCROLLBAR_WIDTH;
        int detailWidth = Math.max(120, left + innerWidth - detailX - 1);
        soundBrowserListBounds = new Rect(detailX, rowY + SOUND_BROWSER_HEADER_HEIGHT,
                detailWidth, Math.max(1, browserHeight - SOUND_BROWSER_HEADER_HEIGHT - 1));
        // Save and Cancel are right-aligned in the header strip, with Cancel ending one gutter
        // width from the browser's right edge and Save 4 px to its left.
        int headerRight = soundBrowserBounds.x() + soundBrowserBounds.width()
                - SOUND_BROWSER_SCROLLBAR_WIDTH;
        int cancelWidth = 48;
        int saveWidth = 48;
        int cancelX = headerRight - cancelWidth;
        int saveX = cancelX - 4 - saveWidth;
        ctx.addWidget(new ThemedButton(ctx.textRenderer(), saveX, rowY + 4, saveWidth, 15,
                class_2561.method_43470("Save"), this::savePendingSoundAssignments));
        ctx.addWidget(new ThemedButton(ctx.textRenderer(), cancelX, rowY + 4, cancelWidth, 15,
                class_2561.method_43470("Cancel"), () -> {
                    // Cancel discards the staged choices before leaving, so they are not kept for
                    // the next visit.
                    discardPendingSoundAssignments();
                    ctx.leavePage();
                }));
        // The assignment-card buttons are added whether or not the picker is open; while it is
        // open, the widget click loop in handleSoundPickerClick checks only overlay widgets.
        layoutSoundAssignmentWidgets();
        if (soundPickerOpen) {
            // The picker covers the detail panel inset by 1 px and is at least 80 px tall.
            int pickerHeight = Math.max(80, browserHeight - SOUND_BROWSER_HEADER_HEIGHT - 2);
            soundPickerBounds = new Rect(detailX + 1, rowY + SOUND_BROWSER_HEADER_HEIGHT + 1,
                    Math.max(80, detailWidth - 2), pickerHeight);
            // The scrollable list sits 28 px below the picker top, below the title and Back
            // button, with a gutter on both sides and a 7 px bottom margin (28 + 35 - 28).
            soundPickerListBounds = new Rect(
                    soundPickerBounds.x() + SOUND_BROWSER_SCROLLBAR_WIDTH,
                    soundPickerBounds.y() + 28,
                    Math.max(70, soundPickerBounds.width() - SOUND_BROWSER_SCROLLBAR_WIDTH * 2),
                    Math.max(1, pickerHeight - 35));
            // The entries must be built before the row widgets, because layoutSoundBrowserWidgets
            // reads soundBrowserEntries and the scroll that buildSoundBrowserEntries clamps.
            buildSoundBrowserEntries();
            layoutSoundBrowserWidgets();
        }
        // Returns the y just below the browser plus a 4 px gap.
        return rowY + browserHeight + 4;
    }

    private void layoutSoundAssignmentWidgets() {
        if (soundBrowserListBounds == null) return;
        Rect currentCard = soundAssignmentCard(false);
        Rect replacementCard = soundAssignmentCard(true);
        // Previews the saved selection for the shown slot, not the staged one.
        ctx.addWidget(new ThemedButton(ctx.textRenderer(), currentCard.x() + 7,
                currentCard.y() + currentCard.height() - 22, 38, 16, class_2561.method_43470("Play"),
                () -> module.previewSelection(soundBrowserSlot,
                        module.getSelectionId(soundBrowserSlot))));
        ctx.addWidget(new ThemedButton(ctx.textRenderer(), replacementCard.x() + 7,
                replacementCard.y() + 43, Math.max(36, replacementCard.width() - 14), 16,
                class_2561.method_43470("Change Sound"), this::openSoundPicker));
        String currentId = module.getSelectionId(soundBrowserSlot);
        String replacementId = pendingSoundId(soundBrowserSlot);
        // Clear is offered when either the staged or the saved id is non-vanilla, so a saved
        // override can be staged back to vanilla.
        boolean hasReplacement = !"vanilla".equals(replacementId)
                || !"vanilla".equals(currentId);
        if (hasReplacement) {
            ctx.addWidget(new ThemedButton(ctx.textRenderer(), replacementCard.x() + 7,
                    replacementCard.y() + 63, Math.max(36, replacementCard.width() - 14), 16,
                    class_2561.method_43470("Clear / Vanilla"), () -> {
                        // Only the staged map changes here; the module keeps its value until Save.
                        pendingSoundAssignments.put(soundBrowserSlot, "vanilla");
                        ctx.rebuild();
                    }));
        }
        // A second Play button appears only for a staged non-vanilla id, and it previews the id
        // staged at the moment it is clicked.
        if (!"vanilla".equals(replacementId)) {
            ctx.addWidget(new ThemedButton(ctx.textRenderer(), replacementCard.x() + 7,
                    replacementCard.y() + replacementCard.height() - 22, 38, 16,
                    class_2561.method_43470("Play"),
                    () -> module.previewSelection(soundBrowserSlot, pendingSoundId(soundBrowserSlot))));
        }
    }

    private Rect soundAssignmentCard(boolean replacement) {
        int cardGap = 8;
        // The two cards share the detail width, minus 24 px of padding and an 8 px gap. For a
        // detail width of 237 each card is (237 - 24 - 8) / 2 = 102 wide.
        int cardWidth = Math.max(50,
                (soundBrowserListBounds.width() - 24 - cardGap) / 2);
        int cardY = soundBrowserListBounds.y() + 34;
        // At least 104 px, so the Play button at height - 22 and the buttons at offsets 43 and 63
        // do not overlap.
        int cardHeight = Math.max(104, soundBrowserListBounds.height() - 45);
        // The replacement card is shifted right by one card width plus the gap, 110 px in the
        // example.
        int x = soundBrowserListBounds.x() + 8 + (replacement ? cardWidth + cardGap : 0);
        return new Rect(x, cardY, cardWidth, cardHeight);
    }

    private void buildSoundBrowserEntries() {
        List<SoundBrowserSection> sections = new ArrayList<>();
        List<SoundBrowserEntry> entries = new ArrayList<>();
        List<String> builtInIds = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        // Sounds with a definition flagged as user sounds go to the user list; everything else,
        // including ids with no definition such as "vanilla", stays in the built-in list, in the
        // order the module returns them.
        for (String id : module.getSelectionIds(soundBrowserSlot)) {
            CustomSoundDefinition sound = findCustomSound(id);
            if (sound != null && sound.isUserSound()) userIds.add(id);
            else builtInIds.add(id);
        }
        // Offsets are relative to the top of the list content. With two built-in ids, the sections
        // sit at 0 and 102 and the rows at 18 and 60.
        int contentY = 0;
        sections.add(new SoundBrowserSection("Built-in Sounds", contentY));
        contentY += SOUND_BROWSER_SECTION_HEIGHT;
        for (String id : builtInIds) {
            entries.add(soundBrowserEntry(id, contentY));
            contentY += SOUND_BROWSER_ROW_HEIGHT;
        }
        sections.add(new SoundBrowserSection("User Sounds", contentY));
        contentY += SOUND_BROWSER_SECTION_HEIGHT;
        for (String id : userIds) {
            entries.add(soundBrowserEntry(id, contentY));
            contentY += SOUND_BROWSER_ROW_HEIGHT;
        }
        if (userIds.isEmpty()) contentY += 24; // Empty-state note below the empty user section.
        // Snapshots are taken so that later edits to the working lists cannot change what
        // rendering and hit-testing see.
        soundBrowserSections = List.copyOf(sections);
        soundBrowserEntries = List.copyOf(entries);
        soundBrowserContentHeight = contentY;
        // The content may have shrunk, for example after a slot change or a removed sound, so the
        // old offset is pulled back into range.
        clampSoundBrowserScroll();
    }

    private SoundBrowserEntry soundBrowserEntry(String id, int contentY) {
        CustomSoundDefinition sound = findCustomSound(id);
        boolean hasVolume = sound != null;
        boolean removable = sound != null && sound.isUserSound();
        // "custom" is never playable; "vanilla" is always playable; any other id is playable only
        // when a definition exists. Volume and removal also require a definition, and removal also
        // requires a user sound.
        boolean playable = !"custom".equals(id)
                && ("vanilla".equals(id) || sound != null);
        String metadata;
        // The metadata line is picked in order: vanilla, legacy "custom", a known definition, then
        // "Unavailable".
        if ("vanilla".equals(id)) metadata = "Minecraft \u00b7 Vanilla";
        else if ("custom".equals(id)) metadata = "Legacy assignment";
        else if (sound != null) {
            metadata = (sound.builtIn() ? "Built-in" : "User") + " \u00b7 " + sound.format();
            // The duration is appended only when it is known and positive.
            if (sound.durationSeconds() != null && sound.durationSeconds() > 0.0) {
                metadata += " \u00b7 " + sound.durationLabel();
            }
        } else {
            metadata = "Unavailable";
        }
        return new SoundBrowserEntry(id, module.getSoundLabel(id), metadata, contentY,
                removable, hasVolume, playable);
    }

    private CustomSoundDefinition findCustomSound(String id) {
        // Linear scan returning the first definition whose id matches, or null when none does.
        for (CustomSoundDefinition sound : module.allSounds()) {
            if (sound.id().equals(id)) return sound;
        }
        return null;
    }

    private void layoutSoundBrowserWidgets() {
        if (soundPickerListBounds == null) return;
        for (SoundBrowserEntry entry : soundBrowserEntries) {
            // Rows with no definition that are not playable, such as "custom" or an unavailable
            // id, get no controls.
            if (!entry.hasVolume() && !entry.playable()) continue;
            int rowY = soundBrowserEntryY(entry);
            // Controls are laid out right to left from the right edge: remove (18), toggle (26),
            // then Play (34). For a removable row, removeX is R-18, toggleX is R-48 and playX is
            // R-86; a row without volume puts Play at R-34.
            int right = soundBrowserControlRight();
            int removeX = right - (entry.removable() ? 18 : 0);
            int toggleX = entry.hasVolume()
                    ? removeX - (entry.removable() ? 4 : 0) - 26
                    : removeX;
            // soundBrowserPlayX repeats this arithmetic for text clipping, so the two must change
            // together.
            int playX = entry.hasVolume() ? toggleX - 4 - 34 : toggleX - 34;
            if (entry.playable()) {
                ctx.addOverlayWidget(new ThemedButton(ctx.textRenderer(), playX, rowY + 4, 34, 14,
                        class_2561.method_43470("Play"),
                        () -> module.previewSelection(soundBrowserSlot, entry.id())));
            }
            if (entry.hasVolume()) {
                // Enabling or disabling writes straight to the module and saves at once; it is not
                // staged like the slot assignment.
                ctx.addOverlayWidget(new ToggleSwitch(
                        toggleX, rowY + 4,
                        () -> module.isSoundEnabled(entry.id()),
                        value -> {
                            module.setSoundEnabled(entry.id(), value);
                            ctx.saveConfig();
                        }));
            }
            if (entry.removable()) {
                ctx.addOverlayWidget(new ThemedButton(ctx.textRenderer(), removeX, rowY + 4, 18, 14,
                        class_2561.method_43470("X"), () -> {
                            // The config is saved and the page rebuilt only when the module
                            // reports that the sound was removed, which drops the row from the
                            // list.
                            if (module.removeUserSound(entry.id())) {
                                ctx.saveConfig();
                                ctx.rebuild();
                            }
                        }));
            }
            if (entry.hasVolume()) {
                // The slider runs from the list's inner edge to 6 px before Play and is at least
                // 30 px wide.
                int sliderX = soundPickerListBounds.x()
                        + SOUND_BROWSER_SCROLLBAR_WIDTH;
                int sliderWidth = Math.max(30, playX - sliderX - 6);
                // A fresh setting seeded from the module's volume, with range 0..1 in steps of
                // 0.05; each change writes the value back and saves.
                DoubleSetting volumeSetting = new DoubleSetting(
                        "Volume", module.getSoundVolume(entry.id()), 0.0, 1.0, 0.05);
                ctx.addOverlayWidget(new SettingSlider(
                        ctx.textRenderer(), sliderX, rowY + 27, sliderWidth, 12,
                        "Vol", volumeSetting, () -> {
                            module.setSoundVolume(entry.id(), volumeSetting.getValue());
                            ctx.saveConfig();
                        }));
            }
        }
    }

    private int soundBrowserEntryY(SoundBrowserEntry entry) {
        // Converts a content offset to screen y: with list y 100, contentY 60 and scroll 24.4, the
        // row is drawn at 100 + 60 - 24 = 136.
        return soundPickerListBounds.y() + entry.contentY() - (int) Math.round(soundBrowserScroll);
    }

    private int soundBrowserControlRight() {
        return soundPickerListBounds.x() + soundPickerListBounds.width()
                - SOUND_BROWSER_SCROLLBAR_WIDTH - 4;
    }

    /**
     * Same placement rule as layoutSoundBrowserWidgets, used to stop the name and metadata text
     * before the Play button.
     */
    private int soundBrowserPlayX(SoundBrowserEntry entry) {
        int right = soundBrowserControlRight();
        int removeX = right - (entry.removable() ? 18 : 0);
        int toggleX = entry.hasVolume()
                ? removeX - (entry.removable() ? 4 : 0) - 26
                : removeX;
        return entry.hasVolume() ? toggleX - 4 - 34 : toggleX - 34;
    }

    private void clampSoundBrowserScroll() {
        if (soundPickerListBounds == null) return;
        // The maximum offset is never negative, so content shorter than the list pins the scroll
        // to 0.
        int max = Math.max(0, soundBrowserContentHeight - soundPickerListBounds.height());
        soundBrowserScroll = Math.max(0.0, Math.min(max, soundBrowserScroll));
    }

    @Override
    public void updateWidgetVisibility(int contentTop, int contentBottom) {
        // Overlay widgets are live only while the picker is open and its list exists; otherwise
        // both flags are cleared on each of them.
        if (soundPickerOpen && soundPickerListBounds != null) {
            for (class_339 widget : ctx.overlayWidgets()) {
                boolean inBrowser = SettingsUi.intersects(widget, soundPickerListBounds);
                // The first flag requires that the widget intersects the picker list and lies in
                // the scrolling viewport; partly scrolled rows still qualify.
                widget.field_22764 = inBrowser
                        && SettingsUi.isWidgetInScrollingViewport(widget, contentTop, contentBottom);
                // The second flag builds on the first and also requires the widget to be fully
                // inside both the list and the viewport, so half-clipped controls are not
                // clickable.
                widget.field_22763 = widget.field_22764
                        && SettingsUi.isWidgetFullyInside(widget, soundPickerListBounds)
                        && SettingsUi.isWidgetFullyInScrollingViewport(widget, contentTop, contentBottom);
            }
        } else {
            for (class_339 widget : ctx.overlayWidgets()) {
                widget.field_22764 = false;
                widget.field_22763 = false;
            }
        }
    }

    @Override
    public void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        if (soundBrowserBounds == null || soundBrowserListBounds == null
                || soundBrowserCategoryBounds == null) return;
        Rect browser = soundBrowserBounds;
        context.method_25294(browser.x(), browser.y(), browser.x() + browser.width(),
                browser.y() + browser.height(), Theme.PANEL);
        SettingsUi.drawBorder(context, browser.x(), browser.y(), browser.width(),
                browser.height(), Theme.ACCENT);
        context.method_27535(ctx.textRenderer(), class_2561.method_43470("Sound Browser"),
                browser.x() + 7, browser.y() + 6, Theme.TEXT_PRIMARY);
        // Scan errors take priority; otherwise the hint depends on whether any slot has staged
        // changes.
        String hint = module.scanErrors().isEmpty()
                ? hasPendingSoundChanges() ? "Changes are staged · Save to apply"
                : "Choose an event, then stage a replacement"
                : "Some sounds were skipped · refresh to rescan";
        // The hint starts after the title and leaves about 113 px at the right for the Save and
        // Cancel buttons.
        drawClippedSoundText(context, hint, browser.x() + 112, browser.y() + 7,
                Math.max(20, browser.width() - 225),
                hasPendingSoundChanges() ? Theme.ACCENT_BRIGHT : Theme.TEXT_MUTED);

        Rect categories = soundBrowserCategoryBounds;
        Rect detail = soundBrowserListBounds;
        context.method_25294(categories.x(), categories.y(),
                categories.x() + categories.width(), categories.y() + categories.height(),
                Theme.PANEL_RAISED);
        context.method_25294(detail.x(), detail.y(), detail.x() + detail.width(),
                detail.y() + detail.height(), Theme.PANEL_RAISED);
        SettingsUi.drawBorder(context, categories.x(), categories.y(), categories.width(),
                categories.height(), Theme.BORDER);
        SettingsUi.drawBorder(context, detail.x(), detail.y(), detail.width(),
                detail.height(), Theme.BORDER);
        context.method_27535(ctx.textRenderer(), class_2561.method_43470("Categories"),
                categories.x() + 7, categories.y() + 5, Theme.TEXT_SECONDARY);

        // Rows are drawn in enum order from one row height below the column top, the same order
        // and origin used by handleSoundBrowserClick.
        int categoryY = categories.y() + SOUND_BROWSER_CATEGORY_ROW_HEIGHT;
        for (CombatSoundSlot slot : CombatSoundSlot.values()) {
            boolean selected = slot == soundBrowserSlot;
            boolean hovered = mouseX >= categories.x()
                    && mouseX < categories.x() + categories.width()
                    && mouseY >= categoryY && mouseY < categoryY + SOUND_BROWSER_CATEGORY_ROW_HEIGHT;
            if (selected) {
                context.method_25294(categories.x() + 1, categoryY,
                        categories.x() + categories.width() - 1,
                        categoryY + SOUND_BROWSER_CATEGORY_ROW_HEIGHT,
                        Theme.withAlpha(Theme.ACCENT_BRIGHT, 0x45));
                context.method_25294(categories.x() + 1, categoryY, categories.x() + 4,
                        categoryY + SOUND_BROWSER_CATEGORY_ROW_HEIGHT, Theme.ACCENT_BRIGHT);
            } else if (hovered) {
                context.method_25294(categories.x() + 1, categoryY,
                        categories.x() + categories.width() - 1,
                        categoryY + SOUND_BROWSER_CATEGORY_ROW_HEIGHT, 0x1AFFFFFF);
            }
            String currentId = module.getSelectionId(slot);
            String stagedId = pendingSoundId(slot);
            // The indicator shows yellow when the slot has unsaved changes, the accent colour when
            // a non-vanilla sound is saved, and muted for vanilla.
            boolean assigned = !"vanilla".equals(currentId);
            boolean dirty = !currentId.equals(stagedId);
            int indicatorColor = dirty ? 0xFFFFD23D : assigned ? Theme.ACCENT_BRIGHT : Theme.TEXT_MUTED;
            context.method_25294(categories.x() + 7, categoryY + 5,
                    categories.x() + 10, categoryY + 8, indicatorColor);
            drawClippedSoundText(context, slot.getLabel(), categories.x() + 15,
                    categoryY + 2, categories.width() - 22,
                    selected ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY);
            // The second line shows "Unsaved" for a dirty slot; otherwise it shows the label of
            // the saved sound.
            drawClippedSoundText(context,
                    dirty ? "Unsaved" : module.getSoundLabel(currentId),
                    categories.x() + 15, categoryY + 11, categories.width() - 22,
                    dirty ? 0xFFFFD23D : Theme.TEXT_MUTED);
            categoryY += SOUND_BROWSER_CATEGORY_ROW_HEIGHT;
        }

        context.method_27535(ctx.textRenderer(),
                class_2561.method_43470(soundBrowserSlot.getLabel()),
                detail.x() + 8, detail.y() + 6, Theme.TEXT_PRIMARY);
        drawClippedSoundText(context, "Assignment preview",
                detail.x() + 8, detail.y() + 17, Math.max(20, detail.width() - 16),
                Theme.TEXT_MUTED);
        // The same card rectangles that layoutSoundAssignmentWidgets used, so the buttons line up
        // with the drawn cards.
        Rect currentCard = soundAssignmentCard(false);
        Rect replacementCard = soundAssignmentCard(true);
        String currentId = module.getSelectionId(soundBrowserSlot);
        String stagedId = pendingSoundId(soundBrowserSlot);
        // The replacement card is highlighted only when the staged id differs from the saved one;
        // staging the saved id again reads as "No replacement selected".
        boolean stagedReplacement = !currentId.equals(stagedId);
        renderSoundAssignmentCard(context, currentCard, "Current / Vanilla",
                module.getSoundLabel(currentId), soundMetadata(currentId), mouseX, mouseY, false);
        String replacementName = stagedReplacement
                ? module.getSoundLabel(stagedId) : "No replacement selected";
        String replacementMetadata = stagedReplacement
                ? soundMetadata(stagedId) : "Use Change Sound to stage one";
        renderSoundAssignmentCard(context, replacementCard, "Replacement / Custom Sound",
                replacementName, replacementMetadata, mouseX, mouseY, stagedReplacement);
        if (currentCard.x() + currentCard.width() < replacementCard.x()) {
            context.method_27535(ctx.textRenderer(), class_2561.method_43470("→"),
                    currentCard.x() + currentCard.width() + 1,
                    currentCard.y() + currentCard.height() / 2 - 4, Theme.ACCENT_BRIGHT);
        }
    }

    private void renderSoundAssignmentCard(class_332 context, Rect card, String title,
                                            String name, String metadata, int mouseX, int mouseY,
                                            boolean selected) {
        boolean hovered = SettingsUi.inside(card, mouseX, mouseY);
        // Selection takes priority over hover when choosing the fill colour.
        int fill = selected
                ? Theme.withAlpha(Theme.ACCENT_BRIGHT, 0x38)
                : hovered ? Theme.PANEL : Theme.PANEL_RAISED;
        context.method_25294(card.x(), card.y(), card.x() + card.width(),
                card.y() + card.height(), fill);
        SettingsUi.drawBorder(context, card.x(), card.y(), card.width(),
                card.height(), selected ? Theme.ACCENT_BRIGHT : Theme.BORDER);
        context.method_27535(ctx.textRenderer(), class_2561.method_43470(title),
                card.x() + 7, card.y() + 6, selected ? Theme.ACCENT_BRIGHT : Theme.TEXT_SECONDARY);
        drawClippedSoundText(context, name, card.x() + 7, card.y() + 21,
                Math.max(20, card.width() - 14), Theme.TEXT_PRIMARY);
        drawClippedSoundText(context, metadata, card.x() + 7, card.y() + 34,
                Math.max(20, card.width() - 14), Theme.TEXT_MUTED);
    }

    /**
     * Same cases as the row metadata in soundBrowserEntry, with wording suited to the assignment
     * cards.
     */
    private String soundMetadata(String id) {
        if ("vanilla".equals(id)) return "Minecraft default";
        if ("custom".equals(id)) return "Legacy custom assignment";
        CustomSoundDefinition sound = findCustomSound(id);
        if (sound == null) return "Unavailable";
        String metadata = sound.builtIn()
                ? "Built-in · " + sound.format() : "User · " + sound.format();
        if (sound.durationSeconds() != null && sound.durationSeconds() > 0.0)
            metadata += " · " + sound.durationLabel();
        return metadata;
    }

    @Override
    public void renderOverlay(class_332 context, int mouseX, int mouseY, float delta) {
        // All three conditions are needed because the picker bounds are cleared by layout and by
        // closeSoundPicker independently of the open flag.
        if (!soundPickerOpen || soundPickerBounds == null || soundPickerListBounds == null) return;
        Rect picker = soundPickerBounds;
        context.method_25294(picker.x(), picker.y(), picker.x() + picker.width(),
                picker.y() + picker.height(), Theme.PANEL);
        SettingsUi.drawBorder(context, picker.x(), picker.y(), picker.width(), picker.height(),
                Theme.ACCENT_BRIGHT);
        context.method_27535(ctx.textRenderer(),
                class_2561.method_43470("Choose sound for " + soundBrowserSlot.getLabel()),
                picker.x() + 8, picker.y() + 6, Theme.TEXT_PRIMARY);
        // The same rectangle that handleSoundPickerClick tests for the Back click.
        Rect close = soundPickerCloseBounds();
        context.method_25294(close.x(), close.y(), close.x() + close.width(),
                close.y() + close.height(), Theme.PANEL_RAISED);
        SettingsUi.drawBorder(context, close.x(), close.y(), close.width(),
                close.height(), Theme.BORDER);
        context.method_27534(ctx.textRenderer(), class_2561.method_43470("Back"),
                close.x() + close.width() / 2, close.y() + (close.height() - 9) / 2,
                Theme.TEXT_PRIMARY);

        Rect list = soundPickerListBounds;
        // Rows end a gutter and 2 px before the list's right edge, leaving room for the scrollbar;
        // soundBrowserEntryAt uses the same right edge.
        int cardRight = list.x() + list.width() - SOUND_BROWSER_SCROLLBAR_WIDTH - 2;
        context.method_25294(list.x(), list.y(), list.x() + list.width(),
                list.y() + list.height(), Theme.PANEL_RAISED);
        SettingsUi.drawBorder(context, list.x(), list.y(), list.width(), list.height(),
                Theme.BORDER);
        context.method_44379(list.x() + 1, list.y() + 1,
                list.x() + list.width() - 1, list.y() + list.height() - 1);
        for (SoundBrowserSection section : soundBrowserSections) {
            // Section headers scroll with the rows, using the same rounding as soundBrowserEntryY.
            int sectionY = list.y() + section.contentY() - (int) Math.round(soundBrowserScroll);
            context.method_25294(list.x() + 2, sectionY, cardRight,
                    sectionY + SOUND_BROWSER_SECTION_HEIGHT, Theme.PANEL);
            context.method_27535(ctx.textRenderer(), class_2561.method_43470(section.label()),
                    list.x() + SOUND_BROWSER_SCROLLBAR_WIDTH,
                    sectionY + (SOUND_BROWSER_SECTION_HEIGHT - 9) / 2,
                    Theme.ACCENT_BRIGHT);
        }
        // The highlighted row is the staged id for the slot, so reopening the picker shows the
        // staged choice rather than the saved one.
        String selectedId = pendingSoundId(soundBrowserSlot);
        for (SoundBrowserEntry entry : soundBrowserEntries) {
            int rowY = soundBrowserEntryY(entry);
            boolean selected = selectedId.equals(entry.id());
            boolean hovered = mouseX >= list.x() + 1 && mouseX < cardRight
                    && mouseY >= rowY && mouseY < rowY + SOUND_BROWSER_ROW_HEIGHT;
            int cardColor = selected
                    ? Theme.withAlpha(Theme.ACCENT_BRIGHT, 0x38)
                    : hovered ? Theme.PANEL : Theme.PANEL_RAISED;
            context.method_25294(list.x() + 2, rowY, cardRight,
                    rowY + SOUND_BROWSER_ROW_HEIGHT, cardColor);
            if (selected) {
                context.method_25294(list.x() + 2, rowY, list.x() + 4,
                        rowY + SOUND_BROWSER_ROW_HEIGHT, Theme.ACCENT_BRIGHT);
            }
            int textX = list.x() + SOUND_BROWSER_SCROLLBAR_WIDTH + 1;
            // Text stops 6 px before the Play position but keeps at least 20 px.
            int textRight = Math.max(textX + 20, soundBrowserPlayX(entry) - 6);
            drawClippedSoundText(context, entry.name(), textX, rowY + 5,
                    textRight - textX, Theme.TEXT_PRIMARY);
            drawClippedSoundText(context, entry.metadata(), textX, rowY + 17,
                    textRight - textX, Theme.TEXT_SECONDARY);
        }
        // Removable rows are exactly those with a user-sound definition, the same test that filled
        // the user section, so this is true only when that section has rows.
        boolean hasUserEntries = soundBrowserEntries.stream()
                .anyMatch(SoundBrowserEntry::removable);
        if (!hasUserEntries && !soundBrowserSections.isEmpty()) {
            SoundBrowserSection userSection = soundBrowserSections.get(
                    soundBrowserSections.size() - 1);
            // The last section is the user section. The note sits 3 px below its header, inside
            // the 24 px that buildSoundBrowserEntries reserved for it.
            int emptyY = list.y() + userSection.contentY()
                    + SOUND_BROWSER_SECTION_HEIGHT + 3 - (int) Math.round(soundBrowserScroll);
            drawClippedSoundText(context, "No user sounds loaded",
                    list.x() + SOUND_BROWSER_SCROLLBAR_WIDTH + 1, emptyY,
                    Math.max(20, cardRight - list.x() - 14), Theme.TEXT_MUTED);
        }
        context.method_44380();
        // The scrollbar is drawn after the call that closes the earlier pair, so it is not cut by
        // the list's inner bounds.
        Scrollbar.draw(context, list, soundBrowserContentHeight, soundBrowserScroll);
    }

    private Rect soundPickerCloseBounds() {
        // 45x16 in the picker's top-right corner, 7 px in from its right edge.
        return new Rect(
                soundPickerBounds.x() + soundPickerBounds.width() - 52,
                soundPickerBounds.y() + 5, 45, 16);
    }

    private void drawClippedSoundText(class_332 context, String text, int x, int y,
                                       int maxWidth, int color) {
        // Zero or negative widths draw nothing, and a null text is treated as empty.
        if (maxWidth <= 0) return;
        String visible = text == null ? "" : text;
        if (ctx.textRenderer().method_1727(visible) > maxWidth) {
            String suffix = "\u2026";
            int end = visible.length();
            // Characters are dropped from the end until the prefix plus an ellipsis fits; the
            // width is measured again on each step, so long strings take many measurements.
            while (end > 0 && ctx.textRenderer().method_1727(visible.substring(0, end) + suffix) > maxWidth) {
                end--;
            }
            // If not even a single character plus the ellipsis fits, only the ellipsis is drawn.
            visible = end <= 0 ? suffix : visible.substring(0, end) + suffix;
        }
        context.method_27535(ctx.textRenderer(), class_2561.method_43470(visible), x, y, color);
    }

    @Override
    public boolean mouseClicked(class_11909 click, boolean doubled) {
        // Coordinates are truncated to int for all the hit tests below.
        int x = (int) click.comp_4798();
        int y = (int) click.comp_4799();
        // While the picker is open, every click goes to the picker handler, so the page behind it
        // cannot be clicked.
        return soundPickerOpen
                ? handleSoundPickerClick(click, doubled, x, y)
                : handleSoundBrowserClick(click, doubled, x, y);
    }

    private boolean handleSoundBrowserClick(class_11909 click, boolean doubled, int x, int y) {
        // Returns false for clicks outside the browser so other handlers can take them.
        if (!SettingsUi.inside(soundBrowserBounds, x, y)) return false;
        // Widgets are handled before categories, and only those with both flags set and containing
        // the point; the first hit gets the click.
        for (class_339 widget : ctx.widgets()) {
            if (!widget.field_22764 || !widget.field_22763) continue;
            if (x < widget.method_46426() || x >= widget.method_46426() + widget.method_25368()
                    || y < widget.method_46427() || y >= widget.method_46427() + widget.method_25364()) continue;
            widget.method_25402(click, doubled);
            return true;
        }
        // Category rows are hit-tested from the same origin and row height that renderContent
        // uses.
        if (SettingsUi.inside(soundBrowserCategoryBounds, x, y)) {
            int firstCategoryY = soundBrowserCategoryBounds.y() + SOUND_BROWSER_CATEGORY_ROW_HEIGHT;
            // The y >= firstCategoryY check is needed because integer division rounds toward zero:
            // y = first - 10 would give index 0. For y = first + 45 the index is 2.
            int index = (y - firstCategoryY) / SOUND_BROWSER_CATEGORY_ROW_HEIGHT;
            if (y >= firstCategoryY && index >= 0 && index < CombatSoundSlot.values().length) {
                soundBrowserSlot = CombatSoundSlot.values()[index];
                // A new slot resets the picker scroll, since its list has different content.
                soundBrowserScroll = 0.0;
                ctx.rebuild();
            }
        }
        // Every click inside the browser is consumed, even when nothing was hit.
        return true;
    }

    private boolean handleSoundPickerClick(class_11909 click, boolean doubled, int x, int y) {
        // A click outside the picker closes it and is consumed, so it does not reach the page
        // behind.
        if (!SettingsUi.inside(soundPickerBounds, x, y)) {
            closeSoundPicker();
            return true;
        }
        if (SettingsUi.inside(soundPickerCloseBounds(), x, y)) {
            closeSoundPicker();
            return true;
        }
        // The scrollbar is checked before row widgets and rows, so its track can be grabbed over
        // the list.
        if (soundPickerScrollbar.mouseClicked(x, y)) return true;
        // Row controls such as Play, the toggle, remove and the slider take priority over
        // selecting the row, so clicking them does not stage the sound.
        for (class_339 widget : ctx.overlayWidgets()) {
            if (!widget.field_22764 || !widget.field_22763) continue;
            if (x < widget.method_46426() || x >= widget.method_46426() + widget.method_25368()
                    || y < widget.method_46427() || y >= widget.method_46427() + widget.method_25364()) continue;
            widget.method_25402(click, doubled);
            return true;
        }
        // A click on the row body outside any control stages that id for the slot and closes the
        // picker; it is not saved until Save.
        SoundBrowserEntry entry = soundBrowserEntryAt(x, y);
        if (entry != null) {
            pendingSoundAssignments.put(soundBrowserSlot, entry.id());
            closeSoundPicker();
        }
        return true;
    }

    private SoundBrowserEntry soundBrowserEntryAt(int x, int y) {
        // Limited horizontally to the same span as the drawn row cards, so the scrollbar gutter
        // does not select rows.
        if (!SettingsUi.inside(soundPickerListBounds, x, y)) return null;
        int cardRight = soundPickerListBounds.x() + soundPickerListBounds.width()
                - SOUND_BROWSER_SCROLLBAR_WIDTH - 2;
        if (x < soundPickerListBounds.x() + 1 || x >= cardRight) return null;
        // Rows do not overlap, so the first row whose band contains y is the only match.
        for (SoundBrowserEntry entry : soundBrowserEntries) {
            int rowY = soundBrowserEntryY(entry);
            if (y >= rowY && y < rowY + SOUND_BROWSER_ROW_HEIGHT) return entry;
        }
        return null;
    }

    @Override
    public boolean mouseDragged(class_11909 click, double deltaX, double deltaY) {
        // The scrollbar drag is checked first, before the open check.
        if (soundPickerScrollbar.mouseDragged((int) click.comp_4799())) return true;
        if (!soundPickerOpen) return false;
        // Drags go to every overlay widget with the first flag set, which lets a slider drag
        // continue after it was pressed.
        for (class_339 widget : ctx.overlayWidgets()) {
            if (widget.field_22764) widget.method_25403(click, deltaX, deltaY);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(class_11909 click) {
        // Releasing ends any scrollbar drag first; otherwise the release goes to the overlay
        // widgets.
        if (soundPickerScrollbar.mouseReleased()) return true;
        if (!soundPickerOpen) return false;
        for (class_339 widget : ctx.overlayWidgets()) {
            if (widget.field_22764) widget.method_25406(click);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
                                  double horizontalAmount, double verticalAmount) {
        int x = (int) mouseX;
        int y = (int) mouseY;
        // While the picker is open, all wheel events are consumed, but only those over the list
        // scroll it.
        if (soundPickerOpen) {
            if (SettingsUi.inside(soundPickerListBounds, x, y)) {
                int max = Math.max(0, soundBrowserContentHeight - soundPickerListBounds.height());
                // Each wheel notch moves 24 px; a positive amount scrolls up. Starting at 30, one
                // notch up gives 6 and a second gives 0.
                soundBrowserScroll = Math.max(0.0,
                        Math.min(max, soundBrowserScroll - verticalAmount * 24.0));
                ctx.rebuild();
            }
            return true;
        }
        // When the picker is closed the wheel is consumed over the browser but scrolls nothing
        // there.
        return SettingsUi.inside(soundBrowserBounds, x, y);
    }

    @Override
    public boolean keyPressed(class_11908 input) {
        // With the picker open, every key is consumed and only Escape acts, closing the picker.
        if (!soundPickerOpen) return false;
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) closeSoundPicker();
        return true;
    }

    /**
     * Header of a picker section; contentY is its offset from the top of the unscrolled list
     * content.
     */
    private record SoundBrowserSection(String label, int contentY) {}

    /**
     * One picker row: the display name and metadata come from the module and definitions at build
     * time, and the three flags decide which controls layoutSoundBrowserWidgets adds.
     */
    private record SoundBrowserEntry(String id, String name, String metadata, int contentY,
                                     boolean removable, boolean hasVolume, boolean playable) {}
}
