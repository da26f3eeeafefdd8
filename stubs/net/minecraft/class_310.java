// Stand-in for Minecraft's client (class_310): only the members this mod calls.
package net.minecraft;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.OfflineSessionService;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

// A launcher creates it, sets what it needs on the public fields, then drives ticks and frames.
public class class_310 extends class_1255<Runnable> {
    private static class_310 instance;

    public class_1041 field_1704;
    public class_327 field_1772;
    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    public class_315 field_1690 = new class_315();
    public class_757 field_1773;
    public class_329 field_1705 = new class_329();
    public class_309 field_1774 = new class_309();
    public class_312 field_1729 = new class_312();
    public class_761 field_1769 = new class_761();
    public class_702 field_1713 = new class_702();
    public class_1297 field_1692;
    public class_11633 field_61504 = new class_11633();

    public class_320 session;
    public class_1144 soundManager = new class_1144();
    public class_1060 textureManager = new class_1060();
    public class_3300 resourceManager = new class_3300() {
    };
    public class_634 networkHandler;
    public class_10442 itemModelManager = new class_10442();
    public class_11697 atlasManager = new class_11697();
    public class_1132 server;
    public class_1297 cameraEntity;
    public class_340 debugHud = new class_340();
    // Frames are drawn at tick boundaries, so a frame sees the whole tick done.
    public class_9779 renderTickCounter = ignoreFreeze -> 1.0F;
    public class_8015 navigationType = class_8015.NONE;
    public class_5599 entityModels = new class_5599();
    public class_4071 overlay;
    public class_1071 skinProvider = new class_1071();
    public class_374 toastManager = new class_374();
    public class_898 entityRenderDispatcher = new class_898();
    public class_276 framebuffer = new class_276("Main", true);
    public class_10151 shaderLoader = new class_10151();
    public class_9919 inactivityFpsLimiter = new class_9919();
    public class_4599 bufferBuilders = new class_4599(new class_4597.class_4598());
    public class_1142 musicTracker = new class_1142();
    public class_7497 apiServices = new class_7497(new OfflineSessionService());
    public GameProfile gameProfile;
    public boolean windowFocused = true;
    public boolean paused;
    public boolean reducedDebugInfo;
    public boolean shiftDown;
    public boolean ctrlDown;
    public boolean altDown;
    public int currentFps;
    public double gpuUtilization;
    public String versionType = "release";
    public volatile boolean running = true;

    public class_310(class_1041 window, String username) {
        instance = this;
        this.field_1704 = window;
        this.field_1772 = new class_327();
        class_11684 dispatcher = new class_11684();
        this.field_1773 = new class_757(new class_11228(new class_11246(), bufferBuilders.method_23000(), new class_11661(),
                dispatcher, List.of()), dispatcher, new class_308());
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        this.session = new class_320(username, uuid, "");
        this.gameProfile = new GameProfile(uuid, username);
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return field_1704;
    }

    /**
     * A null screen stays null here; Minecraft swaps in the title screen when no world is loaded
     * or the death screen when the player is dead, and also locks or unlocks the mouse.
     */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
            ScreenEvents.remove(field_1755).invoker().onRemove(field_1755);
        }
        field_1755 = screen;
        if (screen != null) screen.method_25423(field_1704.method_4486(), field_1704.method_4502());
    }

    /**
     * Only the open screen is resized here, whereas Minecraft also recomputes the window's scale
     * factor and resizes the main framebuffer.
     */
    public void method_15993() {
        if (field_1755 != null) field_1755.method_25410(field_1704.method_4486(), field_1704.method_4502());
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_320 method_1548() {
        return session;
    }

    public GameProfile method_53462() {
        return gameProfile;
    }

    public class_7497 method_73361() {
        return apiServices;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_10442 method_65386() {
        return itemModelManager;
    }

    public class_11697 method_72703() {
        return atlasManager;
    }

    public class_1132 method_1576() {
        return server;
    }

    public boolean method_1496() {
        return server != null;
    }

    public class_1297 method_1560() {
        return cameraEntity;
    }

    public class_340 method_53526() {
        return debugHud;
    }

    public boolean method_1569() {
        return windowFocused;
    }

    public boolean method_74187() {
        return shiftDown;
    }

    public boolean method_74188() {
        return ctrlDown;
    }

    public boolean method_74189() {
        return altDown;
    }

    public class_9779 method_61966() {
        return renderTickCounter;
    }

    public class_8015 method_48186() {
        return navigationType;
    }

    public int method_47599() {
        return currentFps;
    }

    public class_5599 method_31974() {
        return entityModels;
    }

    public class_4071 method_18506() {
        return overlay;
    }

    public void method_1592() {
        running = false;
    }

    public class_1071 method_1582() {
        return skinProvider;
    }

    public class_374 method_1566() {
        return toastManager;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_10151 method_62887() {
        return shaderLoader;
    }

    public class_9919 method_61964() {
        return inactivityFpsLimiter;
    }

    public double method_41734() {
        return gpuUtilization;
    }

    /**
     * Always false here, so no entity is drawn with an outline, unlike Minecraft, which outlines
     * glowing entities.
     */
    public boolean method_27022(class_1297 entity) {
        return false;
    }

    public class_4599 method_22940() {
        return bufferBuilders;
    }

    public boolean method_1555() {
        return reducedDebugInfo;
    }

    public class_1142 method_1538() {
        return musicTracker;
    }

    public String method_1515() {
        return versionType;
    }

    public boolean method_1493() {
        return paused;
    }
}
