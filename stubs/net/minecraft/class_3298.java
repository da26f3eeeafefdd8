// Stand-in for Minecraft's resource (class_3298): only the members this mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public class class_3298 {
    /**
     * Holds only a stream opener, with no source pack or metadata, unlike Minecraft's resource.
     */
    private final Opener opener;

    class_3298(Opener opener) {
        this.opener = opener;
    }

    public InputStream method_14482() throws IOException {
        return opener.open();
    }

    interface Opener {
        InputStream open() throws IOException;
    }
}
