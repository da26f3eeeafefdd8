package com.brisarix.client.store;

import com.brisarix.client.notify.ClientToasts;

import java.net.URI;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Outcome of one attempt to open Top Up, with the link to copy and a reason for the player.
 */
public record TopUpResult(Status status, URI link, String reason) {
    public enum Status {
        OPENED,
        BROWSER_FAILED,
        NOT_STARTED
    }

    public static TopUpResult opened(URI link) {
        // detail() shows reason only for NOT_STARTED, so the reason given to browserFailed is
        // never displayed.
        return new TopUpResult(Status.OPENED, link, "");
    }

    public static TopUpResult browserFailed(URI link, String reason) {
        return new TopUpResult(Status.BROWSER_FAILED, link, reason);
    }

    /**
     * The only factory that leaves link null.
     */
    public static TopUpResult notStarted(String reason) {
        return new TopUpResult(Status.NOT_STARTED, null, reason);
    }

    /**
     * Player-facing message for a failed Top Up request; {@code 0} means the server was not reached.
     */
    static String refusal(int status) {
        // Any status not listed, including 2xx, gets the generic message with its code.
        return switch (status) {
            case 0 -> "Couldn't reach store.example. Check your connection and try again.";
            case 401, 403 -> "Your account couldn't be verified. Restart the game and try again.";
            case 429 -> "Too many Top Up tries. Wait a minute and try again.";
            default -> "The Top Up server didn't answer (error " + status + "). Try again in a moment.";
        };
    }

    public boolean started() {
        // BROWSER_FAILED counts as started: its link is still copied and the toast is INFO, not
        // WARNING.
        return status != Status.NOT_STARTED;
    }

    public String title() {
        return switch (status) {
            case OPENED -> "Top Up opened in your browser";
            case BROWSER_FAILED -> "Your browser didn't open";
            case NOT_STARTED -> "Top Up could not start";
        };
    }

    public String detail() {
        return switch (status) {
            case OPENED -> "Not there? The link is copied: paste it into your browser within 5 minutes.";
            case BROWSER_FAILED -> "The Top Up link is copied: paste it into your browser within 5 minutes.";
            case NOT_STARTED -> reason;
        };
    }

    /**
     * On the client thread, copies the link to the clipboard if there is one and shows a toast.
     */
    public void announce() {
        class_310 client = class_310.method_1551();
        // Both the clipboard write and the toast are queued through client.execute, so announce
        // can be called from the thread completing the open future.
        client.execute(() -> {
            if (link != null) {
                client.field_1774.method_1455(link.toString());
            }
            ClientToasts.show(
                    started() ? ClientToasts.Kind.INFO : ClientToasts.Kind.WARNING,
                    class_2561.method_43470(title()),
                    class_2561.method_43470(detail())
            );
        });
    }
}
