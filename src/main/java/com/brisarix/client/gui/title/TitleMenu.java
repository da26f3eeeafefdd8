package com.brisarix.client.gui.title;

import com.brisarix.client.cosmetics.preview.PausePreview;
import com.brisarix.client.gui.CosmeticsScreen;
import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.notify.AnnouncementService;
import com.brisarix.client.notify.NotificationBell;

import java.net.URI;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_1109;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_3417;
import net.minecraft.class_407;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/**
 * Adds the title menu surface to a host screen: the Brisarix preview, the notification bell and,
 * on screens other than {@link BrisarixTitleScreen}, the "Brisarix Menu" switcher.
 *
 * <p>Each screen hosts its own {@link NotificationBell}. Events are registered on the host screen
 * only.
 */
public final class TitleMenu {

    private final class_437 screen;
    private final NotificationBell bell;

    private final boolean preview;
    private boolean previewPlaced;
    private boolean hidden;

    public TitleMenu(class_437 screen) {
        this(screen, true);
    }

    public TitleMenu(class_437 screen, boolean preview) {
        this.screen = screen;
        this.preview = preview;
        // The store opens with the host screen as its parent. Links open through the host screen.
        this.bell = new NotificationBell(AnnouncementService.shared(), new NotificationBell.Actions() {
            @Override
            public void openStore() {
                class_310.method_1551().method_1507(new CosmeticsScreen(screen));
            }

            @Override
            public void openLink(URI link) {
                class_407.method_61033(screen, link);
            }
        });
    }

    /** Hides the bell. */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** Registers the title-menu surface onto the host screen. */
    public void init(class_310 client, Consumer<class_339> add) {
        // A host built without the preview counts as already placed, so the first-frame hook never
        // attaches one. Each init call resets this flag.
        previewPlaced = !this.preview;
        bell.resize(client.field_1772, screen.field_22789, screen.field_22790);
        AnnouncementService.shared().onTitleScreenOpened();

        // The preview is placed on the first frame, after the screen has laid out its own widgets.
        ScreenEvents.beforeRender(screen).register((current, context, mouseX, mouseY, delta) -> {
            if (!previewPlaced) {
                previewPlaced = true;
                PausePreview.attachToTitle(screen, add);
            }
        });
        ScreenEvents.afterRender(screen).register((current, context, mouseX, mouseY, delta) -> {
            // Only drawing depends on hidden. The input hooks below still pass every event to the
            // bell.
            if (!hidden) {
                bell.render(context, mouseX, mouseY);
            }
        });
        // The bell is closed whenever the host screen is removed.
        ScreenEvents.remove(screen).register(current -> bell.close());

        // Any other host gets a button back to the animated title screen.
        if (!(screen instanceof BrisarixTitleScreen)) {
            class_2561 back = class_2561.method_43470("Brisarix Menu");
            // The button is 12 px wider than its label text.
            int width = client.field_1772.method_27525(back) + 12;
            // The right edge sits 8 + 20 + 4 = 32 px from the screen's right edge. For example, a
            // 60 px button on a 427 px screen gets x = 335.
            ThemedButton toBrisarix = new ThemedButton(client.field_1772,
                    screen.field_22789 - 8 - 20 - 4 - width, 8, width, 20, back,
                    () -> BrisarixTitleScreen.setEnabled(true));
            toBrisarix.method_47400(class_7919.method_47407(class_2561.method_43470("Back to Brisarix's animated title screen")));
            add.accept(toBrisarix);
        }

        // A false result from an allow hook stops the screen from handling the event. So a click
        // or scroll the bell takes never reaches the widgets underneath.
        ScreenMouseEvents.allowMouseClick(screen).register((current, click) -> !clicked(client, click));
        ScreenMouseEvents.allowMouseScroll(screen).register((current, mouseX, mouseY, horizontal, vertical) -> !bell.mouseScrolled(mouseX, mouseY, vertical));
        ScreenMouseEvents.allowMouseDrag(screen).register((current, click, horizontal, vertical) -> !bell.mouseDragged(click.comp_4799()));
        ScreenMouseEvents.allowMouseRelease(screen).register((current, click) -> !bell.mouseReleased());
        // Escape (256) closes the bell first when it is open.
        ScreenKeyboardEvents.allowKeyPress(screen).register((current, input) -> input.comp_4795() != 256 || !bell.close());
    }

    /**
     * Returns true when the bell took the click.
     */
    private boolean clicked(class_310 client, class_11909 click) {
        NotificationBell.Result result = bell.mouseClicked(click.comp_4798(), click.comp_4799());
        if (result == NotificationBell.Result.ACTIVATED) {
            // Only ACTIVATED plays a sound. Other results that are not IGNORED are silent but are
            // still consumed.
            client.method_1483().method_4873(class_1109.method_4757(class_3417.field_15015.comp_349(), 1.0F, 0.1625F));
        }
        return result != NotificationBell.Result.IGNORED;
    }
}
