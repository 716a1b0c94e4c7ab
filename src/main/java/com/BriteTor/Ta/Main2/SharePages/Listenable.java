/*
 * Keeps listeners of one type in registration order without duplicates; registering, removing,
 * clearing and iterating all lock on the instance.
 */
package com.BriteTor.Ta.Main2.SharePages;

import java.util.ArrayList;
import java.util.Collection;

public class Listenable<LISTENER_CLASS> {
    private final Collection<LISTENER_CLASS> listeners;

    public Listenable() {
        listeners = new ArrayList<>();
    }

    void registerListener(LISTENER_CLASS _listener) {
        synchronized (this) {
            if (!listeners.contains(_listener)) listeners.add(_listener);
        }
    }

    void removeListener(LISTENER_CLASS  _listener) {
        synchronized (this) {
            if (listeners.contains(_listener)) listeners.remove(_listener);
        }
    }

    void clearListener() {
        synchronized (this) {
            listeners.clear();
        }
    }

    /**
     * The lock is held while handlers run, so a handler that registers or removes a listener here
     * changes the list mid-iteration and triggers ConcurrentModificationException; a null handler
     * skips every listener.
     */
    protected void forEach(ForEachHandler<LISTENER_CLASS> foreach) {
        synchronized (this) {
            for (LISTENER_CLASS it : listeners)
                if (foreach != null) foreach.process(it);
        }
    }

    interface ForEachHandler<LISTENER_CLASS> {
        void process(LISTENER_CLASS listener);
    }
}
