/*
 * Holds the settings for reshaping the vanilla title overlay and registers a HUD element that
 * receives this module. It also keeps a live copy of the current title, subtitle and their tick
 * timings. updateLiveState writes that copy, clearLiveState wipes it, and the getters and
 * hasLiveTitle read it back.
 */
package com.brisarix.client.modules.hud;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.hud.TitleTweaksHudElement;

import net.minecraft.class_2561;

public class TitleTweaksModule extends Module {
    private final BooleanSetting disableTitles = addSetting(new BooleanSetting("Disable Titles", false,
            "Hide vanilla titles and subtitles while keeping their trigger path unchanged."));
    private final DoubleSetting titleScale = addSetting(new DoubleSetting("Title Scale", 1.0, 0.25, 3.0, 0.05,
            "Scale the vanilla title and subtitle together."));
    private final BooleanSetting automaticTitleScaling = addSetting(new BooleanSetting("Automatic Title Scaling", true,
            "Reduce oversized titles to fit the current screen while preserving their aspect ratio."));
    private final DoubleSetting titleOpacity = addSetting(new DoubleSetting("Title Opacity", 1.0, 0.0, 1.0, 0.05,
            "Adjust title and subtitle opacity without changing their timing."));
    private final BooleanSetting removeTextShadow = addSetting(new BooleanSetting("Remove Text Shadow", false,
            "Remove only the vanilla title text shadow; title content and timing remain unchanged."));
    private final BooleanSetting clearOnDisconnect = addSetting(new BooleanSetting("Clear Titles on Disconnect", true,
            "Clear the visual title state when leaving a world or server."));
    /**
     * Field initializers run in declaration order, so every setting above is already added when
     * the element is built with this.
     */
    private final TitleTweaksHudElement element = new TitleTweaksHudElement(this);

    /**
     * Live title state; a null title means no title is currently held.
     */
    private class_2561 title;
    private class_2561 subtitle;
    private int remainTicks;
    private int fadeInTicks;
    private int stayTicks;
    private int fadeOutTicks;

    public TitleTweaksModule() {
        super("Title Tweaks", "Customize the vanilla title and subtitle overlay.", ModuleCategory.HUD);
        // Each module instance registers its element with the HUD once, at construction.
        Brisarix.hud().register(element);
    }

    public TitleTweaksHudElement getElement() {
        return element;
    }
    public boolean isDisableTitles() {
        return disableTitles.getValue();
    }
    public DoubleSetting getTitleScaleSetting() {
        return titleScale;
    }
    public boolean isAutomaticTitleScaling() {
        return automaticTitleScaling.getValue();
    }
    public DoubleSetting getTitleOpacitySetting() {
        return titleOpacity;
    }
    public boolean isRemoveTextShadow() {
        return removeTextShadow.getValue();
    }
    public boolean isClearOnDisconnect() {
        return clearOnDisconnect.getValue();
    }
    /**
     * Converts the Double settings to float; their declared ranges are 0.25 to 3.0 for scale and
     * 0.0 to 1.0 for opacity.
     */
    public float getTitleScale() { return titleScale.getValue().floatValue(); }
    public float getTitleOpacity() { return titleOpacity.getValue().floatValue(); }


    /**
     * Overwrites all six fields together without checks, so the title, subtitle and timings always
     * come from the same call.
     */
    public void updateLiveState(
            class_2561 title,
            class_2561 subtitle,
            int remainTicks,
            int fadeInTicks,
            int stayTicks,
            int fadeOutTicks
    ) {
        this.title = title;
        this.subtitle = subtitle;
        this.remainTicks = remainTicks;
        this.fadeInTicks = fadeInTicks;
        this.stayTicks = stayTicks;
        this.fadeOutTicks = fadeOutTicks;
    }

    /**
     * Fade-in, stay and fade-out timings are kept; with the title null and remainTicks at 0,
     * hasLiveTitle reports false regardless of them.
     */
    public void clearLiveState() {
        this.title = null;
        this.subtitle = null;
        this.remainTicks = 0;
    }

    /**
     * Live only with a non-null title and ticks remaining; a title with remainTicks 0 still reads
     * as not live.
     */
    public boolean hasLiveTitle() { return this.title != null && this.remainTicks > 0; }

    public class_2561 getLiveTitle() { return title; }
    public class_2561 getLiveSubtitle() { return subtitle; }


    public int getRemainTicks() { return remainTicks; }
    public int getFadeInTicks() { return fadeInTicks; }
    public int getStayTicks() { return stayTicks; }
    public int getFadeOutTicks() { return fadeOutTicks; }}
