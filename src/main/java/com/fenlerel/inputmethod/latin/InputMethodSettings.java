/*
 * Reads the IME's subtypes from res/xml/method.xml and keeps the user's enabled subtypes in
 * default SharedPreferences. It picks the subtype to use and builds display names from a subtype's
 * name resource and extra values. getInputMethodInfo reparses the XML on every call, and
 * getSelectedSubtype and getDefaultSubtypeForLocale depend on it. Enabled subtypes are saved
 * through saveEnabledSubtypes and read back through getEnabledSubtypes.
 */
package com.fenlerel.inputmethod.latin;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.fenlerel.inputmethod.compat.InputMethodInfoCustom;
import com.fenlerel.inputmethod.compat.InputMethodSubtypeCustom;
import com.fenlerel.inputmethod.predictive.PredictionUtils;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The IME's subtypes, from res/xml/method.xml, and the enabled ones, kept in the default
 * SharedPreferences as "locale:layout[:extra values]" joined by ";".
 */
public final class InputMethodSettings {
    private static final String TAG = InputMethodSettings.class.getName();
    /**
     * Preference key that holds the ";"-joined list of enabled subtype ids.
     */
    private static final String PREF_ENABLED_SUBTYPES = "pref_enabled_subtypes";
    /**
     * Android's XML namespace, which the subtype attributes in method.xml use.
     */
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private InputMethodSettings() {
    }

    public static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Screens that list the subtypes also offer their layouts, so the layout names are read too.
     */
    public static InputMethodInfoCustom getInputMethodInfo(Context context) {
        LayoutUtils.initialize(context);
        List subtypes = new ArrayList();
        // Parses the subtype XML afresh on every call, and nothing is cached between calls.
        XmlResourceParser parser = context.getResources().getXml(R.xml.method);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                // Only subtype start tags create entries, in document order, so list positions
                // follow the XML.
                if (event == XmlPullParser.START_TAG && "subtype".equals(parser.getName())) {
                    // A missing label or icon resource gives id 0, and a missing string attribute
                    // gives null. The subtype constructor turns a null locale or extra value into
                    // "".
                    subtypes.add(new InputMethodSubtypeCustom(
                            parser.getAttributeResourceValue(ANDROID_NAMESPACE, "label", 0),
                            parser.getAttributeResourceValue(ANDROID_NAMESPACE, "icon", 0),
                            parser.getAttributeValue(ANDROID_NAMESPACE, "imeSubtypeLocale"),
                            parser.getAttributeValue(ANDROID_NAMESPACE, "imeSubtypeMode"),
                            parser.getAttributeValue(ANDROID_NAMESPACE, "imeSubtypeExtraValue"),
                            false, false));
                }
            }
        } catch (Exception e) {
            // On a parse error the subtypes read so far are kept, and a partial list is returned
            // rather than an exception thrown.
            Log.e(TAG, "Couldn't read the subtypes", e);
        } finally {
            // Runs on both success and failure, so the parser is always closed.
            parser.close();
        }
        return new InputMethodInfoCustom(subtypes);
    }

    public static List getEnabledSubtypes(Context context) {
        List result = new ArrayList();
        String saved = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_ENABLED_SUBTYPES, "");
        // An empty preference gives one empty entry. It has no ':', so it has a single part and is
        // skipped, and the result is an empty list.
        for (String entry : saved.split(";")) {
            // The limit of 3 keeps colons inside the extra values intact. "en_US:qwerty:A=1:B"
            // splits into "en_US", "qwerty" and "A=1:B".
            String[] parts = entry.split(":", 3);
            // Entries without a layout part are dropped.
            if (parts.length > 1) {
                result.add(InputMethodSubtypeFactory.buildSubtype(parts[0], parts[1], false,
                        parts.length > 2 ? parts[2] : "", -1));
            }
        }
        return result;
    }

    public static void saveEnabledSubtypes(Context context, List subtypes) {
        List ids = new ArrayList();
        for (Object subtype : subtypes) {
            ids.add(InputMethodSubtypeFactory.getSubtypeId((InputMethodSubtypeCustom) subtype));
        }
        // Replaces the whole stored list. An empty list stores "", which getEnabledSubtypes reads
        // back as no subtypes.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_ENABLED_SUBTYPES, TextUtils.join(";", ids)).apply();
    }

    public static void setSubtypes(Context context, List subtypes) {
        saveEnabledSubtypes(context, subtypes);
    }

    /**
     * The first enabled subtype, else the IME's subtype for the device's locale, else its first.
     */
    public static InputMethodSubtypeCustom getSelectedSubtype(Context context) {
        List enabled = getEnabledSubtypes(context);
        if (!enabled.isEmpty()) {
            // Enabled subtypes come first, in their saved order.
            return (InputMethodSubtypeCustom) enabled.get(0);
        }
        InputMethodSubtypeCustom subtype = getDefaultSubtypeForLocale(context,
                Locale.getDefault().toString());
        // If the XML yields no subtypes, getSubtypeAt(0) throws because the list is empty.
        return subtype != null ? subtype : getInputMethodInfo(context).getSubtypeAt(0);
    }

    /**
     * The IME's subtype for the locale, else for its language; null when it has none.
     */
    public static InputMethodSubtypeCustom getDefaultSubtypeForLocale(Context context,
            String locale) {
        InputMethodInfoCustom info = getInputMethodInfo(context);
        InputMethodSubtypeCustom sameLanguage = null;
        // The language is computed once and compared against each subtype's language.
        String language = PredictionUtils.toLocale(locale).getLanguage();
        for (int i = 0; i < info.getSubtypeCount(); i++) {
            InputMethodSubtypeCustom subtype = info.getSubtypeAt(i);
            // An exact locale string match wins at once. For "en_GB", with subtypes en_US then
            // en_GB, this returns en_GB.
            if (subtype.getLocale().equals(locale)) {
                return subtype;
            }
            // Keeps only the first subtype of the same language as a fallback. With "en_GB" and
            // only en_US present, en_US is returned.
            if (sameLanguage == null
                    && PredictionUtils.toLocale(subtype.getLocale()).getLanguage().equals(language)) {
                sameLanguage = subtype;
            }
        }
        return sameLanguage;
    }

    /**
     * The subtype's name string, filled with its replacement name or its locale's display name.
     */
    public static String getSubtypeDisplayName(InputMethodSubtypeCustom subtype, Context context) {
        // A key without a value gives "", which still counts as a replacement and is used instead
        // of the locale name.
        String replacement = subtype.getExtraValueOf("UntranslatableReplacementStringInSubtypeName");
        // The name string is a format string, and the replacement or the locale's display name is
        // passed as its argument.
        return context.getString(subtype.getNameResId(), replacement != null ? replacement
                : PredictionUtils.toLocale(subtype.getLocale()).getDisplayName());
    }

    public static boolean isSubtypeEnabled(InputMethodSubtypeCustom subtype) {
        // Checks only that the key is present. Any value, or none, counts as enabled.
        return subtype.containsExtraValueKey("isEnabled");
    }

    public static boolean isLanguageSelected(Context context) {
        return !getEnabledSubtypes(context).isEmpty();
    }

    /**
     * Whether this IME is the one the system types with.
     */
    public static boolean isImeSelected(Context context) {
        // The setting holds the current IME as a flattened component name, and it is null when
        // none is set.
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        ComponentName ime = id == null ? null : ComponentName.unflattenFromString(id);
        // Matches on package name alone, so any IME component in this package counts.
        return ime != null && context.getPackageName().equals(ime.getPackageName());
    }
}
