// Stand-in for Fabric API, which no registry here serves: an event that listeners register with.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** For the game, which fires the event. */
    public List<T> listeners() {
        return listeners;
    }
}
