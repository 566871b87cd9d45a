/*
 * Defines the immutable entry type in which suggestion producers report a word, its ranking score,
 * its kind and the name of its source, for the keyboard to display and order.
 */
package com.fenlerel.inputmethod.latin;

/**
 * Holds the suggestion entries that the predictors hand to the keyboard.
 */
public class SuggestedWords {

    /**
     * A suggested word with its score (higher ranks first), its kind and the name of the source
     * that made it.
     */
    public static class SuggestedWord {
        public final String word;
        public final int score;
        public final int kind;
        public final String origin;

        public SuggestedWord(String word, int score, int kind, String origin) {
            this.word = word;
            this.score = score;
            this.kind = kind;
            this.origin = origin;
        }
    }
}
