/*
 * Declares an empty package-private class with no members.
 */
package com.fenlerel.inputmethod.predictive;

class PredictionMarker {}
