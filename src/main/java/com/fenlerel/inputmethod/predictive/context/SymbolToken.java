/*
 * Symbol tokens are not words, and each one acts as a boundary that ends a context.
 */
package com.fenlerel.inputmethod.predictive.context;

public class SymbolToken extends Token {

	public SymbolToken(String string) {
		super(string);
	}

	@Override
	public boolean isWord() {
		return false;
	}

	@Override
	public boolean isBoundary() {
		return true;
	}
}
