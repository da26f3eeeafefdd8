package com.brisarix.client.store;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** Opens the Top Up page in the player's browser and reports whether that worked. */
public final class TopUpLink {
    /**
     * Ends in a fragment, so text appended by withTicket becomes part of that fragment.
     */
    public static final URI DESTINATION = URI.create("https://store.example/#topup");

    /** A ticket is 64 lowercase hex characters. */
    private static final Pattern TICKET = Pattern.compile("[a-f0-9]{64}");

    /**
     * Opens {@link #DESTINATION}.
     */
    public static CompletionStage<Boolean> open(Consumer<URI> opener) {
        return open(opener, DESTINATION);
    }

    /**
     * Completes with {@code true} if the opener accepted the address, {@code false} if it threw.
     */
    static CompletionStage<Boolean> open(Consumer<URI> opener, URI destination) {
        // The returned future is always already complete. Only RuntimeException maps to false;
        // Errors propagate.
        try {
            opener.accept(destination);
            return CompletableFuture.completedFuture(true);
        } catch (RuntimeException exception) {
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Builds the Top Up address carrying {@code ticket}; rejects anything that is not a valid ticket.
     */
    public static URI withTicket(String ticket) {
        // Null is rejected before the matcher, which would otherwise receive it.
        if (ticket == null || !TICKET.matcher(ticket).matches()) {
            throw new IllegalArgumentException("Invalid Top Up ticket");
        }

        // The result has the form DESTINATION followed by "?ticket=" and the 64 characters.
        return URI.create(DESTINATION + "?ticket=" + ticket);
    }

    private TopUpLink() {
    }
}
