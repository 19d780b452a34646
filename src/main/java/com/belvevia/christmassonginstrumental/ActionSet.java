/*
 * Declares the callback through which a cache map reports each status change of one of its items
 * to a listener.
 */
package com.belvevia.christmassonginstrumental;

/**
 * The calls through which the audio cache reports on its items.
 */
public interface ActionSet {

    /** Told of each status change of a cache item. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
