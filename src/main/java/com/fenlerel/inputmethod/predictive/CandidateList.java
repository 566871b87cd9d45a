/*
 * Keeps candidates in a list that is re-sorted by Candidate ordering after each add, addAll or
 * merge, so index 0 holds the best-scored entry.
 */
package com.fenlerel.inputmethod.predictive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CandidateList implements Iterable {
  ArrayList candidates = new ArrayList();

  public CandidateList() {
  }

  public void merge(CandidateList other) {
    candidates.addAll(other.getItems());
    Collections.sort(candidates);
  }

  public void add(Candidate cand) {
    candidates.add(cand);
    Collections.sort(candidates);
  }

  public void addAll(List others) {
    candidates.addAll(others);
    Collections.sort(candidates);
  }

  public Candidate get(int i) {
    return (Candidate) candidates.get(i);
  }

  public int getSize() {
    return candidates.size();
  }

  /**
   * Returns the live backing list, so changes made through it skip the re-sort done by the add
   * methods.
   */
  public ArrayList getItems() {
    return candidates;
  }

  public Iterator iterator() {
    return candidates.iterator();
  }

  @Override
  public String toString() {
    // Each entry is followed by ", ", including the last.
    StringBuffer buf = new StringBuffer();
    for (int ix = 0; ix < candidates.size(); ix++) {
      buf.append(candidates.get(ix)).append(", ");
    }
    return buf.toString();
  }
}
