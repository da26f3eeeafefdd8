/*
 * Swaps the local player's real name for a configured name in displayed text, on this client only.
 * A static lookup finds the module through the module registry and caches it once found; while
 * none is found, each call looks again. The configured name is validated on every use and falls
 * back to the real name when invalid. replaceVisibleName rebuilds a text component part by part,
 * so each part keeps its style while the real name inside it is replaced. A thread-local sender
 * UUID, set by beginChatSender and cleared by endChatSender, lets isCurrentChatSenderLocal test
 * the chat message now being handled on that thread.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.StringSetting;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/** Local presentation identity used only for replacing the current player's displayed name. */
public final class AltHiderModule extends com.brisarix.client.core.module.Module {
    /**
     * Limit counted in code points, not chars; a longer configured name falls back to the real
     * name.
     */
    private static final int MAX_NAME_LENGTH = 16;
    /**
     * One value per thread, so each beginChatSender needs a matching endChatSender or the old
     * sender stays visible on that thread.
     */
    private static final ThreadLocal<UUID> CHAT_SENDER = new ThreadLocal<>();

    private final StringSetting spoofedName = addSetting(new StringSetting(
        "Spoofed Name",
        "",
        "Client-only name used for local visual text. Empty or invalid values use your real name."
    ));

    public AltHiderModule() {
        super(
            "Alt Hider",
            "Replace only the local player's displayed name for recording and privacy.",
            ModuleCategory.VISUAL
        );
    }

    private static AltHiderModule cached;

    public static boolean isModuleEnabled() {
        AltHiderModule module = instance();
        return module != null && module.isEnabled();
    }

    private static AltHiderModule instance() {
        // A failed lookup leaves this null, so the registry is searched again on the next call.
        if (cached == null) {
            cached = Brisarix.modules()
                .getModule("Alt Hider")
                .filter(AltHiderModule.class::isInstance)
                .map(AltHiderModule.class::cast)
                .orElse(null);
        }
        return cached;
    }

    private String realName() {
        class_310 client = class_310.method_1551();
        // Empty string when client.field_1724 is null, which callers treat as having no real name.
        return client.field_1724 == null ? "" : client.field_1724.method_7334().name();
    }

    /**
     * Trims the setting, then accepts it only if non-empty, at most 16 code points and free of
     * inner whitespace or control characters; for example "  Steve  " gives "Steve", while "A B"
     * gives the real name.
     */
    private String validSpoofedName() {
        String candidate = spoofedName.getValue() == null ? "" : spoofedName.getValue().trim();
        if (candidate.isEmpty() || candidate.codePointCount(0, candidate.length()) > MAX_NAME_LENGTH) {
            return realName();
        }
        // Steps by code point so a surrogate pair is tested and counted as one character.
        for (int i = 0; i < candidate.length(); ) {
            int codePoint = candidate.codePointAt(i);
            if (Character.isWhitespace(codePoint) || Character.isISOControl(codePoint)) {
                return realName();
            }
            i += Character.charCount(codePoint);
        }
        return candidate;
    }

    public static String displayName(String fallback) {
        AltHiderModule module = instance();
        if (module == null || !module.isEnabled()) {
            return fallback;
        }
        String name = module.validSpoofedName();
        // The name is empty only when the setting is invalid and there is no player, so the
        // caller's fallback is kept.
        return name.isEmpty() ? fallback : name;
    }

    public static boolean isLocalIdentity(UUID uuid) {
        class_310 client = class_310.method_1551();
        return uuid != null && client.field_1724 != null && uuid.equals(client.field_1724.method_7334().id());
    }

    public static class_2561 replaceVisibleName(class_2561 original) {
        if (!isModuleEnabled() || original == null) return original;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return original;
        String real = client.field_1724.method_7334().name();
        String replacement = displayName(real);
        // Returns the original object when nothing would change, avoiding a rebuild.
        if (real.isEmpty() || replacement.equals(real) || !original.getString().contains(real)) {
            return original;
        }

        class_5250 result = class_2561.method_43473();
        // Each element of this list is copied as a new literal, with the name replaced inside its
        // own string only.
        List<class_2561> parts = original.method_36136(class_2583.field_24360);
        for (class_2561 part : parts) {
            String value = part.getString();
            if (value.contains(real)) value = value.replace(real, replacement);
            // The part's style from method_10866 is applied to the new literal, so colours and
            // formatting carry over.
            result.method_10852(class_2561.method_43470(value).method_27696(part.method_10866()));
        }
        return result;
    }

    /** Identifies the sender of the chat message currently being handled on this thread. */
    public static void beginChatSender(UUID sender) {
        CHAT_SENDER.set(sender);
    }

    public static void endChatSender() {
        CHAT_SENDER.remove();
    }

    /**
     * False when no sender was set on this thread, because isLocalIdentity rejects null.
     */
    public static boolean isCurrentChatSenderLocal() {
        return isLocalIdentity(CHAT_SENDER.get());
    }
}
