/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.fenlerel.inputmethod.predictive.ngram;

class NgramMarker {
}
