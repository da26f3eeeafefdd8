/*
 * Adds client widgets to the pause menu after method_20543 finishes: a themed modules button in
 * the Mods button's row, and the pause preview. The button goes in by finding the Mods button by
 * label and stopping if a modules button already exists. It then shifts every clickable widget at
 * or below that row down by one button height plus 4 pixels, and adds the new button in the freed
 * row. PausePreview receives the screen and a hook that adds drawable children through
 * ScreenAccessor.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.cosmetics.preview.PausePreview;
import com.brisarix.client.gui.ClientScreen;
import com.brisarix.client.gui.component.ThemedButton;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_433;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_433.class)
public abstract class GameMenuScreenMixin {
    @Inject(method = "method_20543", at = @At("TAIL"))
    private void brisarix$addClientWidgets(CallbackInfo ci) {
        class_433 screen = (class_433) (Object) this;
        class_310 client = class_310.method_1551();
        brisarix$addModulesButton(screen, client);

        // The method reference lets PausePreview register its own widgets through the accessor
        // rather than on the screen directly.
        PausePreview.attach(screen, ((ScreenAccessor) screen)::brisarix$addDrawableChild);
    }

    // Inserts the modules button right below the Mods button, pushing the buttons beneath it down.
    private static void brisarix$addModulesButton(class_433 screen, class_310 client) {
        class_339 modsButton = null;
        for (class_364 element : screen.method_25396()) {
            if (element instanceof class_339 button && brisarix$isModsButton(button)) {
                modsButton = button;
                break;
            }
        }
        // Without a Mods button there is no anchor row, so nothing is inserted.
        if (modsButton == null) return;

        // Stops a second modules button from being added if this handler runs again on a screen
        // that already has one.
        for (class_364 element : screen.method_25396())
            if (element instanceof ThemedButton button && button.method_25369().getString().equals("Brisarix's Modules")) return;

        int insertionY = modsButton.method_46427();
        // Example: a 20-pixel-high Mods button at y=100 gives insertionHeight 24, so widgets from
        // y=100 down move to y+24 and the new button takes y=100.
        int insertionHeight = modsButton.method_25364() + 4;
        // Insertion is skipped when the Mods button starts above 0 or ends past field_22790.
        if (insertionY < 0 || insertionY + modsButton.method_25364() > screen.field_22790) return;

        for (class_364 element : screen.method_25396()) {
            // The >= comparison also moves the Mods button itself, which frees its old row for the
            // new button.
            if (element instanceof class_339 button && button.method_46427() >= insertionY)
                button.method_46419(button.method_46427() + insertionHeight);
        }

        ((ScreenAccessor) screen).brisarix$addDrawableChild(new ThemedButton(client.field_1772,
                modsButton.method_46426(), insertionY, modsButton.method_25368(), modsButton.method_25364(),
                class_2561.method_43470("Brisarix's Modules"), () -> client.method_1507(new ClientScreen())));
    }

    // Matches the Mods button by its label, including Mod Menu's localized title.
    private static boolean brisarix$isModsButton(class_339 button) {
        String label = button.method_25369().getString();
        String localizedTitle = class_2561.method_43471("modmenu.title").getString();
        // An empty translation is ignored, because startsWith("") would match every button.
        return label.equals("Mods") || label.startsWith("Mods ") ||
                !localizedTitle.isEmpty() && label.startsWith(localizedTitle);
    }
}
