/*
 * Plain JUnit checks of Token.tokenize, TextContext and Language.fromLocale: how text splits into
 * word, punctuation and symbol tokens per language, how words are counted back from the end of the
 * text to a sentence boundary, and how a locale maps to a Language.
 */
package com.fenlerel.inputmethod.predictive.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.Locale;

public class TextContextTest {

    @Test
    public void tokenizesWordsPunctuationAndSymbolsPerLanguage() {
        // The tokens are I, like, tea, comma, x, #, full stop and We; spaces give none.
        List tokens = Token.tokenize("I like tea, x #. We", Language.ENGLISH);
        assertEquals(8, tokens.size());
        assertTrue(tokens.get(0) instanceof WordToken);
        assertTrue(tokens.get(3) instanceof PunctuationToken.NonBreakingPunctuationToken);
        // "x" is no English one-letter word.
        assertTrue(tokens.get(4) instanceof SymbolToken);
        // The exact class is compared, so a subtype of PunctuationToken in place of the full stop
        // would fail.
        assertTrue(tokens.get(6).getClass() == PunctuationToken.class);
        assertTrue(tokens.get(7) instanceof WordToken);

        // German allows no one-letter words and has its own letters.
        List german = Token.tokenize("Straße a", Language.GERMAN);
        assertTrue(german.get(0) instanceof WordToken);
        assertTrue(german.get(1) instanceof SymbolToken);
    }

    @Test
    public void wordsAreCountedBackFromTheCursorUpToABoundary() {
        TextContext context = new TextContext("Hello there. I like tea, with", Language.ENGLISH);
        assertEquals("with", context.getWord(1));
        // The comma does not break the context.
        assertEquals("tea", context.getWord(2));
        assertEquals("like", context.getWord(3));
        assertEquals("I", context.getWord(4));
        // The full stop does.
        assertEquals("", context.getWord(5));
        assertEquals(4, context.countWords());

        // A text that ends at a full stop has no words before the cursor, so getWord(1) is empty
        // too.
        assertEquals(0, new TextContext("Hello there.", Language.ENGLISH).countWords());
        assertEquals("", new TextContext("Hello there.", Language.ENGLISH).getWord(1));

        TextContext other = new TextContext("we LIKE TEA, WITH", Language.ENGLISH);
        assertTrue(context.matches(other, 3));
        assertFalse(context.matches(other, 4));
        assertFalse(context.matches(null, 1));
    }

    @Test
    public void languageIsFoundByLocaleThenByLanguageCode() throws Throwable {
        assertEquals(Language.ENGLISH, Language.fromLocale(Locale.US));
        assertEquals(Language.GERMAN, Language.fromLocale(new Locale("de", "AT")));
        try {
            Language.fromLocale(new Locale("xx"));
            throw new AssertionError("no language for xx");
        } catch (Language.LanguageNotFoundException expected) {
        }
    }
}
