/*
 * Holds the fixed strings that name n-gram tables, their indexes, columns and column types, plus
 * the keys, suffixes and delimiters whose names start with TDB. Each enum constant stores one
 * string and returns it from toString, so a constant can be concatenated straight into a name.
 * Some constants copy another constant's string instead of repeating it. Static arrays built from
 * those strings group the column names that are used together, with matching type arrays in the
 * same order.
 */
package com.fenlerel.inputmethod.predictive;

import java.util.regex.Pattern;

public enum DbConstants
{

  // Database table name constants
  UNIGRAMS_TABLE( "_1_gram" ), 
  BIGRAMS_TABLE( "_2_gram" ), 
  TRIGRAMS_TABLE( "_3_gram" ), 
  SENTENCE_STARTS_TABLE( "_sentences_start" ), 
  UNIGRAMS_INDEX( "i1g" ), 
  BIGRAMS_INDEX( "i2g" ), 
  TRIGRAMS_INDEX( "i3g" ), 
  SS_INDEX( "iss" ), 
  TDB_UNIGRAMS_SUFFIX( "_1" ), 
  TDB_BIGRAMS_SUFFIX( "_2" ), 
  TDB_TRIGRAMS_SUFFIX( "_3" ), 

  // Database column name constants
  WORD_2_COL( "word_2" ), 
  WORD_1_COL( "word_1" ), 
  WORD_COL( "word" ), 
  COUNT_COL( "count" ), 
  // Database column type constants
  WORD_TYPE( "text" ), 
  /**
   * COUNT_TYPE is the source that the integer-typed constants below copy through the DbConstants
   * constructor, so changing this string changes every one of them.
   */
  COUNT_TYPE( "integer" ), 

  TDB_SENTENCE_STARTS( "initial_starts" ), 
  TDB_DEFAULT_MID_SENTENCE_WORDS( "initial_most" ), 
  TDB_ALLOWED_LETTERS( "allowed_letters" ), 
  TDB_ALLOWED_ONE_LETTER_WORDS( "allowed_single_letters" ), 
  TDB_ALGORITHM_TYPE( "algorithm" ), 
  TDB_SNP_COEFFICIENTS( "deltas" ), 
  TDB_KN_UNIGRAM_COUNTS_SUM( "unigram_counts_sum" ), 
  TDB_KN_UNIGRAM_CONT_COUNTS_SUM( "unigram_cont_counts_sum" ), 
  TDB_KN_DISCOUNTER( "kneser_ney_discounts" ), 

  TDB_NAME( "dbfname" ), 
  TDB_FILE_NAME_SUFFIX( ".tdb" ), 
  TDB_ALGORITHM_KNESER_NEY( "kn" ), 
  TDB_ALGORITHM_SMOOTHED_NGRAM( "sn" ), 
  /**
   * A single vertical bar is a regex metacharacter, so splitting on it must use
   * TDB_DELIMITER_PATTERN at the end of the enum rather than this raw string.
   */
  TDB_DELIMITER( "|" ), 
  SNP_DELIMITER( " " ), 

  // Discounts table and its columns
  DISCOUNTS_TABLE( "_discounts" ), 
  DISCOUNTS_C_COL( "c" ), 
  DISCOUNTS_N_COL( "n" ), 
  DISCOUNTS_D_COL( "d" ), 
  /**
   * Copies COUNT_TYPE's string at construction, so this holds "integer". A constant passed this
   * way must be declared above, because enum constants are built from top to bottom.
   */
  DISCOUNTS_C_TYPE( COUNT_TYPE ), 
  DISCOUNTS_N_TYPE( COUNT_TYPE ), 
  DISCOUNTS_TYPE( "real" ), 

  // NGrams-per-count table and its columns
  NUM_NGRAMS_PER_COUNT_TABLE( "_ns" ), 
  /**
   * Reuses the discounts table's column names, so the per-count table's c and n columns have the
   * same names as DISCOUNTS_C_COL and DISCOUNTS_N_COL.
   */
  NUM_NGRAMS_PER_COUNT_C_COL( DISCOUNTS_C_COL ), 
  NUM_NGRAMS_PER_COUNT_N_COL( DISCOUNTS_N_COL ), 
  NUM_NGRAMS_PER_COUNT_VALUE_COL( "value" ), 
  NUM_NGRAMS_PER_COUNT_C_TYPE( COUNT_TYPE ), 
  NUM_NGRAMS_PER_COUNT_N_TYPE( COUNT_TYPE ), 
  NUM_NGRAMS_PER_COUNT_VALUE_TYPE( COUNT_TYPE ),

  // Various count columns
  PREC_WORDS_COUNT_COL( "cont_count" ), 
  HOF_COUNTS_S_COL( "hof_counts_sum" ), 
  HOF_DISCOUNTS_S_COL( "hof_discounts_sum" ), 
  HOF_C_S_COL( "hof_cs_sum" ), 
  HOF_D_S_COL( "hof_ds_sum"),

  // Various count column types
  PREC_WORDS_COUNT_TYPE( COUNT_TYPE ), 
  HOF_COUNTS_S_TYPE( COUNT_TYPE ), 
  HOF_DISCOUNTS_S_TYPE( DISCOUNTS_TYPE ), 
  /**
   * Copies a copy: HOF_COUNTS_S_TYPE took "integer" from COUNT_TYPE, so this is "integer" too. In
   * the same way, HOF_D_S_TYPE ends up as "real" through HOF_DISCOUNTS_S_TYPE.
   */
  HOF_C_S_TYPE( HOF_COUNTS_S_TYPE ), 
  HOF_D_S_TYPE( HOF_DISCOUNTS_S_TYPE ), 
  ;

  /**
   * Set once by one of the two constructors and returned unchanged by toString.
   */
  final String mValue;

  /**
   * Takes the string of a constant that is already built, so both constants end up with the same
   * value.
   */
  private DbConstants( DbConstants v )
  {
    mValue = v.mValue;
  }

  private DbConstants( String v )
  {
    mValue = v;
  }

  /**
   * Overridden so that concatenation and the arrays below get the stored string, not the
   * constant's name; for example, WORD_1_COL gives "word_1".
   */
  @Override
  public String toString()
  {
    return mValue;
  }

  /**
   * Enum static fields are initialised after every constant, so each toString call here already
   * sees its value. The n-gram column lists run from the oldest word to the current one: word_2,
   * word_1, word.
   */
  public static final String[] UNIGRAM_COLUMNS = { WORD_COL.toString() };
  public static final String[] BIGRAM_COLUMNS = { WORD_1_COL.toString(), WORD_COL.toString() };
  public static final String[] TRIGRAM_COLUMNS = {
      WORD_2_COL.toString(), WORD_1_COL.toString(), WORD_COL.toString() };
  /**
   * DEFAULT_WORD_COLUMNS is the same array object as UNIGRAM_COLUMNS, as DEFAULT_EMPTY_COLUMNS is
   * with NO_COLUMNS. An element written through one name shows through the other.
   */
  public static final String[] DEFAULT_WORD_COLUMNS = UNIGRAM_COLUMNS;
  public static final String[] COUNT_COLUMNS = { COUNT_COL.toString() };
  public static final String[] COUNT_TYPES = { COUNT_TYPE.toString() };
  public static final String[] NO_COLUMNS = new String[] { };
  public static final String[] DISCOUNTS_COLUMNS =
      { DISCOUNTS_C_COL.toString(), DISCOUNTS_N_COL.toString(), DISCOUNTS_D_COL.toString() };
  /**
   * Lines up by index with DISCOUNTS_COLUMNS: c and n are "integer" and d is "real".
   */
  public static final String[] DISCOUNTS_TYPES =
      { DISCOUNTS_C_TYPE.toString(), DISCOUNTS_N_TYPE.toString(), DISCOUNTS_TYPE.toString() };
  public static final String[] DEFAULT_EMPTY_COLUMNS = NO_COLUMNS;
  public static final String[] NUM_NGRAMS_COLUMNS = {
      NUM_NGRAMS_PER_COUNT_C_COL.toString(), NUM_NGRAMS_PER_COUNT_N_COL.toString(), NUM_NGRAMS_PER_COUNT_VALUE_COL.toString() };
  public static final String[] NUM_NGRAMS_TYPES =
      { NUM_NGRAMS_PER_COUNT_C_TYPE.toString(), NUM_NGRAMS_PER_COUNT_N_TYPE.toString(), NUM_NGRAMS_PER_COUNT_VALUE_TYPE.toString() };
  // Count column names by type
  public static final String[] ALL_COUNT_COLUMNS = {
        COUNT_COL.toString(), PREC_WORDS_COUNT_COL.toString(),
        HOF_COUNTS_S_COL.toString(), HOF_DISCOUNTS_S_COL.toString(), HOF_C_S_COL.toString(), HOF_D_S_COL.toString() };
  /**
   * ALL_COUNT_COLUMNS minus its last two entries, hof_cs_sum and hof_ds_sum. BASE_COUNT_TYPES
   * relates to ALL_COUNT_TYPES in the same way.
   */
  public static final String[] BASE_COUNT_COLUMNS = {
        COUNT_COL.toString(), PREC_WORDS_COUNT_COL.toString(), HOF_COUNTS_S_COL.toString(), HOF_DISCOUNTS_S_COL.toString(), };
  /**
   * Both names refer to the COUNT_COLUMNS array object itself, not to separate arrays.
   */
  public static final String[] COUNT_ONLY_COLUMNS = COUNT_COLUMNS;
  public static final String[] COUNT_ONLY_COLUMNS_COPY = COUNT_COLUMNS;

  // Count column types by type
  public static final String[] ALL_COUNT_TYPES = {
    COUNT_TYPE.toString(), PREC_WORDS_COUNT_TYPE.toString(),
    HOF_COUNTS_S_TYPE.toString(), HOF_DISCOUNTS_S_TYPE.toString(), HOF_C_S_TYPE.toString(), HOF_D_S_TYPE.toString() };
  public static final String[] BASE_COUNT_TYPES = {
    COUNT_TYPE.toString(), PREC_WORDS_COUNT_TYPE.toString(), HOF_COUNTS_S_TYPE.toString(), HOF_DISCOUNTS_S_TYPE.toString() };
  /**
   * A new array holding "integer", unlike the column aliases above, which share their arrays.
   */
  public static final String[] COUNT_ONLY_TYPES = {
    COUNT_TYPE.toString() };
  public static final String[] HOF_DISCOUNTS_TYPES = {
    HOF_DISCOUNTS_S_TYPE.toString() };
  
  // Utility strings.
  public static final String TDB_DELIMITER_PATTERN = Pattern.quote( TDB_DELIMITER.toString() );
}
