/*
 * Holds the overlay's display settings and owns one HeartOverlayHudElement, which is registered
 * with the HUD when the module is built and exposed through getElement. The getters read the
 * current setting values, and setHeartScale writes into the same scale setting that getHeartScale
 * reads. Outside code holding the module can therefore change the size the same way the settings
 * do.
 */
package com.brisarix.client.modules.hud;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.hud.HeartOverlayHudElement;

/** Larger copy of the health hearts that the HUD editor can reposition and resize;
 *  optionally hides the vanilla health hearts while enabled. */
public class HeartOverlayModule extends com.brisarix.client.core.module.Module {

    private final BooleanSetting showAbsorption = addSetting(new BooleanSetting(
        "Show Absorption", true, "Show gold absorption hearts on the overlay."));
    private final BooleanSetting hideVanillaHearts = addSetting(new BooleanSetting(
        "Hide Vanilla Hearts", false, "Hide the vanilla hearts while the overlay is on."));
    private final DoubleSetting scale = addSetting(new DoubleSetting(
        "Scale", 1.5, 0.5, 3.0, 0.1,
        "How big the hearts are. Dragging the overlay corner in the HUD editor changes this too."));
    private final DoubleSetting spacing = addSetting(new DoubleSetting(
        "Spacing", 0, 0, 3, 1, "Gap between rows of hearts, for more than ten."));
    private final BooleanSetting showNumber = addSetting(new BooleanSetting(
        "Health Number", false, "Show your health as a number under the hearts."));

    /**
     * Created during field setup, before the constructor body runs, so this one instance is what
     * gets registered and what getElement returns.
     */
    private final HeartOverlayHudElement element = new HeartOverlayHudElement(this);

    public HeartOverlayModule() {
        super("Heart Overlay",
            "Display a larger, repositionable copy of your health hearts.", ModuleCategory.HUD);
        Brisarix.hud().register(element);
    }

    public HeartOverlayHudElement getElement() { return element; }

    public boolean isShowAbsorption() { return showAbsorption.getValue(); }
    public boolean isHideVanillaHearts() { return hideVanillaHearts.getValue(); }
    public double getHeartScale() { return scale.getValue(); }
    /**
     * Writes into the same setting shown in the module's settings, so a scale changed here also
     * shows there.
     */
    public void setHeartScale(double value) { scale.setValue(value); }
    public double getSpacing() { return spacing.getValue(); }
    public boolean isShowNumber() { return showNumber.getValue(); }
}
