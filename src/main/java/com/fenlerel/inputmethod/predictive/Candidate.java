/*
 * Pairs a word with a score and orders candidates so higher scores come first, with equal scores
 * falling back to alphabetical word order.
 */
package com.fenlerel.inputmethod.predictive;

/** This is a weighted candidate forming a potential completion of a token's prefix. */
public class Candidate implements Comparable {
  String word;
  double score;

  public Candidate(String word, double weight) {
    this.word = word;
    this.score = weight;
  }

  /**
   * Returns -1 when this score is higher, so sorting puts 0.9 before 0.5; equal scores compare the
   * words.
   */
  public int compareByScore(Candidate c2) {
    int retVal;
    if (this.score > c2.score) {
      retVal = -1;
    } else if (this.score < c2.score) {
      retVal = 1;
    } else {
       retVal = word.compareTo(c2.word);
    }
    return retVal;
  }

  public int compareTo(Object aThat) {
    return compareByScore((Candidate) aThat);
  }

  public String getWord() {
    return word;
  }

  @Override
  public String toString() {
    return word + " : " + score;
  }
}
