/*
 * Keeps one process-wide manager that records a listener per context. On registration it tells the
 * listener at once whether prediction can run, judged by whether any dictionary name is listed.
 */
package com.fenlerel.inputmethod.predictive;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells registered screens whether word prediction can run, that is whether a prediction
 * dictionary is installed.
 */
public class FeaturesManager {
    /**
     * Created lazily under the class lock in getInstance, and the same object is returned to every
     * caller after that.
     */
    private static FeaturesManager instance;

    /**
     * Keyed by context, so registering a second listener for the same context replaces the first.
     */
    private final Map listeners = new HashMap();

    public static synchronized FeaturesManager getInstance(Context context) {
        if (instance == null) {
            instance = new FeaturesManager();
        }
        return instance;
    }

    /**
     * The listener hears the current state at once.
     */
    public void register(Context context, StateListener listener) {
        listeners.put(context, listener);
        // True when DictionaryManager lists at least one dictionary name.
        listener.onStateChanged(!DictionaryManager.listDictionaryNames(context).isEmpty());
    }

    public void unregister(Context context) {
        listeners.remove(context);
    }
}
