package com.brisarix.client;

import host.Launcher;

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
        if (game == null) {
            try {
                gameDir = Files.createTempDirectory("brisarix-game");
                System.setProperty("brisarix.gameDir", gameDir.toString());
                game = Launcher.start();
            } catch (Exception e) {
                throw new IllegalStateException("the client did not start", e);
            }
        }
        return game;
    }

    public static Path gameDir() {
        start();
        return gameDir;
    }
}
