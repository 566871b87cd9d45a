/*
 * Builds keyboard input-method subtypes and turns them back into string identifiers. Every subtype
 * comes from buildSubtype, which puts a "KeyboardLayoutSet=<name>" entry first in the extra value
 * and appends flag entries after a comma. createSubtype and createAdditionalSubtype feed it an
 * existing subtype's locale, name resource and extra value, with the old layout entry stripped by
 * getLayoutExtraValue. getSubtypeId strips the layout entry and additional marker again to form a
 * "locale:layout[:extra]" key.
 */
package com.fenlerel.inputmethod.latin;

import android.os.Build;

import com.fenlerel.inputmethod.compat.InputMethodSubtypeCustom;

public final class InputMethodSubtypeFactory {
    static final InputMethodSubtypeCustom[] EMPTY_SUBTYPES = new InputMethodSubtypeCustom[0];

    /**
     * Rebuilds the subtype under another layout set; its old layout entry is removed first so only
     * the new one written by buildSubtype appears.
     */
    public static InputMethodSubtypeCustom createSubtype(InputMethodSubtypeCustom subtype, String layoutSetName) {
        String extraValue = getLayoutExtraValue(subtype);
        return buildSubtype(subtype.getLocale(), layoutSetName, false, extraValue, subtype.getNameResId());
    }

    /**
     * Keeps the subtype's own layout and adds or removes the isEnabled flag in its extra value
     * before rebuilding.
     */
    public static InputMethodSubtypeCustom createAdditionalSubtype(InputMethodSubtypeCustom subtype, boolean isEnabled) {
        String layoutSetName = LayoutUtils.getKeyboardLayoutSetName(subtype);
        String extraValue = getLayoutExtraValue(subtype);
        if(isEnabled) {
            extraValue = StringUtils.appendIfNotExists("isEnabled", extraValue);
        } else {
            extraValue = StringUtils.removeIfExists("isEnabled", extraValue);
        }

        return buildSubtype(subtype.getLocale(), layoutSetName, false, extraValue, subtype.getNameResId());
    }

    public static InputMethodSubtypeCustom buildSubtype(String localeString, String layoutSetName, boolean isAdditionalSubtype, String extraValue, int subtypeNameResId) {
        String mode = "keyboard";
        String modeExtraValue = "KeyboardLayoutSet=" + layoutSetName;
        // The untranslatable-name entry is added only on API level 15 or later, and only for
        // locales LayoutUtils flags.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && LayoutUtils.needsUntranslatableName(localeString)) {
            String replacementString = LayoutUtils.getReplacementString(layoutSetName);
            extraValue = StringUtils.appendIfNotExists("UntranslatableReplacementStringInSubtypeName=" + replacementString, extraValue);
        }

        if(isAdditionalSubtype) {
            extraValue = StringUtils.appendIfNotExists("isAdditionalSubtype", extraValue);
        }

        // -1 means no name resource was given, so one is looked up from the locale and layout.
        int subtypeNameId = subtypeNameResId == -1 ? LayoutUtils.getSubtypeNameResId(localeString, layoutSetName) : subtypeNameResId;
        // Example: layout "qwerty" with extra "isEnabled" gives the extra value
        // "KeyboardLayoutSet=qwerty,isEnabled".
        return new InputMethodSubtypeCustom(subtypeNameId, R.drawable.ic_subtype_keyboard, localeString, mode, modeExtraValue + "," + extraValue, false, false);
    }

    public static String getSubtypeId(InputMethodSubtypeCustom subtype) {
        String localeString = subtype.getLocale();
        String layoutSetName = LayoutUtils.getKeyboardLayoutSetName(subtype);
        // Removing the additional marker and the layout entry keeps them out of the id, since the
        // layout already appears as its second part.
        String extraValue = StringUtils.removeIfExists("isAdditionalSubtype", subtype.getExtraValue());
        extraValue = StringUtils.removeIfExists("KeyboardLayoutSet=" + layoutSetName, extraValue);
        String subtypeId = localeString + ":" + layoutSetName;
        // Example: locale "en_US", layout "qwerty" and nothing left over give "en_US:qwerty".
        if(!extraValue.isEmpty()) {
            subtypeId = subtypeId + ":" + extraValue;
        }

        return subtypeId;
    }

    public static String getLayoutExtraValue(InputMethodSubtypeCustom subtype) {
        String layoutSetName = LayoutUtils.getKeyboardLayoutSetName(subtype);
        String extraValue = "KeyboardLayoutSet=" + layoutSetName;
        return StringUtils.removeIfExists(extraValue, subtype.getExtraValue());
    }
}
