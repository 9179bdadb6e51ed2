// Stand-in for Fabric API's Event (the loader is not rebuilt): listeners, called in order through the invoker.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    /** Every event made, so a new server starts with no listeners left from the last one. */
    private static final List<Event<?>> ALL = new ArrayList<>();

    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /** invoker turns the listener list into one listener that calls them all. */
    public Event(Function<List<T>, T> invoker) {
        this.invoker = invoker.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }

    public static void clearAll() {
        for (Event<?> e : ALL) e.listeners.clear();
    }
}
