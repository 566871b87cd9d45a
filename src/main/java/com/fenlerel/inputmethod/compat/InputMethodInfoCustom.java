/*
 * Wraps the subtypes parsed from the IME's XML so callers can count them and fetch one by
 * position, with each element cast to InputMethodSubtypeCustom.
 */
package com.fenlerel.inputmethod.compat;

import java.util.List;

/**
 * This IME with its subtypes, in the order the subtype list declares them.
 */
public class InputMethodInfoCustom {
    private final List subtypes;

    public InputMethodInfoCustom(List subtypes) {
        this.subtypes = subtypes;
    }

    public int getSubtypeCount() {
        return subtypes.size();
    }

    public InputMethodSubtypeCustom getSubtypeAt(int index) {
        return (InputMethodSubtypeCustom) subtypes.get(index);
    }
}
