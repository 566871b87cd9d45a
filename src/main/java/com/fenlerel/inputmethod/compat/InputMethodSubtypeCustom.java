/*
 * Stores a subtype's name resource, locale and comma-separated extra values, and looks up single
 * keys within those extra values. Callers use the key lookup to test flags and to read settings
 * such as the layout set.
 */
package com.fenlerel.inputmethod.compat;

/**
 * A keyboard subtype of this IME, in the shape of the framework's InputMethodSubtype. Extra
 * values are comma-separated, each "key" or "key=value".
 */
public class InputMethodSubtypeCustom {
    private final int nameResId;
    private final String locale;
    private final String extraValue;

    /**
     * The icon, mode and flags complete the framework's shape; this app reads none of them.
     */
    public InputMethodSubtypeCustom(int nameId, int iconId, String locale, String mode,
            String extraValue, boolean isAuxiliary, boolean overridesImplicitlyEnabledSubtype) {
        this.nameResId = nameId;
        // Null becomes "", so getLocale and getExtraValue never return null and callers can call
        // equals or split on them directly.
        this.locale = locale == null ? "" : locale;
        this.extraValue = extraValue == null ? "" : extraValue;
    }

    public int getNameResId() {
        return nameResId;
    }

    public String getLocale() {
        return locale;
    }

    public String getExtraValue() {
        return extraValue;
    }

    public boolean containsExtraValueKey(String key) {
        return getExtraValueOf(key) != null;
    }

    /**
     * The value of key, "" for a key without one, null for a missing key.
     */
    public String getExtraValueOf(String key) {
        // Splits on commas and checks each item's key in order, returning at the first match. For
        // "KeyboardLayoutSet=qwerty,AsciiCapable", key "KeyboardLayoutSet" gives "qwerty",
        // "AsciiCapable" gives "" and "Foo" gives null.
        for (String pair : extraValue.split(",")) {
            // The limit of 2 splits only at the first '=', so a value that holds '=' itself comes
            // back whole.
            String[] keyValue = pair.split("=", 2);
            if (keyValue[0].equals(key)) {
                return keyValue.length > 1 ? keyValue[1] : "";
            }
        }
        return null;
    }
}
