// Stand-in for Minecraft's player skin provider (class_1071): only the members this mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

// No skin server here: every profile gets its default skin.
public class class_1071 {
    public Supplier<class_8685> method_73544(GameProfile profile, boolean requireSecure) {
        class_8685 skin = class_1068.method_52854(profile);
        return () -> skin;
    }

    public CompletableFuture<Optional<class_8685>> method_52863(GameProfile profile) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
