/*
 * Holds the tokens of the text typed so far and answers questions about the words nearest its end,
 * using the patterns of the given language. setText splits text into tokens once, and getWord and
 * countWords then walk backwards from the last token, stopping at the first boundary token, so
 * only the words after the last boundary count. Most public methods synchronize on the instance.
 * copy puts the same tokens into a new list, so removing a token from the copy leaves the original
 * list unchanged.
 */
package com.fenlerel.inputmethod.predictive.context;

import java.util.ArrayList;
import java.util.List;

public class TextContext  {

  final Language language;
  List words;

  private TextContext(TextContext toCopy) {
    language = toCopy.language;
    words = new ArrayList(toCopy.words);
  }

  public TextContext(String text, Language language) {
    this.language = language;
    setText(text);
  }

  private List tokenize(String text) {
    // Without a language the context is empty, so every getWord call returns an empty string and
    // countWords returns 0.
    if (language != null) {
      return Token.tokenize(text, language);
    } else {
      return new ArrayList();
    }
  }

  /**
   * Returns the index of the word at the given position counted back from the end, where 1 is the
   * last word, or -1 if a boundary or the start of the list comes first. Example with tokens [the,
   * quick, fox] and wordsCount 2: minPos is 1, index 2 passes, index 1 equals minPos and is
   * recorded, and index 0 is below minPos, so 1 (quick) is returned.
   */
  private int findContextStart(int wordsCount) {


    int contextStart = -1;
    int minPos = words.size() - wordsCount;

    for (int i = words.size() - 1; i >= 0; i--) {
      if (i < minPos) {
        return contextStart;
      }

      Token t = (Token) words.get(i);
      if (t.isBoundary()) {
        return contextStart;
      }

      // A non-word token that is not a boundary, such as non-breaking punctuation, moves minPos
      // down one, so it does not use up one of the counted positions.
      if (!t.isWord()) {
        minPos--; // skip symbols
      }

      if (i == minPos) {
        contextStart = i;
      }
    }

    return contextStart;
  }

  /**
   * Compares the last matchingWords words position by position, ignoring case; with 0 it returns
   * true, and a position that has no word in either context reads as an empty string on that side.
   */
  public boolean matches(TextContext textContext, int matchingWords) {
    if (textContext == null) {
      return false;
    }

    for (int i = 1; i <= matchingWords; i++) {
      String word1 = getWord(i);
      String word2 = textContext.getWord(i);
      if (!word1.equalsIgnoreCase(word2)) {
        return false;
      }
    }


    return true;
  }


  public synchronized void removeLastIfEquals(String term) {
    if (words.isEmpty()) {
      return;
    }

    String lastWord = ((Token) words.get(words.size() - 1)).getText();
    if (lastWord.equalsIgnoreCase(term)) {
      words.remove(words.size() - 1);
    }
  }

  /**
   * Stores the given list itself, so later changes to that list by the caller show up in this
   * context.
   */
  public synchronized void setWords(List words) {
    this.words = words;
  }

  @Override
  public Object clone() {
    return copy();
  }

  public synchronized String getWord(int position) {
    int contextStart = findContextStart(position);

    if (contextStart < 0 || contextStart >= words.size()) {
      return "";
    } else {
      Token t = (Token) words.get(contextStart);
      return t.getText();
    }

  }

  public synchronized int countWords() {
    int max = words.size();

    int wordCount = 0;
    // Counts word tokens back from the end until the first boundary; non-breaking punctuation is
    // passed over without being counted.
    for (int i = max - 1; i >= 0; i--) {
      Token t = (Token) words.get(i);
      if (t.isBoundary()) {
        return wordCount;
      }

      if (t.isWord()) {
        wordCount++;
      }
    }

    return wordCount;
  }

  public Language getLanguage() {
    return language;
  }

  public synchronized TextContext copy() {
    return new TextContext(this);
  }

  public synchronized void setText(String text) {

    this.words = tokenize(text);


  }

}
