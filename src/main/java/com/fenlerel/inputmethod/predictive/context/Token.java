/*
 * Base type for the tokens a context is made of: each token keeps its text and reports whether it
 * is a word and whether it ends a context. tokenize turns raw text into a list of these tokens
 * using the language's patterns.
 */
package com.fenlerel.inputmethod.predictive.context;

import java.util.ArrayList;
import java.util.List;

public abstract class Token {

    String text;

    public Token(String string) {
        this.text = string;
    }

    public abstract boolean isWord();
    public abstract boolean isBoundary();

    public String getText() {
        return text;
    }

    /**
     * Splits a string into word, punctuation and symbol tokens
     * using the patterns of the given language.
     */
    public static List tokenize(String srcData, Language language) {
        List result = new ArrayList();

        String secondWordSeparator = language.getSecondWordSeparator();

        // Surrounds each punctuation match, taken from its first capture group, with the second
        // word separator, so the split below sets punctuation apart from the words it touched.
        String paddedText = language.punctuationPattern.matcher(srcData).replaceAll(secondWordSeparator + "$1" + secondWordSeparator);
        String[] words = language.spaceSplitPattern.split(paddedText);
        for (int i = 0; i < words.length; i++) {
            String string = words[i];

            // The word pattern is tested first, so a piece matching both it and the punctuation
            // pattern becomes a word; a piece matching neither becomes a symbol and therefore a
            // boundary.
            if (language.getAcceptableWordsPattern().matcher(string).matches()) {
                result.add(new WordToken(string));
            } else if (language.punctuationPattern.matcher(string).matches()) {
                if (language.nonBreakingPunctuationPattern.matcher(string).matches()) {
                    result.add(new PunctuationToken.NonBreakingPunctuationToken(string));
                } else {
                    result.add(new PunctuationToken(string));
                }
            } else {
                result.add(new SymbolToken(string));
            }
        }


        return result;
    }
}
