// Stand-in for Fabric API's event (Event): only the members this mod calls.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

// Listeners are kept in registration order; the invoker calls them in that order.
public final class Event<T> {
    private final Function<List<T>, T> invokerFactory;
    private final List<T> listeners = new ArrayList<>();
    private volatile T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        this.invoker = invokerFactory.apply(List.of());
    }

    public T invoker() {
        return invoker;
    }

    /**
     * Takes no phase, unlike Fabric API, whose Event also registers under phase ids with an
     * ordering between phases.
     */
    public synchronized void register(T listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
        invoker = invokerFactory.apply(List.copyOf(listeners));
    }

    public synchronized List<T> listeners() {
        return List.copyOf(listeners);
    }

    public synchronized void clear() {
        listeners.clear();
        invoker = invokerFactory.apply(List.of());
    }
}
