/*
 * Hosts a framework PreferenceScreen inside a support Fragment. It builds the PreferenceManager by
 * reflection and supplies a ListView as the fragment's view. It binds the screen to that list once
 * both exist, whichever arrives first. After a screen is set, a subclass that implements the
 * listener interface is told about it.
 */
package com.fenlerel.inputmethod.compat;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;

/**
 * A support-library Fragment that shows a preference screen in a list, as the framework's
 * PreferenceFragment does for framework fragments.
 */
public abstract class SupportPreferenceFragment extends Fragment {

    /**
     * Told when a screen is set on a fragment that implements it.
     */
    public interface OnPreferenceScreenListener {
        void onPreferenceScreenAttached(PreferenceScreen preferenceScreen, int activePageIndex);
    }

    /**
     * Passed to the hidden PreferenceManager constructor as its first request code.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView list;

    public FragmentActivity getFragmentActivity() {
        return getActivity();
    }

    /**
     * The framework builds a PreferenceManager only for its own preference screens, through a
     * constructor it does not publish.
     */
    public PreferenceManager getPreferenceManager() {
        // Created lazily on first call and reused after that. getActivity() must already be
        // non-null, so call this only while the fragment is attached.
        if (preferenceManager == null) {
            try {
                // Looks up the non-public (Activity, int) constructor. If it is missing or fails,
                // the reflection exception is wrapped in an IllegalStateException and nothing is
                // cached, so the next call tries again.
                Constructor constructor = PreferenceManager.class.getDeclaredConstructor(
                        Activity.class, int.class);
                constructor.setAccessible(true);
                preferenceManager = (PreferenceManager) constructor.newInstance(getActivity(),
                        FIRST_REQUEST_CODE);
            } catch (Exception e) {
                throw new IllegalStateException("No PreferenceManager", e);
            }
        }
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        // Binding happens right away only if onCreateView has already built the list. Otherwise
        // onCreateView does it later.
        preferenceScreen = screen;
        bindScreen();
        // The listener is always told page index 0.
        if (this instanceof OnPreferenceScreenListener) {
            ((OnPreferenceScreenListener) this).onPreferenceScreenAttached(screen, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        list = new ListView(getActivity());
        // Gives the list the standard list id, so code that looks the list up by android.R.id.list
        // finds it.
        list.setId(android.R.id.list);
        // Covers a screen that was set before the view existed.
        bindScreen();
        return list;
    }

    private void bindScreen() {
        // Does nothing until both the list and a screen exist.
        if (list != null && preferenceScreen != null) {
            preferenceScreen.bind(list);
        }
    }
}
