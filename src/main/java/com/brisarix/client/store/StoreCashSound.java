/*
 * Plays the purchase chime through the game client's sound manager: two strikes of one sound
 * event, queued back to back in a single call.
 */
package com.brisarix.client.store;

import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3414;

/** The till chime played once a purchase is confirmed. */
public final class StoreCashSound {

    public static void play() {
        class_1144 sounds = class_310.method_1551().method_1483();
        class_3414 chime = class_3417.field_14622.comp_349();
        // The chat ping's chime, struck twice a fourth apart (pitch 1.5 and 2.0) so it rings like
        // a till. Both play on the master channel, as the other menu sounds do.
        sounds.method_4873(class_1109.method_4757(chime, 1.5F, 0.7F));
        // Queued right after the first with no delay between them. The higher strike passes 0.5
        // where the first passes 0.7.
        sounds.method_4873(class_1109.method_4757(chime, 2.0F, 0.5F));
    }

    private StoreCashSound() {
    }
}
