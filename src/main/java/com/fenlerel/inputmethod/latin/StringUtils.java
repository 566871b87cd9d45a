/*
 * Adds or removes an exact item in a comma-separated list, and returns the new list as a string.
 */
package com.fenlerel.inputmethod.latin;

/**
 * Edits comma-separated lists such as subtype extra values.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static String appendIfNotExists(String text, String list) {
        // A null or empty list becomes just the text, with no leading comma.
        if (list == null || list.isEmpty()) {
            return text;
        }
        // Matches whole items only. ("c", "a,b") gives "a,b,c", and ("b", "a,b") returns the list
        // unchanged.
        for (String item : list.split(",")) {
            if (item.equals(text)) {
                return list;
            }
        }
        return list + "," + text;
    }

    public static String removeIfExists(String text, String list) {
        if (list == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (String item : list.split(",")) {
            // Empty items are also dropped, so removing "a" from "a,,b" gives "b".
            if (!item.equals(text) && !item.isEmpty()) {
                result.append(result.length() == 0 ? "" : ",").append(item);
            }
        }
        return result.toString();
    }
}
