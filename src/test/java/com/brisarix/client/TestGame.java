/*
 * Starts the client once per test JVM and keeps it in static fields for every later caller.
 * gameDir creates a temporary game folder on first use and publishes its path in a system
 * property; start calls gameDir before it launches the client, so the client finds that folder. A
 * test may call gameDir earlier to put files in the folder before the client starts. module looks
 * up one of the running client's modules by type.
 */
package com.brisarix.client;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import host.Launcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The client as the launcher starts it, once per test JVM (surefire forks a JVM per test class),
 * in a fresh game folder.
 */
public final class TestGame {
    private static Launcher game;
    private static Path gameDir;

    private TestGame() {
    }

    public static synchronized Launcher start() {
        return start(false);
    }

    /**
     * The client with the backend replacement started by the launcher, on the port of the test
     * build's server address (src/test/resources), as the launcher does for a player.
     */
    public static synchronized Launcher startWithBackend() {
        return start(true);
    }

    /**
     * Only the first call starts the client, so its backend flag decides for the whole JVM; later
     * calls return that same client whatever flag they pass.
     */
    private static Launcher start(boolean backend) {
        if (game == null) {
            try {
                gameDir();
                // The property is set before Launcher.start so the client sees it while starting.
                // It is never cleared, so it lasts for the rest of the JVM.
                if (!backend) System.setProperty("brisarix.backend", "off");
                game = Launcher.start();
            } catch (Exception e) {
                throw new IllegalStateException("the client did not start", e);
            }
        }
        return game;
    }

    /** The started client's module of this class. */
    public static <T extends Module> T module(Class<T> type) {
        // Returns the first module that is an instance of the type, so a subclass also matches;
        // orElseThrow throws NoSuchElementException when no module matches.
        return Brisarix.modules().getModules().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** The game folder; a test may fill it (a saved config, ...) before it starts the client. */
    public static synchronized Path gameDir() {
        if (gameDir == null) {
            try {
                gameDir = Files.createTempDirectory("brisarix-game");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The property is set only once the directory exists; later calls return the same path
            // without creating another folder.
            System.setProperty("brisarix.gameDir", gameDir.toString());
        }
        return gameDir;
    }
}
