/*
 * Maps subtypes to keyboard layouts and names. Layout ids and names come from two resource arrays,
 * held in static fields that initialize fills. Lookups before initialize see empty arrays.
 * Display-name and grouping calls read those arrays, while the layout set itself comes from a
 * subtype's KeyboardLayoutSet extra value.
 */
package com.fenlerel.inputmethod.latin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.fenlerel.inputmethod.compat.InputMethodSubtypeCustom;

/**
 * Keyboard layouts of the subtypes: the layout set a subtype uses, the layouts a group offers and
 * their names, which come from the resources.
 */
public final class LayoutUtils {
    /**
     * Extra-value key whose value names the subtype's layout set.
     */
    private static final String KEYBOARD_LAYOUT_SET = "KeyboardLayoutSet";
    private static final String GENERIC_GROUP = "generic";
    /**
     * Subtypes of this locale have no language, and are named after their layout.
     */
    private static final String NO_LANGUAGE = "zz";

    /**
     * Static and shared by all callers. Each initialize call replaces both arrays.
     */
    private static String[] layoutIds = new String[0];
    private static String[] layoutNames = new String[0];

    private LayoutUtils() {
    }

    /**
     * Reads the layouts of the generic group and their names.
     */
    public static void initialize(Context context) {
        Resources res = context.getResources();
        layoutIds = res.getStringArray(R.array.layout_ids);
        // Read in parallel with layoutIds, so the name at index i belongs to the id at index i.
        layoutNames = res.getStringArray(R.array.layout_names);
    }

    /**
     * Prepares the layout names for a screen that shows subtypes.
     */
    public static void applyLayout(Activity activity) {
        // Reloads the arrays from the activity's resources.
        initialize(activity);
    }

    public static String getKeyboardLayoutSetName(InputMethodSubtypeCustom subtype) {
        // Null when the subtype has no KeyboardLayoutSet key.
        return subtype.getExtraValueOf(KEYBOARD_LAYOUT_SET);
    }

    /**
     * Null for no subtype.
     */
    public static String getLayoutId(InputMethodSubtypeCustom subtype) {
        return subtype == null ? null : getKeyboardLayoutSetName(subtype);
    }

    /**
     * Only the generic group is known; other groups offer just the locale's default layout.
     */
    public static String[] getLayoutIdsOfGroup(String group) {
        // Returns the shared array itself and not a copy, so a caller that writes into it changes
        // it for everyone.
        return GENERIC_GROUP.equals(group) ? layoutIds : new String[0];
    }

    /**
     * Null for a layout without a name of its own.
     */
    public static String getLayoutDisplayName(String layoutId) {
        // A linear scan by exact id. Before initialize the array is empty and the result is always
        // null.
        for (int i = 0; i < layoutIds.length; i++) {
            if (layoutIds[i].equals(layoutId)) {
                return layoutNames[i];
            }
        }
        return null;
    }

    public static boolean needsUntranslatableName(String localeString) {
        return NO_LANGUAGE.equals(localeString);
    }

    public static String getReplacementString(String layoutSetName) {
        String name = getLayoutDisplayName(layoutSetName);
        // Falls back to the id itself. With ids ["qwerty"] and names ["QWERTY"], "qwerty" gives
        // "QWERTY" and "dvorak" gives "dvorak".
        return name == null ? layoutSetName : name;
    }

    public static int getSubtypeNameResId(String localeString, String layoutSetName) {
        // The locale "zz" gets subtype_no_language, and every other locale gets subtype_generic.
        return needsUntranslatableName(localeString) ? R.string.subtype_no_language
                : R.string.subtype_generic;
    }
}
