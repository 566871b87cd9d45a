/*
 * Punctuation tokens are never words; ordinary ones end a context as boundaries, while the nested
 * non-breaking kind does not, so the words on either side of it stay in one context.
 */
package com.fenlerel.inputmethod.predictive.context;

public class PunctuationToken extends Token {

  public PunctuationToken(String punctuationString) {
    super(punctuationString);
  }

  @Override
  public boolean isWord() {
    return false;
  }

  @Override
  public boolean isBoundary() {
    return true;
  }

  public static class NonBreakingPunctuationToken extends PunctuationToken {

    public NonBreakingPunctuationToken(String punctuationString) {
      super(punctuationString);
    }

    @Override
    public boolean isBoundary() {
      return false;
    }

  }

}
