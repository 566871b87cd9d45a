/*
 * Copies a range of an object array into a new array with the same runtime component type as the
 * source.
 */
package com.fenlerel.inputmethod.predictive.util;

import java.lang.reflect.Array;

public class Arrays {

  private Arrays() {
    // Non-instantiable utility class
  }

  public static Object[] copyOfRange(Object[] original, int from, int to) {
    int originalLength = original.length;
    if (from > to) {
      throw new IllegalArgumentException();
    }
    if (from < 0 || from > originalLength) {
      throw new ArrayIndexOutOfBoundsException();
    }
    int newLength = to - from;
    // If to runs past the end, the tail stays null: with length 3, from 1 and to 5, the result has
    // length 4, holding two copied elements and then two nulls.
    int copyLength = Math.min(newLength, originalLength - from);
    Object[] copy = (Object[]) Array.newInstance(original.getClass().getComponentType(), newLength);
    System.arraycopy(original, from, copy, 0, copyLength);
    return copy;
  }

}
