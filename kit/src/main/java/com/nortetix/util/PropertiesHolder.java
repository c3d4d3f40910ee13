package com.nortetix.util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Holds settings kept in a preferences node.
 */
public class PropertiesHolder {
    private final Preferences preferences;

    /**
     * @param preferences The node that keeps the settings; it is synchronized with its backing store here.
     * @throws BackingStoreException if the backing store cannot be reached
     */
    public PropertiesHolder(Preferences preferences) throws BackingStoreException {
        this.preferences = preferences;
        // A failed sync throws out of the constructor, so no holder is made for an unreachable
        // store.
        preferences.sync();
    }
}
