/*
 * A listener interface for the preview store. Its only action is PREVIEW_PURCHASE, sent with an
 * id, and NONE serves when nobody listens.
 */
package com.brisarix.client.store;

/** What the endpoint-free preview store reports to whoever is listening. */
public interface StoreEvents {
    enum Action { PREVIEW_PURCHASE }

    /** A listener that ignores every event. */
    StoreEvents NONE = (action, id) -> {
    };

    void onPreviewEvent(Action action, String id);
}
