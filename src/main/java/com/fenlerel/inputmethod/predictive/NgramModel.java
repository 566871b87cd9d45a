package com.fenlerel.inputmethod.predictive;

import java.util.ArrayList;

/**
 * Provides access to the entries of an N-Gram model.
 */
public interface NgramModel {

	/**
	 * Sorts through all the entries in the model, and returns the ones starting with the inputed non-completed<br>
	 * N-Gram. For example model contains entries "thank you very much", "thank you very much", "thank you a lot" and<br>
	 * "you are welcome", and we want to find entries that may follow the phrase "thank you". Then we'll input<br>
	 * the parameter taking values {"thank","you"} to this method, and it will return a list containing<br>
	 * {[ "very", 2 ], [ "a" , 1 ]}, sorted according to the N-grams' counts
	 * 
	 * @param lastWords
	 *            A string array containing the last not yet completed words of the new N-Gram full- string.
	 * @param numPredicts
	 *            a maximum number of returned predictions
	 * @return A list of string tuples, sorted according to the count.
	 */
	public ArrayList<String[]> getTopNgrams(String[] lastWords, int numPredicts);

	/**
	 * Get words for any ngram, filtered by the prefix of the next word.
	 */
	public ArrayList<String[]> getFilteredNgrams(String[] ngram, String nextWordPrefix, int numPredicts);

	/**
	 * Get the words to offer when there is neither context nor a typed prefix, best first.
	 */
	public ArrayList getUnigrams();

	/**
	 * Get a count for the ngram. In case - when n = 1 - return count for the first word
	 * 
	 * @return a count value, or 0 if there is no such an N-Gram in the model
	 */
	public int getNgramCount(String[] ngram);

	/**
	 * Get the sum over the unigrams count.
	 */
	public int getUnigramCountSum();

	/**
	 * Returns the kind of the model.
	 */
	public int getType();

	/**
	 * Creates an empty result list for Ngram queries on the current db.
	 * 
	 * @return an empty list containing string arrays
	 */
	public ArrayList<String[]> createEmptyResults();
}
