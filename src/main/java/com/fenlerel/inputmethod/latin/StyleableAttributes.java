package com.fenlerel.inputmethod.latin;

/**
 * Attribute sets read with obtainStyledAttributes, in the order their readers index them.
 */
public final class StyleableAttributes {
    private StyleableAttributes() {
    }

    public static final class SetupItemStyleable {
        /**
         * 0 title, 1 subtitle, 2 step label, 3 maximum width.
         */
        public static final int[] SetupItemView = {
            R.attr.setupTitle, R.attr.setupSubtitle, R.attr.setupStep, R.attr.setupMaxWidth
        };
    }
}
