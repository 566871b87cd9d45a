/*
 * Word tokens are counted and returned as context words and never end the context they are in.
 */
package com.fenlerel.inputmethod.predictive.context;

public class WordToken extends Token {

  public WordToken(String string) {
    super(string);
  }

  @Override
  public boolean isWord() {
    return true;
  }

  @Override
  public boolean isBoundary() {
    return false;
  }

}
