package com.fenlerel.inputmethod.predictive.ngram;

/**
 * Object used by ngram databases to "return" both the count of an n-gram and
 * the Kneser-Ney "weight" K(* | w1 .. wn-1)
 */
public class CountsHolder {
    
   /**
    * Count of the considered ngram.
    */
   public int count = 0;
   
   /**
    * K(w1..wn-1,*)
    */
   public float weight = 0;

}
