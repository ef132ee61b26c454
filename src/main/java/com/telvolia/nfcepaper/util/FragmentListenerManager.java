package com.telvolia.nfcepaper.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the fragments that want what MainActivity hands on. A fragment may remove itself while
 * being called.
 */
abstract class FragmentListenerManager<L> {
    protected final List<L> listeners = new CopyOnWriteArrayList<>();

    public void addFragmentListener(L listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeFragmentListener(L listener) {
        listeners.remove(listener);
    }
}
