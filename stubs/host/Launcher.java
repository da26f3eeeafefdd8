// Stand-in for the game's start (Fabric Loader's launch and the game loop): creates the mod's entry points and drives the client.
package host;

import com.mojang.authlib.GameProfile;
import host.backend.Backend;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.class_1041;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_2535;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_746;
import org.lwjgl.glfw.GLFW;

import javax.imageio.ImageIO;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Launcher {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    public static final int SCALE = 2;

    public final class_310 client;
    /** The backend replacement this launcher started, or null. */
    public final Backend backend;
    private boolean stopped;
    private double mouseX;
    private double mouseY;

    private Launcher(class_310 client, Backend backend) {
        this.client = client;
        this.backend = backend;
    }

    public static void main(String[] args) throws Exception {
        Launcher game = start();
        if (game == null) return;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (game.client.running && (line = in.readLine()) != null) {
            try {
                String answer = game.command(line);
                if (answer != null) System.out.println(answer);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        // However the client stopped (quit, the game's own stop, the end of input), it stops as the game does.
        game.quit();
        // The game's process ends here, whatever threads the mod or the backend left running.
        System.exit(0);
    }

    /**
     * Calls the preLaunch entry points, then the client ones, as Fabric Loader does; then creates the
     * client and its window, fires CLIENT_STARTED and opens the title screen. Null when the client
     * entry point is not in this build.
     */
    public static Launcher start() throws Exception {
        Backend backend = startBackend();
        // Only preLaunch and client entry points are created; Fabric Loader also runs the main
        // ones, before the client ones, which this launcher never does.
        for (Object entry : entrypoints("preLaunch")) {
            ((PreLaunchEntrypoint) entry).onPreLaunch();
        }
        List<Object> clients;
        try {
            clients = entrypoints("client");
        } catch (ClassNotFoundException e) {
            System.out.println("The client entry point is not in this build yet: " + e.getMessage());
            return null;
        }
        class_310 client = new class_310(new class_1041(1L, WIDTH, HEIGHT, SCALE), "Player");
        for (Object entry : clients) {
            ((ClientModInitializer) entry).onInitializeClient();
        }
        Launcher game = new Launcher(client, backend);
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        client.method_1507(new class_442());
        return game;
    }

    /**
     * Starts the backend replacement on the port of the mod's bundled core API address, unless
     * -Dbrisarix.backend=off (the tests start their own).
     */
    static Backend startBackend() throws Exception {
        if ("off".equals(System.getProperty("brisarix.backend"))) return null;
        String url;
        try (InputStream in = Launcher.class.getResourceAsStream("/brisarix-api-url.txt")) {
            if (in == null) return null;
            url = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        int port = URI.create(url).getPort();
        try {
            return Backend.start(port);
        } catch (RuntimeException e) {
            System.out.println("The backend replacement did not start on port " + port + ": " + e);
            return null;
        }
    }

    static List<Object> entrypoints(String key) throws Exception {
        List<Object> created = new ArrayList<>();
        for (String name : FabricLoader.getInstance().entrypointClasses(key)) {
            // Each name must be a class with a no-argument constructor; Fabric Loader also accepts
            // Class::member references, which here fail in Class.forName.
            created.add(Class.forName(name).getDeclaredConstructor().newInstance());
        }
        return created;
    }

    /** Runs one typed command; returns what it prints, or null. */
    public String command(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "" -> { return null; }
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "key" -> key(w[1]);
            case "type" -> type(line.trim().substring(4).trim());
            case "click" -> click(num(w, 1), num(w, 2), w.length > 3 ? Integer.parseInt(w[3]) : 0, false);
            case "doubleclick" -> {
                click(num(w, 1), num(w, 2), w.length > 3 ? Integer.parseInt(w[3]) : 0, false);
                click(num(w, 1), num(w, 2), w.length > 3 ? Integer.parseInt(w[3]) : 0, true);
            }
            case "wait" -> waitFrames(Long.parseLong(w[1]));
            case "drag" -> drag(num(w, 1), num(w, 2), num(w, 3), num(w, 4), w.length > 5 ? Integer.parseInt(w[5]) : 0);
            case "scroll" -> scroll(num(w, 1), num(w, 2), num(w, 3));
            case "move" -> { mouseX = num(w, 1); mouseY = num(w, 2); }
            case "join" -> join();
            case "leave" -> leave();
            case "screen" -> { return screenName(); }
            case "shot" -> { ImageIO.write(frame().image(), "png", new File(w[1])); return "saved " + w[1]; }
            case "quit" -> quit();
            default -> { return "unknown command: " + w[0]
                    + " (tick [n], wait <ms>, key <name>, type <text>, click <x> <y> [button], doubleclick <x> <y> [button],"
                    + " drag <x1> <y1> <x2> <y2> [button],"
                    + " scroll <x> <y> <amount>, move <x> <y>, join, leave, screen, shot <file.png>, quit)"; }
        }
        return null;
    }

    private static double num(String[] w, int i) {
        return Double.parseDouble(w[i]);
    }

    /** One client tick: tasks handed to the client thread, the open screen's tick, the in-game HUD's in a world, the toasts', then the tick events. */
    public void tick(int count) {
        // Only this part of the game's tick runs: no world or entity ticks, and START_CLIENT_TICK
        // never fires, though Fabric fires it at the start of each tick.
        for (int i = 0; i < count && client.running; i++) {
            client.runTasks();
            if (client.field_1755 != null) client.field_1755.method_25393();
            if (client.field_1687 != null) client.field_1705.tick();
            client.method_1566().method_61991();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        }
    }

    /** One frame: the world hooks and HUD layers in a world, then the open screen and the toasts. */
    public class_332 frame() {
        class_1041 window = client.method_22683();
        class_332 context = new class_332(client, window.method_4486(), window.method_4502());
        // The pointer is cut to whole pixels and every render call gets a tick delta of 1.0, where
        // the game passes the real pointer and timing values.
        int x = (int) mouseX;
        int y = (int) mouseY;
        if (client.field_1687 != null) {
            // The world itself is not rendered: a flat sky stands in for it.
            context.method_25294(0, 0, window.method_4486(), window.method_4502(), 0xFF6A8FC8);
            // Only START_MAIN fires, with an empty context; the game fires the other world render
            // events as it draws the world, which never happens here.
            WorldRenderEvents.START_MAIN.invoker().startMain(new WorldRenderContext() { });
            HudElementRegistry.render(context, client.method_61966());
        }
        class_437 screen = client.field_1755;
        if (screen != null) {
            ScreenEvents.beforeRender(screen).invoker().beforeRender(screen, context, x, y, 1.0F);
            screen.method_47413(context, x, y, 1.0F);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, x, y, 1.0F);
        }
        client.method_1566().method_1996(context);
        return context;
    }

    /** Presses and releases a key (a GLFW name such as C, RIGHT_SHIFT, ESCAPE): the open screen gets it, then the key bindings; a tick runs while it is down and one after. */
    public void key(String name) throws ReflectiveOperationException {
        Field field = GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(Locale.ROOT));
        int code = field.getInt(null);
        // Only shift and control come from the client's flags; alt, super and the lock keys never
        // reach the modifiers, and the scancode is always 0.
        int modifiers = (client.shiftDown ? GLFW.GLFW_MOD_SHIFT : 0) | (client.ctrlDown ? GLFW.GLFW_MOD_CONTROL : 0);
        class_11908 input = new class_11908(code, 0, modifiers);
        class_437 screen = client.field_1755;
        if (screen != null) {
            boolean taken = !ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, input)
                    || screen.method_25404(input);
            if (taken) {
                tick(1);
                if (client.field_1755 == screen) screen.method_16803(input);
                return;
            }
        }
        // A key the open screen does not take reaches the key bindings, as with no screen.
        class_3675.class_306 key = class_3675.class_307.field_1668.method_1447(code);
        class_304.method_1416(key, true);
        class_304.method_1420(key);
        tick(1);
        class_304.method_1416(key, false);
        tick(1);
    }

    public void type(String text) {
        class_437 screen = client.field_1755;
        if (screen == null) return;
        text.codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
    }

    /** Lets real time pass, drawing a frame about every 16 ms, as the game does between ticks. */
    public void waitFrames(long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        // Only frames run while waiting: no tick happens, however long the wait, where the game
        // ticks about 20 times a second meanwhile.
        while (System.nanoTime() < end) {
            frame();
            Thread.sleep(16);
        }
    }

    public void click(double x, double y, int button, boolean doubled) {
        mouseX = x;
        mouseY = y;
        class_437 screen = client.field_1755;
        if (screen == null) return;
        // Press and release come together with no time between them and no modifiers; a click
        // counts as doubled only when the caller says so, never by timing as in the game.
        class_11909 click = new class_11909(x, y, new class_11910(button, 0));
        if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, click)) {
            screen.method_25402(click, doubled);
        }
        release(screen, click);
    }

    public void drag(double x1, double y1, double x2, double y2, int button) {
        class_437 screen = client.field_1755;
        if (screen == null) return;
        class_11910 input = new class_11910(button, 0);
        class_11909 click = new class_11909(x1, y1, input);
        if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, click)) {
            screen.method_25402(click, false);
        }
        int steps = 8;
        double px = x1;
        double py = y1;
        for (int i = 1; i <= steps; i++) {
            double nx = x1 + (x2 - x1) * i / steps;
            double ny = y1 + (y2 - y1) * i / steps;
            click = new class_11909(nx, ny, input);
            if (ScreenMouseEvents.allowMouseDrag(screen).invoker().allowMouseDrag(screen, click, nx - px, ny - py)) {
                screen.method_25403(click, nx - px, ny - py);
            }
            screen.method_16014(nx, ny);
            px = nx;
            py = ny;
        }
        mouseX = x2;
        mouseY = y2;
        release(screen, click);
    }

    private void release(class_437 screen, class_11909 click) {
        if (client.field_1755 != screen) return;
        if (ScreenMouseEvents.allowMouseRelease(screen).invoker().allowMouseRelease(screen, click)) {
            screen.method_25406(click);
        }
    }

    public void scroll(double x, double y, double amount) {
        mouseX = x;
        mouseY = y;
        class_437 screen = client.field_1755;
        if (screen == null) return;
        if (ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, x, y, 0, amount)) {
            screen.method_25401(x, y, 0, amount);
        }
    }

    /** Enters a stand-in world with the local player and closes the open screen. */
    public void join() {
        if (client.field_1687 != null) return;
        class_638 world = new class_638();
        GameProfile profile = new GameProfile(client.method_1548().method_44717(), client.method_1548().method_1676());
        class_746 player = new class_746(world, profile);
        world.addEntity(player);
        client.field_1687 = world;
        client.field_1724 = player;
        client.cameraEntity = player;
        client.networkHandler = new class_634(new class_2535());
        client.networkHandler.addPlayerListEntry(new class_640(profile));
        client.method_1507(null);
        // ClientPlayConnectionEvents.INIT never fires before JOIN here, unlike Fabric, which fires
        // it as the network handler is made.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.networkHandler, new PacketSender() { }, client);
    }

    /** Leaves the world and returns to the title screen. */
    public void leave() {
        if (client.field_1687 == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.networkHandler, client);
        client.field_1687 = null;
        client.field_1724 = null;
        client.cameraEntity = null;
        client.networkHandler = null;
        client.method_1507(new class_442());
    }

    public String screenName() {
        class_437 screen = client.field_1755;
        return screen == null ? "none" : screen.getClass().getName();
    }

    /** Fires CLIENT_STOPPING once (the mod saves its config) and stops the client. */
    public void quit() {
        if (stopped) return;
        stopped = true;
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        client.method_1592();
    }
}
