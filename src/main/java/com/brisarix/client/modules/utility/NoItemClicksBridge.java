/*
 * Asks the module registered as "No Item Clicks", looked up anew on each call, whether it blocks a
 * mouse button, giving false when none is found.
 */
package com.brisarix.client.modules.utility;

import com.brisarix.client.core.Brisarix;

public final class NoItemClicksBridge {

    private NoItemClicksBridge() {
    }

    public static boolean blocksButton(int button) {
        return Brisarix.modules().getModule("No Item Clicks")
                .filter(NoItemClicksModule.class::isInstance)
                .map(NoItemClicksModule.class::cast)
                .map(module -> module.blocksButton(button))
                .orElse(false);
    }
}
