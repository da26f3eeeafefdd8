/*
 * Reports whether the client is playing back a Flashback replay: the mod must be loaded and the
 * client's local server must be Flashback's replay server class.
 */
package com.brisarix.client;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_310;

/** Detects playback inside the optional Flashback replay mod. */
public final class ReplaySupport {
    /**
     * Read once at class load, so inReplay returns false without querying the server when
     * Flashback is absent.
     */
    private static final boolean FLASHBACK = FabricLoader.getInstance()
        .isModLoaded("flashback");
    private static final String FLASHBACK_SERVER =
        "com.moulberry.flashback.playback.ReplayServer";

    private ReplaySupport() {}

    public static boolean inReplay(class_310 client) {
        if (!FLASHBACK) {
            return false;
        }
        class_1132 server = client.method_1576();
        // Matching by name avoids any compile-time reference to Flashback's class; a null server
        // yields false.
        return server != null && FLASHBACK_SERVER.equals(
            server.getClass().getName()
        );
    }
}
