/*
 * Closed integer interval whose constructor puts the bounds in order. Overlapping ranges compare
 * as 0, so only disjoint ranges are ordered: against [5, 9], a range [1, 3] gives 1 and [10, 12]
 * gives -1.
 */
package com.fenlerel.textdb.storage;

public class IntRange implements Comparable {
	private int lower;
	private int upper;
	
	public IntRange(int l, int h) {
		if (h < l) {
			this.lower = h;
			this.upper = l;
		} else {
			this.lower = l;
			this.upper = h;
		}
	}
	
	public int compareRange(IntRange prefixRange) {
		int out = 0;
		
		if (prefixRange.upper < lower) {
			out = 1;
		} else if (prefixRange.lower > upper) {
			out = -1;
		} else {
			out = 0;
		}
		
		return out;
	}
	
	@Override
	public int compareTo(Object range) {
		return compareRange((IntRange)range);
	}
	
	public int getLowerBound() {
		return lower;
	}
	
	public int getUpperBound() {
		return upper;
	}
	
	@Override
	public String toString() {
		return "[" + lower + ", " + upper + "]";
	}
}
